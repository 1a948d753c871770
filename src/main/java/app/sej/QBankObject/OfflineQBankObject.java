/*
 * Keeps a question bank as a zip archive with the extension .qbnk, and works on an unpacked copy
 * of it in a new temporary directory. That copy holds meta.cfg, an img folder of PNG files and a
 * SQLite database named bank.db. The constructor either creates these files and packs them at
 * once, or checks meta.cfg inside an existing archive before unpacking it and connecting. Each
 * public operation except isOpen, close and getQuestionBankType first checks that the bank is
 * open. Changes go to the temporary copy and reach the archive only when save repacks it, and
 * close deletes that copy. All SQL text is looked up by key in sql.properties.
 */
package app.sej.QBankObject;

import app.sej.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.zip.ZipUtil;

/**
 * This object represents a connection to a QBank stored locally
 * You must close the QBank once finished.
 */
public class OfflineQBankObject implements QBankObject {
    /**
     * Becomes true only as the constructor's last step, after every earlier step has succeeded,
     * and close sets it back to false. Because every operation checks it, a closed object rejects
     * any further use.
     */
    private boolean isOpen = false;
    /**
     * Set by the methods that change the bank and cleared only by a successful save. It lives only
     * in memory and is not stored in the archive.
     */
    private boolean changesSinceLastSave = false;
    private final String qBankName;
    /**
     * The .qbnk archive in the target directory. It is the lasting copy, and compress overwrites
     * it each time.
     */
    private final Path compressedFilePath;
    /**
     * A temporary working directory created for each instance, so two open banks never share
     * working files. Edits made here are lost unless save packs them back into the archive.
     */
    private final Path uncompressedFilePath;
    /**
     * A JDBC URL for bank.db inside the temporary directory. It is kept so the connection can be
     * reopened after every pack.
     */
    private final String databaseURL;
    /**
     * Replaced with a new connection each time openQBankDB runs, which happens at open and again
     * after each compress.
     */
    private Connection database;
    /**
     * For an existing bank this is loaded from meta.cfg in the archive. For a new bank
     * createDefaultFiles fills it in and writes it out.
     */
    private final Properties metadata;
    /**
     * Holds SQL statements keyed by name, such as AddQuestion and GetQuestionData. Every database
     * method reads its query text from here.
     */
    private final Properties sqlQueries;

