/*
 * Tests two Utils helpers: stacking two images into one, and rewriting a saved question bank's
 * recorded name. The metadata test first saves a real bank under a temporary home directory. It
 * then checks that the bank listing reflects the rewrite, and that the bank opens only once its
 * file name matches the new name.
 */
package app.sej;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sej.QBankObject.OfflineQBankObject;
import app.sej.UIPanels.EditQBankTest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {
    @TempDir
    Path home;

    @Test
    void mergePutsTheSecondImageUnderTheFirst() {
        // Widths 100 and 150 give 150; heights 300 plus 200 give 500, so row 299 is the red
        // image's last row and row 300 the blue image's first.
        BufferedImage merged = Utils.mergeImagesVertically(EditQBankTest.image(100, 300, Color.RED), EditQBankTest.image(150, 200, Color.BLUE));
        assertEquals(150, merged.getWidth());
        assertEquals(500, merged.getHeight());
        assertEquals(Color.RED.getRGB(), merged.getRGB(50, 299));
        assertEquals(Color.BLUE.getRGB(), merged.getRGB(50, 300));
        assertEquals(Color.BLUE.getRGB(), merged.getRGB(149, 499));
        // x=120 lies past the 100-pixel-wide red image, so that area reads white.
        assertEquals(Color.WHITE.getRGB(), merged.getRGB(120, 10));
    }

    @Test
    void metadataRewriteRenamesTheBankAndKeepsItsContents() throws Exception {
        System.setProperty("user.home", home.toString());
        OfflineQBankObject bank = new OfflineQBankObject("Old Name", true);
        bank.addCategory("Kept");
        bank.save();
        bank.close();
        // The test expects "Old Name" to be saved as old_name.qbnk.
        Path file = Utils.getAppDataDir().resolve("qbanks/old_name.qbnk");

        Utils.modifyQBankMetadata(file, "name", "New Name");
        assertEquals(List.of("New Name"), Utils.getAvailableQuestionBanks());
        // The file keeps its name, so it only opens under the file name's bank name with a
        // different recorded name, which the bank refuses.
        assertTrue(assertThrows(RuntimeException.class, () -> new OfflineQBankObject("Old Name", false)).getMessage().contains("different name"));

        // Renaming the file to match the new name lets the bank open again, and the category added
        // earlier shows its contents survived.
        Files.move(file, file.resolveSibling("new_name.qbnk"));
        OfflineQBankObject reopened = new OfflineQBankObject("New Name", false);
        assertEquals(List.of("Kept"), reopened.getCategories());
        reopened.close();
    }
}
