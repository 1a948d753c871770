package app.sej.UIPanels.EditQBankTabs;

import app.sej.Globals;
import app.sej.QBankObject.OnlineQBankObject;
import app.sej.QBankObject.QBankObject;
import app.sej.UIComponents.PDFSelectionPanel;
import app.sej.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImportFromPDF extends EditQBankTab {
    private enum PDFType {
        Question, Answer
    }

    private PDFSelectionPanel questionPdfViewer;
    private JLabel questionPdfPageCounter;
    private JButton previousQuestionPageButton;
    private JButton nextQuestionPageButton;

    private PDFSelectionPanel answerPdfViewer;
    private JLabel answerPdfPageCounter;
    private JButton previousAnswerPageButton;
    private JButton nextAnswerPageButton;

    private JButton newQuestionButton;
    private JButton cancelButton;
    private JLabel instruction;

    private boolean questionImportInProgress = false;
    private BufferedImage questionSelectionImage;
    private BufferedImage answerSelectionImage;

    private JDialog loadingPopup;

    private final OnlineQBankObject.QBankEventListener onlineQBankListener;
    private final OnlineQBankObject.QBankErrorCallback onlineQBankErrorCallback;
    private JFileChooser fileChooser;

    public ImportFromPDF() {
        createUI();

        onlineQBankListener = new OnlineQBankObject.QBankEventListener(
                () -> {
                    //if this isn't the currently viewed tab, don't do anything
                    if (!isCurrentTab)
                        return;

                    // The popup is disposed in a later pass of the event queue.
                    SwingUtilities.invokeLater(() -> {
                        if (loadingPopup != null) {
                            loadingPopup.dispose();
                        }
                    });
                },
                List.of(OnlineQBankObject.QBankUploadCompleteEvent)
        );

        onlineQBankErrorCallback = error -> {
            //if this isn't the currently viewed tab, don't do anything
            if (!isCurrentTab)
                return;

            SwingUtilities.invokeLater(() -> {
                if (loadingPopup != null) {
                    loadingPopup.dispose();
                }

                JOptionPane.showMessageDialog(this, error, "Import Qs from PDF", JOptionPane.ERROR_MESSAGE);
            });
        };
    }

    /**
     * All buttons start disabled; callers enable the ones usable before any PDF is open.
     */
    private JButton createButton(String buttonName, ActionListener actionListener) {
        var button = new JButton(buttonName);
        button.setFont(Globals.buttonFont);
        button.setEnabled(false);
        button.setAlignmentX(Component.CENTER_ALIGNMENT); //center horizontally
        button.addActionListener(actionListener);

        return button;
    }

    /**
     * Moves one viewer a page forward or back, then recomputes its counter and buttons from the
     * viewer; for page 3 of 5, both Prev and Next end up enabled.
     */
    private void changePage(boolean nextPage, PDFType type) {
        PDFSelectionPanel workingViewer = type == PDFType.Question ? questionPdfViewer : answerPdfViewer;
        JButton workingNextButton = type == PDFType.Question ? nextQuestionPageButton : nextAnswerPageButton;
        JButton workingPrevButton = type == PDFType.Question ? previousQuestionPageButton : previousAnswerPageButton;
        JLabel workingPageCounter = type == PDFType.Question ? questionPdfPageCounter : answerPdfPageCounter;

        try {
            if (nextPage)
                workingViewer.nextPage();
            else
                workingViewer.previousPage();
        } catch (Exception e) {
            // On failure the counter and buttons are left as they were.
            JOptionPane.showMessageDialog(this, "Cannot change page:\n" + e.getMessage(), "PDF Viewer", JOptionPane.ERROR_MESSAGE);
            return;
        }

        workingPageCounter.setText("Page " + workingViewer.getCurrentPageNumber() + " / " + workingViewer.getTotalPageCount());
        workingPrevButton.setEnabled(workingViewer.getCurrentPageNumber() > 1);
        workingNextButton.setEnabled(workingViewer.getCurrentPageNumber() < workingViewer.getTotalPageCount());
    }

    /**
     * Loads the chosen PDF into one viewer; cancelling the dialog changes nothing but the
     * readiness check below.
     */
    private void openRelevantPDF(PDFType type) {
        fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileNameExtensionFilter("PDF Documents", "pdf"));
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        int result = fileChooser.showOpenDialog(this);

        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();

            switch (type) {
                case Question -> {
                    questionPdfViewer.load(selectedFile);

                    questionPdfPageCounter.setText("Page " + questionPdfViewer.getCurrentPageNumber() + " / " + questionPdfViewer.getTotalPageCount());
                    // Prev is disabled since a freshly loaded document starts on its first page;
                    // Next needs at least two pages.
                    previousQuestionPageButton.setEnabled(false);
                    nextQuestionPageButton.setEnabled(questionPdfViewer.getTotalPageCount() > 1);
                }
                case Answer -> {
                    answerPdfViewer.load(selectedFile);

                    answerPdfPageCounter.setText("Page " + answerPdfViewer.getCurrentPageNumber() + " / " + answerPdfViewer.getTotalPageCount());
                    previousAnswerPageButton.setEnabled(false);
                    nextAnswerPageButton.setEnabled(answerPdfViewer.getTotalPageCount() > 1);
                }
            }
        }

        // Cleared once the dialog returns so exitingView only disposes a chooser that is still
        // open.
        fileChooser = null;

        //we are ready if both PDFs are loaded
        if (!questionImportInProgress && questionPdfViewer.isDocumentLoaded() && answerPdfViewer.isDocumentLoaded()) {
            newQuestionButton.setEnabled(true);
            instruction.setText("Ready.");
        }
    }

    /**
     * Does nothing unless a question is in progress, so calling it from exitingView when idle
     * keeps the instruction text as it is.
     */
    private void cancelQuestionSelection() {
        //don't do cancel anything if we aren't proceeding with questions
        if (!questionImportInProgress)
            return;

        //Otherwise clear whatever question's are currently loaded...
        this.questionImportInProgress = false;


        questionPdfViewer.cancelSelection();
        answerPdfViewer.cancelSelection();

        // New Question is re-enabled only when both documents are still loaded.
        if (questionPdfViewer.isDocumentLoaded() && answerPdfViewer.isDocumentLoaded()) {
            newQuestionButton.setEnabled(true);
            instruction.setText("Selection cancelled: not saved. Ready for next question.");
        } else {
            newQuestionButton.setEnabled(false);
            instruction.setText("Open Question and Answer PDFs first.");
        }

        questionSelectionImage = null;
        answerSelectionImage = null;
        //once we exit the question selection phase, disable the cancel button again
        cancelButton.setEnabled(false);
    }

    private void makeAnswerSelection() {
        if (answerSelectionImage == null)
            instruction.setText("Make answer selection (Click once in the box to cancel)");
        else
            instruction.setText("Make another answer selection (Click once in the box to finish)");

        answerPdfViewer.getSelection().thenAccept(selectedAnswerImage -> {
            //if selectedAnswerImage is null, we stop processing this answer selection...
            //if questionSelectionImage or answerSelectionImage is null, then the complete process should be cancelled; otherwise we properly complete the process and save the question
            if (selectedAnswerImage == null) {
                // An empty selection finishes the flow; it saves only when both a question image
                // and at least one answer image exist, so an empty selection before any answer
                // area cancels the whole question.
                if (questionSelectionImage == null || answerSelectionImage == null) {
                    cancelQuestionSelection();
                } else {
                    try {
                        // The saved images are built by merging each selection vertically, so two
                        // answer areas of 300 and 200 pixels in height become one 500 pixel tall
                        // image.
                        Globals.currentlyOpenedQBank.addImageQuestion(questionSelectionImage, answerSelectionImage);

                        //once the question has been saved, show waiting popup if this is an online qbank...
                        if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online) {
                            //create and start loading popup...
                            loadingPopup = Utils.createLoadingPopup(SwingUtilities.getWindowAncestor(this), "Uploading question...");
                            // For online banks the popup stays until the upload-complete event or
                            // the error callback disposes it; neither of those does anything while
                            // this tab is not current.
                            loadingPopup.setVisible(true);
                        }

                        instruction.setText("Saved! Ready for next question.");
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(this, e.getMessage(), "Import Qs from PDF", JOptionPane.ERROR_MESSAGE);
                        instruction.setText("Failed to save. Ready.");
                    }

                    // Both images are cleared whether or not saving threw, so a failed save never
                    // carries stale areas into the next question.
                    questionSelectionImage = null;
                    answerSelectionImage = null;

                    //once we exit the question selection phase, disable the cancel button again
                    this.questionImportInProgress = false;
                    cancelButton.setEnabled(false);
                    newQuestionButton.setEnabled(true);
                }

                return;
            }

            if (answerSelectionImage == null) {
                answerSelectionImage = selectedAnswerImage;
            } else {
                answerSelectionImage = Utils.mergeImagesVertically(answerSelectionImage, selectedAnswerImage);
            }

            // A one-shot timer chains the next answer selection after this callback returns
            // instead of recursing inside it, with a 100 ms gap before the next box can be drawn;
            // a cancel within that gap stops it.
            var timer = new Timer(100, event -> {
                if (questionImportInProgress) makeAnswerSelection();
            });
            timer.setRepeats(false);
            timer.start();
        });
    }

    private void makeQuestionSelection() {
        if (questionSelectionImage == null)
            instruction.setText("Make question selection (Click once in the box to cancel)");
        else
            instruction.setText("Make another question selection (Click once in the box to move to answer selection)");

        // Each non-empty selection is appended and another is requested; the first empty selection
        // moves on to answers, or cancels if no question area was taken yet.
        questionPdfViewer.getSelection().thenAccept(selectedQuestionImage -> {
            //if selectedQuestionImage is null, a) if questionSelectionImage is null, then the complete process should be cancelled; if questionSelectionImage isn't null,
            //  then we move on to answer selection
            //if selectedQuestionImage isn't null, then we simply added it and allow the user to add more
            if (selectedQuestionImage == null) {
                if (questionSelectionImage == null) {
                    cancelQuestionSelection();
                } else {
                    makeAnswerSelection();
                }

                return;
            }

            if (questionSelectionImage == null) {
                questionSelectionImage = selectedQuestionImage;
            } else {
                questionSelectionImage = Utils.mergeImagesVertically(questionSelectionImage, selectedQuestionImage);
            }

            // Same one-shot delay as in answer selection: the next request starts after this
            // callback ends, unless the question was cancelled meanwhile.
            var timer = new Timer(100, event -> {
                if (questionImportInProgress) makeQuestionSelection();
            });
            timer.setRepeats(false);
            timer.start();
        });
    }

    /**
     * Starts a question: the cancel button is enabled and New Question disabled until the flow
     * saves or is cancelled.
     */
    private void newQuestionFlow() {
        //ok, the user is now processing a new question
        this.questionImportInProgress = true;
        //once we enter the question selection phase, enable the cancel button
        this.cancelButton.setEnabled(true);
        //we shouldn't be able to start a new question when we're already processing one
        this.newQuestionButton.setEnabled(false);

        makeQuestionSelection();
    }

    private void createUI() {
        setLayout(new BorderLayout());

        JPanel toolbar = new JPanel();
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));

        newQuestionButton = createButton("New Question", e -> newQuestionFlow());
        newQuestionButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/add.png")));
        toolbar.add(newQuestionButton);

        toolbar.add(Box.createRigidArea(new Dimension(5, 0)));

        cancelButton = createButton("Cancel", e -> cancelQuestionSelection());
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/cancel.png")));
        toolbar.add(cancelButton);

        toolbar.add(Box.createRigidArea(new Dimension(10, 0)));

        instruction = new JLabel("Open Question and Answer PDFs first.");
        instruction.setFont(Globals.buttonFont);
        toolbar.add(instruction);

        add(toolbar, BorderLayout.BEFORE_FIRST_LINE);

        JPanel questionPdfPanel = new JPanel();
        questionPdfPanel.setLayout(new BorderLayout());
        questionPdfPanel.setBorder(BorderFactory.createTitledBorder("Questions"));

        JButton importQuestionPaperButton = createButton("Open Question PDF", e -> openRelevantPDF(PDFType.Question));
        importQuestionPaperButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/import.png")));
        importQuestionPaperButton.setEnabled(true);
        questionPdfPanel.add(importQuestionPaperButton, BorderLayout.PAGE_START);

        questionPdfViewer = new PDFSelectionPanel();
        JScrollPane questionPdfScrollPane = new JScrollPane(questionPdfViewer);
        questionPdfScrollPane.getVerticalScrollBar().setUnitIncrement(24);
        questionPdfScrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        questionPdfPanel.add(questionPdfScrollPane, BorderLayout.CENTER); //need to wrap with scroll pane

        JPanel questionPdfPageControls = new JPanel();
        questionPdfPageControls.setLayout(new BoxLayout(questionPdfPageControls, BoxLayout.X_AXIS));

        previousQuestionPageButton = createButton("< Prev", e -> changePage(false, PDFType.Question));
        questionPdfPageControls.add(previousQuestionPageButton);

        nextQuestionPageButton = createButton("Next >", e -> changePage(true, PDFType.Question));
        questionPdfPageControls.add(nextQuestionPageButton);

        //add space between button and text
        questionPdfPageControls.add(Box.createRigidArea(new Dimension(10, 0)));

        questionPdfPageCounter = new JLabel("Page 0 / 0");
        questionPdfPageCounter.setFont(Globals.buttonFont);
        questionPdfPageControls.add(questionPdfPageCounter);

        questionPdfPanel.add(questionPdfPageControls, BorderLayout.PAGE_END);

        JPanel answerPdfPanel = new JPanel();
        answerPdfPanel.setLayout(new BorderLayout());
        answerPdfPanel.setBorder(BorderFactory.createTitledBorder("Answers"));

        JButton importAnswerPaperButton = createButton("Open Answer PDF", e -> openRelevantPDF(PDFType.Answer));
        importAnswerPaperButton.setIcon(new ImageIcon(getClass().getResource("/icons/buttons/import.png")));
        importAnswerPaperButton.setEnabled(true);
        answerPdfPanel.add(importAnswerPaperButton, BorderLayout.PAGE_START);

        answerPdfViewer = new PDFSelectionPanel();
        JScrollPane answerPdfScrollPane = new JScrollPane(answerPdfViewer);
        answerPdfScrollPane.getVerticalScrollBar().setUnitIncrement(24);
        answerPdfScrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        answerPdfPanel.add(answerPdfScrollPane, BorderLayout.CENTER); //need to wrap with scroll pane

        JPanel answerPdfPageControls = new JPanel();
        answerPdfPageControls.setLayout(new BoxLayout(answerPdfPageControls, BoxLayout.X_AXIS));

        previousAnswerPageButton = createButton("< Prev", e -> changePage(false, PDFType.Answer));
        answerPdfPageControls.add(previousAnswerPageButton);

        nextAnswerPageButton = createButton("Next >", e -> changePage(true, PDFType.Answer));
        answerPdfPageControls.add(nextAnswerPageButton);

        //add space between button and text
        answerPdfPageControls.add(Box.createRigidArea(new Dimension(10, 0)));

        answerPdfPageCounter = new JLabel("Page 0 / 0");
        answerPdfPageCounter.setFont(Globals.buttonFont);
        answerPdfPageControls.add(answerPdfPageCounter);

        answerPdfPanel.add(answerPdfPageControls, BorderLayout.PAGE_END);

        JSplitPane pdfSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, questionPdfPanel, answerPdfPanel);
        pdfSplitPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0)); //make it so there is some gap at the top of this

        add(pdfSplitPane, BorderLayout.CENTER);

        //give equal weight to both panels, which means the dividing line lies in the middle
        pdfSplitPane.setResizeWeight(0.5);

        //need to do this so that the location can be computed once rendered
        SwingUtilities.invokeLater(() -> {
            // A fractional divider location only takes effect once the pane has a size, so it is
            // deferred until after layout.
            pdfSplitPane.setDividerLocation(0.5);
        });
    }

    /**
     * Listeners are registered on each entry; whether the bank drops duplicates is left to the
     * bank object.
     */
    @Override
    public void enteringView() {
        //when coming to this view, re-add event listeners for online qbank
        if (Globals.currentlyOpenedQBank.getQuestionBankType() == QBankObject.QuestionBankType.Online) {
            OnlineQBankObject qbank = (OnlineQBankObject) Globals.currentlyOpenedQBank;
            qbank.addEventListener(onlineQBankListener);
            qbank.addErrorCallback(onlineQBankErrorCallback);
        }
    }

    @Override
    public void exitingView() {
        if (loadingPopup != null) {
            loadingPopup.dispose();
        }

        if (fileChooser != null) {
            // The chooser's own dialog window is disposed so that a pending file dialog does not
            // outlive the tab.
            Window w = SwingUtilities.getWindowAncestor(fileChooser);
            if (w != null) {
                w.dispose();
            }
            fileChooser = null;
        }

        cancelQuestionSelection();
        //once we exit the question selection phase, disable the cancel button again
        cancelButton.setEnabled(false);

        //simulate coming back to the tab after having opened a new QBank
        if (questionPdfViewer.isDocumentLoaded() && answerPdfViewer.isDocumentLoaded()) {
            newQuestionButton.setEnabled(true);
        } else {
            newQuestionButton.setEnabled(false);
            instruction.setText("Open Question and Answer PDFs first.");
        }
    }

    /**
     * The viewers are closed before exitingView runs, so its readiness check sees no documents and
     * resets the instruction text.
     */
    @Override
    public void closingQBankEditor() {
        //reset the question and answer viewers
        questionPdfViewer.close();
        answerPdfViewer.close();
        questionPdfPageCounter.setText("Page 0 / 0");
        // The answer counter text ends with a trailing space, unlike the question counter.
        answerPdfPageCounter.setText("Page 0 / 0 ");
        previousQuestionPageButton.setEnabled(false);
        nextQuestionPageButton.setEnabled(false);
        previousAnswerPageButton.setEnabled(false);
        nextAnswerPageButton.setEnabled(false);

        //also behaves same as if we just cancelled any ongoing question selection
        exitingView();
    }
}
