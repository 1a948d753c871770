package app.sej;

import app.sej.OnlineService.UIPanels.QBankManager;
import app.sej.UIPanels.EditQBank;
import app.sej.UIPanels.GeneratePaper;
import app.sej.UIPanels.Home;
import app.sej.UIPanels.UIPanel;

import java.awt.CardLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The program's window. It holds one panel per page and shows one page at a time.
 */
public class MainWindow extends JFrame {
    public enum UIPage {
        Home, EditQBank, GeneratePaper, OnlineQBankManager
    }

    /**
     * EnumMap iterates in enum order, so the cards are added starting with Home.
     */
    private final Map<UIPage, UIPanel> pages = new EnumMap<>(UIPage.class);
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel pageHolder = new JPanel(cardLayout);
    private UIPanel currentPanel;

    public MainWindow() {
        super("Sej's Exam Jenerator");

        pages.put(UIPage.Home, new Home(this));
        pages.put(UIPage.EditQBank, new EditQBank(this));
        pages.put(UIPage.GeneratePaper, new GeneratePaper(this));
        pages.put(UIPage.OnlineQBankManager, new QBankManager(this));
        pages.forEach((page, panel) -> pageHolder.add(panel, page.name()));
        setContentPane(pageHolder);

        setSize(1280, 800);
        setLocationRelativeTo(null);
        // Closing is handled below, so the current page is left and settings are saved before the
        // exit.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                leaveCurrentPage();
                Utils.saveSettings();
                dispose();
                System.exit(0);
            }
        });

        // Main builds the window through invokeLater, so this already runs on the Swing thread.
        showUIPage(UIPage.Home);
    }

    private void leaveCurrentPage() {
        // Null only before the first page is shown.
        if (currentPanel == null) return;
        currentPanel.isCurrentPanel = false;
        currentPanel.exitingView();
    }

    /**
     * Leaves the page shown now, enters the given one and shows it. Socket handlers call this from
     * their own thread, so it runs on the Swing thread; a page whose enteringView already moved on to
     * another page (as a failed connection does) is not shown.
     */
    public void showUIPage(UIPage page) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> showUIPage(page));
            return;
        }
        leaveCurrentPage();
        UIPanel entered = pages.get(page);
        currentPanel = entered;
        entered.isCurrentPanel = true;
        entered.enteringView();
        // enteringView may call showUIPage itself. On this thread that runs at once and replaces
        // currentPanel, so this page is then not shown.
        if (currentPanel == entered) cardLayout.show(pageHolder, page.name());
    }
}
