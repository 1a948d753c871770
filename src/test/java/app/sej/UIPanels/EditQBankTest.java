/*
 * Drives the question-bank editor end to end through its Swing UI. Before each test a bank named
 * Physics is written to disk under a temporary user.home with two image questions and two
 * categories, with only the first question paired with Waves. The home screen is then started and
 * the editor opened on that bank. Each test clicks buttons, answers dialogs or dispatches mouse
 * drags, then checks both what the visible list shows and what Globals.currentlyOpenedQBank or a
 * reopened bank file holds. The static helper image is also used by GeneratePaperTest to build its
 * questions.
 */
package app.sej.UIPanels;

import static app.sej.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sej.Globals;
import app.sej.MainWindow;
import app.sej.QBankObject.OfflineQBankObject;
import app.sej.QBankObject.QBankObject;
import app.sej.UIComponents.ImagePanel;
import app.sej.UIComponents.PDFSelectionPanel;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EditQBankTest {
    /**
     * JUnit gives each test a fresh directory, and it becomes user.home so every bank file of the
     * test is written there.
     */
    @TempDir
    Path home;
    MainWindow window;
    /**
     * Ids as addImageQuestion returned them; the editor lists each question as "Question #"
     * followed by its id.
     */
    long q1, q2;

    @BeforeEach
    void openEditor() throws Exception {
        // Must be set before the bank is created, so that the bank file lands in the temporary
        // directory where the program will look for it.
        System.setProperty("user.home", home.toString());
        // The true argument makes a new bank; the tests later pass false to open one that already
        // exists on disk.
        OfflineQBankObject bank = new OfflineQBankObject("Physics", true);
        q1 = bank.addImageQuestion(image(300, 100, Color.RED), image(300, 50, Color.BLUE));
        q2 = bank.addImageQuestion(image(200, 80, Color.GREEN), image(200, 40, Color.BLACK));
        long waves = bank.addCategory("Waves");
        bank.addCategory("Mechanics");
        bank.addQuestionCategoryPairing(q1, waves);
        // Saved and closed before the window starts, so the program reads this stored state when
        // it opens the bank.
        bank.save();
        bank.close();

        window = start(home);
        select(window, "Physics");
        click(window, "Edit Question Bank");
        // Waits for both the global bank and the tabbed pane, so no check runs before the editor
        // has actually replaced the home screen.
        waitFor("the editor", () -> Globals.currentlyOpenedQBank != null && find(window, JTabbedPane.class).isShowing());
    }

    @AfterEach
    void tearDown() throws Exception {
        stop(window);
        // Closes whatever bank the editor still holds, so the next test starts with none open.
        if (Globals.currentlyOpenedQBank != null) Globals.currentlyOpenedQBank.close();
    }

    /**
     * A solid-colour image; the distinct sizes and colours keep the question and answer images of
     * each question apart.
     */
    public static BufferedImage image(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    public static JCheckBox categoryBox(MainWindow window, String name) throws Exception {
        // Searches on the event thread and takes the first showing box whose text equals the name;
        // getFirst throws NoSuchElementException when no box matches.
        return onEdt(() -> findAll(window, JCheckBox.class, b -> b.isShowing() && name.equals(b.getText())).getFirst());
    }

    @Test
    void viewQuestionsShowsImagesTicksCategoriesAndDeletes() throws Exception {
        // Questions are listed in the order they were added, q1 before q2.
        assertEquals(List.of("Question #" + q1, "Question #" + q2), items(window));
        select(window, "Question #" + q1);
        // Waits until exactly two ImagePanels report a preferred height above 20, which is taken
        // here as the question and answer previews having loaded.
        waitFor("previews", () -> findAll(window, ImagePanel.class, p -> p.getPreferredSize().height > 20).size() == 2);
        assertTrue(categoryBox(window, "Waves").isSelected());
        assertFalse(categoryBox(window, "Mechanics").isSelected());

        long mechanics = Globals.currentlyOpenedQBank.getCategoryIDFromName("Mechanics");
        long waves = Globals.currentlyOpenedQBank.getCategoryIDFromName("Waves");
        JCheckBox mechanicsBox = categoryBox(window, "Mechanics"), wavesBox = categoryBox(window, "Waves");
        // Both clicks run in one event-thread task; the pairings are then read straight from the
        // bank, so each tick must change the bank at once.
        run(() -> {
            mechanicsBox.doClick();
            wavesBox.doClick();
        });
        assertTrue(Globals.currentlyOpenedQBank.doesCategoryPairingExist(q1, mechanics));
        assertFalse(Globals.currentlyOpenedQBank.doesCategoryPairingExist(q1, waves));

        click(window, "Delete Question");
        answer("Delete Question?", "No");
        // Answering No must leave both questions in the list.
        assertEquals(2, items(window).size());
        select(window, "Question #" + q1);
        click(window, "Delete Question");
        answer("Delete Question?", "Yes");
        waitFor("the deletion", () -> visibleList(window).getModel().getSize() == 1);
        assertEquals(List.of("Question #" + q2), items(window));
        // Deleting q1 also removed the Mechanics pairing ticked above, so that category is left
        // with no questions.
        assertEquals(0, Globals.currentlyOpenedQBank.getNumberOfQuestionsAssociatedWithCategory(mechanics));
    }

    @Test
    void manageCategoriesAddsRenamesAndDeletes() throws Exception {
        tab(window, "Manage Categories");
        waitFor("the category list", () -> visibleList(window).getModel().getSize() == 2);
        // The list is alphabetical, unlike the creation order Waves then Mechanics.
        assertEquals(List.of("Mechanics", "Waves"), items(window));

        click(window, "Add Category");
        input("New Category", "Optics");
        waitFor("the new category", () -> visibleList(window).getModel().getSize() == 3);
        // A second Optics is refused with an error dialog instead of being added.
        click(window, "Add Category");
        input("New Category", "Optics");
        assertEquals("Failed to add categories from QBank: Category with same name already exists", answer("New Category", "OK"));

        select(window, "Optics");
        click(window, "Rename Category");
        input("Rename Category", "Light");
        waitFor("the rename", () -> items(window).contains("Light"));
        assertEquals(List.of("Light", "Mechanics", "Waves"), items(window));

        // Light has no questions, so it is deleted without any confirmation dialog.
        select(window, "Light");
        click(window, "Delete Category");
        waitFor("the unused category to go", () -> visibleList(window).getModel().getSize() == 2);

        select(window, "Waves");
        click(window, "Delete Category");
        // Waves is paired with q1, so deleting it asks first, and the message counts the 1
        // question that would lose it; No keeps both categories.
        assertTrue(answer("Delete Category?", "No").startsWith("Deleting this category will dissociate 1 question(s)"));
        assertEquals(2, items(window).size());
        click(window, "Delete Category");
        answer("Delete Category?", "Yes");
        waitFor("the used category to go", () -> visibleList(window).getModel().getSize() == 1);
        assertEquals(List.of("Mechanics"), items(window));
        // After the confirmed delete, q1 is left with no categories at all.
        assertEquals(List.of(), Globals.currentlyOpenedQBank.getCategoriesAssociatedWithQuestion(q1));
    }

    /**
     * Writes an A4 PDF of the given number of pages, each with a dark grey 400 by 200 rectangle,
     * so the viewers have something to render.
     */
    static File pdf(Path dir, String name, int pages) throws Exception {
        File file = dir.resolve(name).toFile();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(Color.DARK_GRAY);
                    content.addRect(50, 500, 400, 200);
                    content.fill();
                }
            }
            doc.save(file);
        }
        return file;
    }

    static void mouse(PDFSelectionPanel panel, int id, int x, int y) {
        // Sends a synthetic left-button event with click count 1 straight to the panel, at x and y
        // in the panel's own coordinates.
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    static void drag(PDFSelectionPanel panel, int x1, int y1, int x2, int y2) throws Exception {
        Thread.sleep(300); // the next box can be drawn 100 ms after the last one
        // Press, drag and release go in one event-thread task, so the panel receives them back to
        // back as one box.
        run(() -> {
            mouse(panel, MouseEvent.MOUSE_PRESSED, x1, y1);
            mouse(panel, MouseEvent.MOUSE_DRAGGED, x2, y2);
            mouse(panel, MouseEvent.MOUSE_RELEASED, x2, y2);
        });
    }

    static void waitInstruction(MainWindow window, String start) throws Exception {
        // Polls until some showing label's text begins with the given start; the import tab
        // reports each step of its state through such a label.
        waitFor("instruction '" + start + "'", () -> !findAll(window, JLabel.class, l -> l.isShowing() && l.getText().startsWith(start)).isEmpty());
    }

    @Test
    void importFromPdfSavesMergedBoxesAsAQuestion() throws Exception {
        importQuestion(window, home);

        List<Long> ids = Globals.currentlyOpenedQBank.getQuestions();
        // The import added a third question after q1 and q2.
        assertEquals(3, ids.size());
        BufferedImage question = Globals.currentlyOpenedQBank.getImageFromImageQuestion(ids.get(2), QBankObject.ImageType.QuestionImage);
        BufferedImage answer = Globals.currentlyOpenedQBank.getImageFromImageQuestion(ids.get(2), QBankObject.ImageType.AnswerImage);
        // The question image merges the 100x30 and 50x20 boxes, so it is 100 units wide and 30 +
        // 20 = 50 tall at whatever scale the page was rendered. The scale is taken from the width,
        // the height must be 50 * scale within 3 pixels, and the 100-wide answer box must be 100 *
        // scale wide.
        double scale = question.getWidth() / 100.0;
        assertEquals(50 * scale, question.getHeight(), 3);
        assertEquals(100 * scale, answer.getWidth(), 3);

        tab(window, "View Questions");
        waitFor("the new question listed", () -> visibleList(window).getModel().getSize() == 3);
        assertEquals("Question #" + ids.get(2), items(window).get(2));
    }

    @Test
    void saveChangesAndExitPrompt() throws Exception {
        tab(window, "Manage Categories");
        click(window, "Add Category");
        input("New Category", "Optics");
        // Optics is saved explicitly here; Nuclear, added afterwards, is then discarded by
        // answering No on exit.
        click(window, "Save Changes");
        assertEquals("Saved successfully!", answer("Save QBank", "OK"));
        click(window, "Add Category");
        input("New Category", "Nuclear");
        click(window, "Exit to home");
        answer("Save changes?", "No");
        waitFor("home", () -> Globals.currentlyOpenedQBank == null);

        OfflineQBankObject reopened = new OfflineQBankObject("Physics", false);
        // The reopened file keeps creation order: Waves, Mechanics, Optics, and no Nuclear.
        assertEquals(List.of("Waves", "Mechanics", "Optics"), reopened.getCategories());
        reopened.close();

        select(window, "Physics");
        click(window, "Edit Question Bank");
        waitFor("the editor", () -> Globals.currentlyOpenedQBank != null);
        tab(window, "Manage Categories");
        click(window, "Add Category");
        input("New Category", "Nuclear");
        click(window, "Exit to home");
        // Answering Yes on exit saves, so Nuclear is appended after the categories already stored.
        answer("Save changes?", "Yes");
        waitFor("home", () -> Globals.currentlyOpenedQBank == null);
        reopened = new OfflineQBankObject("Physics", false);
        assertEquals(List.of("Waves", "Mechanics", "Optics", "Nuclear"), reopened.getCategories());
        reopened.close();
    }

    /**
     * On the Import Qs from PDF tab: opens a question and an answer PDF, pages forward and back, and
     * draws two question boxes (100x30 and 50x20 on screen) and one answer box (100x50).
     */
    public static void importQuestion(MainWindow window, Path dir) throws Exception {
        // Two question pages let Next and Prev be exercised; the answer PDF needs only one page.
        File questions = pdf(dir, "questions.pdf", 2);
        File answers = pdf(dir, "answers.pdf", 1);
        tab(window, "Import Qs from PDF");
        // New Question stays disabled until both PDFs are open.
        assertFalse(enabled(window, "New Question"));
        click(window, "Open Question PDF");
        chooseFile("Open", questions);
        click(window, "Open Answer PDF");
        chooseFile("Open", answers);
        waitInstruction(window, "Ready.");

        // The first PDFSelectionPanel found is used as the question viewer and the second as the
        // answer viewer, so this depends on the order findAll returns.
        List<PDFSelectionPanel> viewers = onEdt(() -> findAll(window, PDFSelectionPanel.class, p -> true));
        PDFSelectionPanel questionViewer = viewers.get(0), answerViewer = viewers.get(1);
        click(window, "Next >");
        waitFor("page 2", () -> questionViewer.getCurrentPageNumber() == 2);
        assertTrue(onEdt(() -> findAll(window, JLabel.class, l -> "Page 2 / 2".equals(l.getText())).size() == 1));
        click(window, "< Prev");
        waitFor("page 1", () -> questionViewer.getCurrentPageNumber() == 1);

        click(window, "New Question");
        waitInstruction(window, "Make question selection");
        // Each drag draws one box. A zero-size drag, 5,5 to 5,5, ends the current side: first it
        // moves from question selection to answer selection, then it saves the merged question.
        drag(questionViewer, 10, 10, 110, 40);
        waitInstruction(window, "Make another question selection");
        drag(questionViewer, 10, 60, 60, 80);
        waitInstruction(window, "Make another question selection");
        drag(questionViewer, 5, 5, 5, 5);
        waitInstruction(window, "Make answer selection");
        drag(answerViewer, 20, 20, 120, 70);
        waitInstruction(window, "Make another answer selection");
        drag(answerViewer, 5, 5, 5, 5);
        waitInstruction(window, "Saved! Ready for next question.");
    }
}
