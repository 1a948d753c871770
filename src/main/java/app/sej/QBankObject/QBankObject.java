package app.sej.QBankObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * <p>Holds a reference to an internal question bank. There are two implementations, OfflineQBankObject (a file
 * based question bank) and an OnlineQBankObject (a server based QBank).</p>
 * <p>
 *     No matter how files are internally stored, all QBanks use the same interface for interacting.
 * </p>
 */
public interface QBankObject {
    /**
     * Identifies which implementation is behind a QBankObject.
     */
    enum QuestionBankType{
        Offline, Online
    }

    /**
     * Kinds of question a bank can hold.
     */
    enum QuestionType{
        ImageQuestion, TextQuestion
    }

    /**
     * Selects the question or the answer image of an image question.
     */
    enum ImageType{
        QuestionImage, AnswerImage
    }

    /**
     * Returns whether the question bank is open or not. If a question bank is not open, then its associated methods should
     * throw an error if attempted to be used.
     * @return Whether the question bank is open or not
     */
    boolean isOpen();

    /**
     * Adds a new image question to the qbank object.
     * @param questionImage The question image to be stored
     * @param answerImage The answer image that is linked to the question image
     * @return The unique id of the question stored in the qbank object. Returns 0 if insertion failed for this
     *         question.
     * @throws RuntimeException if the question bank is not open
     */
    long addImageQuestion(BufferedImage questionImage, BufferedImage answerImage) throws RuntimeException;

    /**
     * Deletes a question with a specified unique question ID. The ID should be received from the getQuestions method so
     * it is guaranteed to exist.
     * @param questionId The unique ID of the question to delete
     * @throws RuntimeException if the question bank is not open
     */
    void deleteQuestion(long questionId) throws RuntimeException;

    /**
     * Counts the total number of questions within the qbank object.
     * @return Returns the total question number
     * @throws RuntimeException if the question bank is not open
     */
    int getTotalNumberOfQuestions() throws RuntimeException;

    /**
     * Retrieves a BufferedImage from an Image Question. It is up to the calling method to ensure the questionId is for
     * an image question.
     * @param questionId The unique ID of the question to retrieve
     * @param imgType The specific image to retrieve (e.g question or answer image)
     * @return The image associated with the image question
     * @throws RuntimeException if the question bank is not open
     */
    BufferedImage getImageFromImageQuestion(long questionId, ImageType imgType) throws RuntimeException;

    /**
     * Returns a complete list of questions stored within the question bank.
     * @return Accumulative list of questions within the QBank
     * @throws RuntimeException if the question bank is not open
     */
    ArrayList<Long> getQuestions() throws RuntimeException;

    /**
     * Adds a new category to the qbank object.
     * @param categoryName The name of the new category
     * @return The unique ID of the newly added category.
     * @throws RuntimeException if the question bank is not open
     */
    long addCategory(String categoryName) throws RuntimeException;

    /**
     * Renames a category within the qbank object.
     * @param categoryId The category ID to rename
     * @param newName The new category name
     * @throws RuntimeException if the question bank is not open
     */
    void renameCategory(long categoryId, String newName) throws RuntimeException;

    /**
     * Deletes a category from the qbank object if it exists.
     * @param categoryId The category ID to delete
     * @throws RuntimeException if the question bank is not open
     */
    void deleteCategory(long categoryId) throws RuntimeException;

    /**
     * Retrieves a category ID from a category name. If no category with the name exists, returns 0
     * @param categoryName The name of the category to find the ID of
     * @return The ID of the category. 0 if no category exists with the name
     * @throws RuntimeException if the question bank is not open
     */
    long getCategoryIDFromName(String categoryName) throws RuntimeException;

    /**
     * Returns a list of question IDs that are associated with a specific category ID. Category ID should be valid.
     * @param categoryId The category ID to find all associated questions
     * @return List of question ID's associated with a category
     * @throws RuntimeException if the question bank is not open
     */
    ArrayList<Long> getQuestionIdsAssociatedWithCategory(long categoryId) throws RuntimeException;

    /**
     * Gets the number of questions associated with a category ID. A valid category ID must be passed for an accurate
     * result.
     * @param categoryId The category ID to get all associated questions
     * @return Number of questions associated with a category
     * @throws RuntimeException if the question bank is not open
     */
    int getNumberOfQuestionsAssociatedWithCategory(long categoryId) throws RuntimeException;

    /**
     * Returns a list of all the categories associated with a question. All categories are returned in text format
     * (categoryName).
     * @param questionId ID of the question
     * @return List of all categories associated with a question
     * @throws RuntimeException if the question bank is not open
     */
    ArrayList<String> getCategoriesAssociatedWithQuestion(long questionId) throws RuntimeException;

    /**
     * Checks if a category-question pairing exists. The IDs should be correct to expect accurate results.
     * @param questionId The question ID
     * @param categoryId The category ID
     * @return If the two are associated or not
     * @throws RuntimeException if the question bank is not open
     */
    boolean doesCategoryPairingExist(long questionId, long categoryId);

    /**
     * Returns a list of all categories stored within the qbank object. These are stored as categoryName.
     * @return List of all categories stored within the qbank object
     * @throws RuntimeException if the question bank is not open
     */
    ArrayList<String> getCategories() throws RuntimeException;

    /**
     * Adds a category-question pairing within the qbank object.
     * @param questionId The question ID
     * @param categoryId The category ID
     * @throws RuntimeException if the question bank is not open
     */
    void addQuestionCategoryPairing(long questionId, long categoryId) throws RuntimeException;

    /**
     * Deletes a category-question pairing. This pair must exist to delete.
     * @param questionId The question ID
     * @param categoryId The category ID
     * @throws RuntimeException if the question bank is not open
     */
    void deleteQuestionCategoryPairing(long questionId, long categoryId) throws RuntimeException;

    /**
     * Retrieves the name of the QBank
     * @return Name of the QBank
     * @throws RuntimeException if the question bank is not open
     */
    String getName() throws RuntimeException;

    /**
     * Checks if the QBank has changes since the last save function was called
     * @return Whether the QBank has unsaved changes
     * @throws RuntimeException if the question bank is not open
     */
    boolean hasChangesSinceLastSave() throws RuntimeException;

    /**
     * Saves from memory to the backing hard-disk. This may be only relevant to the offline qbank implementation.
     * @throws RuntimeException if the question bank is not open
     */
    void save() throws RuntimeException;

    /**
     * Closes any instances where the QBank object may be retained, either in memory or on the device.
     * Successive calls to this method should have no effect after the first call.
     * Does not throw an error if closed again, simply no effect.
     */
    void close();

    /**
     * Returns the question bank type (e.g. Online or Offline)
     * @return The question bank type
     */
    QuestionBankType getQuestionBankType();
}
