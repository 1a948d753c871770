/*
 * Tests the file-backed question bank inside a temp folder. The tests cover adding questions and
 * categories, pairing them, saving and reopening, and the errors for duplicate names, missing
 * banks and use after close. A bank is created with the flag true and reopened by name with false.
 */
package app.sej.QBankObject;

import static app.sej.UIPanels.EditQBankTest.image;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineQBankObjectTest {
    @TempDir
    Path dir;

    @Test
    void queriesAndPairingsWorkAndSurviveSaveAndReopen() {
        OfflineQBankObject bank = new OfflineQBankObject(dir, "Physics 1", true);
        long q1 = bank.addImageQuestion(image(40, 30, Color.BLACK), image(50, 20, Color.BLACK));
        long q2 = bank.addImageQuestion(image(10, 10, Color.BLACK), image(10, 10, Color.BLACK));
        // Question ids are positive and increase in the order the questions are added.
        assertTrue(q1 > 0 && q2 > q1);
        long mech = bank.addCategory("Mechanics");
        long waves = bank.addCategory("Waves");
        assertEquals(mech, bank.getCategoryIDFromName("Mechanics"));
        bank.addQuestionCategoryPairing(q1, mech);
        bank.addQuestionCategoryPairing(q2, mech);
        bank.addQuestionCategoryPairing(q2, waves);
        assertTrue(bank.doesCategoryPairingExist(q2, waves));
        assertFalse(bank.doesCategoryPairingExist(q1, waves));
        assertEquals(2, bank.getNumberOfQuestionsAssociatedWithCategory(mech));
        assertEquals(List.of(q1, q2), bank.getQuestionIdsAssociatedWithCategory(mech));
        // A question's categories come back by name, in the order the categories were created.
        assertEquals(List.of("Mechanics", "Waves"), bank.getCategoriesAssociatedWithQuestion(q2));
        bank.deleteQuestionCategoryPairing(q2, mech);
        bank.renameCategory(waves, "Optics");
        assertTrue(bank.hasChangesSinceLastSave());
        bank.save();
        assertFalse(bank.hasChangesSinceLastSave());
        // This deletion comes after the save, and the bank is closed without saving again.
        bank.deleteQuestion(q1);
        bank.close();

        // The deletion after the save is lost; the saved state comes back.
        OfflineQBankObject reopened = new OfflineQBankObject(dir, "Physics 1", false);
        assertEquals(2, reopened.getTotalNumberOfQuestions());
        assertEquals(List.of(q1, q2), reopened.getQuestions());
        assertEquals(List.of("Mechanics", "Optics"), reopened.getCategories());
        assertEquals(List.of("Optics"), reopened.getCategoriesAssociatedWithQuestion(q2));
        // The reopened images keep their sizes: 40 wide for the question image and 50 wide for the
        // answer image.
        assertEquals(40, reopened.getImageFromImageQuestion(q1, QBankObject.ImageType.QuestionImage).getWidth());
        assertEquals(50, reopened.getImageFromImageQuestion(q1, QBankObject.ImageType.AnswerImage).getWidth());

        reopened.deleteQuestion(q1);
        reopened.deleteCategory(reopened.getCategoryIDFromName("Mechanics"));
        assertEquals(List.of(q2), reopened.getQuestions());
        assertEquals(List.of("Optics"), reopened.getCategories());
        // Deleting Mechanics leaves no questions under its old id, not even an error.
        assertEquals(List.of(), reopened.getQuestionIdsAssociatedWithCategory(mech));
        reopened.close();
    }

    @Test
    void refusesDuplicatesMissingBanksAndClosedUse() {
        OfflineQBankObject bank = new OfflineQBankObject(dir, "Chem", true);
        bank.addCategory("Acids");
        RuntimeException duplicate = assertThrows(RuntimeException.class, () -> bank.addCategory("Acids"));
        // The duplicate is refused with this exact message, prefixed by the operation that failed.
        assertEquals("Failed to add categories from QBank: Category with same name already exists", duplicate.getMessage());
        long bases = bank.addCategory("Bases");
        RuntimeException rename = assertThrows(RuntimeException.class, () -> bank.renameCategory(bases, "Acids"));
        assertTrue(rename.getMessage().endsWith("Category with same name already exists"));
        assertThrows(RuntimeException.class, () -> bank.getCategoryIDFromName("Salts"));
        bank.close();
        // Once closed, even read-only queries throw.
        assertThrows(RuntimeException.class, bank::getQuestions);

        // Bank names clash regardless of case: "chem" is refused because "Chem" exists.
        assertEquals("QBank with that name already exists", assertThrows(RuntimeException.class, () -> new OfflineQBankObject(dir, "chem", true)).getMessage());
        assertEquals("QBank with that name does not exist", assertThrows(RuntimeException.class, () -> new OfflineQBankObject(dir, "Biology", false)).getMessage());
    }
}
