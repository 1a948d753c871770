package app.sej.UIPanels;

import app.sej.MainWindow;

import javax.swing.JPanel;

/**
 * A `UIPanel` represents a page of content
 */
public abstract class UIPanel extends JPanel {
	protected final MainWindow mainWindow;

	/**
	 * Subclasses use the stored window to switch pages, as Home does through showUIPage.
	 */
	protected UIPanel(MainWindow mainWindow) {
		this.mainWindow = mainWindow;
	}

	/**
	 * Called when the user enters this page
	 */
	public abstract void enteringView();

	/**
	 * Called when the user exits this page
	 */
	public abstract void exitingView();

	/**
	 * Starts false for every new panel; nothing in this class changes it.
	 */
	public boolean isCurrentPanel = false;
}
