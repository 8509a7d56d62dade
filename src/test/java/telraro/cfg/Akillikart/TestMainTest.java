/*
 * Runs TestMain.main with empty standard input and captured standard error, then expects the
 * critical missing-license message there. Both streams and the debug flag are put back in finally.
 */
package telraro.cfg.Akillikart;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TestMainTest {

    @Test
    void anahtarYoksaLisansKapisindaDurur() {
        InputStream in = System.in;
        PrintStream err = System.err;
        ByteArrayOutputStream hata = new ByteArrayOutputStream();
        MotorAyarlari.setDebugModu(true);
        try {
            // An empty stream means any read from standard input sees end of input instead of
            // waiting.
            System.setIn(new ByteArrayInputStream(new byte[0]));
            System.setErr(new PrintStream(hata, true));
            TestMain.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setErr(err);
            MotorAyarlari.setDebugModu(false);
        }
        assertTrue(hata.toString().contains("KRITIK HATA: Lisans veya ayar dosyalari eksik!"), hata.toString());
    }
}
