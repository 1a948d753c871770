/*
 * Editing screen for the question bank held in Globals.currentlyOpenedQBank, made of a title, a
 * save and exit toolbar, and four tabs. On entry, refreshUI sets the save button, the exit target
 * and which tabs are enabled according to whether the bank is local or online. For online banks it
 * also registers three listeners for rename, deletion and role changes, each acting only while
 * this panel is current. A change listener on the tabs calls exitingView and enteringView on them
 * and keeps their isCurrentTab flags. On exit the tabs are told, then, unless a quick exit was
 * forced, the user may save unsaved changes, and the bank is closed and the global cleared.
 */
package app.sej.UIPanels;

import app.sej.Globals;
import app.sej.MainWindow;
import app.sej.OnlineService.APIConstants;
import app.sej.QBankObject.OnlineQBankObject;
import app.sej.QBankObject.QBankObject;
import app.sej.UIPanels.EditQBankTabs.EditQBankTab;
import app.sej.UIPanels.EditQBankTabs.ImportFromPDF;
import app.sej.UIPanels.EditQBankTabs.ManageCategories;
import app.sej.UIPanels.EditQBankTabs.ManageSharing;
import app.sej.UIPanels.EditQBankTabs.ViewQuestions;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class EditQBank extends UIPanel
{
    private JLabel editingQBankTitle;
    private JTabbedPane tabbedPane;
    private JButton saveChangesButton;
    private MainWindow.UIPage homepage;
    private EditQBankTab viewQuestionsPanel;
    private EditQBankTab manageCategoriesPanel;
    private EditQBankTab importFromPDFPanel;
    private EditQBankTab manageSharingPanel;

    /**
     * Index of the tab entered last, so the change listener knows which tab to exit.
     */
    private int previousTabIdx = 0;

    /**
     * Built once here, then registered on each online bank that refreshUI opens.
     */
    private final OnlineQBankObject.QBankEventListener onlineQBankRenameListener;
    private final OnlineQBankObject.QBankEventListener onlineQBankUnavailableListener;
    private final OnlineQBankObject.QBankEventListener onlineQBankUserUpdatedListener;

    /**
     * Set when the bank is deleted remotely, so exitingView skips the save prompt and does not
     * close the bank.
     */
    private boolean quickExit = false;

    public EditQBank(MainWindow mainWindow)
    {
        super(mainWindow);

        createUI();

        onlineQBankRenameListener = new OnlineQBankObject.QBankEventListener(
            () ->
            {
                // Events that arrive while another page is shown are ignored.
                if (!isCurrentPanel)
                    return;

                this.editingQBankTitle.setText(Globals.currentlyOpenedQBank.getName());
            },
            List.of(APIConstants.QBankRenamedEvent)
        );

        onlineQBankUnavailableListener = new OnlineQBankObject.QBankEventListener(
            () ->
            {
                if (!isCurrentPanel) return;

                JOptionPane.showMessageDialog(
                    this,
                    "This question bank has become unavailable.\nYou can no longer use it.",
                    "Question Bank Unavailable",
                    JOptionPane.ERROR_MESSAGE
                );

                quickExit = true;

                mainWindow.showUIPage(MainWindow.UIPage.OnlineQBankManager);
            },
            List.of(APIConstants.QBankDeletedEvent)
        );

        onlineQBankUserUpdatedListener = new OnlineQBankObject.QBankEventListener(
            () ->
            {
                if (!isCurrentPanel) return;

                // The cast matches refreshUI, which registers this listener only after casting the
                // bank the same way.
                var qbank = (OnlineQBankObject)Globals.currentlyOpenedQBank;

                int categoryPanelIdx = tabbedPane.indexOfComponent(manageCategoriesPanel);
                int pdfPanelIdx = tabbedPane.indexOfComponent(importFromPDFPanel);
                int questionPanelIdx = tabbedPane.indexOfComponent(viewQuestionsPanel);
                int sharingPanelIdx = tabbedPane.indexOfComponent(manageSharingPanel);
                int currentIdx = tabbedPane.getSelectedIndex();

                // Any role other than VIEWER or NONE counts as an editor.
                boolean isEditor = qbank.getCurrentUserRole() != APIConstants.UserRole.VIEWER  && qbank.getCurrentUserRole() != APIConstants.UserRole.NONE;

                tabbedPane.setEnabledAt(categoryPanelIdx, isEditor);
                tabbedPane.setEnabledAt(pdfPanelIdx, isEditor);
                tabbedPane.setEnabledAt(sharingPanelIdx, isEditor);
                
                // The user is moved only if they are on a tab that may now be disabled; the
                // questions tab stays usable for every role.
                if (!isEditor && currentIdx != questionPanelIdx)
                {
                    JOptionPane.showMessageDialog(
                        this,
                        "Your role has been updated.\nYou can no longer perform this action.",
                        "Role Updated",
                        JOptionPane.INFORMATION_MESSAGE
                    );

                    // Changing the selection fires the tab change listener, which exits the
                    // current tab and enters the questions tab.
                    tabbedPane.setSelectedIndex(questionPanelIdx);
                }
            },
            List.of(APIConstants.UserUpsertedEvent)
        );
    }

    @Override
    public void enteringView() 
    {
        if (Globals.currentlyOpenedQBank == null)
            throw new RuntimeException("A question bank was not opened");

        // Refresh UI
        refreshUI();

        quickExit = false;
    }

    @Override
    public void exitingView() 
    {
        importFromPDFPanel.closingQBankEditor();
        manageCategoriesPanel.closingQBankEditor();
        viewQuestionsPanel.closingQBankEditor();

        // Clears the flag on every tab so none of them keeps acting as current once the editor is
        // left.
        for (int i = 0; i < tabbedPane.getTabCount(); i++) 
            ((EditQBankTab)tabbedPane.getComponentAt(i)).isCurrentTab = false;

        // After a remote deletion there is nothing left to save, so the prompt and close are
        // skipped.
        if (quickExit)
            return;

        if (Globals.currentlyOpenedQBank != null) 
        {
            if (Globals.currentlyOpenedQBank.hasChangesSinceLastSave()) 
            {
                int result = JOptionPane.showConfirmDialog(
                    this,
                    "The question bank has been modified since the last save.\nDo you want save changes?",
                    "Save changes?",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
                );

                // Answering No discards the prompt only; the bank is closed below either way.
                if (result == JOptionPane.YES_OPTION)
                    Globals.currentlyOpenedQBank.save();
            }

            Globals.currentlyOpenedQBank.close();
            Globals.currentlyOpenedQBank = null;
        }
    }

    private void createUI()
    {
        // Default exit target; refreshUI switches it to the online manager for online banks.
        this.homepage = MainWindow.UIPage.Home;

        this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

        editingQBankTitle = new JLabel("<?>");
        editingQBankTitle.setFont(Globals.mainFont);
        editingQBankTitle.setAlignmentX(Component.CENTER_ALIGNMENT);

        add(editingQBankTitle);
        add(Box.createRigidArea(new Dimension(0,10)));

        JPanel toolbar = new JPanel();
        toolbar.setLayout(new BoxLayout(toolbar,BoxLayout.X_AXIS));

        this.saveChangesButton = new JButton("Save Changes");
        saveChangesButton.setFont(Globals.buttonFont);
        saveChangesButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/save.png")));
        // A failed save shows the exception's message instead of the success dialog.
        saveChangesButton.addActionListener(event ->
        {
            try
            {
                Globals.currentlyOpenedQBank.save();

                JOptionPane.showMessageDialog(this, "Saved successfully!","Save QBank",JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this, e.getMessage(),"Save QBank",JOptionPane.ERROR_MESSAGE);
            }
        });
        toolbar.add(saveChangesButton);
        toolbar.add(Box.createRigidArea(new Dimension(10,0)));

        JButton exitToHomeButton = new JButton("Exit to home");
        exitToHomeButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/exit.png")));
        exitToHomeButton.setFont(Globals.buttonFont);
        exitToHomeButton.addActionListener(event -> mainWindow.showUIPage(homepage));
        toolbar.add(exitToHomeButton);

        add(toolbar);
        add(Box.createRigidArea(new Dimension(0,10)));

        this.tabbedPane = new JTabbedPane();
        this.tabbedPane.setFont(Globals.buttonFont);

        this.viewQuestionsPanel = new ViewQuestions();
        this.tabbedPane.add("View Questions",viewQuestionsPanel);

        this.manageCategoriesPanel = new ManageCategories();
        this.tabbedPane.add("Manage Categories",manageCategoriesPanel);

        this.importFromPDFPanel = new ImportFromPDF();
        this.tabbedPane.add("Import Qs from PDF",importFromPDFPanel);

        this.manageSharingPanel = new ManageSharing();
        this.tabbedPane.add("Manage Sharing",manageSharingPanel);

        // For example, switching from tab 0 to tab 2 calls exitingView on tab 0 and clears its
        // flag, then calls enteringView on tab 2, sets its flag and stores 2.
        this.tabbedPane.addChangeListener
        (e -> 
            {
                int currentTabIdx = this.tabbedPane.getSelectedIndex();

                ((EditQBankTab)this.tabbedPane.getComponentAt(previousTabIdx)).exitingView();
                ((EditQBankTab)this.tabbedPane.getComponentAt(previousTabIdx)).isCurrentTab = false;
                ((EditQBankTab)this.tabbedPane.getComponentAt(currentTabIdx)).enteringView();
                ((EditQBankTab)this.tabbedPane.getComponentAt(currentTabIdx)).isCurrentTab = true;
                this.previousTabIdx = currentTabIdx;
            }
        );

        add(this.tabbedPane);
    }

    private void refreshUI()
    {
        // enteringView has already checked that a bank is open, so the bank here is not null.
        this.editingQBankTitle.setText(Globals.currentlyOpenedQBank.getName());

        // Selecting the first tab from another one fires the change listener, which enters it;
        // only a first tab that is already selected is entered here.
        if (this.tabbedPane.getSelectedIndex() == 0)
        {
            ((EditQBankTab)this.tabbedPane.getComponentAt(0)).isCurrentTab = true;
            ((EditQBankTab)this.tabbedPane.getComponentAt(0)).enteringView();
        }
        this.tabbedPane.setSelectedIndex(0);
        // Keeps the change listener in step with the forced selection of the first tab.
        this.previousTabIdx = 0;

        // Online banks save automatically, so the save button is disabled and exit returns to the
        // online bank manager.
        if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online)
        {
            this.saveChangesButton.setText("Automatically saves");
            this.saveChangesButton.setEnabled(false);

            this.homepage = MainWindow.UIPage.OnlineQBankManager;

            var qbank = (OnlineQBankObject)Globals.currentlyOpenedQBank;

            // Registered on every entry, for whichever online bank is open.
            qbank.addEventListener(onlineQBankUnavailableListener);
            qbank.addEventListener(onlineQBankRenameListener);
            qbank.addEventListener(onlineQBankUserUpdatedListener);

            boolean isEditor = qbank.getCurrentUserRole() != APIConstants.UserRole.VIEWER  && qbank.getCurrentUserRole() != APIConstants.UserRole.NONE;

            this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(this.manageCategoriesPanel),isEditor);
            this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(this.importFromPDFPanel),isEditor);
            this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(this.manageSharingPanel),isEditor);
        }
        else
        {
            this.saveChangesButton.setText("Save Changes");
            this.saveChangesButton.setEnabled(true);
            
            this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(this.manageCategoriesPanel),true);
            this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(this.importFromPDFPanel),true);
            // Sharing is enabled only for online banks, so it is disabled for local ones.
            this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(this.manageSharingPanel),false);

            this.homepage = MainWindow.UIPage.Home;
        }
    }
}
