package app.sej.QBankObject;

import app.sej.Globals;
import app.sej.OnlineService.APIConstants;
import app.sej.Utils;

import io.socket.emitter.Emitter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a local OfflineQBankObject in a working directory keyed by user id and qbank uuid. Server
 * events are the source of truth: every mutating method only sends a request, and the local copy
 * changes when the matching event comes back over the socket.
 */
public class OnlineQBankObject implements QBankObject {

    /**
     * A listener's callback runs only for event names contained in its filter; a null filter or
     * null callback never fires.
     */
    public record QBankEventListener(QBankEventCallback callback, List<String> filter) {
    }

    @FunctionalInterface
    public interface QBankEventCallback {
        void onEvent();
    }

    @FunctionalInterface
    private interface APIResponseCallback {
        void onResponse(JSONObject response);
    }

    @FunctionalInterface
    public interface QBankErrorCallback {
        void onError(String error);
    }

    private boolean isOpen = false;
    private OfflineQBankObject internalQBank;
    private final OnlineCache cache;
    private String name;
    private final String uuid;
    private final Path workingDirectory;

    public final static String QBankOpenEvent = "internal:open";
    public final static String QBankUploadCompleteEvent = "internal:uploadComplete";

    private final ArrayList<QBankEventListener> listeners;
    private final ArrayList<QBankErrorCallback> errorCallbacks;
    private final Emitter.Listener disconnectListener = args -> close();

    /**
     * Requires a connected socket and an online session, since the working directory is built from
     * the session's user id. The bank is not open until open() completes its sync.
     */
    public OnlineQBankObject(String name, String uuid, APIConstants.UserRole role) throws Exception{
        if(Globals.currentSocket == null || !Globals.currentSocket.connected()){
            throw new RuntimeException("Invalid online connection provided");
        }

        this.name = name;
        this.uuid = uuid;
        this.workingDirectory = Utils.getAppDataDir().resolve("online", Globals.currentOnlineSession.getUserId(), uuid);
        cache = new OnlineCache(workingDirectory.resolve("online.cache"));

        // An existing directory is reused, but if loading it fails for any reason it is wiped and
        // rebuilt empty. The next sync then starts from the sync version of the fresh cache.
        if(Files.exists(workingDirectory)){
            try{
               loadSessionFromDisk();
            }catch(Exception e){
                // delete directory and just re-create everything
                try{
                    FileUtils.deleteDirectory(workingDirectory.toFile()); // remove old files
                    createNewSession(role);
                }catch(Exception e1){
                    throw new RuntimeException("Could not open local session: " + e1.getMessage());
                }
            }
        }else{
            try{
                createNewSession(role);
            }catch(Exception e){
                throw new RuntimeException("Could not create local session: " + e.getMessage());
            }
        }

        // The lists are created after session setup, so nothing in the setup path may fire events
        // or errors, or it would hit null lists.
        listeners = new ArrayList<>();
        errorCallbacks = new ArrayList<>();

        // A socket disconnect closes this bank, which saves the cache and the local copy. close()
        // removes this handler again.
        Globals.currentSocket.on("disconnect", disconnectListener);
    }

    private void fireError(String error){
        for(QBankErrorCallback errorCallback : errorCallbacks){
            if(errorCallback == null) continue;

            errorCallback.onError(error);
        }
    }

    /**
     * Before the bank is open, every event except the open event is dropped, so events replayed
     * during the open sync reach no listener.
     */
    private void fireEvent(String event){
        if(!isOpen && !Objects.equals(event, QBankOpenEvent)) return;

        for(QBankEventListener listener : listeners){
            if(listener.filter != null && listener.callback != null && listener.filter.contains(event)){
                listener.callback.onEvent();
            }
        }
    }

