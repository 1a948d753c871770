/*
 * Drives the Generate Paper screen and checks the PDFs it writes. Each test stores a bank under a
 * temporary user.home and opens the screen for it from home. It then sets the title, the question
 * count and the category ticks, answers the dialogs, and loads the saved paper and mark scheme
 * with PDFBox. The files are checked by counting images, reading text and measuring where each
 * image was drawn. The cases are refusals (no category ticked, no match, fewer matches than
 * wanted, an empty bank), strict mode, and the scaling of a question taller than a page.
 */
package app.sej.UIPanels;

import static app.sej.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sej.Globals;
import app.sej.MainWindow;
import app.sej.QBankObject.OfflineQBankObject;
import app.sej.Utils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GeneratePaperTest {
    @TempDir
    Path home;
    MainWindow window;

    @AfterEach
    void tearDown() throws Exception {
        stop(window);
        if (Globals.currentlyOpenedQBank != null) Globals.currentlyOpenedQBank.close();
    }

    void openGeneratePaper(String bankName) throws Exception {
        window = start(home);
        select(window, bankName);
        click(window, "Generate Paper");
    }

    void tick(String category, int panel) throws Exception {
        // The form shows each category label more than once; panel picks which showing box with
        // that label to click, 0 for the first and 1 for the second.
        JCheckBox box = onEdt(() -> findAll(window, JCheckBox.class, b -> b.isShowing() && category.equals(b.getText())).get(panel));
        run(box::doClick);
    }

    void setUp(int wanted) throws Exception {
        // Five showing boxes mark the loaded form here: each of the two category labels twice,
        // plus the strict-mode box.
        waitFor("the paper form", () -> findAll(window, JCheckBox.class, JCheckBox::isShowing).size() == 5);
        run(() -> {
            // The first showing text field takes the title, which both PDFs are later checked to
            // start with.
            findAll(window, JTextField.class, JTextField::isShowing).getFirst().setText("Mock Exam");
            find(window, JSpinner.class).setValue(wanted);
        });
    }

    /**
     * Counts the XObject names in every page's resources, which is used here as the number of
     * images placed.
     */
    public static int imageCount(PDDocument doc) throws Exception {
        int count = 0;
        for (PDPage page : doc.getPages())
            for (var name : page.getResources().getXObjectNames()) count++;
        return count;
    }

    @Test
    void generatesPaperAndMarkSchemeByCategory() throws Exception {
        System.setProperty("user.home", home.toString());
        OfflineQBankObject bank = new OfflineQBankObject("Physics", true);
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++)
            ids[i] = bank.addImageQuestion(EditQBankTest.image(400, 300, Color.RED), EditQBankTest.image(400, 100, Color.BLUE));
        // Pairings: ids[0] Algebra, ids[1] both, ids[2] Geometry.
        long a = bank.addCategory("Algebra"), b = bank.addCategory("Geometry");
        bank.addQuestionCategoryPairing(ids[0], a);
        bank.addQuestionCategoryPairing(ids[1], a);
        bank.addQuestionCategoryPairing(ids[1], b);
        bank.addQuestionCategoryPairing(ids[2], b);
        bank.save();
        bank.close();
        openGeneratePaper("Physics");

        setUp(3);
        click(window, "Generate!");
        assertEquals("Please select at least 1 category to include", answer("Generate Paper", "OK"));

        // With Algebra ticked in both groups no question fits; clicking the second box again
        // leaves only the first ticked, and then ids[0] and ids[1] fit, 2 of the 3 wanted.
        tick("Algebra", 0);
        tick("Algebra", 1);
        click(window, "Generate!");
        assertEquals("There are 0 questions that fit your criteria.", answer("Generate Paper", "OK"));

        tick("Algebra", 1);
        click(window, "Generate!");
        assertTrue(answer("Generate Paper", "No").startsWith("You wanted 3 question(s). However, only 2 question(s) fit your criteria."));

        tick("Geometry", 0);
        // With Algebra and Geometry ticked and strict mode on, exactly 1 question fits, and ids[1]
        // is the only one carrying both; Yes goes ahead with that single question.
        tick("Enable Strict Mode", 0);
        click(window, "Generate!");
        assertTrue(answer("Generate Paper", "Yes").contains("only 1 question(s) fit"));
        // The chosen name has no extension, yet the paper is read from strict.pdf.
        chooseFile("Choose exam paper save location", home.resolve("strict").toFile());
        assertTrue(answer("Generate Paper", "OK").startsWith("Generation done."));
        try (PDDocument paper = Loader.loadPDF(home.resolve("strict.pdf").toFile())) {
            assertEquals(1, imageCount(paper));
        }

        // Strict mode is off again, so all 3 questions fit and no shortfall prompt appears.
        tick("Enable Strict Mode", 0);
        click(window, "Generate!");
        chooseFile("Choose exam paper save location", home.resolve("paper.pdf").toFile());
        // The mark scheme is written beside the paper, with _MARKSCHEME before .pdf.
        assertTrue(answer("Generate Paper", "OK").contains("paper_MARKSCHEME.pdf"));
        for (String name : List.of("paper.pdf", "paper_MARKSCHEME.pdf")) {
            try (PDDocument doc = Loader.loadPDF(home.resolve(name).toFile())) {
                String text = new PDFTextStripper().getText(doc);
                assertTrue(text.startsWith("Mock Exam"), text);
                assertTrue(text.contains("Question 1") && text.contains("Question 3"), text);
                assertEquals(3, imageCount(doc));
            }
        }
        try (PDDocument paper = Loader.loadPDF(home.resolve("paper.pdf").toFile())) {
            // With three 400x300 question images the paper runs to three pages.
            assertEquals(3, paper.getNumberOfPages());
        }
    }

    /** Each image's x, y, width and height on its page, read off the "cm" that drawImage writes before it. */
    static List<float[]> imageBoxes(PDDocument doc) throws Exception {
        List<float[]> boxes = new ArrayList<>();
        for (PDPage page : doc.getPages()) {
            List<Object> tokens = new PDFStreamParser(page).parse();
            // Starts at 6 because a cm operator follows its six operands a b c d e f; e and f give
            // the position, and a and d give width and height when there is no rotation.
            for (int i = 6; i < tokens.size(); i++) {
                if (!(tokens.get(i) instanceof Operator op) || !"cm".equals(op.getName())) continue;
                float[] m = new float[6];
                for (int j = 0; j < 6; j++) m[j] = ((COSNumber) tokens.get(i - 6 + j)).floatValue();
                boxes.add(new float[]{m[4], m[5], m[0], m[3]});
            }
        }
        return boxes;
    }

    @Test
    void aQuestionOfTwoTallBoxesIsScaledToFitInsideThePage() throws Exception {
        System.setProperty("user.home", home.toString());
        OfflineQBankObject bank = new OfflineQBankObject("Tall", true);
        BufferedImage box = EditQBankTest.image(1000, 950, Color.RED);
        // Each side stacks two 1000x950 boxes into 1000x1900. At a 495-point width inside 50-point
        // A4 margins it would be 940.5 points tall, more than the 742 points between the margins,
        // so it has to shrink.
        long id = bank.addImageQuestion(Utils.mergeImagesVertically(box, box), Utils.mergeImagesVertically(box, box));
        bank.addQuestionCategoryPairing(id, bank.addCategory("Long"));
        bank.save();
        bank.close();
        openGeneratePaper("Tall");
        // Three boxes: the Long label twice plus strict mode.
        waitFor("the paper form", () -> findAll(window, JCheckBox.class, JCheckBox::isShowing).size() == 3);
        tick("Long", 0);
        click(window, "Generate!");
        chooseFile("Choose exam paper save location", home.resolve("tall.pdf").toFile());
        assertTrue(answer("Generate Paper", "OK").startsWith("Generation done."));
        // top and right are the A4 edges less 50-point margins; the image must also end at least
        // 22 points below top.
        float top = PDRectangle.A4.getHeight() - 50, right = PDRectangle.A4.getWidth() - 50;
        for (String name : List.of("tall.pdf", "tall_MARKSCHEME.pdf")) {
            try (PDDocument doc = Loader.loadPDF(home.resolve(name).toFile())) {
                float[] b = imageBoxes(doc).getFirst();
                assertTrue(b[0] >= 50 && b[1] >= 49.99 && b[0] + b[2] <= right && b[1] + b[3] <= top - 22, name + ": " + List.of(b[0], b[1], b[2], b[3]));
                // The 1900 / 1000 = 1.9 height-to-width ratio must survive, so the image is shrunk
                // evenly rather than squashed.
                assertEquals(1900f / 1000, b[3] / b[2], 0.01);
            }
        }
    }

    @Test
    void aBankWithNoQuestionsIsRefused() throws Exception {
        System.setProperty("user.home", home.toString());
        new OfflineQBankObject("Empty", true).close();
        openGeneratePaper("Empty");
        // The empty bank is refused before the form appears, and the home list showing again
        // confirms the return.
        assertEquals("This question bank has 0 questions.", answer("Generate Paper", "OK"));
        waitFor("home", () -> find(window, JList.class).isShowing());
    }
}
