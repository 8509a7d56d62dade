/*
 * ac builds the single AnaEkranUI on the EDT the first time and then returns the cached one.
 * yanitla polls every open window every 100 ms until its deadline for a showing JDialog with the
 * given title, fills it in on the EDT and confirms it through its JOptionPane. bul finds
 * components by a depth-first search.
 */
package telraro.com;

import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Gerçek ana pencereyi bir kez kurar; programın sorduğu diyalogları kullanıcı gibi yanıtlar. */
final class Pencere {

    private static AnaEkranUI pencere;

    static synchronized AnaEkranUI ac() throws Exception {
        if (pencere == null) {
            // invokeAndWait makes sure the window is fully built before ac returns it.
            SwingUtilities.invokeAndWait(() -> pencere = new AnaEkranUI());
        }
        return pencere;
    }

    /** EDT'de bekleyen işler (ve onların sıraya koyduğu işler) bitene kadar bekler. */
    static void bosalt() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        // The first empty task runs after everything already queued; the second one also waits for
        // work those tasks queued.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Başlığı verilen diyalog açılınca içini doldurur ve Tamam'a basar. */
    static void yanitla(String baslik, Consumer<JDialog> doldur, long ms) throws Exception {
        long son = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < son) {
            for (Window w : Window.getWindows()) {
                // isShowing leaves out hidden dialogs that still carry the same title.
                if (w instanceof JDialog && w.isShowing() && baslik.equals(((JDialog) w).getTitle())) {
                    JDialog d = (JDialog) w;
                    SwingUtilities.invokeAndWait(() -> {
                        doldur.accept(d);
                        // Setting the option pane's value to OK is what a JOptionPane dialog
                        // reacts to, so it closes as if OK were pressed.
                        bul(d, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
                    });
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("diyalog acilmadi: " + baslik);
    }

    /**
     * Depth-first in component order; returns the first match, or null if nothing matches.
     */
    static <T> T bul(java.awt.Container c, Class<T> tur) {
        for (java.awt.Component k : c.getComponents()) {
            if (tur.isInstance(k)) return tur.cast(k);
            if (k instanceof java.awt.Container) {
                T t = bul((java.awt.Container) k, tur);
                if (t != null) return t;
            }
        }
        return null;
    }
}