    /**
     * Asynchronous: this returns at once, and the bank becomes open only when the server's sync
     * response has been applied. Failures arrive through the error callbacks, not as exceptions.
     */
    public void open(){
        if(isOpen) return;

        // send 'qbank:sync' request to server and get events that occurred whilst offline
        sendAPIRequest(APIConstants.SyncQBankRequest, Map.of(
                "syncVersion", String.valueOf(cache.getSyncVersion())
        ), response -> {
            // Events are applied in array order, and each one stores its version as the new sync
            // version, so the server's ordering decides the final state.
            try{
                JSONArray events = response.getJSONArray("events");

                for(int i = 0; i < events.length(); i++){
                    JSONObject eventObject = events.getJSONObject(i);

                    String event = eventObject.getString("event");
                    int version = eventObject.getInt("version");
                    JSONObject data = eventObject.getJSONObject("data");

                    // handles event and applies it to the local QBank object; after a deletion
                    // nothing more is applied or saved
                    if(!handleEvent(event, data, version)){
                        fireError("This question bank has become unavailable");
                        return;
                    }
                }

                // save local changes
                internalQBank.save();
                // Both stores are saved before isOpen is set, so a failure while applying or
                // saving leaves the bank closed and reports the error.
                cache.save();

                // finish opening process
                registerSocketListeners();
                isOpen = true;
                fireEvent(QBankOpenEvent);
            }catch(Exception e){
                fireError(e.getMessage());
            }
        });
    }

    /**
     * The true flag creates a new local bank, and the role passed in is the only cache state saved
     * before the first sync.
     */
    private void createNewSession(APIConstants.UserRole role) throws IOException{
        workingDirectory.toFile().mkdirs(); // make directories

        internalQBank = new OfflineQBankObject(workingDirectory, "online", true);
        cache.setRole(role);
        cache.save();
    }

    private void loadSessionFromDisk() throws IOException{
        internalQBank = new OfflineQBankObject(workingDirectory, "online", false);
        cache.load();
    }

    /**
     * Returns false when the event closed and deleted this bank, which tells the caller not to
     * save. All other cases fall through, store the sync version and fire the event.
     */
    private boolean handleEvent(String event, JSONObject data, int newSyncVersion) throws Exception{
        switch(event){
            // Listeners hear the deletion while isOpen is still true, because fireEvent drops
            // everything once the flag is cleared.
            case APIConstants.QBankDeletedEvent -> {
                fireEvent(APIConstants.QBankDeletedEvent);

                internalQBank.close();
                isOpen = false;

                try{
                    FileUtils.deleteDirectory(workingDirectory.toFile());
                }catch(Exception ignored){
                }

                Globals.currentlyOpenedQBank = null;
                return false;
            }

            case APIConstants.QBankRenamedEvent -> {
                name = data.getString("name");
            }

            // The local id comes from the offline bank, and the cache maps it to the server uuid
            // so later events and requests can translate between them.
            case APIConstants.CategoryCreatedEvent -> {
                // handle meta of category settings such as name of the category
                long categoryId = internalQBank.addCategory(data.getString("name"));

                // map the uuid to the categoryId - local id and online uuid must match up!
                cache.mapCategoryIdToUuid(categoryId, data.getString("id"));
            }

            case APIConstants.CategoryRenamedEvent -> {
                String newName = data.getString("name");
                String categoryUUID = data.getString("id");

                long categoryId = cache.getCategoryIdFromUuid(categoryUUID); // get category id to rename
                internalQBank.renameCategory(categoryId, newName);
            }

            // A missing mapping or a failed delete is swallowed, so a repeated delete still
            // advances the sync version.
            case APIConstants.CategoryDeletedEvent -> {
                try{
                    String categoryUUID = data.getString("id");

                    long categoryId = cache.getCategoryIdFromUuid(categoryUUID);
                    internalQBank.deleteCategory(categoryId);

                    // remove category id/uuid pair from cache
                    cache.deleteCategoryFromUuid(categoryUUID);
                }catch(Exception ignored){
                }
            }

            // The images are downloaded synchronously inside the event handler, so a slow download
            // holds up every later event in the same sync.
            case APIConstants.QuestionCreatedEvent -> {
                String uuid = data.getString("id");

                String questionImgDownloadURL = data.getString("question");
                String answerImgDownloadURL = data.getString("answer");

                // download images from the given urls
                BufferedImage questionImage = Utils.downloadImage(questionImgDownloadURL);
                BufferedImage answerImage = Utils.downloadImage(answerImgDownloadURL);

                // add images to internal QBank object
                long questionId = internalQBank.addImageQuestion(questionImage, answerImage);

                // map the uuid to the question id - local and online uuid/ids must match up!
                cache.mapQuestionIdToUuid(questionId, uuid);
            }

            case APIConstants.QuestionDeletedEvent -> {
                try{
                    String questionUUID = data.getString("id");

                    long questionId = cache.getQuestionIdFromUuid(questionUUID);
                    internalQBank.deleteQuestion(questionId);

                    // remove uuid/id pair from local cache
                    cache.deleteQuestionFromUuid(questionUUID);
                }catch(Exception ignored){
                }
            }

            // The id is joined as "questionUuid::categoryUuid", for example "q1::c2". Any action
            // other than "add" is treated as a removal.
            case APIConstants.QuestionCategoryPairingUpdateEvent -> {
                String combinedIdJoined = data.getString("id");
                String[] combinedUUID = combinedIdJoined.split("::");

                String action = data.getString("action");

                String questionUUID = combinedUUID[0];
                String categoryUUID = combinedUUID[1];

                long questionId = cache.getQuestionIdFromUuid(questionUUID);
                long categoryId = cache.getCategoryIdFromUuid(categoryUUID);

                if(Objects.equals(action, "add")){
                    internalQBank.addQuestionCategoryPairing(questionId, categoryId);
                }else{
                    try{
                        internalQBank.deleteQuestionCategoryPairing(questionId, categoryId);
                    }catch(Exception ignored){
                    }
                }
            }

            case APIConstants.UserUpsertedEvent -> {
                String userUUID = data.getString("id");
                String userUsername = data.getString("username");
                String userRole = data.getString("role");

                // The role string is upper-cased to match the enum constant name, so "editor"
                // becomes EDITOR. An unknown role throws and aborts the event.
                APIConstants.UserRole role = APIConstants.UserRole.valueOf(userRole.toUpperCase(Locale.ROOT));
                if(Objects.equals(userUUID, Globals.currentOnlineSession.getUserId())){
                    cache.setRole(role);
                }

                cache.upsertUser(userUUID, userUsername, role);
            }

            // Removal of the current user from an open bank is handled like a deletion of the bank;
            // during the opening sync it is a past event, and like other users it is only dropped
            // from the cache.
            case APIConstants.UserRemovedEvent -> {
                String userUUID = data.getString("id");
                if(isOpen && Objects.equals(userUUID, Globals.currentOnlineSession.getUserId())){
                    fireEvent(APIConstants.QBankDeletedEvent);

                    internalQBank.close();
                    isOpen = false;

                    try{
                        FileUtils.deleteDirectory(workingDirectory.toFile());
                    }catch(Exception ignored){
                    }

                    Globals.currentlyOpenedQBank = null;
                    return false;
                }

                cache.removeUser(userUUID);
            }
        }

        // The version is stored even for event names no case matches, so unknown events are
        // skipped rather than replayed.
        cache.setSyncVersion(newSyncVersion);
        fireEvent(event);

        return true;
    }

