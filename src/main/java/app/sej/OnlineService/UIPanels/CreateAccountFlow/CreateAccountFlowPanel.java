/*
 * Abstract base for the account-creation step panels, keeping the popup that each step calls back
 * into.
 */
package app.sej.OnlineService.UIPanels.CreateAccountFlow;

import app.sej.OnlineService.UIPanels.CreateAccountPopup;

import javax.swing.JPanel;

public abstract class CreateAccountFlowPanel extends JPanel {
    protected CreateAccountPopup parent;

    public CreateAccountFlowPanel(CreateAccountPopup parent) {
        this.parent = parent;
    }
}
