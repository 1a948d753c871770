/*
 * Provides the online screen: it connects to the service over a Socket.IO websocket, signs the
 * user in either through a popup or automatically from a keyring entry, and then lets them list,
 * create, rename, delete, open, upload and save offline copies of remote question banks. The
 * socket, the user session and the open bank are shared through Globals, so other screens see the
 * same connection. Entering the view creates the socket, and its "connect" handler either enables
 * the account buttons or starts signInFlow. A successful sign-in fills the list through
 * refreshQBankList, and each selection change enables buttons according to the selected bank's
 * role. signOut and exitingView tear the session down, except while an online bank is open in
 * another screen.
 */
package app.sej.OnlineService.UIPanels;

import app.sej.Globals;
import app.sej.LargeFontCellRenderer;
import app.sej.MainWindow;
import app.sej.OnlineService.APIConstants;
import app.sej.OnlineService.OnlineUserSession;
import app.sej.QBankObject.OnlineQBankObject;
import app.sej.QBankObject.QBankObject;
import app.sej.UIPanels.UIPanel;
import app.sej.Utils;

import com.github.javakeyring.Keyring;

import io.socket.client.IO;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-user UI state in its fields, while the connection itself lives in Globals so it
 * outlives switches between pages.
 */
public class QBankManager extends UIPanel {

    private JButton signInOutButton;
    private JButton createManageAccountButton;
    private JLabel accountInfoLabel;

    private JButton exitToHomeButton;
    private JButton refreshQBankListButton;
    private JButton uploadQBankButton;
    private JButton newRemoteQBankButton;
    private JButton deleteRemoteQBankButton;
    private JButton renameRemoteQBankButton;
    private JButton editRemoteQBankButton;
    private JButton downloadQBankButton;
    private JButton generatePaperButton;
    private JList<QuestionBankListItem> qBankSelector;
    private DefaultListModel<QuestionBankListItem> qBankSelectorModel;

    /**
     * Set by the service's disconnect-reason event and shown once in the next disconnect dialog,
     * then reset to empty so a later disconnect does not repeat a stale reason.
     */
    private String disconnectReason = "";
    /**
     * These popup references are kept only so signOut can dispose whichever of them is still open.
     */
    private SignInPopup signInPopup;
    private CreateAccountPopup createAccountPopup;
    private ManageAccountPopup manageAccountPopup;
    private UploadQuestionPopup uploadQuestionPopup;
    private ResetPasswordPopup resetPasswordPopup;
    /**
     * A single slot shared by every operation; each new operation overwrites it, so a reply
     * handler disposes whichever loading popup was created most recently.
     */
    private JDialog loadingPopup;

    // Whether the user has signed in manually in this session, used to prevent the automatic sign-in attempt when the user manually signs in then signs out in the same program session
    // Also prevents the auto sign in attempt if the user tries to create an account where the username is already taken
    private boolean manualSignIn = false;

    // Callback for when an error occurs in the online QBank to show error
    private final OnlineQBankObject.QBankErrorCallback onlineQBankErrorCallback;

    // Internal class for the online QBank list to show the name and role of the QBank
    private static class QuestionBankListItem {
        /**
         * Each list entry pairs the display name with the bank's uuid, which is what every request
         * sends, and with the user's role, which decides which buttons are enabled.
         */
        public String name;
        public String uuid;
        public APIConstants.UserRole role;

        public QuestionBankListItem(String name, String uuid, APIConstants.UserRole role) {
            this.name = name;
            this.uuid = uuid;
            this.role = role;
        }

        @Override
        public String toString() {
            // Gives the text shown for an entry: the bank name followed by the role in
            // parentheses.
            return name + " (" + role + ")";
        }
    }

    public QBankManager(MainWindow window) {
        // The UI is built before the error callback is assigned, so every button field already
        // exists when any handler can run.
        super(window);
        createUI();

        onlineQBankErrorCallback = error -> {
            // Errors reported while another page is showing are dropped, so an open editor does
            // not get dialogs from this panel; the dialog itself is queued on the Swing event
            // thread whatever thread reports the error.
            if (!isCurrentPanel) return;
            SwingUtilities.invokeLater(() -> {
                if (loadingPopup != null) loadingPopup.dispose();
                JOptionPane.showMessageDialog(this, error, "Error - SEJ Online", JOptionPane.ERROR_MESSAGE);
            });
        };
    }

