package app.sej.UIPanels;

import app.sej.Globals;
import app.sej.LargeFontCellRenderer;
import app.sej.MainWindow;
import app.sej.QBankObject.OfflineQBankObject;
import app.sej.QBankObject.QBankObject;
import app.sej.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FilenameUtils;

public class Home extends UIPanel {
	private JButton editQBankButton;
	private JButton deleteQBankButton;
	private JButton renameQBankButton;
	private JButton generatePaperButton;
	private JButton exportQBankButton;
	private String currentQuestionBankSelected;
	private JList<String> qBankSelector;
	private DefaultListModel<String> qBankSelectorModel;

	public Home(MainWindow mainWindow) {
		super(mainWindow);
		createUI();
	}

	@Override
	public void enteringView() {
		refreshQBankList();
	}

	@Override
	public void exitingView() {
		this.qBankSelectorModel.clear();
	}

	private void refreshQBankList() {
		ArrayList<String> availableQBanks = Utils.getAvailableQuestionBanks();
		this.qBankSelectorModel.clear();

		for (String qBank : availableQBanks) {
			this.qBankSelectorModel.addElement(qBank);
		}
	}

	private void createNewQBank() {
		String qBankName = JOptionPane.showInputDialog(this, "Name?", "New Question Bank", JOptionPane.PLAIN_MESSAGE);

		// If qBankName is null or empty the user has cancelled creating a new qBank
		if (qBankName == null || qBankName.isBlank()) return;

		qBankName = qBankName.trim();

		// Create new qBank
		QBankObject questionBank;
		try {
			questionBank = new OfflineQBankObject(qBankName, true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
					this,
					"Could not create question bank:\n" + e.getMessage(),
					"New Question Bank",
					JOptionPane.ERROR_MESSAGE
			);
			return;
		}

		refreshQBankList();

		// Ask user if wants to edit newly created QBank
		int result = JOptionPane.showConfirmDialog(
				this,
				"Question bank created successfully '" + qBankName + "'!\n" +
				"Do you want to edit it now?",
				"New Question Bank",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE
		);

		if (result == JOptionPane.YES_OPTION) {
			try {
				Globals.currentlyOpenedQBank = questionBank;
				mainWindow.showUIPage(MainWindow.UIPage.EditQBank);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(
						this,
						"Error whilst editing question bank:\n" + e.getMessage(),
						"Edit Question Bank",
						JOptionPane.ERROR_MESSAGE
				);
				return;
			}
		} else {

			// Do not edit, but still close
			questionBank.close();
		}
	}

