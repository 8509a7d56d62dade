/*
 * Runs ImzaSunucusu.java as a child JVM on a free loopback port, and a daemon thread copies its
 * merged output line by line into satirlar. The constructor returns only after the ready line
 * appears. Tests then wait for log lines with bekle and end the process with close, usually
 * through try-with-resources.
 */
package telraro.com;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** stubs/ImzaSunucusu'nu ayrı bir süreç olarak başlatır ve yazdığı satırları toplar. */
final class SunucuSureci implements AutoCloseable {

    final String adres;
    /**
     * Shared by the reader thread and bekle; every access holds the list's own lock.
     */
    final List<String> satirlar = new ArrayList<>();
    private final Process surec;

    SunucuSureci(Path klasor, String... secenekler) throws Exception {
        int port = bosPort();
        adres = "http://127.0.0.1:" + port;
        List<String> komut = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/ImzaSunucusu.java",
                "--port", String.valueOf(port), "--klasor", klasor.toString(), "--pooling", "500"));
        komut.addAll(Arrays.asList(secenekler));
        // Merging stderr lets startup errors and stack traces show up in the assertion message.
        surec = new ProcessBuilder(komut).redirectErrorStream(true).start();
        Thread okuyucu = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(surec.getInputStream()))) {
                for (String s; (s = r.readLine()) != null;) {
                    synchronized (satirlar) { satirlar.add(s); }
                }
            } catch (Exception ignore) {
            }
        });
        okuyucu.setDaemon(true);
        okuyucu.start();
        bekle("ImzaSunucusu hazir", 30000);
    }

    static int bosPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Parçayı içeren satırı bekler; gelmezse sunucunun bütün çıktısıyla düşer. */
    String bekle(String parca, long ms) throws Exception {
        long son = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < son) {
            synchronized (satirlar) {
                // Scans every line collected so far, so a line printed before this call also
                // satisfies it.
                for (String s : satirlar) if (s.contains(parca)) return s;
            }
            Thread.sleep(100);
        }
        synchronized (satirlar) {
            throw new AssertionError("'" + parca + "' gelmedi: " + satirlar);
        }
    }

    @Override
    public void close() {
        surec.destroy();
    }
}
