/*
 * Loads saved settings, then builds and shows the main window on the Swing thread.
 */
package app.sej;

import javax.swing.SwingUtilities;

public class Main {
    public static void main(String[] args) {
        Utils.loadSettings();
        SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
    }
}