    /**
     * Signs out of the current session (if any) and clears data relating to the current session from the socket, popups, etc.
     */
    public void signOut() {
        // The session is told to sign out first, while the socket it may use still exists; the
        // socket is dropped only at the end.
        if (Globals.currentOnlineSession != null) Globals.currentOnlineSession.signOut();

        signInOutButton.setText("Sign in");
        signInOutButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/person.png")));
        createManageAccountButton.setText("Create account");
        createManageAccountButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/newperson.png")));
        accountInfoLabel.setText("Not signed in");
        // Walks every nested container and disables every JButton, then re-enables just exit,
        // sign-in and create-account, which are the only actions valid without a session.
        disableAllButtons(getComponents());
        exitToHomeButton.setEnabled(true);
        signInOutButton.setEnabled(true);
        createManageAccountButton.setEnabled(true);
        // Restores the edit button's default label and icon, since a viewer selection may have
        // switched it to "View".
        editRemoteQBankButton.setText("Edit Remote QBank");
        editRemoteQBankButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/edit.png")));
        qBankSelectorModel.clear();

        if (signInPopup != null) signInPopup.dispose();
        if (createAccountPopup != null) createAccountPopup.dispose();
        if (manageAccountPopup != null) manageAccountPopup.dispose();
        if (uploadQuestionPopup != null) uploadQuestionPopup.dispose();
        if (resetPasswordPopup != null) resetPasswordPopup.dispose();

        // Calling off() before disconnect() removes every listener, so this deliberate disconnect
        // does not reach the "disconnect" handler, which would show an error dialog and call
        // signOut again.
        Globals.currentOnlineSession = null;
        if (Globals.currentSocket != null) {
            Globals.currentSocket.off();
            Globals.currentSocket.disconnect();
            Globals.currentSocket = null;
        }
    }

    /**
     * Sign out then return to main page
     */
    private void disconnectAndExit() {
        signOut();
        mainWindow.showUIPage(MainWindow.UIPage.Home);
    }

