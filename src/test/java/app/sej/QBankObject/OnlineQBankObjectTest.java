package app.sej.QBankObject;

import static app.sej.Gui.waitFor;
import static app.sej.StandIn.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sej.Globals;
import app.sej.OnlineService.APIConstants.UserRole;
import app.sej.OnlineService.OnlineUserSession;
import app.sej.StandIn;
import app.sej.UIPanels.EditQBankTest;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The online bank against the stand-in, over the program's own socket and session. */
class OnlineQBankObjectTest {
    static StandIn standIn;
    static int users = 0;
    @TempDir
    Path home;
    StandIn.Client owner;
    OnlineQBankObject bank;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new StandIn();
        // The program's own socket is set before any session or bank is made, since both are used
        // over it.
        Globals.currentSocket = StandIn.connect(standIn.url);
    }

    @AfterAll
    static void stopStandIn() {
        Globals.currentSocket.disconnect();
        Globals.currentSocket = null;
        Globals.currentOnlineSession = null;
        standIn.close();
    }

    @AfterEach
    void tearDown() {
        if (bank != null) bank.close();
        // Assumes sharedBank has set owner, as each test here does.
        owner.close();
    }

    static OnlineUserSession session(String username) throws Exception {
        OnlineUserSession session = new OnlineUserSession();
        CompletableFuture<String> result = new CompletableFuture<>();
        // The callback completes the future with "ok" on success or with the failure message, so a
        // failed sign-in shows its reason in the assertion. The wait gives up after 20 seconds.
        session.signIn(username, "password1", (success, message) -> result.complete(success ? "ok" : message));
        assertEquals("ok", result.get(20, TimeUnit.SECONDS));
        return session;
    }

    /** A bank owned by another user, shared with the program's user as editor; returns its uuid. */
    String sharedBank() throws Exception {
        // Set before the bank is opened, so its cache folder lands under this test's temp home.
        System.setProperty("user.home", home.toString());
        users++;
        // The owner client is made before the editor signs in; each call raises users, so the
        // names never repeat.
        owner = standIn.signedInClient("owner" + users);
        standIn.activeAccount("editor" + users, "password1");
        Globals.currentOnlineSession = session("editor" + users);
        String uuid = owner.createBank("Shared");
        owner.request("qbank:upsertUser", json("qbankId", uuid, "username", "editor" + users, "role", "editor"));
        return uuid;
    }

    OnlineQBankObject open(String uuid) throws Exception {
        // The role given matches the editor role granted in sharedBank.
        OnlineQBankObject opened = new OnlineQBankObject("Shared", uuid, UserRole.EDITOR);
        opened.open();
        waitFor("the bank to open", opened::isOpen);
        return opened;
    }

    String categoryId(String uuid, int version) throws Exception {
        // Syncing from version minus one makes the event numbered version come first. Here the log
        // holds bank creation (1), the editor's upsert (2), Waves (3) and Heat (4), so version 3
        // asks from 2 and gets Waves' id.
        return owner.request("qbank:sync", json("qbankId", uuid, "syncVersion", String.valueOf(version - 1)))
                .getJSONArray("events").getJSONObject(0).getJSONObject("data").getString("id");
    }

    @Test
    void eachServerEventChangesTheLocalCopy() throws Exception {
        String uuid = sharedBank();
        bank = open(uuid);
        assertEquals(UserRole.EDITOR, bank.getCurrentUserRole());

        owner.request("qbank.categories:create", json("qbankId", uuid, "name", "Waves"));
        owner.request("qbank.categories:create", json("qbankId", uuid, "name", "Heat"));
        waitFor("categories", () -> bank.getCategories().equals(List.of("Waves", "Heat")));
        String waves = categoryId(uuid, 3), heat = categoryId(uuid, 4);
        owner.request("qbank.categories:rename", json("qbankId", uuid, "categoryId", heat, "name", "Optics"));
        waitFor("the rename", () -> bank.getCategories().equals(List.of("Waves", "Optics")));

        String question = owner.addQuestion(uuid, EditQBankTest.image(40, 30, Color.RED), EditQBankTest.image(50, 20, Color.BLUE));
        waitFor("the question", () -> bank.getTotalNumberOfQuestions() == 1);
        long id = bank.getQuestions().getFirst();
        // The answer image's width of 50 shows the image data itself came through the event.
        assertEquals(50, bank.getImageFromImageQuestion(id, QBankObject.ImageType.AnswerImage).getWidth());

        for (String category : List.of(waves, heat))
            owner.request("qbank.questions:updateCategoryPairing", json("qbankId", uuid, "questionId", question, "categoryId", category, "action", "add"));
        waitFor("the pairings", () -> bank.getCategoriesAssociatedWithQuestion(id).size() == 2);
        owner.request("qbank.questions:updateCategoryPairing", json("qbankId", uuid, "questionId", question, "categoryId", heat, "action", "remove"));
        owner.request("qbank.categories:delete", json("qbankId", uuid, "categoryId", waves));
        waitFor("the deletions", () -> bank.getCategories().equals(List.of("Optics")) && bank.getCategoriesAssociatedWithQuestion(id).isEmpty());
        owner.request("qbank.questions:delete", json("qbankId", uuid, "questionId", question));
        waitFor("the question deletion", () -> bank.getTotalNumberOfQuestions() == 0);

        owner.request("qbank:rename", json("qbankId", uuid, "name", "Renamed"));
        owner.request("qbank:upsertUser", json("qbankId", uuid, "username", "editor" + users, "role", "viewer"));
        waitFor("the new name and role", () -> bank.getName().equals("Renamed") && bank.getCurrentUserRole() == UserRole.VIEWER);
        // Members are listed owner first, each as username followed by the role in brackets.
        assertEquals(List.of("owner" + users + " (OWNER)", "editor" + users + " (VIEWER)"), bank.getUsers().stream().map(Object::toString).toList());

        AtomicBoolean unavailable = new AtomicBoolean();
        // The listener is registered for "qbank:deleted", and the user's removal sets the flag
        // too.
        bank.addEventListener(new OnlineQBankObject.QBankEventListener(() -> unavailable.set(true), List.of("qbank:deleted")));
        Path folder = home.resolve(".sej/online/" + Globals.currentOnlineSession.getUserId() + "/" + uuid);
        assertTrue(Files.exists(folder));
        owner.request("qbank:removeUser", json("qbankId", uuid, "userId", Globals.currentOnlineSession.getUserId()));
        // Losing access both closes the bank and, as the next check shows, deletes its cache
        // folder.
        waitFor("removal", () -> unavailable.get() && !bank.isOpen());
        assertFalse(Files.exists(folder));
    }

    @Test
    void reopeningAppliesOnlyTheEventsAfterTheCachedVersion() throws Exception {
        String uuid = sharedBank();
        bank = open(uuid);
        owner.request("qbank.categories:create", json("qbankId", uuid, "name", "Waves"));
        owner.addQuestion(uuid, EditQBankTest.image(40, 30, Color.RED), EditQBankTest.image(50, 20, Color.BLUE));
        waitFor("the changes", () -> bank.getTotalNumberOfQuestions() == 1);
        bank.close();

        Path cacheFile = home.resolve(".sej/online/" + Globals.currentOnlineSession.getUserId() + "/" + uuid + "/online.cache");
        OnlineCache cache = new OnlineCache(cacheFile);
        cache.load();
        // Four events were applied: creation, the editor's upsert, Waves and the question.
        assertEquals(4, cache.getSyncVersion());
        cache.setSyncVersion(2);
        // Lowering the version from 4 to 2 leaves it at 4.
        assertEquals(4, cache.getSyncVersion());

        // Replaying events 1 to 4 again would add "Waves" twice, which the local bank refuses.
        owner.request("qbank.categories:create", json("qbankId", uuid, "name", "Heat"));
        // Reopening applies only event 5, Heat, on top of the cached state.
        bank = open(uuid);
        assertEquals(List.of("Waves", "Heat"), bank.getCategories());
        assertEquals(1, bank.getTotalNumberOfQuestions());
        bank.close();
        cache.load();
        assertEquals(5, cache.getSyncVersion());
        // The cache keeps the member list: the owner and the editor.
        assertEquals(2, cache.getUsers().size());

        // Another user's cache is refused, and the object then starts over from an empty cache.
        Globals.currentOnlineSession = session("owner" + users);
        // The cache is checked against the session's user, so switching to the owner's session
        // makes the editor's cache fail to load.
        IOException refused = assertThrows(IOException.class, cache::load);
        assertEquals("Cache file was made for a different user", refused.getMessage());
        assertEquals(0, cache.getSyncVersion());
    }
}