    private void registerSocketListeners(){
        // Any handler left from an earlier open is removed first, so each update is applied only
        // once. Updates are applied on the Swing event thread, as the opening sync is, so the
        // listeners may change the screens and the local copy is read and written on one thread.
        Globals.currentSocket.off(APIConstants.QuestionBankUpdateEvent); // ensure event is only registered once
        Globals.currentSocket.on(APIConstants.QuestionBankUpdateEvent, data -> SwingUtilities.invokeLater(() -> {
            try{
                if(!isOpen) return; // ensure the isOpen statement is evaluated at call time rather than registry time

                // The first socket argument is taken to be the event object; any other shape
                // throws and is reported as an error.
                JSONObject jsonData = (JSONObject) data[0];

                String event = jsonData.getString("event");
                JSONObject eventData = jsonData.getJSONObject("data");
                int newSyncVersion = jsonData.getInt("version");

                // Each live event is saved on its own, so the local copy keeps pace with the
                // stored sync version.
                boolean shouldSave = handleEvent(event, eventData, newSyncVersion);
                if(shouldSave){
                    internalQBank.save();
                    cache.save();
                }
            }catch(Exception e){
                fireError("Error whilst handling event: " + e.getMessage());
            }
        }));
    }

    /**
     * The bank's uuid is always sent as qbankId. The callback runs only when the response has
     * success set to true; otherwise the server message, or "Unknown error", goes to the error
     * callbacks.
     */
    private void sendAPIRequest(String event, Map<String, String> payloadData, APIResponseCallback callback){
        try{
            JSONObject payload = new JSONObject();
            payload.put("qbankId", uuid);

            // Keys from payloadData go in after qbankId, so a key of that name would replace it.
            payloadData.forEach((k, v) -> {
                try{
                    payload.put(k, v);
                }catch(JSONException ignored){
                }
            });

            Utils.sendDataAndWait(event, payload).thenAccept(response -> {
                // response success was unsuccessful
                if(!response.optBoolean("success", false)){
                    fireError(response.optString("message", "Unknown error"));
                    return;
                }

                // response was successful - performed requested operation on the server
                callback.onResponse(response);
            });
        }catch(Exception e){
            fireError("Failed to send APIRequest '" + event + "': " + e.getMessage());
        }
    }

