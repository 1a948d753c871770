/*
 * Lets the user build a random question paper from the open question bank and save it, with a
 * matching mark scheme, as two PDFs. enteringView fills in the bank label, the spinner bounds and
 * one include and one exclude checkbox per category. Those checkboxes and the strict checkbox keep
 * the selection lists and flag in step, and generatePaper reads them. generatePaper picks and
 * shuffles question IDs and asks for a file on the event thread, then has a background thread call
 * generatePDF twice and report back through invokeLater. For online banks, listeners added on
 * entry refresh the panel or leave it, and exitingView interrupts any running generation and
 * resets the shared state.
 */
package app.sej.UIPanels;

import app.sej.Globals;
import app.sej.MainWindow;
import app.sej.OnlineService.APIConstants;
import app.sej.QBankObject.OnlineQBankObject;
import app.sej.QBankObject.QBankObject;
import app.sej.Utils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.NumberFormatter;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class GeneratePaper extends UIPanel
{

    private JLabel questionBankNameLabel;
    private JSpinner numQuestions;
    /**
     * Kept so the bounds can change when the bank's question count changes. Until enteringView
     * sets them, a no-argument SpinnerNumberModel has no bounds and holds 0.
     */
    private SpinnerNumberModel numQuestionsSpinnerModel;
    private JPanel includeCategoryPanel;
    private JPanel excludeCategoryPanel;
    private JCheckBox strictModeCheckbox;
    private JTextField paperTitle;
    private JButton generateButton;
    private JButton exitButton;
    /**
     * A new popup is made for each generation and disposed by the background thread's posted
     * callbacks or by exitingView.
     */
    private JDialog loadingPopup;
    /**
     * Only one generation thread is tracked. A new generation or leaving the panel interrupts the
     * live one and drops the reference.
     */
    private Thread pdfGenerationThread;

    /**
     * Built once in the constructor and added to the open online bank in enteringView. Each one
     * first checks isCurrentPanel and returns when it is false.
     */
    private final OnlineQBankObject.QBankEventListener onlineQBankGeneralUpdateListener;
    private final OnlineQBankObject.QBankEventListener onlineQBankCategoryUpdateListener;
    private final OnlineQBankObject.QBankEventListener onlineQBankUnavailableListener;

    /**
     * Names of the ticked include and exclude boxes, kept free of duplicates. Both are cleared
     * whenever the checkbox panels are rebuilt, so they start empty along with the new unticked
     * boxes.
     */
    private ArrayList<String> selectedCategoryNames;
    private ArrayList<String> excludedCategoryNames;
    /**
     * Copy of the strict checkbox state, written by its action listener and read by generatePaper.
     */
    private boolean isStrictModeEnabled;

    public GeneratePaper(MainWindow mainWindow)
    {
        super(mainWindow);
        // createUI runs first, so the label, spinner model and panels that the listener bodies
        // touch exist before any listener is built.
        this.createUI();

        this.onlineQBankGeneralUpdateListener = new OnlineQBankObject.QBankEventListener(
                () ->
                {
                    if (!this.isCurrentPanel)
                        return;
                    // Question creation, deletion and bank renaming change the name or the total,
                    // so the label and, below, the spinner bounds are refreshed.
                    this.questionBankNameLabel.setText("Using question bank: " + Globals.currentlyOpenedQBank.getName() + " [Max " + Globals.currentlyOpenedQBank.getTotalNumberOfQuestions() + " question(s)]");

                    if (Globals.currentlyOpenedQBank.getTotalNumberOfQuestions() == 0)
                    {
                        // The dialog and the navigation are posted to a later pass of the event
                        // queue, after the event has been applied.
                        SwingUtilities.invokeLater(() ->
                        {
                            JOptionPane.showMessageDialog(this, "The number of questions in this question bank has been updated:\nthis question bank has 0 questions.", "Generate Paper", JOptionPane.ERROR_MESSAGE);
                            this.exitToHome();
                        });
                        return;
                    }

                    // With a new total of 5, the spinner then allows 1 to 5.
                    this.numQuestionsSpinnerModel.setMinimum(1);
                    this.numQuestionsSpinnerModel.setMaximum(Globals.currentlyOpenedQBank.getTotalNumberOfQuestions());
                },
                List.of(APIConstants.QuestionCreatedEvent, APIConstants.QuestionDeletedEvent, APIConstants.QBankRenamedEvent)
        );

        this.onlineQBankCategoryUpdateListener = new OnlineQBankObject.QBankEventListener(
                () ->
                {
                    if (!this.isCurrentPanel)
                        return;
                    // Rebuilding the panels also clears both selection lists, so ticks made before
                    // a category change are dropped.
                    this.updateCategoryPanels();
                },
                List.of(APIConstants.CategoryCreatedEvent, APIConstants.CategoryRenamedEvent, APIConstants.CategoryDeletedEvent)
        );

        // When the bank is deleted, the panel reports it and leaves through exitToHome, which
        // sends an online bank to the online manager.
        this.onlineQBankUnavailableListener = new OnlineQBankObject.QBankEventListener(
                () ->
                {
                    if (!this.isCurrentPanel)
                        return;
                    SwingUtilities.invokeLater(() ->
                    {
                        JOptionPane.showMessageDialog(this, "This question bank has become unavailable.\nYou can no longer use it.", "Question Bank Unavailable", JOptionPane.ERROR_MESSAGE);
                        this.exitToHome();
                    });
                },
                List.of(APIConstants.QBankDeletedEvent)
        );
    }

    private JLabel generateLabel(String text)
    {
        JLabel label = new JLabel(text);
        label.setFont(Globals.buttonFont);
        return label;
    }

    private void createUI()
    {
        // The lists exist before any checkbox listener can add to them.
        this.selectedCategoryNames = new ArrayList<>();
        this.excludedCategoryNames = new ArrayList<>();
        this.setLayout(new GridBagLayout());
        // One constraints object is reused for every row. GridBagLayout copies the constraints on
        // each add, so later changes to gbc do not move components already added.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;

        // "Generate Paper" title
        JLabel generatePaperTitle = new JLabel("Generate Paper");
        generatePaperTitle.setFont(Globals.mainFont);
        generatePaperTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Spans both the label column and the input column.
        gbc.gridwidth = 2;
        this.add(generatePaperTitle, gbc);

        // Label which says which question bank is being used
        this.questionBankNameLabel = new JLabel("Using question bank: ---");
        this.questionBankNameLabel.setFont(Globals.buttonFont);
        gbc.gridy = 1;
        this.add(this.questionBankNameLabel, gbc);

        // Paper generation title
        gbc.gridwidth = 1;
        gbc.gridy = 2;
        // Each section gets a 20-pixel top gap through insets, applied to the label and its input
        // in the same row.
        gbc.insets = new Insets(20, 0, 0, 0);
        this.add(this.generateLabel("Paper title: "), gbc);

        this.paperTitle = new JTextField();
        gbc.gridx = 1;
        this.add(this.paperTitle, gbc);

        // Number of questions
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.insets = new Insets(20, 0, 0, 0);
        this.add(this.generateLabel("No. of questions: "), gbc);

        this.numQuestionsSpinnerModel = new SpinnerNumberModel();
        this.numQuestions = new JSpinner(this.numQuestionsSpinnerModel);
        // The spinner's text editor uses a NumberFormatter. With invalid edits disallowed,
        // keystrokes that would make the text an invalid value are refused as they are typed.
        JFormattedTextField textField = ((JSpinner.NumberEditor)this.numQuestions.getEditor()).getTextField();
        ((NumberFormatter) textField.getFormatter()).setAllowsInvalid(false);
        gbc.gridx = 1;
        this.add(this.numQuestions, gbc);

        // Category include/exclude selectors and strict mode

        // Include category
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.insets = new Insets(20, 0, 0, 0);
        this.add(this.generateLabel("Include categories:"), gbc);

        this.includeCategoryPanel = new JPanel();
        this.includeCategoryPanel.setLayout(new BoxLayout(includeCategoryPanel, BoxLayout.Y_AXIS));
        gbc.gridy = 5;
        gbc.gridwidth = 2;
        gbc.gridheight = 2;
        gbc.insets = new Insets(0, 0, 0, 0);
        JScrollPane includeCategoryScrollPane = new JScrollPane(this.includeCategoryPanel);
        // Each arrow or wheel step scrolls 24 pixels.
        includeCategoryScrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        includeCategoryScrollPane.getVerticalScrollBar().setUnitIncrement(24);
        // weighty 1.0 lets the two category scroll panes share spare vertical space. It is reset
        // to 0 straight after, so the rows below keep their preferred height.
        gbc.weighty = 1.0;
        this.add(includeCategoryScrollPane, gbc);
        gbc.weighty = 0.0;

        // Exclude category
        gbc.gridx = 0;
        gbc.gridy = 7;
        gbc.gridheight = 1;
        gbc.insets = new Insets(20, 0, 0, 0);
        this.add(this.generateLabel("Exclude categories:"), gbc);

        this.excludeCategoryPanel = new JPanel();
        this.excludeCategoryPanel.setLayout(new BoxLayout(excludeCategoryPanel, BoxLayout.Y_AXIS));
        gbc.gridy = 8;
        gbc.gridwidth = 2;
        gbc.gridheight = 2;
        gbc.insets = new Insets(0, 0, 0, 0);
        JScrollPane excludeCategoryScrollPane = new JScrollPane(this.excludeCategoryPanel);
        excludeCategoryScrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        excludeCategoryScrollPane.getVerticalScrollBar().setUnitIncrement(24);
        gbc.weighty = 1.0;
        this.add(excludeCategoryScrollPane, gbc);
        gbc.weighty = 0.0;

        // Strict mode
        gbc.gridx = 0;
        gbc.gridy = 10;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets(20, 0, 0, 0);
        this.add(this.generateLabel("Strict mode? (All questions must have all the included categories)"), gbc);

        this.strictModeCheckbox = new JCheckBox("Enable Strict Mode");
        this.strictModeCheckbox.setFont(Globals.buttonFont);
        // An ActionListener fires on user clicks, not on setSelected. That is why exitingView also
        // resets isStrictModeEnabled itself.
        this.strictModeCheckbox.addActionListener((ActionEvent event) ->
        {
            this.isStrictModeEnabled = this.strictModeCheckbox.isSelected();
        });
        gbc.gridwidth = 2;
        gbc.gridy = 11;
        gbc.insets = new Insets(0, 0, 0, 0);
        this.add(this.strictModeCheckbox, gbc);

        // Generate button
        this.generateButton = new JButton("Generate!");
        this.generateButton.setFont(Globals.buttonFont);
        // The icon resources must be on the classpath. getResource returns null for a missing one,
        // and ImageIcon then throws.
        this.generateButton.setIcon(new ImageIcon(this.getClass().getResource("/icons/buttons/newpaper.png")));
        this.generateButton.addActionListener((ActionEvent event) ->
        {
            this.generatePaper();
        });
        gbc.gridy = 12;
        gbc.insets = new Insets(20, 0, 0, 0);
        this.add(this.generateButton, gbc);

        // Exit button
        this.exitButton = new JButton("Exit to home");
        this.exitButton.setIcon(new ImageIcon(this.getClass().getResource("/icons/buttons/exit.png")));
        this.exitButton.setFont(Globals.buttonFont);
        this.exitButton.addActionListener((ActionEvent event) ->
        {
            this.exitToHome();
        });
        gbc.gridy = 13;
        gbc.insets = new Insets(5, 0, 0, 0);
        this.add(this.exitButton, gbc);
    }

    /**
     * Reads the type of the currently opened bank, so Globals.currentlyOpenedQBank must still be
     * set when this runs from the exit button, a listener or enteringView.
     */
    private void exitToHome()
    {
        // Offline banks return to home, online banks to the online manager
        if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Offline)
            this.mainWindow.showUIPage(MainWindow.UIPage.Home);
        else
            this.mainWindow.showUIPage(MainWindow.UIPage.OnlineQBankManager);
    }

    /**
     * Writes one PDF with the paper title on the first page, then for each ID in order a "Question
     * N" heading and that question's image in the chosen imageType, scaled to the width inside the
     * margins, or down to the height a fresh page holds below the heading when that is less. Any
     * exception from the bank or PDFBox reaches the caller.
     */
    private void generatePDF(File pdfLocation, String qPaperTitle, ArrayList<Long> questionIds, QBankObject.ImageType imageType) throws Exception
    {
        // Create a new PDF document
        PDDocument document = new PDDocument();

        // Create the first A4 page
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);

        float margin = 50;
        // PDF coordinates grow upward from the bottom-left corner. On A4, which is 841.89 points
        // high, yPosition starts at 791.89 and falls as content is placed.
        float yPosition = page.getMediaBox().getHeight() - margin;
        // Usable width is 595.28 minus two 50-point margins, which is 495.28 points.
        float pageWidth = page.getMediaBox().getWidth() - 2 * margin;
        float titleFontSize = 30;
        float questionNumberFontSize = 12;
        // An image taller than a fresh page holds below the margins and the heading is scaled down
        // to that height, keeping its aspect ratio, so it never runs past the bottom margin.
        float maxImageHeight = page.getMediaBox().getHeight() - 2 * margin - questionNumberFontSize - 10;

        // Start a new content stream for this page
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        // Add the question paper title
        contentStream.beginText();
        contentStream.setFont(
                new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD),
                titleFontSize
        );
        // newLineAtOffset sets the text baseline, so the title baseline sits one font size below
        // the top margin, at 761.89. After the 40-point step below, questions start at 751.89.
        contentStream.newLineAtOffset(
                margin,
                yPosition - titleFontSize
        );
        contentStream.showText(qPaperTitle);
        contentStream.endText();

        // Move the y position down for the questions
        yPosition -= titleFontSize + 10;

        // Loop through questions
        for (int i = 0; i < questionIds.size(); i++)
        {
            long questionId = questionIds.get(i);

            // Get the image from the question bank for this question
            BufferedImage image = Globals.currentlyOpenedQBank.getImageFromImageQuestion(
                    questionId,
                    imageType
            );
            // The image is fetched and embedded before the page check. A failing fetch for any
            // question aborts the whole document with nothing saved.
            PDImageXObject imageObject = LosslessFactory.createFromImage(
                    document,
                    image
            );

            // Add the question number
            String questionNumberText = "Question " + (i + 1);

            // The height keeps the aspect ratio at full usable width, so an 800x600 image becomes
            // 495.28 by 371.46. A 1000x2000 image would be 990.56 high, over the 719.89 cap, so it
            // becomes about 359.94 wide and 719.89 high.
            float imageHeight = (float)image.getHeight() / image.getWidth() * pageWidth;
            float imageWidth = pageWidth;
            if (imageHeight > maxImageHeight)
            {
                imageWidth = imageWidth * maxImageHeight / imageHeight;
                imageHeight = maxImageHeight;
            }
            // Counts the heading, its 10-point gap and the image, but not the 10-point gap after
            // the image. On the first page, starting at 751.89, an image up to 679.89 high fits.
            // On a fresh page, starting at 791.89, the capped 719.89 ends exactly at the 50-point
            // margin.
            float totalHeightNeeded = questionNumberFontSize + 10 + imageHeight;
            // This is only checked before a question is placed; the cap above makes every question
            // fit on a fresh page.
            if (yPosition - totalHeightNeeded < margin)
            {
                // The page's stream is closed before the next page gets its own, so only one
                // stream is open at a time.
                contentStream.close();

                // Start a new page and reset y position
                page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                yPosition = page.getMediaBox().getHeight() - margin;
                contentStream = new PDPageContentStream(document, page);
            }

            // The font is set inside each text block, which also covers a page whose stream was
            // just opened.
            contentStream.beginText();
            contentStream.setFont(
                    new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD),
                    questionNumberFontSize
            );
            contentStream.newLineAtOffset(
                    margin,
                    yPosition - questionNumberFontSize
            );
            contentStream.showText(questionNumberText);
            contentStream.endText();

            // Move the y position down for the image
            yPosition -= questionNumberFontSize + 10;

            // Draw the image to fit within the margins
            contentStream.drawImage(
                    imageObject,
                    margin,
                    yPosition - imageHeight,
                    imageWidth,
                    imageHeight
            );

            // Move the y position down for the next question
            yPosition -= imageHeight + 10;
        }

        // Close the content stream and save the PDF file
        contentStream.close();
        // save writes the complete document to the file, replacing any file already there. close
        // then releases the document.
        document.save(pdfLocation);
        document.close();
    }

    /**
     * Runs on the event thread and validates input, picks question IDs, asks for a save path, then
     * starts a background thread for the two PDFs. Every path that returns without starting the
     * thread re-enables both buttons.
     */
    private void generatePaper()
    {
        // The spinner model holds Integer values, so the cast unboxes one.
        int questionsWanted = (int)this.numQuestions.getValue();
        if (questionsWanted == 0)
        {
            JOptionPane.showMessageDialog(this, "You are trying to generate 0 questions.\nPlease choose a non-zero number.", "Generate Paper", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Compared with the bank's current total, so a count above it stops here whatever the
        // spinner allows.
        if (questionsWanted > Globals.currentlyOpenedQBank.getTotalNumberOfQuestions())
        {
            JOptionPane.showMessageDialog(this, "The number of questions you want is more than the total number of questions available", "Generate Paper", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (this.selectedCategoryNames.isEmpty())
        {
            JOptionPane.showMessageDialog(this, "Please select at least 1 category to include", "Generate Paper", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Both buttons stay disabled until generation ends or a check fails, so neither a second
        // run nor an exit can be started from them meanwhile.
        this.generateButton.setEnabled(false);
        this.exitButton.setEnabled(false);

        ArrayList<Long> applicableQuestions = new ArrayList<>();

        // The first included category seeds the list, and each later one is combined with it.
        boolean applicableQuestionsPopulatedInitially = false;
        try
        {
            // With include categories A = [1, 2, 3] and B = [2, 4] in that order, strict mode
            // yields [2]. Otherwise the result is [1, 2, 3, 4].
            for (String category : this.selectedCategoryNames)
            {
                long categoryId = Globals.currentlyOpenedQBank.getCategoryIDFromName(category);
                ArrayList<Long> questionsWithCategory = Globals.currentlyOpenedQBank.getQuestionIdsAssociatedWithCategory(categoryId);

                if (!applicableQuestionsPopulatedInitially)
                {
                    // This is the first included category
                    applicableQuestions.addAll(questionsWithCategory);
                    applicableQuestionsPopulatedInitially = true;
                }
                else
                {
                    if (this.isStrictModeEnabled)
                        // Make sure all the questions belong to this category
                        // and the categories that came earlier
                        applicableQuestions.retainAll(questionsWithCategory);
                    else
                    {
                        // Not strict mode, we just need to merge the question lists
                        Set<Long> set = new LinkedHashSet<>();
                        set.addAll(applicableQuestions);
                        set.addAll(questionsWithCategory);
                        // The LinkedHashSet drops repeated IDs and keeps first-seen order, so
                        // earlier categories' questions come first.
                        applicableQuestions = new ArrayList<>(set);
                    }
                }
            }

            // Matches are collected first and removed afterwards, because removing from
            // applicableQuestions while the for-each loop walks it would throw
            // ConcurrentModificationException.
            ArrayList<Long> questionsToDelete = new ArrayList<>();
            // Deal with excluded categories
            for (String category : this.excludedCategoryNames)
            {
                long categoryId = Globals.currentlyOpenedQBank.getCategoryIDFromName(category);
                for (long questionId : applicableQuestions)
                {
                    // The contains check keeps each matching ID once, even when it belongs to
                    // several excluded categories.
                    if (Globals.currentlyOpenedQBank.doesCategoryPairingExist(questionId, categoryId) && !questionsToDelete.contains(questionId))
                        questionsToDelete.add(questionId);
                }
            }

            // Continuing the example, excluding a category that holds question 3 turns [1, 2, 3,
            // 4] into [1, 2, 4]. A category ticked both to include and to exclude thus contributes
            // nothing.
            applicableQuestions.removeAll(questionsToDelete);

            if (applicableQuestions.isEmpty())
            {
                JOptionPane.showMessageDialog(this, "There are 0 questions that fit your criteria.", "Generate Paper", JOptionPane.ERROR_MESSAGE);
                this.generateButton.setEnabled(true);
                this.exitButton.setEnabled(true);
                return;
            }
            else if (applicableQuestions.size() < questionsWanted)
            {
                // If the user confirms, the paper uses every matching question.
                int result = JOptionPane.showConfirmDialog(this, "You wanted " + questionsWanted + " question(s). However, only " + applicableQuestions.size() + " question(s) fit your criteria.\nGenerate anyway?", "Generate Paper", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result != JOptionPane.YES_OPTION)
                {
                    this.generateButton.setEnabled(true);
                    this.exitButton.setEnabled(true);
                    return;
                }
            }
            // Shuffle the question IDs around
            Collections.shuffle(applicableQuestions);
            // Retain only as many question IDs as needed
            if (applicableQuestions.size() > questionsWanted)
                applicableQuestions.subList(questionsWanted, applicableQuestions.size()).clear();
        }
        catch (Exception exception)
        {
            // An exception from any bank lookup during selection ends the run with its message.
            JOptionPane.showMessageDialog(this, exception.getMessage(), "Generate Paper", JOptionPane.ERROR_MESSAGE);
            this.generateButton.setEnabled(true);
            this.exitButton.setEnabled(true);
            return;
        }

        // Get the exam paper save location from the user
        JFileChooser fileChooser = new JFileChooser();
        // Only .pdf is offered, with a single file and no directories, but a typed name may still
        // lack the extension.
        fileChooser.setFileFilter(new FileNameExtensionFilter("PDF Documents", "pdf"));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle("Choose exam paper save location");

        int result = fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            File examPaper = fileChooser.getSelectedFile();
            File markScheme;

            // A chosen "paper" becomes "paper.pdf" plus "paper_MARKSCHEME.pdf". A chosen
            // "paper.PDF" is kept as it is, and the mark scheme becomes "paper_MARKSCHEME.pdf" in
            // the same folder.
            if (!FilenameUtils.getExtension(examPaper.getName()).equalsIgnoreCase("pdf"))
            {
                // No .pdf extension, so add it
                markScheme = new File(examPaper + "_MARKSCHEME.pdf");
                examPaper = new File(examPaper + ".pdf");
            }
            else
                markScheme = new File(examPaper.getParentFile(), FilenameUtils.getBaseName(examPaper.getName()) + "_MARKSCHEME.pdf");

            // The popup is created before the thread starts, so the thread's posted callbacks
            // always find loadingPopup set for this run.
            this.loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Generating paper...");
            // examPaper and applicableQuestions are reassigned above, so effectively final copies
            // are taken for the lambda.
            File finalExamPaper = examPaper;
            ArrayList<Long> finalApplicableQuestions = applicableQuestions;

            // An older generation still running is interrupted before this one replaces it in the
            // field.
            if (this.pdfGenerationThread != null && this.pdfGenerationThread.isAlive())
            {
                this.pdfGenerationThread.interrupt();
                this.pdfGenerationThread = null;
            }

            this.pdfGenerationThread = new Thread(() ->
            {
                try
                {
                    // Both PDFs use the same title and ID list in the same order, so Question N in
                    // the paper matches Question N in the mark scheme. The exam paper is written
                    // first, so a failure on the mark scheme leaves the finished exam paper on
                    // disk.
                    this.generatePDF(finalExamPaper, this.paperTitle.getText(), finalApplicableQuestions, QBankObject.ImageType.QuestionImage);
                    this.generatePDF(markScheme, this.paperTitle.getText(), finalApplicableQuestions, QBankObject.ImageType.AnswerImage);
                }
                catch (InterruptedException interruptedException)
                {
                    // Thread was interrupted, e.g. on leaving this view.
                    // This will leave exam papers and markschemes unfinished.
                    // Best not to leave them there.
                    SwingUtilities.invokeLater(() ->
                    {
                        this.loadingPopup.dispose();
                        this.generateButton.setEnabled(true);
                        this.exitButton.setEnabled(true);
                    });
                    // Only this path deletes the output files. The general error path leaves
                    // whatever was written.
                    finalExamPaper.delete();
                    markScheme.delete();
                    return;
                }
                catch(Exception exception)
                {
                    // Something went wrong
                    SwingUtilities.invokeLater(() ->
                    {
                        // Swing components are touched only through invokeLater here, so the
                        // dialog and button changes run on the event dispatch thread.
                        this.loadingPopup.dispose();
                        JOptionPane.showMessageDialog(this, exception.getMessage(), "Generate Paper", JOptionPane.ERROR_MESSAGE);
                        this.generateButton.setEnabled(true);
                        this.exitButton.setEnabled(true);
                    });
                    return;
                }

                // Generation success
                SwingUtilities.invokeLater(() ->
                {
                    this.loadingPopup.dispose();
                    JOptionPane.showMessageDialog(this, "Generation done.\n\nExam paper: " + finalExamPaper + "\nMark scheme: " + markScheme, "Generate Paper", JOptionPane.INFORMATION_MESSAGE);
                    this.generateButton.setEnabled(true);
                    this.exitButton.setEnabled(true);
                });
            });
            // The thread starts before the popup is shown, so the work is already running when
            // setVisible is called.
            this.pdfGenerationThread.start();
            this.loadingPopup.setVisible(true);
        }
        else
        {
            // Cancelling the save dialog only re-enables the buttons, and the selection is
            // discarded.
            this.generateButton.setEnabled(true);
            this.exitButton.setEnabled(true);
        }
    }

    /**
     * Keeps the include list in step with one checkbox. A name already present is not added again,
     * and remove drops its single occurrence, so repeated events leave the list consistent.
     */
    private void updateCategorySelectionForGeneration(String categoryName, boolean isSelected)
    {
        if (isSelected)
        {
            if (!this.selectedCategoryNames.contains(categoryName))
                this.selectedCategoryNames.add(categoryName);
        }
        else
            this.selectedCategoryNames.remove(categoryName);
    }

    /**
     * Same rule for the exclude list. The two lists are independent, so one category can be in
     * both.
     */
    private void updateCategoryExclusionFromGeneration(String categoryName, boolean isSelected)
    {
        if (isSelected)
        {
            if (!this.excludedCategoryNames.contains(categoryName))
                this.excludedCategoryNames.add(categoryName);
        }
        else
            this.excludedCategoryNames.remove(categoryName);
    }

    /**
     * Rebuilds both checkbox columns from the bank's current categories with nothing ticked, and
     * clears both lists first so they match. A failure from getCategories leaves both panels
     * empty.
     */
    private void updateCategoryPanels() throws RuntimeException
    {
        this.selectedCategoryNames.clear();
        this.excludedCategoryNames.clear();

        this.includeCategoryPanel.removeAll();
        this.includeCategoryPanel.revalidate();
        this.includeCategoryPanel.repaint();

        this.excludeCategoryPanel.removeAll();
        this.excludeCategoryPanel.revalidate();
        this.excludeCategoryPanel.repaint();

        // Get list of categories
        ArrayList<String> categories = Globals.currentlyOpenedQBank.getCategories();

        // Add checkboxes for each category
        for (String category : categories)
        {
            JCheckBox categoryCheckBox = new JCheckBox(category);
            categoryCheckBox.setFont(Globals.buttonFont);
            // Each lambda captures its own loop's category name and box, so each box updates only
            // its own entry.
            categoryCheckBox.addActionListener(event ->
            {
                this.updateCategorySelectionForGeneration(category, categoryCheckBox.isSelected());
            });
            this.includeCategoryPanel.add(categoryCheckBox);

            JCheckBox categoryExclusionCheckBox = new JCheckBox(category);
            categoryExclusionCheckBox.setFont(Globals.buttonFont);
            categoryExclusionCheckBox.addActionListener(event ->
            {
                this.updateCategoryExclusionFromGeneration(category, categoryExclusionCheckBox.isSelected());
            });
            this.excludeCategoryPanel.add(categoryExclusionCheckBox);
        }

        // Revalidating after the adds makes the layout pick up the new boxes, and repaint redraws
        // them.
        this.includeCategoryPanel.revalidate();
        this.includeCategoryPanel.repaint();

        this.excludeCategoryPanel.revalidate();
        this.excludeCategoryPanel.repaint();
    }

    /**
     * Prepares the panel each time it is shown: listeners for online banks, label, spinner bounds
     * and value, an empty title, and fresh category boxes.
     */
    @Override
    public void enteringView()
    {
        try
        {
            // Leave if the current question bank has no questions
            if (Globals.currentlyOpenedQBank.getTotalNumberOfQuestions() == 0)
            {
                // Returns before listeners are added or any field is filled, and the posted dialog
                // then leaves the panel.
                SwingUtilities.invokeLater(() ->
                {
                    JOptionPane.showMessageDialog(this, "This question bank has 0 questions.", "Generate Paper", JOptionPane.ERROR_MESSAGE);
                    this.exitToHome();
                });
                return;
            }

            if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online)
            {
                OnlineQBankObject qbank = (OnlineQBankObject)Globals.currentlyOpenedQBank;
                // Added on every entry to an online bank; each listener acts only while
                // isCurrentPanel is true.
                qbank.addEventListener(this.onlineQBankGeneralUpdateListener);
                qbank.addEventListener(this.onlineQBankUnavailableListener);
                qbank.addEventListener(this.onlineQBankCategoryUpdateListener);
            }

            this.questionBankNameLabel.setText("Using question bank: " + Globals.currentlyOpenedQBank.getName() + " [Max " + Globals.currentlyOpenedQBank.getTotalNumberOfQuestions() + " question(s)]");

            // Minimum before maximum, then the value is set to 1, which lies inside the new range
            // whenever the total is at least 1, as checked above.
            this.numQuestionsSpinnerModel.setMinimum(1);
            this.numQuestionsSpinnerModel.setMaximum(Globals.currentlyOpenedQBank.getTotalNumberOfQuestions());
            this.numQuestions.setValue(1);

            this.paperTitle.setText("");

            // Set up category panels
            this.updateCategoryPanels();
        }
        catch (Exception exception)
        {
            // Any failure here shows its message and goes to the Home page, whatever the bank
            // type.
            JOptionPane.showMessageDialog(this, exception.getMessage(), "ExamGen", JOptionPane.ERROR_MESSAGE);
            this.mainWindow.showUIPage(MainWindow.UIPage.Home);
        }
    }

    /**
     * Interrupts any running generation, closes the popup and resets the inputs and selection
     * state, so the next entry starts from defaults.
     */
    @Override
    public void exitingView()
    {
        // The reference is dropped after the interrupt, so a later generation starts with a fresh
        // thread.
        if (this.pdfGenerationThread != null && this.pdfGenerationThread.isAlive())
        {
            this.pdfGenerationThread.interrupt();
            this.pdfGenerationThread = null;
        }

        if (this.loadingPopup != null)
            this.loadingPopup.dispose();

        this.questionBankNameLabel.setText("Using question bank: ---");
        // setSelected fires no action event, so the mirrored flag is reset on the next line as
        // well.
        this.strictModeCheckbox.setSelected(false);
        this.isStrictModeEnabled = false;
        this.numQuestions.setValue(1);

        this.includeCategoryPanel.removeAll();
        this.includeCategoryPanel.revalidate();
        this.includeCategoryPanel.repaint();

        this.excludeCategoryPanel.removeAll();
        this.excludeCategoryPanel.revalidate();
        this.excludeCategoryPanel.repaint();

        // Emptied along with the boxes, so no stale names reach the next generatePaper call.
        this.selectedCategoryNames.clear();
        this.excludedCategoryNames.clear();
    }

}
