/*
 * Modal dialog that walks a user through account creation on three card pages, Step1 to Step3,
 * each built with a reference back to this popup so it can switch pages and set flags. While the
 * socket is connected at construction, the popup listens for the server's creation-cancelled event
 * and disposes itself when it arrives. Closing the window goes through close(), which removes the
 * email-verification and payment handlers and, once mustNotifyServerOfCancel is set, asks the
 * server to cancel. emailVerified can only be set to true; nothing here resets it.
 */
package app.sej.OnlineService.UIPanels;

import app.sej.Globals;
import app.sej.OnlineService.APIConstants;
import app.sej.OnlineService.UIPanels.CreateAccountFlow.CreateAccountFlowPanel;
import app.sej.OnlineService.UIPanels.CreateAccountFlow.Step1;
import app.sej.OnlineService.UIPanels.CreateAccountFlow.Step2;
import app.sej.OnlineService.UIPanels.CreateAccountFlow.Step3;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CreateAccountPopup extends JDialog {

    private CardLayout cardLayout;
    private JPanel contentPanel;

    private boolean emailVerified;
    /* Used for when the user closes the popup manually in a certain stage, it could inform the backend of the cancellation */
    private boolean mustNotifyServerOfCancel;


    /**
     * name() gives the card key, so the same constant must be used in addUIPage and showUIPage;
     * for example, Step2 is stored and shown under "Step2".
     */
    public enum CreateAccountStep {
        Step1,
        Step2,
        Step3
    }

    public CreateAccountPopup(JPanel parent) {
        this.setSize(800, 600);
        this.setModalityType(ModalityType.APPLICATION_MODAL);
        this.setResizable(false);
        this.setLocationRelativeTo(parent);
        // With DO_NOTHING_ON_CLOSE, the title-bar close does nothing on its own and reaches only
        // the listener below. That listener sends it through close(), so handlers are removed and
        // a cancel is sent just as on any other exit through close().
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        this.emailVerified = false;
        this.mustNotifyServerOfCancel = false;
        this.createUI();
        if (Globals.currentSocket != null && Globals.currentSocket.connected()) {
            // Removing existing handlers first ensures that only this popup reacts, even if an
            // earlier popup left one registered. If the socket is not connected now, no
            // cancellation listener is installed at all.
            Globals.currentSocket.off(APIConstants.AccountCreationCancelledEvent);
            // Disposes directly instead of calling close(), so no cancel request is echoed back
            // for a cancellation the server itself reported.
            Globals.currentSocket.on(APIConstants.AccountCreationCancelledEvent, args -> {
                JOptionPane.showMessageDialog(this, "Account creation process cancelled. Your account was not created.",
                        "Create Account", JOptionPane.ERROR_MESSAGE);

                if (Globals.currentSocket != null && Globals.currentSocket.connected()) {
                    Globals.currentSocket.off(APIConstants.AccountCreationCancelledEvent);
                }

                this.dispose();
            });
        }
    }

    public void setMustNotifyServerOfCancel(boolean mustNotifyServerOfCancel) {
        this.mustNotifyServerOfCancel = mustNotifyServerOfCancel;
    }

    public void setEmailVerified() {
        this.emailVerified = true;
    }

    public boolean isEmailVerified() {
        return this.emailVerified;
    }

    private void createUI() {
        this.setLayout(new BorderLayout());

        JLabel title = new JLabel("Create Account");
        title.setFont(Globals.mainFont);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        title.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        this.add(title, BorderLayout.PAGE_START);

        // Both must exist before the addUIPage calls below, which add cards to contentPanel.
        this.cardLayout = new CardLayout();
        this.contentPanel = new JPanel(this.cardLayout);

        addUIPage(CreateAccountStep.Step1, new Step1(this));
        addUIPage(CreateAccountStep.Step2, new Step2(this));
        addUIPage(CreateAccountStep.Step3, new Step3(this));

        this.add(contentPanel, BorderLayout.CENTER);

        showUIPage(CreateAccountStep.Step1);
    }

    private void addUIPage(CreateAccountStep step, CreateAccountFlowPanel panel) {
        this.contentPanel.add(panel, step.name());
    }

    public void showUIPage(CreateAccountStep step) {
        this.cardLayout.show(this.contentPanel, step.name());
    }

    public void close() {
        if (Globals.currentSocket != null && Globals.currentSocket.connected()) {
            Globals.currentSocket.off(APIConstants.EmailVerificationSuccessEvent);
            Globals.currentSocket.off(APIConstants.PaymentSuccessEvent);
            // Nothing is emitted while the socket is disconnected, even when the flag is set.
            if (this.mustNotifyServerOfCancel) {
                Globals.currentSocket.emit(APIConstants.CancelAccountCreationRequest);
            }
        }

        this.dispose();
    }
}