	/**
	 * Create a file chooser for exporting/importing qbanks
	 * @param title the file chooser title
	 * @return the generated file chooser
	 */
	private JFileChooser createQBankFileChooser(String title) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new FileNameExtensionFilter("Question Banks", "qbnk"));
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(title);
		return fileChooser;
	}

	private void importQBank() {
		JFileChooser importFileChooser = createQBankFileChooser("Import Question Bank");

		int result = importFileChooser.showOpenDialog(this);

		if (result != JFileChooser.APPROVE_OPTION) return;

		// Copy qBank file to local qBanks cache
		Path qBankDir = Utils.getAppDataDir().resolve("qbanks");
		File qBankSrc = importFileChooser.getSelectedFile();

		try {
			ZipFile zipFile = new ZipFile(qBankSrc);
			Properties metadata = new Properties();

			ZipEntry entry = zipFile.getEntry("meta.cfg");
			if (entry == null) {
				zipFile.close();
				JOptionPane.showMessageDialog(
						this,
						"Couldn't import: this is not a valid question bank file",
						"Import QBank",
						JOptionPane.ERROR_MESSAGE
				);
				return;
			}
			try {
				metadata.load(zipFile.getInputStream(entry));
			} finally {
				zipFile.close();
			}

			if (!Objects.equals(metadata.getProperty("format"), "1")) {
				JOptionPane.showMessageDialog(
						this,
						"Couldn't import: the version of this question bank file is newer than expected",
						"Import QBank",
						JOptionPane.ERROR_MESSAGE
				);
				return;
			}

			String name = metadata.getProperty("name");
			String filename = name.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_") + ".qbnk";
			if (Files.exists(qBankDir.resolve(filename))) {
				// qBank with the same name exists, ask user for new file name
				boolean fileConflictExists = true;
				String conflictingName = name;
				while (fileConflictExists) {
					String newName = JOptionPane.showInputDialog(
							this,
							"Another question bank already exists with the same name (" + conflictingName + ").\n" +
							"Please choose another name for this question bank.",
							"Import QBank",
							JOptionPane.ERROR_MESSAGE
					);

					if (newName == null || newName.isBlank()) break;

					filename = newName.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_") + ".qbnk";

					fileConflictExists = Files.exists(qBankDir.resolve(filename));
					conflictingName = newName;
				}

				if (fileConflictExists) return;
				name = conflictingName;
			}

			Files.copy(qBankSrc.toPath(), qBankDir.resolve(filename), StandardCopyOption.REPLACE_EXISTING);
			Utils.modifyQBankMetadata(qBankDir.resolve(filename), "name", name);

			JOptionPane.showMessageDialog(
					this,
					"Imported QBank: " + name,
					"Import QBank",
					JOptionPane.INFORMATION_MESSAGE
			);

			refreshQBankList();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
					this,
					"Couldn't import: " + e.getMessage(),
					"Import QBank",
					JOptionPane.ERROR_MESSAGE
			);
		}
	}

	private void exportQBank() {
		// If a qBank is not selected then exit
		if (this.currentQuestionBankSelected == null || this.currentQuestionBankSelected.isBlank()) return;

		JFileChooser exportFileChooser = createQBankFileChooser("Export Question Bank");

		int result = exportFileChooser.showSaveDialog(this);

		if (result != JFileChooser.APPROVE_OPTION) return;

		// Export qBank to chosen file
		File qBankDest = exportFileChooser.getSelectedFile();
		if (!FilenameUtils.getExtension(qBankDest.getName()).equalsIgnoreCase("qbnk")) {
			qBankDest = new File(qBankDest + ".qbnk");
		}

		String filename = this.currentQuestionBankSelected.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_");
		Path qBankSrc = Utils.getAppDataDir().resolve("qbanks", filename + ".qbnk");

		try {
			Files.copy(qBankSrc, qBankDest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			JOptionPane.showMessageDialog(
					this,
					"QBank exported to:\n" + qBankDest,
					"Export QBank",
					JOptionPane.INFORMATION_MESSAGE
			);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
					this,
					"Couldn't export: " + e.getMessage(),
					"Export QBank",
					JOptionPane.ERROR_MESSAGE
			);
		}
	}

	private void deleteQBank() {
		// If a qBank is not selected then exit
		if (this.currentQuestionBankSelected == null || this.currentQuestionBankSelected.isBlank()) return;

		int result = JOptionPane.showConfirmDialog(
				this,
				"Are you sure you want to delete '" + this.currentQuestionBankSelected + "'?",
				"Delete QBank?",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE
		);

		if (result != JOptionPane.YES_OPTION) return;

		String filename = this.currentQuestionBankSelected.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_");
		File qBankSrc = Utils.getAppDataDir().resolve("qbanks", filename + ".qbnk").toFile();

		if (!qBankSrc.delete()) {
			JOptionPane.showMessageDialog(
					this,
					"Failed to delete question bank",
					"Delete QBank",
					JOptionPane.ERROR_MESSAGE
			);
		}

		refreshQBankList();
	}

	private void renameQBank() {
		// If a qBank is not selected then exit
		if (this.currentQuestionBankSelected == null || this.currentQuestionBankSelected.isBlank()) return;

		String oldFilename = this.currentQuestionBankSelected.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_") + ".qbnk";

		String newName = JOptionPane.showInputDialog(
				this,
				"Enter new name for '" + this.currentQuestionBankSelected + "'",
				"Rename QBank",
				JOptionPane.INFORMATION_MESSAGE
		);

		if (newName == null || newName.isBlank()) return;

		newName = newName.trim();

		String newFilename = newName.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_") + ".qbnk";
		Path qBankDir = Utils.getAppDataDir().resolve("qbanks");

		if (Files.exists(qBankDir.resolve(newFilename))) {
			// Question bank with the same name exists, ask user for new file name
			boolean fileConflictExists = true;
			String conflictingName = newName;
			while (fileConflictExists) {
				newName = JOptionPane.showInputDialog(
						this,
						"Another question bank already exists with the same name (" + conflictingName + ").\n" +
								"Please choose another name for this question bank.",
						"Import QBank",
						JOptionPane.ERROR_MESSAGE
				);

				if (newName == null || newName.isBlank()) break;

				newName = newName.trim();
				newFilename = newName.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_") + ".qbnk";

				fileConflictExists = Files.exists(qBankDir.resolve(newFilename));
				conflictingName = newName;
			}

			if (fileConflictExists) return;
		}

		try {
			Files.move(qBankDir.resolve(oldFilename), qBankDir.resolve(newFilename), StandardCopyOption.REPLACE_EXISTING);
			Utils.modifyQBankMetadata(qBankDir.resolve(newFilename), "name", newName);
			refreshQBankList();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
					this,
					"Couldn't rename: " + e.getMessage(),
					"Rename QBank",
					JOptionPane.ERROR_MESSAGE
			);
		}
	}

	/**
	 * Open a qBank from cache based on `currentQuestionBankSelected` and switch to `page`
	 * @param page The page to switch to after qBank is opened
	 */
	private void openQBankAndSwitchToPage(MainWindow.UIPage page) {
		QBankObject questionBank;
		try {
			questionBank = new OfflineQBankObject(this.currentQuestionBankSelected, false);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
					this,
					"Could not open question bank:\n" + e.getMessage(),
					"SEJ - Error",
					JOptionPane.ERROR_MESSAGE
			);
			return;
		}

		try {
			Globals.currentlyOpenedQBank = questionBank;
			mainWindow.showUIPage(page);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
					this,
					"Error:\n" + e.getMessage(),
					"SEJ - Error",
					JOptionPane.ERROR_MESSAGE
			);
		}
	}

	private void editQBank() {
		openQBankAndSwitchToPage(MainWindow.UIPage.EditQBank);
	}

	private void generatePaper() {
		openQBankAndSwitchToPage(MainWindow.UIPage.GeneratePaper);
	}

	private void manageOnlineQBanks() {
		mainWindow.showUIPage(MainWindow.UIPage.OnlineQBankManager);
	}

	/**
	 * Called when the selection of the `qBankSelector` list is changed.
	 * Handles button state.
	 */
	private void qBankSelectionChanged(ListSelectionEvent event) {
		boolean hasSelection = !this.qBankSelector.isSelectionEmpty() && !this.qBankSelector.getSelectedValue().isBlank();
		
		this.exportQBankButton.setEnabled(hasSelection);
		this.editQBankButton.setEnabled(hasSelection);
		this.generatePaperButton.setEnabled(hasSelection);
		this.deleteQBankButton.setEnabled(hasSelection);
		this.renameQBankButton.setEnabled(hasSelection);

		if (hasSelection) {
			this.currentQuestionBankSelected = this.qBankSelector.getSelectedValue();
		} else {
			this.currentQuestionBankSelected = "";
		}
		
	}

	private void createUI() {
		// Setup main layout properties
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Create title text
		JLabel title = new JLabel("Sej's Exam Jenerator");
		title.setFont(Globals.mainFont);
		title.setAlignmentX(Component.CENTER_ALIGNMENT);
		add(title);

		// Create top toolbar for question bank management
		JPanel topButtonToolbar = new JPanel();
		topButtonToolbar.setLayout(new BoxLayout(topButtonToolbar, BoxLayout.X_AXIS));

		JButton refreshQBankListButton = Utils.createButton("Refresh List", "/icons/buttons/reload.png",
				actionEvent -> refreshQBankList(), true
		);
		topButtonToolbar.add(refreshQBankListButton);

		topButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

		JButton onlineQBankButton = Utils.createButton("SEJ Online", "/icons/buttons/globe.png",
				actionEvent -> manageOnlineQBanks(), true
		);
		topButtonToolbar.add(onlineQBankButton);

		topButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

		JButton importQBankButton = Utils.createButton("Import Question Bank", "/icons/buttons/import.png",
				actionEvent -> importQBank(), true
		);
		topButtonToolbar.add(importQBankButton);

		topButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

		this.exportQBankButton = Utils.createButton("Export Question Bank", "/icons/buttons/export.png",
				actionEvent -> exportQBank(), false
		);
		topButtonToolbar.add(this.exportQBankButton);

		topButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

		this.generatePaperButton = Utils.createButton("Generate Paper", "/icons/buttons/newpaper.png",
				actionEvent -> generatePaper(), false
		);
		topButtonToolbar.add(this.generatePaperButton);

		add(topButtonToolbar);
		add(Box.createRigidArea(new Dimension(0, 10)));

		// Create bottom toolbar for question bank management
		JPanel bottomButtonToolbar = new JPanel();
		bottomButtonToolbar.setLayout(new BoxLayout(bottomButtonToolbar, BoxLayout.X_AXIS));

		JButton newQBankButton = Utils.createButton("New Question Bank", "/icons/buttons/add.png",
				actionEvent -> createNewQBank(), true
		);
		bottomButtonToolbar.add(newQBankButton);

		bottomButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

		this.deleteQBankButton = Utils.createButton("Delete Question Bank", "/icons/buttons/delete.png",
				actionEvent -> deleteQBank(), false
		);
		bottomButtonToolbar.add(this.deleteQBankButton);

		bottomButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

		this.renameQBankButton = Utils.createButton("Rename Question Bank", "/icons/buttons/nametag.png",
				actionEvent -> renameQBank(), false
		);
		bottomButtonToolbar.add(this.renameQBankButton);

		bottomButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

		this.editQBankButton = Utils.createButton("Edit Question Bank", "/icons/buttons/edit.png",
				actionEvent -> editQBank(), false
		);
		bottomButtonToolbar.add(this.editQBankButton);

		bottomButtonToolbar.add(Box.createRigidArea(new Dimension(5, 0)));

		add(bottomButtonToolbar);
		add(Box.createRigidArea(new Dimension(0, 10)));

		// Create question bank list
		this.qBankSelectorModel = new DefaultListModel<>();
		this.qBankSelector = new JList<>(this.qBankSelectorModel);
		this.qBankSelector.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.qBankSelector.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					if (qBankSelector.isSelectionEmpty() || qBankSelector.getSelectedValue().isBlank()) return;

					currentQuestionBankSelected = qBankSelector.getSelectedValue();
					editQBank();
				}
			}
		});
		this.qBankSelector.setCellRenderer(new LargeFontCellRenderer());
		this.qBankSelector.addListSelectionListener(this::qBankSelectionChanged);

		JScrollPane qBankListPane = new JScrollPane(this.qBankSelector);
		qBankListPane.getHorizontalScrollBar().setUnitIncrement(24);
		qBankListPane.getVerticalScrollBar().setUnitIncrement(24);

		add(qBankListPane);

		// Create bottom spacing
		add(Box.createRigidArea(new Dimension(0, 10)));
	}
}