    /**
     * Constructor for {@link OfflineQBankObject}
     * @param targetDirectory   Directory where the QBank is stored
     * @param qBankName     The name of the QBank to open
     * @param isNew         Is the QBank a new one?
     * @throws RuntimeException Thrown if something goes wrong
     */
    public OfflineQBankObject(Path targetDirectory, String qBankName, boolean isNew) throws RuntimeException {
        // A null or blank name is rejected before any file work. The name becomes both the
        // archive's file name and the 'name' value in the metadata.
        if (qBankName == null || qBankName.isBlank())
            throw new RuntimeException("Invalid filename provided");
        this.qBankName = qBankName;

        // Load SQL queries
        this.sqlQueries = new Properties();
        // The file is read from the classpath root. A missing resource throws inside the try
        // block, so the catch below wraps it again with the same prefix.
        try (InputStream input = this.getClass().getClassLoader().getResourceAsStream("sql.properties")) {
            if (input == null)
                throw new RuntimeException("INTERNAL ERROR: Could not load 'sql.properties'");
            this.sqlQueries.load(input);
        } catch (Exception e) {
            throw new RuntimeException("INTERNAL ERROR: Could not load 'sql.properties' (" + e.getMessage() + ")");
        }

        // Create paths
        String filename = qBankName.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_");
        // The name is lowercased and every character that is not an ASCII letter or digit becomes
        // an underscore, so "Physics Unit 2" becomes physics_unit_2.qbnk. "A-B" and "a b" both map
        // to a_b.qbnk. When opening, the stored-name check rejects a file whose stored name
        // differs from the requested one.
        this.compressedFilePath = targetDirectory.resolve(filename + ".qbnk");

        // The mode is checked against the disk before any temporary directory exists, so a refusal
        // here leaves nothing behind. Only a regular file counts, so a directory with that name is
        // treated as absent.
        if (Files.isRegularFile(compressedFilePath)) {
            if (isNew)
                throw new RuntimeException("QBank with that name already exists");
        } else {
            if (!isNew)
                throw new RuntimeException("QBank with that name does not exist");
        }

        try {
            // The temporary directory gets the prefix "ExamGen" plus a unique suffix chosen by the
            // runtime.
            this.uncompressedFilePath = Files.createTempDirectory("ExamGen");
        } catch (Exception e) {
            throw new RuntimeException("Cannot create temporary directory: " + e.getMessage());
        }
        Path databasePath = this.uncompressedFilePath.resolve("bank.db");
        // The SQLite URL is built from the full path of the database file inside the temporary
        // directory.
        this.databaseURL = "jdbc:sqlite:" + databasePath;

        // Metadata
        this.metadata = new Properties();

        // A new bank has its files and database created in the temporary directory, then packed
        // straight away so the .qbnk file exists on disk. compress reopens the connection
        // afterwards, so the bank is usable when the constructor returns.
        if (isNew) {
            try {
                createDefaultFiles(); // This opens the database
                compress();
            } catch (Exception e) {
                throw new RuntimeException("Error whilst creating QBank: " + e.getMessage());
            }
        } else {
            // Check QBank meta; a refused file leaves no temporary directory behind
            try {
                // The archive is checked before anything is unpacked, so a file that is not a
                // bank, or is in the wrong format, is never extracted.
                checkQBankMetadata();
            } catch (RuntimeException e) {
                // The temporary directory is already created at this point, so it is removed
                // before the same exception is thrown again.
                FileUtils.deleteQuietly(uncompressedFilePath.toFile());
                throw e;
            }
            // Decompress
            decompress();
            // Open database
            try {
                // Connecting must come after unpacking, so that the URL points at the unpacked
                // bank.db rather than at a file that does not exist yet.
                openQBankDB();
            } catch (Exception e) {
                throw new RuntimeException("Error whilst opening QBank: " + e.getMessage());
            }
        }

        // Reached only when every step above has succeeded. If any step throws, the object is
        // never marked open.
        this.isOpen = true;
    }

    /**
     * Constructor for {@link OfflineQBankObject} using default app data directory
     * @param qBankName     The name of the QBank to open
     * @param isNew         Is the QBank a new one?
     * @throws RuntimeException Thrown if something goes wrong
     */
    public OfflineQBankObject(String qBankName, boolean isNew) {
        // Uses the "qbanks" folder under the directory that Utils.getAppDataDir returns.
        this(Utils.getAppDataDir().resolve("qbanks"), qBankName, isNew);
    }

    /** Checks Metadata and ensures it's a valid QBank file
     * @throws RuntimeException Thrown if something goes wrong
     */
    private void checkQBankMetadata() throws RuntimeException {
        // Open the file and check for metadata
        try (ZipFile zipFile = new ZipFile(compressedFilePath.toFile())) {

            // meta.cfg is read straight from the zip without extracting it. Its absence marks the
            // file as not being a bank.
            ZipEntry entry = zipFile.getEntry("meta.cfg");
            if (entry == null)
                throw new RuntimeException("Not a valid QBank file");
            // The entries are loaded into the shared metadata field, so they stay available after
            // the check.
            metadata.load(zipFile.getInputStream(entry));
            // Check version
            if (!Objects.equals(metadata.getProperty("format"), "1"))
                throw new RuntimeException("The QBank was made in a different version of the program and is incompatible");
            // Check name
            if (!Objects.equals(metadata.getProperty("name"), this.qBankName))
                throw new RuntimeException("The QBank has a different name than expected");

        } catch (Exception e) {
            // Every failure is wrapped with this prefix, including the specific messages above and
            // a file that cannot be opened as a zip.
            throw new RuntimeException("Error whilst reading QBank File: " + e.getMessage());
        }
    }

    /**
     * Compresses the QBank and saves it
     * @throws Exception Thrown when compressing the QBank fails
     */
    private void compress() throws Exception {
        // Disconnect
        database.close();

        // The whole temporary directory, meta.cfg, img and bank.db, is packed over the archive.
        // The connection was closed first so that bank.db is not held open while it is read.
        ZipUtil.pack(uncompressedFilePath.toFile(), compressedFilePath.toFile());
        // Reopen database
        openQBankDB();
    }