    /**
     * A callback already in the list is not added a second time, compared with equals.
     */
    public void addErrorCallback(QBankErrorCallback callback){
        if(!errorCallbacks.contains(callback)){
            errorCallbacks.add(callback);
        }
    }

    public void clearErrorCallbacks(){
        errorCallbacks.clear();
    }

    public void clearEventListeners(){
        listeners.clear();
    }

    /**
     * Records compare by component values, so a listener with the same callback and filter is
     * added only once.
     */
    public void addEventListener(QBankEventListener listener){
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    @Override
    public boolean isOpen(){
        return isOpen;
    }

    public String getUUID(){
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return uuid;
    }

    public void upsertUser(String username, APIConstants.UserRole role){
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        sendAPIRequest(APIConstants.UpsertUserToQBankRequest, Map.of(
                "username", username,
                "role", role.toString().toLowerCase(Locale.ROOT)
        ), response -> {
        });
    }

    public ArrayList<OnlineCache.User> getUsers(){
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return cache.getUsers();
    }

    public OnlineCache.User getUserFromUsername(String username){
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return cache.getUserFromUsername(username);
    }

    /**
     * The user is dropped from the local cache before the server answers, so lookups miss at once
     * even if the request later fails.
     */
    public void removeUser(String uuid){
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        sendAPIRequest(APIConstants.RemoveUserFromQBankRequest, Map.of(
                "userId", uuid
        ), response -> {
        });

        // remove from local cache so they cannot be found before the response has time to be processed
        cache.removeUser(uuid);
    }

    public APIConstants.UserRole getCurrentUserRole() throws RuntimeException{
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return cache.getRole();
    }

    @Override
    public long addImageQuestion(BufferedImage questionImage, BufferedImage answerImage) throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        // initialise asset upload by telling the server the images that need uploading
        sendAPIRequest(APIConstants.CreateQuestionRequest, Collections.emptyMap(), response -> {
            try{
                String questionUUID = response.getString("questionId");
                String questionImgUploadURL = response.getString("questionImgURL");
                String answerImgUploadURL = response.getString("answerImgURL");

                // upload images to the upload urls given by the server
                Utils.uploadImage(questionImage, questionImgUploadURL);
                Utils.uploadImage(answerImage, answerImgUploadURL);

                // tell server that upload is complete
                sendAPIRequest(APIConstants.QuestionUploadCompleteRequest, Map.of(
                        "questionId", questionUUID
                ), response2 -> fireEvent(QBankUploadCompleteEvent)); // ensure internal upload complete event is fired
            }catch(Exception e){
                fireError(e.getMessage());
            }
        });

        return 0; // no meaningful questionId is available here. Listen for the 'question:created' event instead
    }

    @Override
    public void deleteQuestion(long questionId) throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        // Translating the local id needs a cache mapping, which exists only for questions created
        // through a server event.
        String uuid = cache.getQuestionUuidFromId(questionId);

