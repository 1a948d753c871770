package app.sej.OnlineService;

import static app.sej.Gui.*;
import static app.sej.StandIn.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sej.Globals;
import app.sej.MainWindow;
import app.sej.QBankObject.OfflineQBankObject;
import app.sej.QBankObject.OnlineCache;
import app.sej.QBankObject.OnlineQBankObject;
import app.sej.QBankObject.QBankObject;
import app.sej.StandIn;
import app.sej.UIComponents.ImagePanel;
import app.sej.UIPanels.EditQBankTest;
import app.sej.UIPanels.GeneratePaperTest;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineQBankTest {
    /**
     * Created once for the class and never reset between tests, so each test signs in with
     * usernames that no other test uses.
     */
    static StandIn standIn;
    /**
     * A fresh folder for each test, used as the program's home, so window state, caches and
     * offline banks never leak between tests.
     */
    @TempDir
    Path home;
    MainWindow window;
    /**
     * Stays null in tests that only use the program's own session, which is why tearDown checks it
     * before closing.
     */
    StandIn.Client other;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new StandIn();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.close();
    }

    @AfterEach
    void tearDown() throws Exception {
        stop(window);
        if (other != null) other.close();
        // Cleared because openEditor waits on this global being set and open; a bank left over
        // from an earlier test would satisfy that wait too early.
        Globals.currentlyOpenedQBank = null;
    }

    /** The program, signed in to the stand-in as a new user, on the SEJ Online page. */
    void signedIn(String username) throws Exception {
        standIn.activeAccount(username, "password1");
        window = OnlineAccountTest.openOnline(home, standIn);
        OnlineAccountTest.signIn(window, username, "password1", false);
        // The greeting label is the signal that sign-in finished, since the sign-in call itself
        // does not wait for the service's reply.
        waitFor("sign-in", () -> hasLabel(window, "Hi, " + username + "!"));
    }

    void waitForBanks(String... banks) throws Exception {
        // The shown items are sorted before the comparison, so callers must pass the banks in
        // sorted order, for example "Second (EDITOR)" before "Shared (EDITOR)".
        waitFor("the bank list " + List.of(banks), () -> items(window).stream().sorted().toList().equals(List.of(banks)));
    }

    void openEditor(String bank, String button) throws Exception {
        select(window, bank);
        click(window, button);
        // Waits for three things: the global bank is set, it reports open, and the editor's tab
        // pane is on screen. Clicking alone returns before any of these is true.
        waitFor("the editor", () -> Globals.currentlyOpenedQBank != null && Globals.currentlyOpenedQBank.isOpen() && find(window, JTabbedPane.class).isShowing());
    }

    boolean tabEnabled(String title) throws Exception {
        // Swing state is read on the event dispatch thread. A title with no tab gives index -1, on
        // which isEnabledAt throws rather than returning false.
        return onEdt(() -> {
            JTabbedPane tabs = find(window, JTabbedPane.class);
            return tabs.isEnabledAt(tabs.indexOfTab(title));
        });
    }

    static JSONArray events(StandIn.Client client, String bank) throws Exception {
        // Asking from sync version "0" returns the bank's whole event log, not just recent events.
        return client.request("qbank:sync", json("qbankId", bank, "syncVersion", "0")).getJSONArray("events");
    }

    static long count(JSONArray events, String event) {
        // Converts the JSON events to plain maps and counts those whose "event" field equals the
        // given name exactly.
        return events.toList().stream().filter(e -> event.equals(((java.util.Map<?, ?>) e).get("event"))).count();
    }

    /** A bank owned by the other user, with a category and two questions, one of them in it. */
    String bankWithContent(String name) throws Exception {
        String bank = other.createBank(name);
        other.request("qbank.categories:create", json("qbankId", bank, "name", "Algebra"));
        // The category's id is taken from the second event in the log, so this relies on the
        // category creation being the only event after the bank's own creation.
        String algebra = events(other, bank).getJSONObject(1).getJSONObject("data").getString("id");
        // Only this first question is given a 300-pixel-high question image; savesAnOfflineCopy
        // checks that height after the copy.
        String q1 = other.addQuestion(bank, EditQBankTest.image(400, 300, Color.RED), EditQBankTest.image(400, 100, Color.BLUE));
        other.addQuestion(bank, EditQBankTest.image(200, 100, Color.GREEN), EditQBankTest.image(200, 50, Color.BLACK));
        // Only q1 is paired with Algebra, leaving the second question in no category; later tests
        // rely on exactly one question being in Algebra.
        other.request("qbank.questions:updateCategoryPairing", json("qbankId", bank, "questionId", q1, "categoryId", algebra, "action", "add"));
        return bank;
    }

    /** Signs the program in as a new user with whom another new user shares a bank with content. */
    String signedInWithSharedBank(String owner, String bankName, String me, String role) throws Exception {
        other = standIn.signedInClient(owner);
        String bank = bankWithContent(bankName);
        // The bank is shared only after the program has signed in and fetched its list. Refresh
        // List is therefore needed to make it appear.
        signedIn(me);
        other.request("qbank:upsertUser", json("qbankId", bank, "username", me, "role", role));
        click(window, "Refresh List");
        // Shared banks are listed as the name followed by the role in upper case in brackets, for
        // example "Viewed (VIEWER)".
        waitForBanks(bankName + " (" + role.toUpperCase() + ")");
        return bank;
    }

    @Test
    void listsCreatesRenamesAndDeletesRemoteBanks() throws Exception {
        other = standIn.signedInClient("gina001");
        String shared = other.createBank("Gina's bank");
        signedIn("frank01");
        // Sharing after sign-in means the first list lacks the bank until Refresh List is pressed.
        other.request("qbank:upsertUser", json("qbankId", shared, "username", "frank01", "role", "viewer"));
        click(window, "Refresh List");
        waitForBanks("Gina's bank (VIEWER)");

        click(window, "New Remote QBank");
        input("New Remote QBank", "Remote Physics");
        // answer returns the dialog's message and presses its OK button.
        assertEquals("Created remote question bank 'Remote Physics' successfully!", answer("SEJ Online", "OK"));
        waitForBanks("Gina's bank (VIEWER)", "Remote Physics (OWNER)");

        select(window, "Gina's bank (VIEWER)");
        // A viewer's entry enables viewing but not renaming or deleting, which only the owner may
        // do.
        assertTrue(enabled(window, "View Remote QBank"));
        assertFalse(enabled(window, "Rename Remote QBank"));
        assertFalse(enabled(window, "Delete Remote QBank"));

        select(window, "Remote Physics (OWNER)");
        click(window, "Rename Remote QBank");
        input("Rename Remote QBank", "Remote Maths");
        waitForBanks("Gina's bank (VIEWER)", "Remote Maths (OWNER)");
        select(window, "Remote Maths (OWNER)");
        click(window, "Delete Remote QBank");
        answer("Delete Remote QBank", "Yes");
        waitForBanks("Gina's bank (VIEWER)");

        // Deleted by its owner since the list was fetched: the refusal is shown and the page stays usable.
        other.request("qbank:delete", json("qbankId", shared));
        select(window, "Gina's bank (VIEWER)");
        click(window, "View Remote QBank");
        // The bank's deletion by its owner is not pushed into the list here. The stale entry stays
        // selectable, and the service's refusal text is shown as the error.
        assertEquals("No such question bank", answer("Error - SEJ Online", "OK"));
        click(window, "Exit to home");
        waitFor("home", () -> button(window, "SEJ Online").isShowing());
    }

    @Test
    void editsARemoteBankAndReopensFromTheCache() throws Exception {
        signedIn("hank001");
        click(window, "New Remote QBank");
        input("New Remote QBank", "Optics");
        answer("SEJ Online", "OK");
        waitForBanks("Optics (OWNER)");
        openEditor("Optics (OWNER)", "Edit Remote QBank");
        assertTrue(hasLabel(window, "Optics"));
        // The autosave control is expected to be disabled for a remote bank.
        assertFalse(enabled(window, "Automatically saves"));

        tab(window, "Manage Categories");
        // Each category is waited for before the next is added, so they are listed in the order
        // added.
        for (String category : List.of("Lenses", "Mirrors", "Prisms")) {
            click(window, "Add Category");
            input("New Category", category);
            waitFor("category " + category, () -> items(window).contains(category));
        }
        click(window, "Add Category");
        input("New Category", "Lenses");
        // Adding a name that is already listed is refused with a message, and the list is left
        // unchanged.
        assertEquals("A category with that name already exists", answer("Manage Categories", "OK"));
        select(window, "Prisms");
        click(window, "Rename Category");
        input("Rename Category", "Light");
        waitFor("the rename", () -> items(window).contains("Light"));
        select(window, "Mirrors");
        click(window, "Delete Category");
        // Renaming Prisms to Light keeps its place, and deleting Mirrors leaves exactly Lenses
        // then Light.
        waitFor("the deletion", () -> items(window).equals(List.of("Lenses", "Light")));

        EditQBankTest.importQuestion(window, home);
        // Both conditions are needed: the wait popup may close before the bank has seen the
        // uploaded question, or the reverse.
        waitFor("the upload to finish", () -> !dialogShowing("Please wait") && Globals.currentlyOpenedQBank.getQuestions().size() == 1);

        tab(window, "View Questions");
        waitFor("the question listed", () -> items(window).size() == 1);
        String question = items(window).getFirst();
        select(window, question);
        // The question and answer previews are counted as the panels taller than 20 pixels, so two
        // such panels means both images have loaded.
        waitFor("previews", () -> findAll(window, ImagePanel.class, p -> p.getPreferredSize().height > 20).size() == 2);
        JCheckBox lenses = EditQBankTest.categoryBox(window, "Lenses");
        run(lenses::doClick);
        // The id is the text after the first '#' in the list entry, so an entry ending "#7" gives
        // 7.
        long questionId = Long.parseLong(question.substring(question.indexOf('#') + 1));
        waitFor("the pairing", () -> Globals.currentlyOpenedQBank.getCategoriesAssociatedWithQuestion(questionId).equals(List.of("Lenses")));

        click(window, "Exit to home");
        waitFor("the online page", () -> button(window, "New Remote QBank").isShowing());
        Path cacheFolder;
        // A separate client for the same user reads the service's log while the program sits on
        // the online page with the bank closed.
        try (StandIn.Client hank = standIn.signIn("hank001")) {
            // hank001 owns exactly one bank here, so the first key of the listing is Optics' id.
            String bank = hank.request("qbank:listAll", new JSONObject()).getJSONObject("data").keys().next();
            cacheFolder = home.resolve(".sej/online/" + Globals.currentOnlineSession.getUserId() + "/" + bank);
            OnlineCache cache = new OnlineCache(cacheFolder.resolve("online.cache"));
            cache.load();
            // The cache's sync version equals the number of events in the log, meaning every event
            // was applied before the editor closed.
            assertEquals(events(hank, bank).length(), cache.getSyncVersion());
            // This category is created while the program has the bank closed, so reopening must
            // fetch this one event on top of the cache.
            hank.request("qbank.categories:create", json("qbankId", bank, "name", "Colour"));
        }
        assertTrue(Files.exists(cacheFolder.resolve("online.qbnk")));

        openEditor("Optics (OWNER)", "Edit Remote QBank");
        // Colour comes after the cached categories, showing that only the newer event was added to
        // the cached state.
        assertEquals(List.of("Lenses", "Light", "Colour"), Globals.currentlyOpenedQBank.getCategories());
        assertEquals(List.of(questionId), Globals.currentlyOpenedQBank.getQuestions());
        waitFor("the question listed", () -> items(window).size() == 1);
        select(window, question);
        click(window, "Delete Question");
        answer("Delete Question?", "Yes");
        waitFor("the deletion", () -> items(window).isEmpty());
    }

    @Test
    void anotherUsersChangesArriveLive() throws Exception {
        other = standIn.signedInClient("judy001");
        // Two banks are shared so that losing access to the first still leaves one to open
        // afterwards.
        String bank = other.createBank("Shared");
        String second = other.createBank("Second");
        signedIn("ivan001");
        String ivan = Globals.currentOnlineSession.getUserId();
        for (String b : List.of(bank, second)) other.request("qbank:upsertUser", json("qbankId", b, "username", "ivan001", "role", "editor"));
        click(window, "Refresh List");
        waitForBanks("Second (EDITOR)", "Shared (EDITOR)");

        openEditor("Shared (EDITOR)", "Edit Remote QBank");
        tab(window, "Manage Categories");
        other.request("qbank.categories:create", json("qbankId", bank, "name", "Live"));
        // The category appears without any action in the window, carried by the service's live
        // event.
        waitFor("the live category", () -> items(window).equals(List.of("Live")));
        other.request("qbank:rename", json("qbankId", bank, "name", "Renamed"));
        waitFor("the new title", () -> hasLabel(window, "Renamed"));

        other.send("qbank:upsertUser", json("qbankId", bank, "username", "ivan001", "role", "viewer"));
        // Demotion to viewer while editing shows this notice. Afterwards the editing tabs are
        // disabled, and View Questions stays usable.
        assertEquals("Your role has been updated.\nYou can no longer perform this action.", answer("Role Updated", "OK"));
        waitFor("the viewer's tabs", () -> !tabEnabled("Manage Categories") && !tabEnabled("Import Qs from PDF") && tabEnabled("View Questions"));

        other.send("qbank:removeUser", json("qbankId", bank, "userId", ivan));
        // Removal from the open bank shows this notice, and the bank drops out of the list; only
        // Second remains.
        assertEquals("This question bank has become unavailable.\nYou can no longer use it.", answer("Question Bank Unavailable", "OK"));
        waitForBanks("Second (EDITOR)");

        openEditor("Second (EDITOR)", "Edit Remote QBank");
        // Deleting the bank that is open in the editor returns the program to the online page
        // after the notice.
        other.send("qbank:delete", json("qbankId", second));
        answer("Question Bank Unavailable", "OK");
        waitFor("the online page", () -> button(window, "New Remote QBank").isShowing());
    }

    @Test
    void viewerSeesOnlyViewQuestions() throws Exception {
        signedInWithSharedBank("nina001", "Viewed", "olga001", "viewer");
        openEditor("Viewed (VIEWER)", "View Remote QBank");
        // A viewer's editor disables every tab that changes the bank or its members.
        for (String tab : List.of("Manage Categories", "Import Qs from PDF", "Manage Sharing")) assertFalse(tabEnabled(tab));
        waitFor("the questions", () -> items(window).size() == 2);
        select(window, items(window).getFirst());
        // The first listed question is the one paired with Algebra in bankWithContent. Its box is
        // shown ticked but cannot be changed by a viewer.
        waitFor("the category box", () -> !EditQBankTest.categoryBox(window, "Algebra").isEnabled() && EditQBankTest.categoryBox(window, "Algebra").isSelected());
        assertFalse(enabled(window, "Delete Question"));
    }

    @Test
    void aUserRemovedAndAddedAgainOpensTheBank() throws Exception {
        String bank = signedInWithSharedBank("uma0001", "Readded", "vera001", "editor");
        // Removal and re-adding happen without a refresh. The entry already listed must still open
        // the bank, which now has both questions.
        other.request("qbank:removeUser", json("qbankId", bank, "userId", Globals.currentOnlineSession.getUserId()));
        other.request("qbank:upsertUser", json("qbankId", bank, "username", "vera001", "role", "editor"));
        openEditor("Readded (EDITOR)", "Edit Remote QBank");
        waitFor("the questions", () -> items(window).size() == 2);
    }

    @Test
    void manageSharingAddsChangesRemovesAndTransfers() throws Exception {
        // Both accounts must exist before they can be added by username; nobody99 is never
        // created, to get the refusal.
        standIn.activeAccount("liam001", "password1");
        standIn.activeAccount("mia0001", "password1");
        signedIn("kate001");
        click(window, "New Remote QBank");
        input("New Remote QBank", "Team");
        answer("SEJ Online", "OK");
        waitForBanks("Team (OWNER)");
        openEditor("Team (OWNER)", "Edit Remote QBank");
        tab(window, "Manage Sharing");
        waitFor("the owner listed", () -> items(window).equals(List.of("kate001 (OWNER)")));

        addUser("nobody99", "Viewer");
        assertEquals("There is no user with that username", answer("Manage Sharing", "OK"));
        addUser("liam001", "Viewer");
        waitFor("liam as viewer", () -> items(window).contains("liam001 (VIEWER)"));
        addUser("liam001", "Editor");
        // The role chosen does not matter: any second add of the same member is refused.
        assertEquals("This user is already added", answer("Add user", "OK"));

        select(window, "liam001 (VIEWER)");
        click(window, "Make Editor");
        waitFor("liam as editor", () -> items(window).contains("liam001 (EDITOR)"));
        select(window, "liam001 (EDITOR)");
        click(window, "Make Viewer");
        waitFor("liam as viewer again", () -> items(window).contains("liam001 (VIEWER)"));
        select(window, "liam001 (VIEWER)");
        click(window, "Remove User");
        answer("Remove user", "Yes");
        waitFor("liam removed", () -> items(window).equals(List.of("kate001 (OWNER)")));

        addUser("mia0001", "Editor");
        waitFor("mia as editor", () -> items(window).contains("mia0001 (EDITOR)"));
        // Removed by the owner's other session while the transfer is confirmed: the service refuses it.
        OnlineQBankObject team = (OnlineQBankObject) Globals.currentlyOpenedQBank;
        select(window, "mia0001 (EDITOR)");
        click(window, "Transfer Ownership");
        // optionDialog waits for the confirmation without answering it, leaving the transfer
        // pending while another session changes the members.
        optionDialog("Transfer ownership");
        try (StandIn.Client kate = standIn.signIn("kate001")) {
            // The user id comes from the open bank's member list, because the service's removeUser
            // takes an id rather than a username.
            kate.request("qbank:removeUser", json("qbankId", team.getUUID(), "userId", team.getUserFromUsername("mia0001").userId));
        }
        waitFor("mia removed", () -> items(window).equals(List.of("kate001 (OWNER)")));
        answer("Transfer ownership", "Yes");
        // The refusal is shown as a message. The wait popup must also close, or the following
        // steps would find the window blocked.
        assertEquals("That user is not another member of this question bank", answer("Manage Sharing", "OK"));
        waitFor("the loading popup to close", () -> !dialogShowing("Please wait"));

        addUser("mia0001", "Editor");
        waitFor("mia as editor", () -> items(window).contains("mia0001 (EDITOR)"));
        select(window, "mia0001 (EDITOR)");
        click(window, "Transfer Ownership");
        answer("Transfer ownership", "Yes");
        assertEquals("Transferred ownership to 'mia0001' successfully.", answer("Transfer ownership", "OK"));
        // After the transfer, the old owner is listed as an editor, and the Transfer Ownership
        // button is hidden because the program's user no longer owns the bank.
        waitFor("the new owner", () -> items(window).equals(List.of("mia0001 (OWNER)", "kate001 (EDITOR)")));
        assertFalse(onEdt(() -> findAll(window, javax.swing.AbstractButton.class, b -> "Transfer Ownership".equals(b.getText())).getFirst().isVisible()));
    }

    /**
     * Fills the Add user dialog on the event dispatch thread, then presses OK. The result, a new
     * member or a refusal, is checked by the caller.
     */
    void addUser(String username, String role) throws Exception {
        click(window, "Add User");
        JDialog dialog = optionDialog("Add user");
        run(() -> {
            find(dialog, JTextField.class).setText(username);
            find(dialog, JComboBox.class).setSelectedItem(role);
        });
        click(dialog, "OK");
    }

    @Test
    void uploadsALocalBank() throws Exception {
        // The offline bank and the program both locate local banks under user.home, so it is
        // pointed at the test's temp folder first.
        System.setProperty("user.home", home.toString());
        OfflineQBankObject local = new OfflineQBankObject("Local Bank", true);
        long q1 = local.addImageQuestion(EditQBankTest.image(300, 100, Color.RED), EditQBankTest.image(300, 50, Color.BLUE));
        // A question added and deleted leaves a gap in the local ids; the upload must still send
        // exactly the two remaining questions.
        local.deleteQuestion(local.addImageQuestion(EditQBankTest.image(10, 10, Color.RED), EditQBankTest.image(10, 10, Color.RED)));
        long q2 = local.addImageQuestion(EditQBankTest.image(200, 80, Color.GREEN), EditQBankTest.image(200, 40, Color.BLACK));
        // Three pairings in all: q1 with A, and q2 with both A and B, giving three pairing events
        // after upload.
        long a = local.addCategory("A"), b = local.addCategory("B");
        local.addQuestionCategoryPairing(q1, a);
        local.addQuestionCategoryPairing(q2, a);
        local.addQuestionCategoryPairing(q2, b);
        local.save();
        local.close();
        signedIn("pete001");

        click(window, "Upload Local QBank");
        // The upload popup is picked by its class name, since other dialogs share the title.
        JDialog popup = dialog("Upload QBank", d -> d.getClass().getSimpleName().equals("UploadQuestionPopup"));
        select(popup, "Local Bank");
        click(popup, "Upload");
        input("Upload QBank", "Uploaded Bank");
        assertTrue(answer("Upload QBank", "OK").startsWith("Uploaded question bank successfully!"));
        String uploadLog = onEdt(() -> find(popup, JTextArea.class).getText());
        assertTrue(uploadLog.contains("Uploading question 2 of 2...") && uploadLog.contains("Done!"), uploadLog);
        // Closing goes through a window-closing event, the same path as the title bar's close
        // button, which returns to the refreshed list.
        run(() -> popup.dispatchEvent(new WindowEvent(popup, WindowEvent.WINDOW_CLOSING)));
        waitForBanks("Uploaded Bank (OWNER)");

        try (StandIn.Client pete = standIn.signIn("pete001")) {
            String bank = pete.request("qbank:listAll", new JSONObject()).getJSONObject("data").keys().next();
            JSONArray log = events(pete, bank);
            // Each local category, question and pairing becomes one event of the matching kind on
            // the service.
            assertEquals(2, count(log, "category:created"));
            assertEquals(2, count(log, "question:created"));
            assertEquals(3, count(log, "question:categoryPairingUpdated"));
        }
    }

    @Test
    void savesAnOfflineCopy() throws Exception {
        signedInWithSharedBank("quin001", "Remote Copy", "rita001", "viewer");
        // An offline bank named Taken is made first, so the first save under that name meets an
        // existing bank; that prompt is answered No.
        new OfflineQBankObject("Taken", true).close();

        select(window, "Remote Copy (VIEWER)");
        click(window, "Save Offline Copy");
        input("Save Offline Copy", "Taken");
        answer("Save Offline Copy", "No");
        click(window, "Save Offline Copy");
        input("Save Offline Copy", "Copied Bank");
        assertTrue(answer("Save Offline Copy", "OK").startsWith("Saved an offline copy called 'Copied Bank'."));

        OfflineQBankObject copy = new OfflineQBankObject("Copied Bank", false);
        assertEquals(List.of("Algebra"), copy.getCategories());
        assertEquals(2, copy.getTotalNumberOfQuestions());
        long first = copy.getQuestions().getFirst();
        assertEquals(List.of("Algebra"), copy.getCategoriesAssociatedWithQuestion(first));
        // 300 is the height of the first question's image from bankWithContent, so the copy kept
        // the image at full size.
        assertEquals(300, copy.getImageFromImageQuestion(first, QBankObject.ImageType.QuestionImage).getHeight());
        copy.close();
        click(window, "Exit to home");
        // The home page lists offline banks, so the copy must appear there.
        waitFor("home", () -> items(window).contains("Copied Bank"));
    }

    @Test
    void generatesAPaperFromARemoteBank() throws Exception {
        signedInWithSharedBank("sara001", "Remote Paper", "tom0001", "editor");
        select(window, "Remote Paper (EDITOR)");
        click(window, "Generate Paper");
        // The paper form is taken to be ready once three check boxes are on screen.
        waitFor("the paper form", () -> findAll(window, JCheckBox.class, JCheckBox::isShowing).size() == 3);
        run(() -> findAll(window, JTextField.class, JTextField::isShowing).getFirst().setText("Remote Exam"));
        JCheckBox algebra = onEdt(() -> findAll(window, JCheckBox.class, c -> c.isShowing() && "Algebra".equals(c.getText())).getFirst());
        run(algebra::doClick);
        click(window, "Generate!");
        // The chosen file name "remote" gives remote.pdf and remote_MARKSCHEME.pdf in the home
        // folder.
        chooseFile("Choose exam paper save location", home.resolve("remote").toFile());
        assertTrue(answer("Generate Paper", "OK").startsWith("Generation done."));
        for (String name : List.of("remote.pdf", "remote_MARKSCHEME.pdf")) {
            try (PDDocument doc = Loader.loadPDF(home.resolve(name).toFile())) {
                String text = new PDFTextStripper().getText(doc);
                assertTrue(text.startsWith("Remote Exam") && text.contains("Question 1"), text);
                // Only one question is in Algebra, so each PDF holds exactly one question image.
                assertEquals(1, GeneratePaperTest.imageCount(doc));
            }
        }
        click(window, "Exit to home");
        waitFor("the online page", () -> button(window, "New Remote QBank").isShowing());
    }
}