    /**
     * Decompresses a QBank into a temp directory
     */
    private void decompress() {
        // Restores meta.cfg, img and bank.db into the empty temporary directory exactly as they
        // were last packed.
        ZipUtil.unpack(compressedFilePath.toFile(), uncompressedFilePath.toFile());
    }

    /**
     * Open a QBank's database. NOTE: Files must be decompressed beforehand.
     * @throws Exception Thrown when database cannot be opened
     */
    private void openQBankDB() throws Exception {
        // Open Database
        this.database = DriverManager.getConnection(databaseURL);
        // With auto-commit on, each statement is committed as it runs. No explicit commit is
        // needed before compress closes the connection.
        database.setAutoCommit(true);
        // Create Tables
        Statement statement = database.createStatement();
        // These run on every connect, including after each save, so they must succeed against a
        // database that already has the tables.
        statement.executeUpdate(this.sqlQueries.getProperty("CreateCategoryTable"));
        statement.executeUpdate(this.sqlQueries.getProperty("CreateQuestionTable"));
        statement.executeUpdate(this.sqlQueries.getProperty("CreateCategoryPairingTable"));
        // The statement is closed explicitly because it is not in a try-with-resources block.
        statement.close();
    }

    /**
     * Create all the files for a new QBank. This opens the database, so don't forget to call compress()
     * @throws RuntimeException Thrown if something goes wrong
     */
    private void createDefaultFiles() throws RuntimeException {
        // Metadata
        this.metadata.setProperty("format", "1");
        // Writes the same format "1" and name values that checkQBankMetadata later requires when
        // the bank is reopened.
        this.metadata.setProperty("name", this.qBankName);
        // meta.cfg is written at the root of the temporary directory, which is where
        // checkQBankMetadata looks for it inside the packed archive.
        try (OutputStream metadataFile = Files.newOutputStream(uncompressedFilePath.resolve("meta.cfg"))) {
            this.metadata.store(metadataFile, null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create QBank files: " + e.getMessage());
        }
        // Folders
        boolean result = uncompressedFilePath.resolve("img").toFile().mkdir();
        // mkdir returns false if the folder cannot be created. Image questions cannot be stored
        // without this folder, so creation stops here.
        if (!result)
            throw new RuntimeException("Failed to create QBank folders");
        // Database
        try {
            // Opening the connection here is what creates bank.db and its tables for a new bank.
            openQBankDB();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create QBank database: " + e.getMessage());
        }
    }

    @Override
    public boolean isOpen() {
        return this.isOpen;
    }

    @Override
    public long addImageQuestion(BufferedImage questionImage, BufferedImage answerImage) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        // Both images are required, because a question stores exactly one question image and one
        // answer image.
        if (questionImage == null || answerImage == null)
            throw new RuntimeException("Failed to add question: no question and/or answer provided");
        // Random UUIDs
        String questionUUID = UUID.randomUUID().toString();
        // Each image gets its own random UUID and is saved as img/<uuid>.png. The UUID strings,
        // not the image data, go into the database row.
        String answerUUID = UUID.randomUUID().toString();
        // Filepaths
        File questionImageFile = uncompressedFilePath.resolve("img", questionUUID + ".png").toFile();
        File answerImageFile = uncompressedFilePath.resolve("img", answerUUID + ".png").toFile();

        try {
            // Save images
            ImageIO.write(questionImage, "PNG", questionImageFile);
            // Both files are written before the row is inserted, so the database never points at
            // an image that was not written.
            ImageIO.write(answerImage, "PNG", answerImageFile);
            // Put in database
            PreparedStatement ps = this.database.prepareStatement(sqlQueries.getProperty("AddQuestion"), Statement.RETURN_GENERATED_KEYS);
            // The type is stored as the QuestionType ordinal, which reading compares against.
            // Reordering that enum would change how stored rows are interpreted.
            ps.setInt(1, QuestionType.ImageQuestion.ordinal());
            ps.setInt(2, 0);
            // The two UUIDs are bound to parameters 3 and 4. deleteQuestion and
            // getImageFromImageQuestion rebuild the file paths from the QuestionText and
            // AnswerText columns plus ".png".
            ps.setString(3, questionUUID);
            ps.setString(4, answerUUID);
            ps.executeUpdate();

            // The flag is set only once the insert has run without error.
            this.changesSinceLastSave = true;
            // Get latest ID
            ResultSet rs = ps.getGeneratedKeys();
            // The generated key in column 1 is returned as the new question's ID.
            long questionId = rs.getLong(1);
            ps.close();
            return questionId;
        } catch (Exception e) {
            throw new RuntimeException("Failed to add question: " + e.getMessage());
        }
    }