        sendAPIRequest(APIConstants.DeleteQuestionRequest, Map.of(
                "questionId", uuid
        ), (object) -> {
            // do nothing, the server will handle the success or failure and send a 'question:deleted' event over the socket if successful.
        });
    }

    @Override
    public int getTotalNumberOfQuestions() throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return internalQBank.getTotalNumberOfQuestions();
    }

    @Override
    public BufferedImage getImageFromImageQuestion(long questionId, ImageType imgType) throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return internalQBank.getImageFromImageQuestion(questionId, imgType);
    }

    @Override
    public ArrayList<Long> getQuestions() throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return internalQBank.getQuestions();
    }

    @Override
    public long addCategory(String categoryName) throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        sendAPIRequest(APIConstants.CreateCategoryRequest, Map.of(
                "name", categoryName
        ), (object) -> {
            // again, do nothing. We trust the server to either send an update or handle the error
        });

        return 0; // again, ignore as we cannot get a result
    }

    @Override
    public void renameCategory(long categoryId, String newName) throws RuntimeException{
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        String uuid = cache.getCategoryUuidFromId(categoryId);

        sendAPIRequest(APIConstants.RenameCategoryRequest, Map.of(
                "categoryId", uuid,
                "name", newName
        ), (object) -> {
            // again, do nothing. We trust the server to either send an update or handle the error
        });
    }

    @Override
    public void deleteCategory(long categoryId) throws RuntimeException{
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        String uuid = cache.getCategoryUuidFromId(categoryId);

        sendAPIRequest(APIConstants.DeleteCategoryRequest, Map.of(
                "categoryId", uuid
        ), (object) -> {
            // again, do nothing. We trust the server to either send an update or handle the error
        });
    }

    @Override
    public long getCategoryIDFromName(String categoryName) throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return internalQBank.getCategoryIDFromName(categoryName);
    }

    @Override
    public ArrayList<Long> getQuestionIdsAssociatedWithCategory(long categoryId) throws RuntimeException{
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return internalQBank.getQuestionIdsAssociatedWithCategory(categoryId);
    }

    @Override
    public int getNumberOfQuestionsAssociatedWithCategory(long categoryId) throws RuntimeException{
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return internalQBank.getNumberOfQuestionsAssociatedWithCategory(categoryId);
    }

    @Override
    public ArrayList<String> getCategoriesAssociatedWithQuestion(long questionId) throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return internalQBank.getCategoriesAssociatedWithQuestion(questionId);
    }

    @Override
    public boolean doesCategoryPairingExist(long questionId, long categoryId) {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return internalQBank.doesCategoryPairingExist(questionId, categoryId);
    }

    @Override
    public ArrayList<String> getCategories() throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return internalQBank.getCategories();
    }

    @Override
    public void addQuestionCategoryPairing(long questionId, long categoryId) throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        String categoryUUID = cache.getCategoryUuidFromId(categoryId);
        String questionUUID = cache.getQuestionUuidFromId(questionId);

        sendAPIRequest(APIConstants.ChangeQuestionCategoryPairingRequest, Map.of(
                "questionId", questionUUID,
                "categoryId", categoryUUID,
                "action", "add"
        ), (object) -> {
            // again, do nothing. We trust the server to either send an update or handle the error
        });
    }

    @Override
    public void deleteQuestionCategoryPairing(long questionId, long categoryId) throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        String categoryUUID = cache.getCategoryUuidFromId(categoryId);
        String questionUUID = cache.getQuestionUuidFromId(questionId);

        sendAPIRequest(APIConstants.ChangeQuestionCategoryPairingRequest, Map.of(
                "questionId", questionUUID,
                "categoryId", categoryUUID,
                "action", "remove"
        ), (object) -> {
            // again, do nothing. We trust the server to either send an update or handle the error
        });
    }

    @Override
    public String getName() throws RuntimeException{
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return name;
    }

    /**
     * Always false, since local changes are saved as soon as each server event is applied.
     */
    @Override
    public boolean hasChangesSinceLastSave() throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        return false; // online has no save function
    }

    @Override
    public void save() throws RuntimeException {
        if(!isOpen) throw new RuntimeException("QBank has not been opened properly");

        // no save function for online qbanks
    }

    /**
     * Tells the server the bank is closed and drops the update handler before saving. Save or
     * close errors are ignored, so the bank always ends up marked closed. A bank that never opened
     * only releases the local copy its constructor opened.
     */
    @Override
    public void close(){
        if(Globals.currentSocket != null) Globals.currentSocket.off("disconnect", disconnectListener);
        if(!isOpen){
            internalQBank.close();
            return;
        }

        if(Globals.currentSocket != null){
            if(Globals.currentSocket.connected()){
                // The returned future is not waited on, so close does not block on the server's
                // reply.
                Utils.sendDataAndWait(APIConstants.CloseQBankRequest, new JSONObject()); // tell server the qbank has been closed
            }

            Globals.currentSocket.off(APIConstants.QuestionBankUpdateEvent);
        }

        try{
            cache.save();

            // save to indicate that the user has potentially changed the local qbank
            internalQBank.save();
            internalQBank.close();
        }catch(Exception ignored){
        }

        isOpen = false;
    }

    @Override
    public QuestionBankType getQuestionBankType() {
        return QuestionBankType.Online;
    }
}
