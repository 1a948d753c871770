/*
 * Copies a chosen local question bank into a newly created online bank, one request at a time.
 * beginUpload asks the server to create the bank, refreshes the bank list, then opens an
 * OnlineQBankObject and loads the offline categories and question ids into deques. Every open,
 * created or pairing event resets the retry count and calls handleNext, which sends exactly one
 * pending item: categories first, then questions, then question-category pairings. Online ids are
 * predicted by counters starting at 1, not read from any response, and the pairings are built from
 * those predictions. handleError retries only "Too many requests", putting back the in-flight item
 * and rolling back the counters. Any other error stops the upload with a log line and a message
 * dialog.
 */
package app.sej.OnlineService.UIPanels;

import app.sej.Globals;
import app.sej.LargeFontCellRenderer;
import app.sej.OnlineService.APIConstants;
import app.sej.QBankObject.OfflineQBankObject;
import app.sej.QBankObject.OnlineQBankObject;
import app.sej.QBankObject.QBankObject;
import app.sej.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadQuestionPopup extends JDialog {
    private JScrollPane scrollPane;
    private JList<String> qBankList;
    private JTextArea progressLog;
    private JButton uploadButton;
    private JLabel instruction;
    private String localName, remoteName;
    private OfflineQBankObject offlineQBank;
    private OnlineQBankObject onlineQBank;

    /**
     * Category names still to create. The lastPopped fields below hold the item currently in
     * flight, so handleError can put it back.
     */
    private Deque<String> categories;
    private String lastPoppedCategory;
    /**
     * Maps each offline category id to the online id predicted for it when it was sent.
     */
    private HashMap<Long, Long> categoryIdMapping;
    private long nextOnlineCategoryId;

    /**
     * Offline ids of questions still to upload. They are unboxed when popped in handleNext.
     */
    private Deque<Long> questions;
    private Long lastPoppedQuestion;
    private long nextOnlineQuestionId;

    /**
     * Both ids are online ids: the question's predicted online id and the mapped online category
     * id.
     */
    private record QuestionCategoryPair(long questionId, long categoryId) {

    }
    private Queue<QuestionCategoryPair> questionCategoryMapping;
    private QuestionCategoryPair lastPoppedQuestionCategoryPair;
    /**
     * Consecutive rate-limit retries. It is reset to 0 by every success event, so MAX_RETRIES
     * limits retries per item, not per upload.
     */
    private int retries;
    private static final int MAX_RETRIES = 3;

    private interface APIResponseCallback {
        void onResponse(JSONObject data);
    }

    /**
     * Open the dialog for uploading a question bank to the online quiz service
     * @param parent the parent QBankManager frame
     */
    public UploadQuestionPopup(QBankManager parent) {
        // When not signed in, the constructor shows an error and returns before createUI, so no UI
        // or upload state is built.
        if (Globals.currentOnlineSession == null || !Globals.currentOnlineSession.isSignedIn()) {
            JOptionPane.showMessageDialog(parent, "Not signed in", "Upload QBank", JOptionPane.ERROR_MESSAGE);
            this.dispose();
            return;
        }
        retries = 0;
        questions = new ArrayDeque<>();
        lastPoppedQuestion = null;
        categories = new ArrayDeque<>();
        lastPoppedCategory = null;
        categoryIdMapping = new HashMap<>();
        questionCategoryMapping = new ArrayDeque<>();
        lastPoppedQuestionCategoryPair = null;
        // Counters start at 1 on the assumption that the new online bank numbers its categories
        // and questions from 1 in the order they are created.
        nextOnlineCategoryId = 1L;
        nextOnlineQuestionId = 1L;
        this.createUI();

        this.setTitle("Upload QBank");
        this.setSize(600, 500);
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setResizable(false);
        this.setLocationRelativeTo(parent);
    }

    private void addLog(String msg) {
        // Each message is appended after a newline, so the log starts with a blank line. Moving
        // the caret to the end scrolls the text area to the newest entry.
        this.progressLog.setText(this.progressLog.getText() + "\n" + msg);
        this.progressLog.setCaretPosition(this.progressLog.getDocument().getLength());
    }

    private void addError(String error) {
        this.addLog("\nAn error occurred! " + error + ". The upload was incomplete, you may close this window.");
        JOptionPane.showMessageDialog(this, "An error occurred while uploading the question bank: " + error + "\nThe upload was incomplete.", "Upload QBank", JOptionPane.ERROR_MESSAGE);
    }

    private void handleError(String error) {
        // Once three retries have run without an intervening success event, any further error ends
        // the upload.
        if (this.retries >= MAX_RETRIES) {
            this.addError(error);
            return;
        }
        try {
            // Only the exact message "Too many requests" is retried, after a one-second pause on
            // the calling thread. Any other message is reported at once.
            if (Objects.equals(error, "Too many requests")) {
                TimeUnit.SECONDS.sleep(1);
                this.retries++;
            } else {
                this.addError(error);
                return;
            }
            // Undoes the category send: removes its mapping, steps the counter back and pushes the
            // name to the front, so handleNext sends it again next with the same predicted id.
            if (this.lastPoppedCategory != null) {
                this.categoryIdMapping.remove(this.offlineQBank.getCategoryIDFromName(this.lastPoppedCategory));
                this.nextOnlineCategoryId--;
                this.categories.addFirst(this.lastPoppedCategory);
                this.lastPoppedCategory = null;
            }
            // Undoes the question send. For example, if the failed question was sent as online id
            // 5, the counter is now 6. Pairs with question id 5 are dropped, and the counter
            // returns to 5 for the resend, which queues those pairs again.
            if (this.lastPoppedQuestion != null) {
                // pairings were queued under the online id of the failed question
                long lastOnlineQuestionId = this.nextOnlineQuestionId - 1;
                this.questionCategoryMapping.removeIf(item -> item.questionId() == lastOnlineQuestionId);
                this.nextOnlineQuestionId--;
                this.questions.addFirst(this.lastPoppedQuestion);
                this.lastPoppedQuestion = null;
            }
            if (this.lastPoppedQuestionCategoryPair != null) {
                // A failed pairing goes back at the tail of the queue, not the front, so it is
                // resent after the other pending pairings.
                this.questionCategoryMapping.offer(this.lastPoppedQuestionCategoryPair);
                this.lastPoppedQuestionCategoryPair = null;
            }
            this.handleNext();
        } catch (Exception e) {
            this.addError(e.getMessage());
        }
    }

    @Override
    public void dispose() {
        // Removing the listeners and error callbacks stops later socket events from calling
        // handleNext or handleError after the dialog has closed.
        if (this.onlineQBank != null) {
            this.onlineQBank.clearEventListeners();
            this.onlineQBank.clearErrorCallbacks();
        }
        super.dispose();
    }

    // Sends the next pending item: categories first, then questions, then question-category pairings
    private void handleNext() {
        // A lost session or socket stops the chain silently. Nothing is logged and no further
        // request is sent.
        if (Globals.currentOnlineSession == null || !Globals.currentOnlineSession.isSignedIn() || Globals.currentSocket == null || !Globals.currentSocket.connected()) {
            return;
        }
        if (!this.categories.isEmpty()) {
            String category = this.categories.pop();
            this.lastPoppedCategory = category;
            long offlineId = this.offlineQBank.getCategoryIDFromName(category);
            // The mapping is recorded before the request, using the predicted id. The first
            // category maps to online id 1, and the counter then moves to 2.
            this.categoryIdMapping.put(offlineId, this.nextOnlineCategoryId);
            this.addLog("Creating category '" + category + "'...");
            this.onlineQBank.addCategory(category);
            this.nextOnlineCategoryId++;
            return;
        }
        if (!this.questions.isEmpty()) {
            // Entering the question phase clears the category marker, so a retry here cannot roll
            // back a category that has already been created.
            this.lastPoppedCategory = null;
            long qId = this.questions.pop();
            this.lastPoppedQuestion = qId;
            BufferedImage qImg = this.offlineQBank.getImageFromImageQuestion(qId, QBankObject.ImageType.QuestionImage);
            BufferedImage aImg = this.offlineQBank.getImageFromImageQuestion(qId, QBankObject.ImageType.AnswerImage);
            int totalQuestions = this.offlineQBank.getTotalNumberOfQuestions();
            // The position is computed as total minus questions still queued after this pop. With
            // 10 questions, the first pop leaves 9, which logs "Uploading question 1 of 10".
            this.addLog("Uploading question " + (totalQuestions - this.questions.size()) + " of " + totalQuestions + "...");
            this.onlineQBank.addImageQuestion(qImg, aImg);

            ArrayList<String> assocCategories = this.offlineQBank.getCategoriesAssociatedWithQuestion(qId);
            for (String category : assocCategories) {
                // Translates each of the question's categories to the online id recorded for it in
                // the category phase.
                long onlineCategoryId = this.categoryIdMapping.get(this.offlineQBank.getCategoryIDFromName(category));
                // The pair uses this question's predicted online id, taken before the counter
                // moves on below.
                this.questionCategoryMapping.add(new QuestionCategoryPair(this.nextOnlineQuestionId, onlineCategoryId));
            }

            this.nextOnlineQuestionId++;
            return;
        }
        if (!this.questionCategoryMapping.isEmpty()) {
            // Entering the pairing phase clears the question marker, so a pairing retry does not
            // undo the last question.
            this.lastPoppedQuestion = null;
            QuestionCategoryPair pair = this.questionCategoryMapping.poll();
            this.lastPoppedQuestionCategoryPair = pair;
            this.addLog("Associating question #" + pair.questionId + " with category #" + pair.categoryId);
            this.onlineQBank.addQuestionCategoryPairing(pair.questionId, pair.categoryId);
            return;
        }
        // All three queues are empty, so the upload is complete and the success message is shown.
        this.lastPoppedQuestionCategoryPair = null;
        this.addLog("""
                
                Done! Your question bank has been uploaded. You may close this window.
                
                Please note that the online and offline question banks are not linked (updating one will not update the other).""");
        JOptionPane.showMessageDialog(this, "Uploaded question bank successfully!\nPlease note that the online and offline question banks are not linked (updating one will not update the other).", "Upload QBank", JOptionPane.INFORMATION_MESSAGE);
    }

    private void sendAPIRequest(String event, Map<String, String> payloadData, APIResponseCallback responseCallback) {
        try {
            JSONObject payload = new JSONObject();
            // Copies every entry into the JSON payload. If one key cannot be stored, its exception
            // is swallowed and only that key is left out.
            payloadData.forEach((k, v) -> {
                try {
                    payload.put(k, v);
                } catch (JSONException _) {
                }
            });
            // The response is handled asynchronously. A missing or false success flag reports the
            // server message, and the callback runs only on success.
            Utils.sendDataAndWait(event, payload).thenAccept(response -> {
                if (!response.optBoolean("success", false)) {
                    this.addError(response.optString("message", "Unknown error"));
                    return;
                }
                responseCallback.onResponse(response);
            });
        } catch (Exception e) {
            // This catch covers only failures raised while building or sending the request, not
            // errors in the asynchronous response.
            this.addError(e.getMessage());
        }
    }

    private void beginUpload() {
        this.localName = this.qBankList.getSelectedValue();
        if (this.localName == null) {
            JOptionPane.showMessageDialog(this, "No question bank selected", "Upload QBank", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The remote name is pre-filled with the local name. Cancelling returns null, which leaves
        // the dialog unchanged.
        this.remoteName = (String) JOptionPane.showInputDialog(this, "Enter name for the remote (online) question bank", "Upload QBank", JOptionPane.PLAIN_MESSAGE, null, null, this.localName);
        if (this.remoteName == null) {
            return;
        }
        // Hiding the instruction, disabling the button and swapping the list for the progress log
        // prevents a second upload from starting.
        this.instruction.setVisible(false);
        this.uploadButton.setEnabled(false);
        this.scrollPane.setViewportView(this.progressLog);
        try {
            this.addLog("Opening offline question bank for reading ...");
            this.offlineQBank = new OfflineQBankObject(this.localName, false);
            this.addLog("Creating online question bank for writing ...");
            this.sendAPIRequest(APIConstants.CreateQBankRequest, Map.of("name", this.remoteName), qbankResponse -> {
                // The created bank's id is read from the "data" field. The upload stops if it is
                // absent.
                String qbankId = qbankResponse.optString("data", null);
                if (qbankId == null) {
                    this.addError("Failed to get the UUID for the created question bank");
                    return;
                }
                // reload the question bank list before opening the new bank
                Utils.sendDataAndWait(APIConstants.ListAllQBanksRequest, new JSONObject()).thenAccept(qbankListResponse -> {
                    try {
                        this.onlineQBank = new OnlineQBankObject(this.remoteName, qbankId, APIConstants.UserRole.OWNER);
                        this.questions = new ArrayDeque<>(this.offlineQBank.getQuestions());
                        this.categories = new ArrayDeque<>(this.offlineQBank.getCategories());
                        // The error callback and event listener are registered before open, so the
                        // open event itself triggers the first handleNext.
                        this.onlineQBank.addErrorCallback(this::handleError);
                        this.onlineQBank.addEventListener(new OnlineQBankObject.QBankEventListener(() -> {
                            this.retries = 0;
                            this.handleNext();
                        }, List.of(OnlineQBankObject.QBankOpenEvent, APIConstants.QuestionCreatedEvent, APIConstants.CategoryCreatedEvent, APIConstants.QuestionCategoryPairingUpdateEvent)));
                        this.onlineQBank.open();
                    } catch (Exception e) {
                        this.addError("Failed to open online question bank: " + e.getMessage());
                    }
                });
            });
        } catch (Exception e) {
            this.addError(e.getMessage());
        }
    }

    private void createUI() {
        this.setLayout(new BorderLayout());
        this.getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));

        JLabel title = new JLabel("Upload QBank");
        title.setFont(Globals.mainFont);
        titlePanel.add(title);

        this.instruction = new JLabel("Select an offline question bank to upload");
        this.instruction.setFont(Globals.buttonFont);
        titlePanel.add(this.instruction);

        this.add(titlePanel, BorderLayout.PAGE_START);

        DefaultListModel<String> qBankListModel = new DefaultListModel<>();
        // Single selection ensures that getSelectedValue in beginUpload names exactly one local
        // bank.
        this.qBankList = new JList<>(qBankListModel);
        this.qBankList.setCellRenderer(new LargeFontCellRenderer());
        this.qBankList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list is filled once from the local question banks when the dialog is built.
        qBankListModel.addAll(Utils.getAvailableQuestionBanks());


        this.scrollPane = new JScrollPane(this.qBankList);
        this.scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        this.scrollPane.getVerticalScrollBar().setUnitIncrement(24);
        this.scrollPane.getHorizontalScrollBar().setUnitIncrement(24);

        this.add(this.scrollPane, BorderLayout.CENTER);

        this.uploadButton = Utils.createButton("Upload", "/icons/buttons/rightarrow.png", _ -> this.beginUpload(), true);
        this.add(this.uploadButton, BorderLayout.PAGE_END);

        // The log is created here but only shown once beginUpload places it in the scroll pane in
        // place of the list.
        this.progressLog = new JTextArea(10, 50);
        this.progressLog.setEditable(false);
        this.progressLog.setLineWrap(true);
        this.progressLog.setWrapStyleWord(true);
        this.progressLog.setFont(Globals.buttonFont);
    }

}