    @Override
    public void deleteQuestion(long questionId) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        try {
            // The row is fetched before anything is removed, because its type and image names are
            // needed to find the files to delete.
            PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("GetQuestionData"));
            ps.setLong(1, questionId);
            ResultSet rs = ps.executeQuery();
            // An unknown ID throws here, and the catch below rewraps it as "Failed to delete
            // question: Question doesn't exist".
            if (!rs.next())
                throw new RuntimeException("Question doesn't exist");

            // Delete images (if they exist)
            if (rs.getInt("Type") == QuestionType.ImageQuestion.ordinal()) {
                // Image
                File questionImg = uncompressedFilePath.resolve("img", rs.getString("QuestionText") + ".png").toFile();
                File answerImg = uncompressedFilePath.resolve("img", rs.getString("AnswerText") + ".png").toFile();
                // The results of delete are not checked, so an image file that is already missing
                // does not stop the database rows from being removed.
                questionImg.delete();
                answerImg.delete();
                this.changesSinceLastSave = true;
            }
            ps.close();

            // Delete from category pairings
            ps = this.database.prepareStatement(this.sqlQueries.getProperty("DeleteQuestionFromCategoryPairing"));
            // Pairings for the question are removed before the question row itself, so no pairing
            // is left referring to a removed ID.
            ps.setLong(1, questionId);
            ps.executeUpdate();
            ps.close();

            this.changesSinceLastSave = true;

