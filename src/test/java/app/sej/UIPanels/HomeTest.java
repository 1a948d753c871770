/*
 * Drives the home screen against banks stored in .sej/qbanks under a temporary user.home, covering
 * listing, creating, renaming, deleting, refreshing, exporting and importing. Banks are made
 * directly with OfflineQBankObject, before or while the window runs. Results are checked in the
 * sorted list, in dialog text and in the files on disk.
 */
package app.sej.UIPanels;

import static app.sej.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sej.Globals;
import app.sej.MainWindow;
import app.sej.QBankObject.OfflineQBankObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomeTest {
    @TempDir
    Path home;
    MainWindow window;

    @AfterEach
    void tearDown() throws Exception {
        stop(window);
    }

    static void makeBank(Path home, String name) {
        // Points user.home at the test directory before creating, so the file lands there, and
        // closes the bank straight away.
        System.setProperty("user.home", home.toString());
        new OfflineQBankObject(name, true).close();
    }

    List<String> listed() throws Exception {
        // Sorted so the assertions don't depend on the order the window lists banks in.
        return items(window).stream().sorted().toList();
    }

    @Test
    void startsOnHomeListingTheLocalBanks() throws Exception {
        makeBank(home, "Physics");
        makeBank(home, "Maths Paper 2");
        // A file with the bank extension that isn't a zip must be left out of the list without
        // stopping start-up.
        Files.writeString(home.resolve(".sej/qbanks/broken.qbnk"), "not a zip");
        window = start(home);
        assertEquals(List.of("Maths Paper 2", "Physics"), listed());
        // Edit stays disabled until a bank is selected.
        assertFalse(enabled(window, "Edit Question Bank"));
        select(window, "Physics");
        assertTrue(enabled(window, "Edit Question Bank"));
    }

    @Test
    void newQuestionBankIsListedAndOpensInTheEditor() throws Exception {
        makeBank(home, "Physics");
        window = start(home);

        click(window, "New Question Bank");
        // A blank name creates nothing and brings up no further dialog.
        input("New Question Bank", "   ");
        assertEquals(List.of("Physics"), listed());

        click(window, "New Question Bank");
        // Names clash regardless of case: physics against Physics.
        input("New Question Bank", "physics");
        assertEquals("Could not create question bank:\nQBank with that name already exists", answer("New Question Bank", "OK"));

        click(window, "New Question Bank");
        // Surrounding spaces are trimmed, and the bank is already listed while the success dialog
        // is still open.
        input("New Question Bank", " Algebra ");
        dialog("New Question Bank");
        assertEquals(List.of("Algebra", "Physics"), listed());
        // Yes on the success prompt opens the new bank in the editor.
        String question = answer("New Question Bank", "Yes");
        assertTrue(question.startsWith("Question bank created successfully 'Algebra'!"));
        waitFor("the editor", () -> findAll(window, JLabel.class, l -> l.isShowing() && "Algebra".equals(l.getText())).size() == 1);
        assertEquals("Algebra", Globals.currentlyOpenedQBank.getName());
    }

    @Test
    void renameDeleteAndRefresh() throws Exception {
        makeBank(home, "Physics");
        makeBank(home, "Chemistry");
        window = start(home);

        select(window, "Physics");
        click(window, "Rename Question Bank");
        // Renaming to a taken name asks again for another name, through a dialog titled Import
        // QBank.
        input("Rename QBank", "Chemistry");
        assertTrue(input("Import QBank", "Mechanics").startsWith("Another question bank already exists with the same name (Chemistry)"));
        waitFor("the renamed bank", () -> find(window, JList.class).getModel().getSize() == 2);
        assertEquals(List.of("Chemistry", "Mechanics"), listed());
        // The file name is the lower-cased bank name.
        assertTrue(Files.exists(home.resolve(".sej/qbanks/mechanics.qbnk")));
        // Opening with false confirms the renamed file is still a readable bank.
        new OfflineQBankObject("Mechanics", false).close();

        select(window, "Chemistry");
        click(window, "Delete Question Bank");
        answer("Delete QBank?", "No");
        assertEquals(List.of("Chemistry", "Mechanics"), listed());
        click(window, "Delete Question Bank");
        answer("Delete QBank?", "Yes");
        waitFor("the deletion", () -> find(window, JList.class).getModel().getSize() == 1);
        assertFalse(Files.exists(home.resolve(".sej/qbanks/chemistry.qbnk")));

        // A bank made outside the window appears only after Refresh List.
        makeBank(home, "Biology");
        click(window, "Refresh List");
        waitFor("the refresh", () -> find(window, JList.class).getModel().getSize() == 2);
        assertEquals(List.of("Biology", "Mechanics"), listed());
    }

    @Test
    void exportAndImportBack() throws Exception {
        makeBank(home, "Physics");
        OfflineQBankObject bank = new OfflineQBankObject("Physics", false);
        bank.addCategory("Waves");
        bank.save();
        bank.close();
        window = start(home);

        select(window, "Physics");
        click(window, "Export Question Bank");
        chooseFile("Export Question Bank", home.resolve("backup").toFile());
        // The .qbnk extension is added to the chosen file name.
        assertTrue(answer("Export QBank", "OK").endsWith("backup.qbnk"));

        // A file with the right extension but no bank inside is refused with a "Couldn't import"
        // message.
        Files.writeString(home.resolve("notes.qbnk"), "hello");
        click(window, "Import Question Bank");
        chooseFile("Import Question Bank", home.resolve("notes.qbnk").toFile());
        assertTrue(answer("Import QBank", "OK").startsWith("Couldn't import: "));

        click(window, "Import Question Bank");
        chooseFile("Import Question Bank", home.resolve("backup.qbnk").toFile());
        // Importing a copy whose name is already taken asks for a new name before importing.
        assertTrue(input("Import QBank", "Physics Copy").startsWith("Another question bank already exists with the same name (Physics)"));
        assertEquals("Imported QBank: Physics Copy", answer("Import QBank", "OK"));
        assertEquals(List.of("Physics", "Physics Copy"), listed());

        OfflineQBankObject copy = new OfflineQBankObject("Physics Copy", false);
        // The copy keeps the category that was saved into the original.
        assertEquals(List.of("Waves"), copy.getCategories());
        copy.close();
    }
}
