package app.sej.UIPanels.EditQBankTabs;

import app.sej.Globals;
import app.sej.LargeFontCellRenderer;
import app.sej.OnlineService.APIConstants;
import app.sej.QBankObject.OnlineQBankObject;
import app.sej.QBankObject.QBankObject;
import app.sej.Utils;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class ManageCategories extends EditQBankTab {
    private JList<String> categoryList;
    private DefaultListModel<String> categoryListModel;
    private String currentCategorySelected;

    private JButton deleteCategoryButton;
    private JButton renameCategoryButton;

    private JDialog loadingPopup;

    private final OnlineQBankObject.QBankEventListener onlineQBankListener;
    private final OnlineQBankObject.QBankErrorCallback onlineQBankErrorCallback;

    public ManageCategories() {
        createUI();

        // Any category change reported by an online bank closes the popup and reloads the list.
        onlineQBankListener = new OnlineQBankObject.QBankEventListener(
                () -> {
                    //if this isn't the currently viewed tab, don't do anything
                    if (!isCurrentTab)
                        return;

                    SwingUtilities.invokeLater(() -> {
                        if (loadingPopup != null) {
                            loadingPopup.dispose();
                        }
                    });

                    //and refresh category list
                    refreshCategoryList();
                },
                List.of(APIConstants.CategoryCreatedEvent, APIConstants.CategoryRenamedEvent, APIConstants.CategoryDeletedEvent)
        );

        onlineQBankErrorCallback = error -> {
            //if this isn't the currently viewed tab, don't do anything
            if (!isCurrentTab)
                return;

            SwingUtilities.invokeLater(() -> {
                if (loadingPopup != null) {
                    loadingPopup.dispose();
                }

                JOptionPane.showMessageDialog(this, error, "Manage Categories", JOptionPane.ERROR_MESSAGE);
            });
        };
    }

    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel buttonToolbar = new JPanel();
        buttonToolbar.setLayout(new BoxLayout(buttonToolbar, BoxLayout.X_AXIS));

        JButton addCategoryButton = Utils.createButton("Add Category", "/icons/buttons/add.png", e -> addCategory(), true);
        buttonToolbar.add(addCategoryButton);

        buttonToolbar.add(Box.createRigidArea(new Dimension(5, 0))); // Adds horizontal spacing

        deleteCategoryButton = Utils.createButton("Delete Category", "/icons/buttons/delete.png", e -> deleteCategory(), false);
        buttonToolbar.add(deleteCategoryButton);

        buttonToolbar.add(Box.createRigidArea(new Dimension(5, 0))); // Adds horizontal spacing

        renameCategoryButton = Utils.createButton("Rename Category", "/icons/buttons/nametag.png", e -> renameCategory(), false);
        buttonToolbar.add(renameCategoryButton);

        add(buttonToolbar);//adds button toolbar

        add(Box.createRigidArea(new Dimension(0, 10))); // Adds vertical spacing

        categoryListModel = new DefaultListModel<>();

        categoryList = new JList<>(categoryListModel);
        categoryList.setCellRenderer(new LargeFontCellRenderer());
        categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        categoryList.addListSelectionListener(this::categorySelectionChanged);
        add(new JScrollPane(categoryList));
    }

    /**
     * Null (dialog cancelled) and blank names are ignored; online banks refresh through the
     * category event, offline banks refresh right here.
     */
    private void addCategory() {
        String categoryName = JOptionPane.showInputDialog(this, "Name?", "New Category", JOptionPane.PLAIN_MESSAGE);

        if (categoryName == null || categoryName.isBlank())
            return;

        //otherwise, add the category
        try {
            Globals.currentlyOpenedQBank.addCategory(categoryName);

            //once the category has been saved successfully, show waiting popup if this is an online qbank...
            if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online) {
                //create and start loading popup...
                loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Adding category...");
                loadingPopup.setVisible(true);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "New Category", JOptionPane.ERROR_MESSAGE);
        }

        //refresh the category list if offline
        if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Offline)
            refreshCategoryList();
    }

    /**
     * Works on the name remembered from the last selection, resolved to an id just before
     * renaming.
     */
    private void renameCategory() {
        if (currentCategorySelected == null) {
            JOptionPane.showMessageDialog(this, "No category selected", "Rename Category", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String newName = JOptionPane.showInputDialog(this, "Enter new name for '" + currentCategorySelected + "':", "Rename Category", JOptionPane.INFORMATION_MESSAGE);

        if (newName == null || newName.isBlank())
            return; // Ignore empty input

        //otherwise, rename the category
        try {
            long categoryId = Globals.currentlyOpenedQBank.getCategoryIDFromName(currentCategorySelected);

            Globals.currentlyOpenedQBank.renameCategory(categoryId, newName);

            //once the category has been renamed successfully, show waiting popup if this is an online qbank...
            if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online) {
                //create and start loading popup...
                loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Renaming category...");
                loadingPopup.setVisible(true);
            }

            //if this has been renamed successfully, refresh the category list if offline
            if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Offline)
                refreshCategoryList();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Rename Category", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * A count of -1 aborts; a count of 0 deletes without asking; above 0 the user must confirm.
     */
    private void deleteCategory () {
        //if no category is selected, urge the user to select a category
        if (currentCategorySelected == null) {
            JOptionPane.showMessageDialog(this, "No category selected", "Delete Category", JOptionPane.ERROR_MESSAGE);
            return;
        }

        //otherwise, continue with the deletion process after confirmation...
        try {
            long categoryId = Globals.currentlyOpenedQBank.getCategoryIDFromName(currentCategorySelected);
            int associatedQs = Globals.currentlyOpenedQBank.getNumberOfQuestionsAssociatedWithCategory(categoryId);

            if (associatedQs == -1) {
                JOptionPane.showMessageDialog(this, "Couldn't delete: unknown error", "Delete Category", JOptionPane.ERROR_MESSAGE);
                return;
            } else if (associatedQs > 0) {
                //confirm delete first
                int result = JOptionPane.showConfirmDialog(this, "Deleting this category will dissociate " + associatedQs + " question(s) from this category.\nDo you want delete the category?",  "Delete Category?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result != JOptionPane.YES_OPTION)
                    return;
            }

            Globals.currentlyOpenedQBank.deleteCategory(categoryId);


            //once the category has been deleted successfully, show waiting popup if this is an online qbank...
            if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online) {
                //create and start loading popup...
                loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Deleting category...");
                loadingPopup.setVisible(true);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Delete Category", JOptionPane.ERROR_MESSAGE);
        }

        //refresh the category list if offline
        if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Offline)
            refreshCategoryList();
    }

    /**
     * Leaving the selection empty keeps the previous name, since only a non-empty selection
     * overwrites it.
     */
    private void categorySelectionChanged(ListSelectionEvent ignored) {
        //only allow the delete and rename category buttons to be pressed if a row is selected
        boolean hasSelection = !categoryList.isSelectionEmpty();
        deleteCategoryButton.setEnabled(hasSelection);
        renameCategoryButton.setEnabled(hasSelection);

        //also update the current category selected
        if (hasSelection)
            currentCategorySelected = categoryList.getSelectedValue();

    }

    /**
     * The model is cleared first, so a failure while loading leaves the list empty rather than
     * stale.
     */
    private void refreshCategoryList() {
        categoryListModel.clear();

        try {
            ArrayList<String> categoryList = Globals.currentlyOpenedQBank.getCategories();

            //sort the categories based on their names
            categoryList.sort(null);

            categoryListModel.addAll(categoryList);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Manage Categories", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Loads the list on every entry, since exitingView empties it.
     */
    @Override
    public void enteringView() {
        refreshCategoryList();

        //when coming to this view, re-add event listeners for online qbank
        if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online) {
            OnlineQBankObject qbank = (OnlineQBankObject)Globals.currentlyOpenedQBank;
            qbank.addEventListener(onlineQBankListener);
            qbank.addErrorCallback(onlineQBankErrorCallback);
        }
    }

    @Override
    public void exitingView() {
        if (loadingPopup != null) {
            loadingPopup.dispose();
        }

        categoryListModel.clear();
        // Reset to an empty string rather than null, so the null checks in rename and delete do
        // not catch it; the buttons being disabled is what stops those actions.
        currentCategorySelected = "";
        deleteCategoryButton.setEnabled(false);
        renameCategoryButton.setEnabled(false);
    }

    @Override
    public void closingQBankEditor() {
        //behaves same as leaving this view
        exitingView();
    }
}