    private void signInFlow(String username, String password) {
        // Both account buttons stay disabled until the reply arrives, so a second sign-in cannot
        // start while one is pending.
        signInOutButton.setEnabled(false);
        createManageAccountButton.setEnabled(false);
        accountInfoLabel.setText("Signing in...");
        loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Signing in...");
        // Showing the popup is queued on the Swing thread before the sign-in request is sent, so
        // the reply's handler, queued there too, always runs after it and closes it.
        SwingUtilities.invokeLater(() -> loadingPopup.setVisible(true));
        // Called both from the sign-in popup and from the automatic sign-in in the "connect"
        // handler; the session must already exist in Globals.
        Globals.currentOnlineSession.signIn(username, password, (success, message) -> {
            signInOutButton.setEnabled(true);
            createManageAccountButton.setEnabled(true);
            loadingPopup.dispose();
            // Cleared on either outcome, so a later reconnect may try automatic sign-in again.
            manualSignIn = false;
            if (!success) {
                accountInfoLabel.setText("Not signed in");
                JOptionPane.showMessageDialog(this, "Could not sign in: " + message, "Error - SEJ Online", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // On success only refresh, upload and new are enabled; the per-bank buttons stay off
            // until qBankSelectionChanged sees a selection.
            accountInfoLabel.setText("Hi, " + Globals.currentOnlineSession.getUsername() + "!");
            signInOutButton.setText("Sign out");
            signInOutButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/deleteperson.png")));
            createManageAccountButton.setText("Manage account");
            createManageAccountButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/hammer.png")));
            refreshQBankListButton.setEnabled(true);
            uploadQBankButton.setEnabled(true);
            newRemoteQBankButton.setEnabled(true);
            refreshQBankList();
        });
    }

    /**
     * Public so other code can open the reset popup; the reference is kept so signOut can close
     * it.
     */
    public void resetPassword() {
        resetPasswordPopup = new ResetPasswordPopup(this);
        resetPasswordPopup.setVisible(true);
    }

    private void signIn() {
        // A second sign-in is refused while a session is active, because it would overwrite the
        // session held in Globals.
        if (Globals.currentOnlineSession != null && Globals.currentOnlineSession.isSignedIn()) {
            JOptionPane.showMessageDialog(this, "You are already signed in. Sign out first", "Error - SEJ Online", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (Globals.currentOnlineSession == null) Globals.currentOnlineSession = new OnlineUserSession();
        // Set before connectToService so that, when the socket connects, the "connect" handler
        // skips the automatic keyring sign-in and leaves the popup in charge.
        manualSignIn = true;
        if (Globals.currentSocket == null) connectToService();

        signInPopup = new SignInPopup(this, this::signInFlow);
        signInPopup.setVisible(true);
        // The flag is cleared once setVisible returns.
        manualSignIn = false;
    }

    private void handleAccountCreation() {
        // As in signIn, the flag keeps a fresh connection from auto-signing in while the user is
        // creating an account.
        manualSignIn = true;
        if (Globals.currentSocket == null) connectToService();

        createAccountPopup = new CreateAccountPopup(this);
        createAccountPopup.setVisible(true);

        // Once setVisible returns, signOut drops any session and the socket, so the user then
        // signs in through the normal path.
        signOut();
        manualSignIn = false;
    }

    private void handleSignInOutButton() {
        // The same button toggles between signing out and signing in, based on whether a signed-in
        // session exists.
        if (Globals.currentOnlineSession != null && Globals.currentOnlineSession.isSignedIn()) {
            signOut();
        } else {
            signIn();
        }
    }

    private void handleCreateManageAccountButton() {
        // With a session this opens account management, and without one it opens account creation.
        if (Globals.currentOnlineSession != null && Globals.currentOnlineSession.isSignedIn()) {
            manageAccountPopup = new ManageAccountPopup(this);
            manageAccountPopup.setVisible(true);
        } else {
            handleAccountCreation();
        }
    }

    /**
     * Send request to backend server for list of question banks that this user has access to
     */
    private void refreshQBankList() {
        // The list is cleared before the request so stale entries vanish while loading, and
        // cleared again on success in case anything was added in between.
        qBankSelectorModel.clear();
        loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Fetching question banks...");
        SwingUtilities.invokeLater(() -> loadingPopup.setVisible(true));
        // The reply is expected as {success, message, data}, where data maps each bank uuid to an
        // object holding name and role.
        Utils.sendDataAndWait(APIConstants.ListAllQBanksRequest, new JSONObject()).thenAccept((response) -> {
            loadingPopup.dispose();
            // A missing "success" key counts as failure, and a missing message falls back to
            // "Unknown error".
            if (!response.optBoolean("success", false)) {
                JOptionPane.showMessageDialog(this, "Failed to get question bank list: " + response.optString("message", "Unknown error"), "Error - SEJ Online", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // If we got here, then retrieving question bank list was successful, so fill list
            qBankSelectorModel.clear();
            try {
                // We need to be careful that the response from the server is valid
                // Might have corrupt data, so verify every key and delete unused caches
                ArrayList<String> validUUIDs = new ArrayList<>();
                JSONObject data = response.getJSONObject("data");
                // Each key is taken as a uuid; an entry lacking name or role, or whose role does
                // not match an enum constant, throws and is only logged and skipped. For example,
                // role "editor" is upper-cased to "EDITOR" before valueOf.
                data.keys().forEachRemaining(uuid -> {
                    try {
                        String name = data.getJSONObject(uuid).getString("name");
                        String role = data.getJSONObject(uuid).getString("role");
                        qBankSelectorModel.addElement(new QuestionBankListItem(name, uuid, APIConstants.UserRole.valueOf(role.toUpperCase(Locale.ROOT))));
                        validUUIDs.add(uuid);
                    } catch (Exception e) {
                        System.out.println("Skipping QBank key '" + uuid + "' from returned list: " + e.getMessage());
                    }
                });
                // Cache cleansing
                if (!validUUIDs.isEmpty()) {
                    // Cache folders live under the app data dir at online/<userId>/<uuid>; any
                    // folder whose name is not among the returned uuids is deleted. The non-empty
                    // check above means an empty or fully invalid reply deletes nothing.
                    File[] cachedFolders = Utils.getAppDataDir().resolve("online", Globals.currentOnlineSession.getUserId()).toFile().listFiles();
                    // No cache folder exists yet for this user
                    if (cachedFolders != null) {
                        for (File cachedFolder : cachedFolders) {
                            if (!validUUIDs.contains(cachedFolder.getName())) {
                                // A folder that cannot be deleted is left in place without any
                                // message.
                                try { FileUtils.deleteDirectory(cachedFolder); } catch (Exception ignored) {}
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A reply without a "data" object, or a failure while reading the cache dir, ends
                // up here after any entries already added stay in the list.
                JOptionPane.showMessageDialog(this, "Failed to get all question banks: " + e.getMessage(), "Error - SEJ Online", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    // Used for sending a simple API request which only requires some values added to the payload
    private void sendAPIRequest(String event, Map<String, String> payloadData, String successMsg, String failMsg) {
        // The popup is created before the payload is built, so the reply handler always has one to
        // dispose.
        loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Please wait...");
        try {
            // Add all data entries to payload
            JSONObject payload = new JSONObject();
            //noinspection DataFlowIssue
            payloadData.forEach((k ,v) -> { try { payload.put(k, v); } catch (JSONException ignored) {} });
            // On success, a non-blank successMsg is shown, then the list is refreshed;
            // refreshQBankList replaces loadingPopup with its own popup.
            Utils.sendDataAndWait(event, payload).thenAccept((response) -> {
                loadingPopup.dispose();
                if (!response.optBoolean("success", false)) {
                    JOptionPane.showMessageDialog(this, failMsg + ": " + response.optString("message", "Unknown error"), "Error - SEJ Online", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // If we got here, then the operation should be successful
                if (!successMsg.isBlank()) JOptionPane.showMessageDialog(this, successMsg, "SEJ Online", JOptionPane.INFORMATION_MESSAGE);
                refreshQBankList();
            });
            // Unlike refreshQBankList, the popup is shown directly after the request is sent, not
            // queued with invokeLater.
            loadingPopup.setVisible(true);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, failMsg + ": " + e.getMessage(), "Error - SEJ Online", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sends request to backend to delete the selected QBank from existence
     */
    private void deleteRemoteQBank() {
        // The selection is assumed non-null because the delete button is only enabled with a
        // selection, and only for OWNER.
        QuestionBankListItem selectedQBank = qBankSelector.getSelectedValue();
        int result = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete '" + selectedQBank.name + "'?\nIf this was shared with anyone, they will also lose access to it.", "Delete Remote QBank", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (result != JOptionPane.YES_OPTION) return;
        // An empty success message means no confirmation dialog; the refreshed list is the only
        // feedback.
        sendAPIRequest(APIConstants.DeleteQBankRequest, Map.of("qbankId", selectedQBank.uuid), "", "Failed to delete remote question bank");
    }

    /**
     * Get new name from user and update the remote QBank
     */
    private void renameRemoteQBank() {
        QuestionBankListItem selectedQBank = qBankSelector.getSelectedValue();
        // Cancelling returns null and blank input is ignored; otherwise the name is trimmed, so "
        // Physics " is sent as "Physics".
        String qBankName = JOptionPane.showInputDialog(this, "New name for '" + selectedQBank.name + "'?", "Rename Remote QBank", JOptionPane.PLAIN_MESSAGE);
        if (qBankName == null || qBankName.isBlank()) return;
        qBankName = qBankName.trim();
        sendAPIRequest(APIConstants.RenameQBankRequest, Map.of("name", qBankName, "qbankId", selectedQBank.uuid), "", "Failed to rename remote question bank");
    }

    /**
     * Get name for new QBank and inform backend to create it
     */
    private void newRemoteQBank() {
        // The same cancel, blank and trim rules as rename apply, and the success message quotes
        // the trimmed name.
        String qBankName = JOptionPane.showInputDialog(this, "Name?", "New Remote QBank", JOptionPane.PLAIN_MESSAGE);
        if (qBankName == null || qBankName.isBlank()) return;
        qBankName = qBankName.trim();
        sendAPIRequest(APIConstants.CreateQBankRequest, Map.of("name", qBankName), "Created remote question bank '" + qBankName + "' successfully!", "Failed to create remote question bank");
    }

    /**
     * Returns an opened bank that the caller owns and must close or hand on, or null after an
     * error dialog has been shown.
     */
    private OnlineQBankObject openQBank() {
        QuestionBankListItem selectedQBank = qBankSelector.getSelectedValue();
        loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Opening question bank...");
        try {
            OnlineQBankObject qbank = new OnlineQBankObject(selectedQBank.name, selectedQBank.uuid, selectedQBank.role);
            // The loading popup is disposed when the bank reports QBankOpenEvent; the dispose is
            // queued on the Swing thread.
            qbank.addEventListener(new OnlineQBankObject.QBankEventListener(
                    () -> SwingUtilities.invokeLater(() -> loadingPopup.dispose()),
                    List.of(OnlineQBankObject.QBankOpenEvent)
            ));
            // Sync errors reach the shared callback, which also disposes the loading popup and
            // shows the message.
            qbank.addErrorCallback(onlineQBankErrorCallback);
            qbank.open();
            loadingPopup.setVisible(true);
            // The open state is checked only after setVisible returns.
            if (qbank.isOpen()) return qbank;
            // The sync failed and the error callback has shown why; the unopened bank is released.
            qbank.close();
        } catch (Exception e) {
            // Construction or open failures land here, and the popup, if it exists, is closed
            // before the message is shown.
            if (loadingPopup != null) loadingPopup.dispose();
            JOptionPane.showMessageDialog(this, "There was an error whilst opening the question bank:\n" + e.getMessage(), "SEJ Online", JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    /**
     * Opens a QBank in the Remote QBank editor
     */
    private void editRemoteQBank() {
        // The bank is stored in Globals before switching pages; exitingView then sees an online
        // bank open and keeps the session and socket alive.
        OnlineQBankObject qbank = openQBank();
        if (qbank == null) return;
        Globals.currentlyOpenedQBank = qbank;
        mainWindow.showUIPage(MainWindow.UIPage.EditQBank);
    }

    /**
     * Opens a QBank in the Paper Generation editor
     */
    private void generatePaper() {
        // Follows the same path as editRemoteQBank but shows the paper generation page; it is
        // enabled for every role.
        OnlineQBankObject qbank = openQBank();
        if (qbank == null) return;
        Globals.currentlyOpenedQBank = qbank;
        mainWindow.showUIPage(MainWindow.UIPage.GeneratePaper);
    }

    /**
     * Allows the user to download a copy of the selected question bank offline; copied from the local cache into the user's AppData folder
     */
    private void downloadQBank() {
        // Early exit if something goes wrong
        QuestionBankListItem selectedQBank = qBankSelector.getSelectedValue();
        // Returns quietly when nothing is selected, since the selection is read straight from the
        // list.
        if (selectedQBank == null) return;

        // The prompt is prefilled with the remote name; cancelling returns null, but an empty
        // string is accepted.
        String localName = (String) JOptionPane.showInputDialog(this, "Enter name to save question bank as locally", "Save Offline Copy", JOptionPane.PLAIN_MESSAGE, null, null, selectedQBank.name);
        if (localName == null) return;

        Path localQBankDir = Utils.getAppDataDir().resolve("qbanks");
        // The source is the per-user cache file online.qbnk inside the bank's uuid folder, the
        // same tree that refreshQBankList prunes.
        File onlineQBankSrc = Utils.getAppDataDir().resolve("online", Globals.currentOnlineSession.getUserId(), selectedQBank.uuid, "online.qbnk").toFile();
        // Every character outside a-z, A-Z and 0-9 becomes an underscore after lower-casing, so
        // "Year 10 Maths!" is saved as "year_10_maths_.qbnk".
        String localFilename = localName.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_") + ".qbnk";

        // Asks before replacing an existing local file; REPLACE_EXISTING below relies on this
        // confirmation.
        if (Files.exists(localQBankDir.resolve(localFilename))) {
            int result = JOptionPane.showConfirmDialog(this, "There is already an offline question bank called '" + localName + "'\nDo you want to overwrite it?", "Save Offline Copy", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (result != JOptionPane.YES_OPTION) return;
        }

        // The bank is opened before the copy, so the cache file is read only after a successful
        // open; it is closed after the copy whether the copy succeeded or not.
        OnlineQBankObject qbank = openQBank();
        if (qbank == null) return;
        try {
            // Copy the cache of the question bank into the local question bank folder
            Files.copy(onlineQBankSrc.toPath(), localQBankDir.resolve(localFilename), StandardCopyOption.REPLACE_EXISTING);

            // Set the name of this offline copy to the one user gave
            Utils.modifyQBankMetadata(localQBankDir.resolve(localFilename), "name", localName);

            JOptionPane.showMessageDialog(this, "Saved an offline copy called '" + localName + "'. You can find this in your homepage.\nPlease note that this copy does not update with the online question bank.", "Save Offline Copy", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "There was an error whilst saving an offline copy:\n" + e.getMessage(), "Save Offline Copy", JOptionPane.ERROR_MESSAGE);
        }
        qbank.close();
    }

    private void uploadQBank() {
        // The list is refreshed once setVisible returns, so an uploaded bank appears without a
        // manual refresh.
        uploadQuestionPopup = new UploadQuestionPopup(this);
        uploadQuestionPopup.setVisible(true);
        refreshQBankList();
    }

    private void qBankSelectionChanged(ListSelectionEvent e) {
        // Every per-bank button is disabled first, then enabled by role: any selection enables
        // download, generate and edit; OWNER adds delete and rename; VIEWER relabels edit as
        // "View".
        boolean hasSelection = !qBankSelector.isSelectionEmpty() && !qBankSelector.getSelectedValue().toString().isBlank();
        deleteRemoteQBankButton.setEnabled(false);
        renameRemoteQBankButton.setEnabled(false);
        editRemoteQBankButton.setEnabled(false);
        downloadQBankButton.setEnabled(false);
        generatePaperButton.setEnabled(false);
        if (!hasSelection) return;
        downloadQBankButton.setEnabled(true);
        generatePaperButton.setEnabled(true);
        // For example, a VIEWER selection enables three buttons, while an OWNER selection enables
        // all five.
        APIConstants.UserRole role = qBankSelector.getSelectedValue().role;
        if (role == APIConstants.UserRole.VIEWER) {
            editRemoteQBankButton.setText("View Remote QBank");
            editRemoteQBankButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/eye.png")));
        } else {
            editRemoteQBankButton.setText("Edit Remote QBank");
            editRemoteQBankButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/edit.png")));
        }
        editRemoteQBankButton.setEnabled(true);
        if (role == APIConstants.UserRole.OWNER) {
            deleteRemoteQBankButton.setEnabled(true);
            renameRemoteQBankButton.setEnabled(true);
        }
    }

    private void createUI() {
        // Default: vertical box layout
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("SEJ Online");
        title.setFont(Globals.mainFont);
        title.setAlignmentX(CENTER_ALIGNMENT);
        add(title);

        // Area to show who is signed in
        JPanel accountInfoPanel = new JPanel();
        accountInfoPanel.setLayout(new BoxLayout(accountInfoPanel, BoxLayout.X_AXIS));
        accountInfoLabel = new JLabel("Not signed in");
        accountInfoLabel.setFont(Globals.buttonFont);
        accountInfoPanel.add(accountInfoLabel);

        // Every button except exit is created with its flag set to false; they are later enabled
        // by connect, sign-in and selection handlers.
        signInOutButton = Utils.createButton("Sign in", "/icons/buttons/person.png", event -> handleSignInOutButton(), false);
        accountInfoPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        accountInfoPanel.add(signInOutButton);
        createManageAccountButton = Utils.createButton("Create account", "/icons/buttons/newperson.png", event -> handleCreateManageAccountButton(), false);
        accountInfoPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        accountInfoPanel.add(createManageAccountButton);

        // Components for signing in and out etc.
        add(Box.createRigidArea(new Dimension(0, 10)));
        add(accountInfoPanel);

        JPanel topButtonToolbar = new JPanel();
        topButtonToolbar.setLayout(new BoxLayout(topButtonToolbar, BoxLayout.X_AXIS));
        exitToHomeButton = Utils.createButton("Exit to home", "/icons/buttons/exit.png", event -> disconnectAndExit(), true);
        topButtonToolbar.add(exitToHomeButton);
        topButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
        refreshQBankListButton = Utils.createButton("Refresh List", "/icons/buttons/reload.png", event -> refreshQBankList(), false);
        topButtonToolbar.add(refreshQBankListButton);
        topButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
        uploadQBankButton = Utils.createButton("Upload Local QBank", "/icons/buttons/export.png", event -> uploadQBank(), false);
        topButtonToolbar.add(uploadQBankButton);
        topButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
        downloadQBankButton = Utils.createButton("Save Offline Copy", "/icons/buttons/import.png", event -> downloadQBank(), false);
        topButtonToolbar.add(downloadQBankButton);
        topButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
        generatePaperButton = Utils.createButton("Generate Paper", "/icons/buttons/newpaper.png", event -> generatePaper(), false);
        topButtonToolbar.add(generatePaperButton);
        topButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
        add(Box.createRigidArea(new Dimension(0, 20)));
        add(topButtonToolbar);

        // Panel for QBank management
        JPanel bottomButtonToolbar = new JPanel();
        bottomButtonToolbar.setLayout(new BoxLayout(bottomButtonToolbar, BoxLayout.X_AXIS));

        newRemoteQBankButton = Utils.createButton("New Remote QBank", "/icons/buttons/add.png", event -> newRemoteQBank(), false);
        bottomButtonToolbar.add(newRemoteQBankButton);
        bottomButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
        deleteRemoteQBankButton = Utils.createButton("Delete Remote QBank", "/icons/buttons/delete.png", event -> deleteRemoteQBank(), false);
        bottomButtonToolbar.add(deleteRemoteQBankButton);
        bottomButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
        renameRemoteQBankButton = Utils.createButton("Rename Remote QBank", "/icons/buttons/nametag.png", event -> renameRemoteQBank(), false);
        bottomButtonToolbar.add(renameRemoteQBankButton);
        bottomButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));
        editRemoteQBankButton = Utils.createButton("Edit Remote QBank", "/icons/buttons/edit.png", event -> editRemoteQBank(), false);
        bottomButtonToolbar.add(editRemoteQBankButton);

        // Add panel to UI
        add(Box.createRigidArea(new Dimension(0, 10)));
        add(bottomButtonToolbar);
        add(Box.createRigidArea(new Dimension(0, 10)));

        // QBank list selector
        qBankSelectorModel = new DefaultListModel<>();
        qBankSelector = new JList<>(qBankSelectorModel);
        qBankSelector.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A double-click on the list opens the editor for the current selection, even though the
        // edit button is not checked; the empty check avoids a null selection.
        qBankSelector.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) { // Double-click to open QBank
                    if (qBankSelector.isSelectionEmpty()) return;
                    editRemoteQBank();
                }
            }
        });
        qBankSelector.setCellRenderer(new LargeFontCellRenderer());
        qBankSelector.addListSelectionListener(this::qBankSelectionChanged);

        JScrollPane qBankListPane = new JScrollPane(qBankSelector);
        // Both scroll bars move 24 pixels per unit.
        qBankListPane.getHorizontalScrollBar().setUnitIncrement(24);
        qBankListPane.getVerticalScrollBar().setUnitIncrement(24);
        add(qBankListPane);
        add(Box.createRigidArea(new Dimension(0, 10)));
    }

    private void connectToService() {
        try {
            // The popup is created before the socket, so every socket handler below has one to
            // dispose.
            loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Connecting to service...");
            // Create new socket
            IO.Options options = IO.Options.builder()
                    .setTransports(new String[]{"websocket"})
                    .setAuth(Collections.singletonMap("version", String.valueOf(0.3F)))
                    .build();
            // The URL comes from the "serviceURL" setting, with a fallback; a malformed URL makes
            // IO.socket throw, which is handled by the catch at the end.
            Globals.currentSocket = IO.socket(Globals.programSettings.getProperty("serviceURL", "https://service.example"), options);

            // Set callbacks when connected
            Globals.currentSocket.on("connect", (args) -> {
                // If automatic sign-in then try to use it
                loadingPopup.dispose();
                // Automatic sign-in runs only when the "autoSignIn" setting is exactly "true" and
                // no manual sign-in or account creation set manualSignIn.
                if (Objects.equals(Globals.programSettings.getProperty("autoSignIn"), "true") && !manualSignIn) {
                    try (Keyring keyring = Keyring.create()) {
                        // The keyring entry holds "username::password"; the limit of 2 keeps later
                        // "::" in the password, so "user::pa::ss" gives "user" and "pa::ss". An
                        // entry without "::", or no entry at all, throws into the catch.
                        String[] accountString = keyring.getPassword("examgen", "examgen").split("::", 2);
                        String username = accountString[0];
                        String password = accountString[1];
                        // The keyring is closed whether or not reading succeeds; if it fails, the
                        // catch below still re-enables the account buttons so the user can sign in
                        // manually.

                        // Need to initialise session object if auto sign in
                        if (Globals.currentOnlineSession == null) Globals.currentOnlineSession = new OnlineUserSession();
                        signInFlow(username, password);
                    } catch (Exception e1) {
                        JOptionPane.showMessageDialog(this, "There was an error with the automatic sign-in service, you will have to manually sign in again.", "SEJ Online", JOptionPane.ERROR_MESSAGE);
                        // On failure the account buttons are re-enabled, since without them the
                        // user could not sign in manually.
                        signInOutButton.setEnabled(true);
                        createManageAccountButton.setEnabled(true);
                    }
                } else {
                    signInOutButton.setEnabled(true);
                    createManageAccountButton.setEnabled(true);
                }
            });
            // A failed connection shows the dialog on the Swing thread and then signs out and
            // returns home, which also removes this socket and its listeners.
            Globals.currentSocket.on("connect_error", (args) -> {
                SwingUtilities.invokeLater(() -> {
                    loadingPopup.dispose();
                    JOptionPane.showMessageDialog(this, "We are sorry, but we could not connect to the SEJ Online service.\nIs your internet access restricted?\nIs your program up-to-date?\nIs the service down for maintenance?", "Unavailable - SEJ Online", JOptionPane.ERROR_MESSAGE);
                });
                disconnectAndExit();
            });
            Globals.currentSocket.on("disconnect", (args) -> {
                // The message gains a "Reason" line only if the service sent a disconnect reason
                // before disconnecting; the reason is cleared once used.
                StringBuilder disconnectMessage = new StringBuilder();
                disconnectMessage.append("You have been disconnected from SEJ Online");
                if (!disconnectReason.isBlank()) {
                    disconnectMessage.append("\nReason: " + disconnectReason);
                    disconnectReason = "";
                }
                SwingUtilities.invokeLater(() -> {
                    loadingPopup.dispose();
                    JOptionPane.showMessageDialog(this, disconnectMessage, "Disconnected - SEJ Online", JOptionPane.ERROR_MESSAGE);
                });
                disconnectAndExit();
            });

            // Register service disconnect reason as callback to show this to user if available
            Globals.currentSocket.on(APIConstants.DisconnectReasonEvent, reason -> {
                // Only the first argument of the event is kept, converted with String.valueOf.
                disconnectReason = String.valueOf(reason[0]);
            });

            // Connect
            Globals.currentSocket.connect();
            loadingPopup.setVisible(true);
        } catch (Exception e) {
            // The dialog and the return home are queued on the Swing thread.
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(this, "The server URL provided is invalid", "Error - SEJ Online", JOptionPane.ERROR_MESSAGE);
                disconnectAndExit();
            });
        }
    }

    @Override
    public void enteringView() {
        // Check the program is up to date
        if (!Globals.isProgramUpToDate) {
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(this, "Please update your program to the latest version to use this service", "Error - SEJ Online", JOptionPane.ERROR_MESSAGE);
                disconnectAndExit();
            });
            return;
        }

        // Check if already signed in (can get here from entering Edit QBank and clicking 'Exit to Home')
        if (Globals.currentOnlineSession != null && Globals.currentOnlineSession.isSignedIn()) {
            refreshQBankList();
        } else {
            connectToService();
        }
    }

    /**
     * Recurses into every Container child; JButton is tested first, so a button's own children are
     * not walked.
     */
    private void disableAllButtons(Component[] components) {
        for (Component comp : components) {
            if (comp instanceof JButton) {
                comp.setEnabled(false);
            } else if (comp instanceof Container) {
                disableAllButtons(((Container) comp).getComponents());
            }
        }
    }

    @Override
    public void exitingView() {
        // Any loading popup is closed on every exit, including the early return below.
        if (loadingPopup != null) loadingPopup.dispose();

        // Don't sign out, disconnect, etc. if we are editing a QBank
        if (Globals.currentlyOpenedQBank != null && Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online) return;
        signOut();
        // After signOut has re-enabled them, the account buttons are disabled again so they stay
        // off until the next "connect" handler enables them.
        signInOutButton.setEnabled(false);
        createManageAccountButton.setEnabled(false);
        if (Globals.currentSocket != null) {
            Globals.currentSocket.off();
            Globals.currentSocket.disconnect();
            Globals.currentSocket = null;
        }
    }
}
