/*
 * Swing tab for managing who can access an online question bank: it lists the bank's users and
 * lets the current user add one with a role, remove one, toggle a user between editor and viewer,
 * or hand over ownership. enteringView binds the tab to the opened bank by registering an event
 * listener and an error callback, then fills the list. exitingView disposes any popup, empties the
 * list and drops the bank reference. Add, remove and role changes call the bank's own methods and
 * then show a loading popup, which the user-removed/upserted listener or the error callback later
 * disposes. Ownership transfer sends its request directly and handles the reply itself.
 */
package app.sej.UIPanels.EditQBankTabs;

import app.sej.Globals;
import app.sej.LargeFontCellRenderer;
import app.sej.OnlineService.APIConstants;
import app.sej.OnlineService.APIConstants.UserRole;
import app.sej.QBankObject.OnlineCache.User;
import app.sej.QBankObject.OnlineQBankObject;
import app.sej.QBankObject.QBankObject.QuestionBankType;
import app.sej.Utils;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class ManageSharing extends EditQBankTab {
    private JList<User> userList;
    private DefaultListModel<User> userListModel;

    private JButton removeUserButton;
    private JButton reassignRoleButton;
    private JButton transferOwnershipButton;
    /**
     * One loading popup at a time. Each action overwrites this field before sending, and the
     * listener, error callback and failed-response branch dispose whichever popup it holds then.
     */
    private JDialog loadingPopup;

    /**
     * Set in enteringView and cleared in exitingView. Every action and refreshUserList dereference
     * it, so they rely on the tab having been entered with an online bank.
     */
    private OnlineQBankObject qbank;
    /**
     * Both callbacks are built once in the constructor, so each enteringView registers the same
     * two instances.
     */
    private final OnlineQBankObject.QBankErrorCallback errorCallback;
    private final OnlineQBankObject.QBankEventListener onlineQbankEventListener;

    public ManageSharing() {
        // The UI is built first because both callbacks below use the popup and the list
        // components.
        createUI();

        onlineQbankEventListener = new OnlineQBankObject.QBankEventListener(() -> {
            // isCurrentTab comes from the base tab; while another tab is showing, bank events are
            // ignored here.
            if (!isCurrentTab) {
                return;
            }

            // Events arrive on the event dispatch thread. The popup is disposed in a later pass of
            // the event queue; the list refresh runs at once.
            SwingUtilities.invokeLater(() -> {
                if (loadingPopup != null) {
                    loadingPopup.dispose();
                }
            });

            refreshUserList();
        }, List.of(
                APIConstants.UserRemovedEvent,
                APIConstants.UserUpsertedEvent
        ));

        // Errors reported by the bank close the loading popup and show the error text. This is the
        // only path that ends the popup when an add, remove or role request fails on the bank's
        // side.
        errorCallback = (error) -> {
            if (!isCurrentTab) {
                return;
            }

            SwingUtilities.invokeLater(() -> {
                if (loadingPopup != null) {
                    loadingPopup.dispose();
                }
                JOptionPane.showMessageDialog(this, error, "Manage Sharing", JOptionPane.ERROR_MESSAGE);
            });
        };
    }

    @Override
    public void enteringView() {
        // The cast on the next statement only holds for online banks. Local banks get an error
        // dialog, and nothing is registered.
        if (Globals.currentlyOpenedQBank.getQuestionBankType() != QuestionBankType.Online) {
            JOptionPane.showMessageDialog(this, "Invalid question bank type", "Manage Sharing", JOptionPane.ERROR_MESSAGE);
            return;
        }

        qbank = (OnlineQBankObject) Globals.currentlyOpenedQBank;

        qbank.addEventListener(onlineQbankEventListener);
        qbank.addErrorCallback(errorCallback);

        refreshUserList();
    }

    @Override
    public void exitingView() {
        if (loadingPopup != null) {
            loadingPopup.dispose();
        }

        userListModel.clear();
        // Restores the button defaults, so re-entering the tab starts with nothing enabled and the
        // role button reading "Make Editor".
        resetManagementButtons();

        qbank = null;
    }

    @Override
    public void closingQBankEditor() {
        exitingView();
    }

    /**
     * Puts every management button back to disabled, with the role button in its "Make Editor"
     * form. userSelectionChanged calls this first and then enables only what the new selection
     * allows, so no state carries over from the previous selection.
     */
    private void resetManagementButtons() {
        removeUserButton.setEnabled(false);
        removeUserButton.setIcon(new ImageIcon(ManageSharing.class.getResource("/icons/buttons/delete.png")));
        reassignRoleButton.setEnabled(false);
        reassignRoleButton.setText("Make Editor");
        reassignRoleButton.setIcon(new ImageIcon(ManageSharing.class.getResource("/icons/buttons/edit.png")));
        transferOwnershipButton.setEnabled(false);
    }

    private void addUser() {
        JTextField usernameField = new JTextField();
        usernameField.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Deferred to a later event-queue pass so the focus request runs after the option
                // pane has been shown and set its own focus. The username field then receives the
                // typing.
                SwingUtilities.invokeLater(usernameField::requestFocusInWindow);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
        // These labels become enum names at the upsert call through an upper-case conversion:
        // "Viewer" becomes VIEWER and "Editor" becomes EDITOR.
        JComboBox<String> roleField = new JComboBox<>(new String[]{"Viewer", "Editor"});

        JPanel addUserPanel = new JPanel();
        addUserPanel.setLayout(new GridLayout(2, 2, 5, 5));
        addUserPanel.add(new JLabel("Username:"));
        addUserPanel.add(usernameField);
        addUserPanel.add(new JLabel("Role:"));
        addUserPanel.add(roleField);

        int result = JOptionPane.showConfirmDialog(this, addUserPanel, "Add user", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return;
        }

        // The text is used exactly as typed, with no trimming, for both the duplicate check and
        // the request.
        String username = usernameField.getText();
        String role = (String) roleField.getSelectedItem();

        // Looks the name up in the bank's cached users, so re-adding someone already listed is
        // refused before any request is made.
        if (qbank.getUserFromUsername(username) != null) {
            JOptionPane.showMessageDialog(this, "This user is already added", "Add user", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The popup is stored in the field before the request so the event or error callback can
        // find and dispose it. It is made visible only once the call returns without throwing.
        loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Adding user...");
        try {
            // Locale.ROOT keeps the conversion independent of the default locale. Under a Turkish
            // locale, "Editor" would otherwise upper-case its i to a dotted capital, and valueOf
            // would throw.
            qbank.upsertUser(username, UserRole.valueOf(role.toUpperCase(Locale.ROOT)));
        } catch (Exception e) {
            // No request went out, so no event or error callback would dispose the popup.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Add user", JOptionPane.ERROR_MESSAGE);
            return;
        }
        loadingPopup.setVisible(true);
    }

    private void removeUser() {
        User user = userList.getSelectedValue();
        if (user == null) {
            return;
        }

        // These are the same owner and self checks that keep the buttons disabled in
        // userSelectionChanged, repeated here before any request.
        if (user.role == UserRole.OWNER) {
            JOptionPane.showMessageDialog(this, "This user cannot be removed", "Remove user", JOptionPane.ERROR_MESSAGE);
            return;
        } else if (Objects.equals(user.userId, Globals.currentOnlineSession.getUserId())) {
            JOptionPane.showMessageDialog(this, "You cannot remove yourself", "Remove user", JOptionPane.ERROR_MESSAGE);
            return;
        }

        int result = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to remove '" + user.username + "'?\nThey will lose access to the online question bank unless they " +
                        "are added again.",
                "Remove user",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Removing user...");
        try {
            qbank.removeUser(user.userId);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Remove user", JOptionPane.ERROR_MESSAGE);
            return;
        }
        loadingPopup.setVisible(true);
    }

    private void switchRole() {
        User user = userList.getSelectedValue();
        if (user == null) {
            return;
        }

        if (user.role == UserRole.OWNER) {
            JOptionPane.showMessageDialog(this, "This user's role cannot be changed", "Change role", JOptionPane.ERROR_MESSAGE);
            return;
        }

        loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Changing role...");
        try {
            // Toggles between the two non-owner roles: EDITOR becomes VIEWER, and any other role
            // becomes EDITOR.
            if (user.role == UserRole.EDITOR) {
                qbank.upsertUser(user.username, UserRole.VIEWER);
            } else {
                qbank.upsertUser(user.username, UserRole.EDITOR);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Change role", JOptionPane.ERROR_MESSAGE);
            return;
        }
        loadingPopup.setVisible(true);
    }

    /**
     * Builds a JSON object from the map, sends it, and passes the response on to the callback only
     * when it reports success. A key that put rejects is left out of the payload. The outer catch
     * handles only exceptions thrown while building or sending, not those inside the later
     * response handling.
     */
    private void sendAPIRequest(String event, Map<String, String> payloadData, APIResponseCallback responseCallback) {
        try {
            JSONObject payload = new JSONObject();
            payloadData.forEach((k, v) -> {
                try {
                    payload.put(k, v);
                } catch (JSONException ignored) {
                }
            });

            Utils.sendDataAndWait(event, payload).thenAccept(response -> {
                // A response without a "success" key counts as a failure. Its "message" is shown,
                // falling back to "Unknown error", and no user event follows to close the popup.
                if (!response.optBoolean("success", false)) {
                    if (loadingPopup != null) {
                        loadingPopup.dispose();
                    }
                    JOptionPane.showMessageDialog(this, response.optString("message", "Unknown error"), "Manage Sharing",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // On success the popup is not disposed here; the callback decides what to show.
                responseCallback.onResponse(response);
            });
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Manage Sharing", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void transferOwnership() {
        User user = userList.getSelectedValue();
        if (user == null) {
            return;
        }

        int result = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to transfer ownership to '" + user.username + "'?\n\n" +
                        "They will own this question bank, and you will become an editor.\n" +
                        "This action cannot be undone.",
                "Transfer ownership",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Transferring ownership...");

        // Map.of throws NullPointerException if the bank id, user id or username is null, which
        // happens before anything is sent.
        sendAPIRequest(APIConstants.TransferOwnerRequest, Map.of("qbankId", qbank.getUUID(), "userId", user.userId, "username", user.username),
                (response) -> JOptionPane.showMessageDialog(this, "Transferred ownership to '" + user.username + "' successfully.",
                        "Transfer ownership", JOptionPane.INFORMATION_MESSAGE));
        // The popup is shown after the request has been handed off, and the failed-response branch
        // in sendAPIRequest disposes it.
        loadingPopup.setVisible(true);
    }

    /**
     * Example: an owner selects a VIEWER who is not themselves. Remove is enabled, the role button
     * stays "Make Editor" and is enabled, and Transfer Ownership is enabled. Selecting the owner
     * or your own entry leaves all three disabled.
     */
    private void userSelectionChanged(ListSelectionEvent e) {
        resetManagementButtons();

        User user = userList.getSelectedValue();
        if (user == null) {
            return;
        } else if (user.role == UserRole.OWNER || Objects.equals(user.userId, Globals.currentOnlineSession.getUserId())) {
            return;
        }

        if (user.role == UserRole.EDITOR) {
            // Only editors change the button's form. Viewers keep the "Make Editor" text and icon
            // set by resetManagementButtons.
            reassignRoleButton.setText("Make Viewer");
            reassignRoleButton.setIcon(new ImageIcon(ManageSharing.class.getResource("/icons/buttons/eye.png")));
        }
        removeUserButton.setEnabled(true);
        reassignRoleButton.setEnabled(true);

        if (qbank.getCurrentUserRole() == UserRole.OWNER) {
            transferOwnershipButton.setEnabled(true);
        }
    }

    //#region Utility functions
    private void refreshUserList() {
        // The transfer button is hidden at creation and is shown only while the current user is
        // the owner. The check is repeated on every refresh so the button disappears after
        // ownership passes to someone else.
        transferOwnershipButton.setVisible(qbank.getCurrentUserRole() == UserRole.OWNER);

        userListModel.clear();
        ArrayList<User> users = qbank.getUsers();
        // Owner first, then the others alphabetically
        users.sort((a, b) -> {
            if (a.role == UserRole.OWNER) {
                return -1;
            } else if (b.role == UserRole.OWNER) {
                return 1;
            }
            // Non-owners are ordered by toString, ignoring case. Example: bob (VIEWER), Alice
            // (EDITOR) and carl (OWNER) are listed as carl, Alice, bob.
            return a.toString().compareToIgnoreCase(b.toString());
        });
        // The model was cleared above, so the list holds exactly the sorted users from this call.
        userListModel.addAll(users);
    }
    //#endregion

    //#region Construct UI
    private void createUI() {
        // The layout stacks vertically: a horizontal toolbar of buttons, a 10-pixel gap, then the
        // scrollable user list.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Add/Remove/Role buttons
        JPanel buttonToolbar = new JPanel();
        buttonToolbar.setLayout(new BoxLayout(buttonToolbar, BoxLayout.X_AXIS));

        // Add User takes no selection, so it is the only button created enabled.
        JButton addUserButton = Utils.createButton("Add User", "/icons/buttons/add.png", (e) -> addUser(), true);
        buttonToolbar.add(addUserButton);

        buttonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

        removeUserButton = Utils.createButton("Remove User", "/icons/buttons/delete.png", (e) -> removeUser(), false);
        buttonToolbar.add(removeUserButton);

        buttonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

        reassignRoleButton = Utils.createButton("Make Editor", "/icons/buttons/edit.png", (e) -> switchRole(), false);
        buttonToolbar.add(reassignRoleButton);

        buttonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

        transferOwnershipButton = Utils.createButton("Transfer Ownership", "/icons/buttons/crown.png", (e) -> transferOwnership(), false);
        transferOwnershipButton.setVisible(false);
        buttonToolbar.add(transferOwnershipButton);

        add(buttonToolbar);
        add(Box.createRigidArea(new Dimension(0, 10)));

        // User list
        userListModel = new DefaultListModel<>();
        userList = new JList<>(userListModel);
        userList.setCellRenderer(new LargeFontCellRenderer());
        // With single selection, getSelectedValue in every action refers to the one user the
        // buttons were enabled for.
        userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userList.addListSelectionListener(this::userSelectionChanged);
        add(new JScrollPane(userList));
    }
    //#endregion

    @FunctionalInterface
    private interface APIResponseCallback {
        /**
         * Called only with responses whose "success" flag is true; failures are handled inside
         * sendAPIRequest.
         */
        void onResponse(JSONObject response);
    }
}