            // Delete from question table
            ps = this.database.prepareStatement(this.sqlQueries.getProperty("DeleteQuestionFromQuestionTable"));
            ps.setLong(1, questionId);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete question: " + e.getMessage());
        }
    }

    @Override
    public int getTotalNumberOfQuestions() throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        // Stays at -1 only if the count query returns no row.
        int numQ = -1;
        try {
            Statement stmt = this.database.createStatement();
            // The count comes from the first column of the first row.
            ResultSet rs = stmt.executeQuery(this.sqlQueries.getProperty("GetTotalNumberOfQuestions"));
            if (rs.next())
                numQ = rs.getInt(1);
            stmt.close();
        } catch (Exception e) {
            throw new RuntimeException("Failed to get total number of questions: " + e.getMessage());
        }
        return numQ;
    }

    @Override
    public BufferedImage getImageFromImageQuestion(long questionId, ImageType imgType) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        // Stays null when no row matches the ID, so an unknown ID returns null rather than
        // throwing.
        BufferedImage image = null;
        try (PreparedStatement ps = this.database.prepareStatement(sqlQueries.getProperty("GetQuestionData"))) {
            ps.setLong(1, questionId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // Check if this is an image question
                int type = rs.getInt("Type");
                // Only image questions have image files, so any other stored type throws.
                if (type != QuestionType.ImageQuestion.ordinal())
                    throw new RuntimeException("Failed to get image: this is not an Image Question");
                // Get filename
                String filename = null;
                // Any imgType other than QuestionImage, including null, reads the answer column.
                if (imgType == ImageType.QuestionImage)
                    filename = rs.getString("QuestionText");
                else
                    filename = rs.getString("AnswerText");
                if (filename == null || filename.isBlank())
                    throw new RuntimeException("Failed to get image: incomplete data");
                // The path is rebuilt as img/<uuid>.png inside the temporary directory.
                // ImageIO.read throws if the file cannot be read.
                image = ImageIO.read(uncompressedFilePath.resolve("img", filename + ".png").toFile());
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to get image: " + e.getMessage());
        }
        return image;
    }

    @Override
    public ArrayList<Long> getQuestions() throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        ArrayList<Long> questions = new ArrayList<>();
        try {
            Statement stmt = this.database.createStatement();
            ResultSet rs = stmt.executeQuery(this.sqlQueries.getProperty("GetAllQuestions"));
            while (rs.next()) {
                // IDs are collected in whatever order the GetAllQuestions query returns them.
                questions.add(rs.getLong("ID"));
            }
            stmt.close();
        } catch (Exception e) {
            throw new RuntimeException("Failed to get question list from QBank: " + e.getMessage());
        }
        return questions;
    }

    @Override
    public long addCategory(String categoryName) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        // Names of 255 characters or more are rejected before the database is touched. A name of
        // 254 characters is accepted.
        if (categoryName.length() >= 255)
            throw new RuntimeException("Category name is too long (must be under 255 characters)");
        try {
            PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("AddCategory"), Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, categoryName);
            ps.executeUpdate();
            this.changesSinceLastSave = true;
            // Get latest ID
            ResultSet rs = ps.getGeneratedKeys();
            // The generated key in column 1 becomes the new category's ID.
            return rs.getLong(1);
        } catch (Exception e) {
            // A duplicate name is recognised by the SQLite error text. Any other failure keeps the
            // driver's message.
            if (e.getMessage().contains("UNIQUE constraint failed"))
                throw new RuntimeException("Failed to add categories from QBank: Category with same name already exists");
            throw new RuntimeException("Failed to add categories from QBank: " + e.getMessage());
        }
    }

    @Override
    public void renameCategory(long categoryId, String newName) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        try {
            PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("RenameCategory"));
            ps.setString(1, newName);
            // Parameter 1 is the new name and parameter 2 is the category ID.
            ps.setLong(2, categoryId);
            ps.executeUpdate();
            this.changesSinceLastSave = true;
        } catch (Exception e) {
            // As in addCategory, a clash with an existing name is detected from the error text.
            if (e.getMessage().contains("UNIQUE constraint failed"))
                throw new RuntimeException("Failed to rename category: Category with same name already exists");
            throw new RuntimeException("Failed to rename category: " + e.getMessage());
        }
    }

    @Override
    public void deleteCategory(long categoryId) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        try {
            // Delete from category pairings
            PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("DeleteCategoryFromCategoryPairing"));
            // Pairings are removed first, in the same order deleteQuestion uses, so no pairing
            // refers to a removed category.
            ps.setLong(1, categoryId);
            ps.executeUpdate();
            ps.close();

            this.changesSinceLastSave = true;

            // Delete category
            ps = this.database.prepareStatement(this.sqlQueries.getProperty("DeleteCategoryFromCategoryTable"));
            ps.setLong(1, categoryId);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete category: " + e.getMessage());
        }
    }

    @Override
    public long getCategoryIDFromName(String categoryName) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        try (PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("GetCategoryIDFromName"))) {
            ps.setString(1, categoryName);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row's ID is returned.
            if (rs.next())
                return rs.getLong("ID");

        } catch (Exception e) {
            throw new RuntimeException("Failed to get category ID from name: " + e.getMessage());
        }
        // This is reached only when no row matched. It sits outside the try block, so this message
        // is not wrapped a second time.
        throw new RuntimeException("Failed to get category ID from name: category doesn't exist");
    }

    @Override
    public ArrayList<Long> getQuestionIdsAssociatedWithCategory(long categoryId) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        ArrayList<Long> questionIds = new ArrayList<>();
        try {
            PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("GetQuestionsAssociatedWithCategory"));
            ps.setLong(1, categoryId);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                questionIds.add(rs.getLong("QuestionID"));
        } catch (Exception e) {
            throw new RuntimeException("Failed to get questions associated with category: " + e.getMessage());
        }
        return questionIds;
    }

    @Override
    public int getNumberOfQuestionsAssociatedWithCategory(long categoryId) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        // Stays at -1 only when the query returns no row. Otherwise the first column of the first
        // row is returned.
        int associatedQuestions = -1;
        try (PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("GetNumberOfQuestionsAssociatedWithCategory"))) {
            ps.setLong(1, categoryId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to get questions associated with category: " + e.getMessage());
        }
        return associatedQuestions;
    }

    @Override
    public ArrayList<String> getCategoriesAssociatedWithQuestion(long questionId) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        ArrayList<String> categories = new ArrayList<>();
        try {
            PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("GetCategoriesAssociatedWithQuestion"));
            ps.setLong(1, questionId);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                categories.add(rs.getString("Name"));
        } catch (Exception e) {
            throw new RuntimeException("Failed to get categories associated with question: " + e.getMessage());
        }
        return categories;
    }

    @Override
    public boolean doesCategoryPairingExist(long questionId, long categoryId) {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        try {
            PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("DoesCategoryPairingExist"));
            ps.setLong(1, questionId);
            ps.setLong(2, categoryId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                return false;
            // No row gives false. Otherwise the result is true only when the first column is
            // exactly 1, so a value of 0 or 2 gives false.
            return rs.getInt(1) == 1;
        } catch (Exception e) {
            throw new RuntimeException("Failed to check category pairing: " + e.getMessage());
        }
    }

    @Override
    public ArrayList<String> getCategories() throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        ArrayList<String> categories = new ArrayList<>();
        try {
            Statement stmt = this.database.createStatement();
            ResultSet rs = stmt.executeQuery(this.sqlQueries.getProperty("GetAllCategories"));
            while (rs.next()) {
                // Returns category names, not IDs, in the order the query returns them.
                categories.add(rs.getString("Name"));
            }
            stmt.close();
        } catch (Exception e) {
            throw new RuntimeException("Failed to get categories from QBank: " + e.getMessage());
        }
        return categories;
    }

    @Override
    public void addQuestionCategoryPairing(long questionId, long categoryId) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        try {
            PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("AddQuestionCategoryPairing"));
            ps.setLong(1, questionId);
            // Parameter 1 is the question ID and parameter 2 is the category ID, the same order
            // used by the delete and exists queries.
            ps.setLong(2, categoryId);
            ps.executeUpdate();
            this.changesSinceLastSave = true;

        } catch (Exception e) {
            throw new RuntimeException("Failed to add question-category pairing: " + e.getMessage());
        }
    }

    @Override
    public void deleteQuestionCategoryPairing(long questionId, long categoryId) throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        try {
            PreparedStatement ps = this.database.prepareStatement(this.sqlQueries.getProperty("DeleteQuestionCategoryPairing"));
            ps.setLong(1, questionId);
            ps.setLong(2, categoryId);
            ps.executeUpdate();
            // The flag is set after the statement runs, whether or not any row matched.
            this.changesSinceLastSave = true;
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete question-category pairing: " + e.getMessage());
        }
    }

    @Override
    public String getName() throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        // Returns the name exactly as given to the constructor, not the file name derived from it.
        return this.qBankName;
    }

    @Override
    public boolean hasChangesSinceLastSave() throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        return this.changesSinceLastSave;
    }

    @Override
    public void save() throws RuntimeException {
        if (!this.isOpen)
            throw new RuntimeException("QBank has not been opened properly");
        // Save
        try {
            // compress closes the connection, packs the archive and reopens the connection. The
            // flag is cleared only if all of that succeeds, so after a failure it still reports
            // unsaved changes.
            compress();
            this.changesSinceLastSave = false;
        } catch (Exception e) {
            throw new RuntimeException("Error whilst saving: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        // Calling close a second time does nothing.
        if (!this.isOpen)
            return;
        // Free resources
        try {
            this.database.close();
            // The connection is closed before the temporary directory is deleted. Errors are
            // ignored, so the object is always marked closed and any unsaved changes are lost.
            FileUtils.deleteDirectory(uncompressedFilePath.toFile());
        } catch (Exception ignored) {}
        this.isOpen = false;
    }

    @Override
    public QuestionBankType getQuestionBankType() {
        // Always reports the Offline type, since the bank lives in a local archive.
        return QuestionBankType.Offline;
    }
}
