package app.sej;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the real program window from a test thread: clicks are queued on the Swing thread, and
 * the modal dialogs they open are found and answered as a user would.
 */
public final class Gui {
    private Gui() {}

    /** A fresh data folder under the given home, with the program's window open on Home. */
    public static MainWindow start(Path home) throws Exception {
        // Utils reads user.home on every call, so the data folder and settings move into the
        // test's folder.
        System.setProperty("user.home", home.toString());
        // Globals are static and outlive a test, so state from an earlier test is cleared first.
        Globals.programSettings.clear();
        Globals.currentlyOpenedQBank = null;
        Globals.currentOnlineSession = null;
        Globals.currentSocket = null;
        Utils.loadSettings();
        return onEdt(() -> {
            MainWindow window = new MainWindow();
            window.setVisible(true);
            return window;
        });
    }

    public static void stop(MainWindow window) throws Exception {
        // Dialogs left open by a failed test are disposed, so the next test cannot find them.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog) SwingUtilities.invokeAndWait(w::dispose);
        if (window != null) SwingUtilities.invokeAndWait(window::dispose);
        if (Globals.currentSocket != null) {
            // Handlers are removed first, so none reacts to the disconnect.
            Globals.currentSocket.off();
            Globals.currentSocket.disconnect();
        }
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        // invokeAndWait throws when called on the event thread, so the task runs directly.
        if (SwingUtilities.isEventDispatchThread()) return task.call();
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                // The task's exception is rethrown on the caller's thread. An Error such as a
                // failed assertion comes back wrapped by invokeAndWait instead.
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    public static void run(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 20 seconds with a check every 50 ms, which is about 400 checks.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                // A condition that throws, such as a lookup that finds nothing yet, counts as not
                // met.
                if (onEdt(condition)) return;
            } catch (Exception | AssertionError notYet) {
                // not there yet
            }
            Thread.sleep(50);
        }
        try {
            // On timeout, a screenshot goes to target/. Failing to take it still ends in the
            // timeout failure below.
            var screen = new java.awt.Robot().createScreenCapture(new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize()));
            javax.imageio.ImageIO.write(screen, "png", new File("target/timeout-" + System.currentTimeMillis() + ".png"));
        } catch (Exception ignored) {
        }
        fail("Timed out waiting for " + what);
    }

    public static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) found.add(type.cast(c));
            // Depth first. A match that is itself a container is searched as well.
            if (c instanceof Container child) found.addAll(findAll(child, type, test));
        }
        return found;
    }

    public static <T extends Component> T find(Container root, Class<T> type) {
        // Throws NoSuchElementException when nothing matches.
        return findAll(root, type, c -> true).getFirst();
    }

    public static AbstractButton button(Container root, String text) {
        // Only showing buttons count, so same-text buttons on hidden cards or tabs are ignored.
        List<AbstractButton> buttons = findAll(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
        if (buttons.isEmpty()) fail("No button '" + text + "'");
        return buttons.getFirst();
    }

    /** Clicks without waiting, since the click may open a modal dialog. */
    public static void click(Container root, String text) throws Exception {
        AbstractButton b = onEdt(() -> button(root, text));
        // invokeAndWait would block here until a modal dialog opened by the click was closed.
        SwingUtilities.invokeLater(b::doClick);
    }

    public static boolean enabled(Container root, String text) throws Exception {
        return onEdt(() -> button(root, text).isEnabled());
    }

    /** The showing dialog with this title, waited for. */
    public static JDialog dialog(String title) throws Exception {
        return dialog(title, d -> true);
    }

    public static JDialog dialog(String title, Predicate<JDialog> test) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor("dialog '" + title + "'", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle()) && test.test(d)) {
                    found.set(d);
                    return true;
                }
            return false;
        });
        return found.get();
    }

    /** The showing message, question or input dialog with this title, waited for. */
    public static JDialog optionDialog(String title) throws Exception {
        // Requiring a JOptionPane tells message dialogs apart from a form with the same title.
        return dialog(title, d -> !findAll(d, JOptionPane.class, p -> true).isEmpty());
    }

    /** The showing window of this class (such as a popup with no title), waited for. */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing()) {
                    found.set(type.cast(w));
                    return true;
                }
            return false;
        });
        return found.get();
    }

    /** Types into the showing text fields of a window, in their order. */
    public static void type(Container root, String... values) throws Exception {
        run(() -> {
            List<JTextComponent> fields = findAll(root, JTextComponent.class, f -> f.isShowing() && f.isEditable());
            // Throws when fewer fields show than values are given. Extra fields keep their text.
            for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        });
    }

    public static boolean hasLabel(Container root, String text) throws Exception {
        return onEdt(() -> !findAll(root, javax.swing.JLabel.class, l -> l.isShowing() && text.equals(l.getText())).isEmpty());
    }

    public static boolean dialogShowing(String title) throws Exception {
        return onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) return true;
            return false;
        });
    }

    public static String message(JDialog dialog) throws Exception {
        return onEdt(() -> String.valueOf(find(dialog, JOptionPane.class).getMessage()));
    }

    /** Waits for an option dialog, returns its message and presses one of its buttons. */
    public static String answer(String title, String buttonText) throws Exception {
        JDialog d = optionDialog(title);
        String text = message(d);
        click(d, buttonText);
        // Waits for the close, so the next search for this title cannot return this dialog.
        waitFor("dialog '" + title + "' to close", () -> !d.isShowing());
        return text;
    }

    /** Types into an input dialog and presses OK. */
    public static String input(String title, String value) throws Exception {
        JDialog d = optionDialog(title);
        String text = message(d);
        run(() -> find(d, JTextComponent.class).setText(value));
        click(d, "OK");
        waitFor("dialog '" + title + "' to close", () -> !d.isShowing());
        return text;
    }

    /** Picks a file in the file chooser dialog with this title. */
    public static void chooseFile(String title, File file) throws Exception {
        JDialog d = dialog(title);
        run(() -> {
            JFileChooser chooser = find(d, JFileChooser.class);
            chooser.setSelectedFile(file);
            // Closes the chooser as if its approve button were pressed.
            chooser.approveSelection();
        });
        waitFor("file chooser to close", () -> !d.isShowing());
    }

    /** The list shown on the page or tab in front. */
    public static JList<?> visibleList(Container root) throws Exception {
        return onEdt(() -> findAll(root, JList.class, JList::isShowing).getFirst());
    }

    /** The items of the list in front, as they are displayed. */
    public static List<String> items(Container root) throws Exception {
        JList<?> list = visibleList(root);
        return onEdt(() -> {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) items.add(String.valueOf(list.getModel().getElementAt(i)));
            return items;
        });
    }

    /** Selects the item of the list in front that is displayed as this text. */
    public static void select(Container root, String item) throws Exception {
        JList<?> list = visibleList(root);
        // Matched against each element's String.valueOf.
        int index = items(root).indexOf(item);
        if (index < 0) fail("No item '" + item + "' in " + items(root));
        run(() -> list.setSelectedIndex(index));
    }

    public static void tab(Container root, String title) throws Exception {
        run(() -> {
            JTabbedPane tabs = find(root, JTabbedPane.class);
            tabs.setSelectedIndex(tabs.indexOfTab(title));
        });
    }
}
