/*
 * Swing tab that lists the questions of the currently opened question bank, previews the selected
 * question's question and answer images, and shows one checkbox per category so the question can
 * be paired with or unpaired from categories. Selecting a list entry parses its id into
 * currentlySelectedQuestionId, which the preview, delete and category code all read. For online
 * banks, enteringView registers listeners that rebuild the list and checkboxes when server events
 * arrive while this tab is current, and it applies role limits. An online delete shows a loading
 * popup that the question-event listener or the error callback closes, while an offline delete
 * refreshes the list at once. exitingView clears everything shown, and the question listener calls
 * it before rebuilding.
 */
package app.sej.UIPanels.EditQBankTabs;

import app.sej.Globals;
import app.sej.LargeFontCellRenderer;
import app.sej.OnlineService.APIConstants;
import app.sej.QBankObject.OnlineQBankObject;
import app.sej.QBankObject.QBankObject;
import app.sej.UIComponents.ImagePanel;
import app.sej.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class ViewQuestions extends EditQBankTab {

    private JSplitPane horizontalSplitPane;
    /**
     * Entries are the strings "Question #<id>", and the id is parsed back out of the selected
     * text.
     */
    private JList<String> questionList;
    private DefaultListModel<String> questionListModel;
    private JButton deleteQuestionButton;
    /**
     * Holds one checkbox per category, and updateCategoryList throws these away and rebuilds them
     * each time.
     */
    private JPanel questionCategoryPanel;

    private ImagePanel questionPreview;
    private ImagePanel answerPreview;

    private JPanel rightPanel;
    /**
     * Only set by an online delete, and disposed by the question listener, the error callback or
     * exitingView.
     */
    private JDialog loadingPopup;

    public ViewQuestions() {
        createUI();

        // Runs on question created or deleted events, and does nothing unless this tab is current.
        onlineQBankQuestionListener = new OnlineQBankObject.QBankEventListener(() -> {
            if(!isCurrentTab)
                return;

            // The selected text is read before exitingView clears the model, because clearing
            // drops the selection. For example, if "Question #7" was selected, indexOf finds it
            // again after the rebuild.
            String selectedQ = questionList.getSelectedValue();

            exitingView();
            updateQuestionList();

            // Restore the previous selection if that question still exists
            if(selectedQ != null) {
                int selIdx = this.questionListModel.indexOf(selectedQ);
                // Reselecting fires questionSelectionChanged, which reloads the previews and
                // checkboxes for that question.
                if(selIdx != -1)
                    this.questionList.setSelectedIndex(selIdx);
            }

            // The popup is closed on the Swing event thread once the refreshed list is in place.
            SwingUtilities.invokeLater(() -> {
                if(loadingPopup != null)
                    loadingPopup.dispose();
            });
        }, List.of(APIConstants.QuestionCreatedEvent, APIConstants.QuestionDeletedEvent));

        // Reacts only when the user's role actually changes, and then reapplies the button and
        // checkbox limits. It passes a null event, which questionSelectionChanged never reads.
        onlineQBankUserUpdatedListener = new OnlineQBankObject.QBankEventListener(() -> {
            if(this.cachedRole != ((OnlineQBankObject)Globals.currentlyOpenedQBank).getCurrentUserRole()){
                this.cachedRole = ((OnlineQBankObject)Globals.currentlyOpenedQBank).getCurrentUserRole();

                this.questionSelectionChanged(null);
            }
        }, List.of(APIConstants.UserUpsertedEvent));

        // Category and pairing changes rebuild the checkboxes for the current question without
        // touching the list or the previews.
        onlineQBankQuestionCategoryListener = new OnlineQBankObject.QBankEventListener(() -> {
            if(!isCurrentTab)
                return;

            this.updateCategoryList();

            // Rebuilding the checkboxes leaves them all enabled, so the restrictions of viewers and
            // of users with no role are applied again here.
            if(cachedRole == APIConstants.UserRole.VIEWER || cachedRole == APIConstants.UserRole.NONE){
                deleteQuestionButton.setEnabled(false);
                setComponentEnabled(questionCategoryPanel, false);
            }
        }, List.of(APIConstants.QuestionCategoryPairingUpdateEvent, APIConstants.CategoryCreatedEvent, APIConstants.CategoryRenamedEvent, APIConstants.CategoryDeletedEvent));

        // Server errors close any loading popup and are shown as a message dialog, but only while
        // this tab is current.
        onlineQBankErrorCallback = error -> {
            if(!isCurrentTab)
                return;

            SwingUtilities.invokeLater(() -> {
                if(loadingPopup != null)
                    loadingPopup.dispose();

                JOptionPane.showMessageDialog(this, error, "View Questions", JOptionPane.ERROR_MESSAGE);
            });
        };

        // Stays NONE until enteringView reads the online role, so it is never refreshed for
        // offline banks.
        cachedRole = APIConstants.UserRole.NONE;
    }

    /**
     * Set only when a list entry is selected, and it keeps its last value after the selection
     * clears. Delete, pairing and category lookups all use it.
     */
    private int currentlySelectedQuestionId;

    private final OnlineQBankObject.QBankEventListener onlineQBankQuestionListener, onlineQBankQuestionCategoryListener, onlineQBankUserUpdatedListener;
    private final OnlineQBankObject.QBankErrorCallback onlineQBankErrorCallback;
    private APIConstants.UserRole cachedRole;

    private void createUI() {
        setLayout(new BorderLayout());

        questionListModel = new DefaultListModel<>();

        questionList = new JList<>(questionListModel);
        questionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        questionList.addListSelectionListener(this::questionSelectionChanged);
        questionList.setCellRenderer(new LargeFontCellRenderer());

        rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());

        deleteQuestionButton = new JButton("Delete Question");
        deleteQuestionButton.setEnabled(false);
        deleteQuestionButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/delete.png")));
        deleteQuestionButton.addActionListener(event -> deleteQuestion());
        deleteQuestionButton.setFont(Globals.buttonFont);
        deleteQuestionButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        rightPanel.add(deleteQuestionButton, BorderLayout.NORTH);

        questionPreview = new ImagePanel();

        JScrollPane questionPreviewScrollPane = new JScrollPane(questionPreview);
        questionPreviewScrollPane.getVerticalScrollBar().setUnitIncrement(24);
        questionPreviewScrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        questionPreviewScrollPane.setBorder(BorderFactory.createTitledBorder("Question Preview"));

        answerPreview = new ImagePanel();

        JScrollPane answerPreviewScrollPane = new JScrollPane(answerPreview);
        answerPreviewScrollPane.getVerticalScrollBar().setUnitIncrement(24);
        answerPreviewScrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        answerPreviewScrollPane.setBorder(BorderFactory.createTitledBorder("Answer Preview"));

        questionCategoryPanel = new JPanel();
        questionCategoryPanel.setLayout(new BoxLayout(questionCategoryPanel, BoxLayout.Y_AXIS));

        JScrollPane questionCategoryScrollPane = new JScrollPane(questionCategoryPanel);
        questionCategoryScrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        questionCategoryScrollPane.getVerticalScrollBar().setUnitIncrement(24);
        questionCategoryScrollPane.setBorder(BorderFactory.createTitledBorder("Question Categories"));

        // Resize weights share extra space: the two previews split evenly, and the previews get
        // 75% of the right side against 25% for the categories.
        JSplitPane previewSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, questionPreviewScrollPane, answerPreviewScrollPane);
        previewSplitPane.setResizeWeight(0.5);

        JSplitPane rightSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, previewSplitPane, questionCategoryScrollPane);
        rightSplitPane.setResizeWeight(0.75);

        rightPanel.add(rightSplitPane, BorderLayout.CENTER);

        // Proportional divider locations only take effect once the split panes have a size, so
        // they are applied after layout on the event thread.
        SwingUtilities.invokeLater(() -> {
            previewSplitPane.setDividerLocation(0.5);
            rightSplitPane.setDividerLocation(0.75);
        });

        JScrollPane questionListScrollPane = new JScrollPane(questionList);
        questionListScrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        questionListScrollPane.getVerticalScrollBar().setUnitIncrement(24);

        horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, questionListScrollPane, rightPanel);
        horizontalSplitPane.setResizeWeight(0.20);

        SwingUtilities.invokeLater(() -> horizontalSplitPane.setDividerLocation(0.20));

        add(horizontalSplitPane, BorderLayout.CENTER);
    }

    /**
     * The delete acts on the question whose id was last parsed from the list.
     */
    private void deleteQuestion() {
        int result = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this question?", "Delete Question?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        if(result != JOptionPane.YES_OPTION)
            return;

        try {
            Globals.currentlyOpenedQBank.deleteQuestion(currentlySelectedQuestionId);

            // For online banks the list is not rebuilt here; the question-deleted event listener
            // refreshes it and closes this popup.
            if(Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online) {
                this.loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Deleting question...");
                loadingPopup.setVisible(true);
            }
        }catch(Exception e){
            JOptionPane.showMessageDialog(this, e.getMessage(), "Delete Question", JOptionPane.ERROR_MESSAGE);
        }

        // This runs even when the delete threw, so an offline list is rebuilt after a failure too.
        if(Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Offline) {
            this.exitingView();
            this.updateQuestionList();
        }
    }

    private void updateQuestionList() {
        // The list is cleared first, so when fetching the questions fails, the list stays empty
        // under the error dialog.
        questionListModel.clear();

        try {
            ArrayList<Long> questionIds = Globals.currentlyOpenedQBank.getQuestions();

            for(long questionId : questionIds){
                questionListModel.addElement("Question #" + questionId);
            }
        }catch(Exception e){
            JOptionPane.showMessageDialog(this, e.getMessage(), "View Questions", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Turns a checkbox toggle into an add or remove of the pairing between the current question
     * and the category. The name is mapped to its id first.
     */
    private void updateQuestionCategorySubscription(String categoryName, boolean isSubscribed) {
        try {
            long categoryId = Globals.currentlyOpenedQBank.getCategoryIDFromName(categoryName);

            if(isSubscribed)
                Globals.currentlyOpenedQBank.addQuestionCategoryPairing(currentlySelectedQuestionId, categoryId);
            else
                Globals.currentlyOpenedQBank.deleteQuestionCategoryPairing(currentlySelectedQuestionId, categoryId);

        }catch(Exception e){
            JOptionPane.showMessageDialog(this, e.getMessage(), "View Questions", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The checkboxes are removed and the panel is repainted before fetching, so a fetch error
     * leaves the panel empty.
     */
    private void updateCategoryList() {
        questionCategoryPanel.removeAll();
        questionCategoryPanel.revalidate();
        questionCategoryPanel.repaint();

        try {
            ArrayList<String> categories = Globals.currentlyOpenedQBank.getCategories();
            // A null comparator sorts by natural String order, which is case-sensitive. For
            // example, ["b", "A", "a"] becomes ["A", "a", "b"].
            categories.sort(null);

            ArrayList<String> associatedCategories = Globals.currentlyOpenedQBank.getCategoriesAssociatedWithQuestion(currentlySelectedQuestionId);

            for(String category : categories){
                JCheckBox categoryCheckBox = new JCheckBox(category);
                categoryCheckBox.setFont(Globals.buttonFont);

                if(associatedCategories.contains(category)){
                    categoryCheckBox.setSelected(true);
                }

                // Each listener captures its own category name and sends the box's state after the
                // click.
                categoryCheckBox.addActionListener((event) -> {
                    updateQuestionCategorySubscription(category, categoryCheckBox.isSelected());
                });

                questionCategoryPanel.add(categoryCheckBox);
            }

            questionCategoryPanel.revalidate();
            questionCategoryPanel.repaint();

        }catch(Exception e){
            JOptionPane.showMessageDialog(this, e.getMessage(), "View Questions", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The event argument is never read, so callers may pass null to re-run the enabling logic.
     */
    private void questionSelectionChanged(ListSelectionEvent e) {
        // With no selection, only the delete button is disabled, and the previews and checkboxes
        // keep their last contents.
        boolean hasSelection = !questionList.isSelectionEmpty();
        deleteQuestionButton.setEnabled(hasSelection);

        if(hasSelection){
            String questionSelected = questionList.getSelectedValue();
            // List entries have the form "Question #<id>"
            this.currentlySelectedQuestionId = Integer.parseInt(questionSelected.substring(questionSelected.indexOf('#') + 1));

            try {
                BufferedImage questionImage = Globals.currentlyOpenedQBank.getImageFromImageQuestion(currentlySelectedQuestionId, QBankObject.ImageType.QuestionImage);
                questionPreview.setImage(questionImage);

                BufferedImage answerImage = Globals.currentlyOpenedQBank.getImageFromImageQuestion(currentlySelectedQuestionId, QBankObject.ImageType.AnswerImage);
                answerPreview.setImage(answerImage);

                updateCategoryList();

                // The role check runs after updateCategoryList because the rebuilt checkboxes
                // start out enabled. Viewers and users with no role lose both delete and category
                // editing.
                if(Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online) {
                    OnlineQBankObject qbank = (OnlineQBankObject) Globals.currentlyOpenedQBank;

                    if(qbank.getCurrentUserRole() == APIConstants.UserRole.VIEWER || qbank.getCurrentUserRole() == APIConstants.UserRole.NONE){
                        deleteQuestionButton.setEnabled(false);
                        setComponentEnabled(questionCategoryPanel, false);
                    }else{
                        setComponentEnabled(questionCategoryPanel, true);
                    }
                }

                rightPanel.revalidate();
                rightPanel.repaint();

            }catch(Exception ex){
                JOptionPane.showMessageDialog(this, ex.getMessage(), "View Questions", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Walks the whole component tree so that every nested checkbox follows the panel's enabled
     * state.
     */
    private void setComponentEnabled(Component component, boolean enabled) {
        component.setEnabled(enabled);

        if(component instanceof Container){
            for(Component child : ((Container) component).getComponents()){
                setComponentEnabled(child, enabled);
            }
        }
    }

    /**
     * The list is loaded on every entry, but nothing is selected yet, so the previews stay empty
     * until the user picks an entry.
     */
    @Override
    public void enteringView() {
        updateQuestionList();

        if(Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online) {
            OnlineQBankObject qbank = (OnlineQBankObject) Globals.currentlyOpenedQBank;

            // The listeners are registered only for online banks, and each one checks isCurrentTab
            // itself, except the role listener.
            qbank.addEventListener(onlineQBankQuestionListener);
            qbank.addEventListener(onlineQBankQuestionCategoryListener);
            qbank.addEventListener(onlineQBankUserUpdatedListener);
            qbank.addErrorCallback(onlineQBankErrorCallback);

            // The role is cached here so that the role listener can detect a later change.
            this.cachedRole = qbank.getCurrentUserRole();
        }
    }

    @Override
    public void exitingView() {
        if(this.loadingPopup != null)
            this.loadingPopup.dispose();

        questionListModel.clear();

        questionCategoryPanel.removeAll();
        questionCategoryPanel.revalidate();
        questionCategoryPanel.repaint();

        questionPreview.setImage(null);
        answerPreview.setImage(null);

        deleteQuestionButton.setEnabled(false);
    }

    @Override
    public void closingQBankEditor() {
        exitingView();
    }

}
