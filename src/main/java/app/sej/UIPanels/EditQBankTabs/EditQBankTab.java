/*
 * Abstract base for editor tab panels, with hooks for entering, leaving and closing the editor.
 */
package app.sej.UIPanels.EditQBankTabs;

import javax.swing.JPanel;

public abstract class EditQBankTab extends JPanel {
    public boolean isCurrentTab = false;

    public abstract void enteringView();

    public abstract void exitingView();

    public abstract void closingQBankEditor();
}
