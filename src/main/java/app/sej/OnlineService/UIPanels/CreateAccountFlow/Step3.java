/*
 * Waits for the server to confirm the email address, then lets the user pay through a checkout URL
 * that arrives with that confirmation. The constructor registers two socket handlers. The
 * verification event stores the URL and enables the Pay button. The payment event closes any QR
 * dialog, clears the popup's cancel notification and turns Pay into Finish. The Pay button goes
 * through handlePayButton, which calls pay until paymentSuccess is set and closes the popup
 * afterwards. pay opens the URL in a browser or, where browsing is unsupported, shows it as a QR
 * code.
 */
package app.sej.OnlineService.UIPanels.CreateAccountFlow;

import app.sej.Globals;
import app.sej.OnlineService.APIConstants;
import app.sej.OnlineService.UIPanels.CreateAccountPopup;
import app.sej.Utils;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Step3 extends CreateAccountFlowPanel {
    private JButton payButton;
    private JTextArea textArea;

    /**
     * Set from the first argument of the verification event, at the same moment the Pay button is
     * enabled.
     */
    private String checkoutURL;

    private JDialog qrDialogue;

    /**
     * Guards against repeated payment events and decides whether the Pay button pays or closes the
     * popup.
     */
    private boolean paymentSuccess;

    public Step3(CreateAccountPopup parent) {
        super(parent);
        createUI();

        paymentSuccess = false;

        // Offline, the page is built without the server's events, as the popup itself is.
        if (Globals.currentSocket == null || !Globals.currentSocket.connected()) return;

        // Replace any previously registered handlers so only this panel reacts
        Globals.currentSocket.off(APIConstants.EmailVerificationSuccessEvent);

        Globals.currentSocket.on(APIConstants.EmailVerificationSuccessEvent, args -> {
            // A repeated verification event is ignored, so the first checkout URL is kept.
            if (parent.isEmailVerified()) {
                return;
            }
            checkoutURL = (String)args[0];

            parent.setEmailVerified();

            textArea.setText("Thank you for verifying your email.\n\nPlease press 'Pay' to be redirected to a checkout page in your browser.\n\nDo not close this window until you have finished paying, or the transaction will be cancelled.");

            payButton.setEnabled(true);
        });

        Globals.currentSocket.off(APIConstants.PaymentSuccessEvent);

        Globals.currentSocket.on(APIConstants.PaymentSuccessEvent, args -> {
            if (paymentSuccess) {
                return;
            }
            paymentSuccess = true;

            // The QR dialog is no longer needed once payment is confirmed, so it is disposed and
            // the field cleared for the null check in showQRDialogue.
            if (qrDialogue != null) {
                qrDialogue.dispose();
                qrDialogue = null;
            }

            // Payment completed the flow, so closing the popup now no longer needs the server told
            // of a cancel.
            parent.setMustNotifyServerOfCancel(false);

            textArea.setText("Thank you for paying.\n\nYour SEJ Online account has been activated and you can now log in.");

            // From here on, handlePayButton sees paymentSuccess and closes the popup instead of
            // paying.
            payButton.setText("Finish");
        });
    }

    private void showQRDialogue(BufferedImage image) {
        if (qrDialogue != null) qrDialogue.dispose();
        // Non-modal and owned by the popup's window, so the QR code shows above the popup while
        // this window goes on taking socket events, and closes with the popup.
        qrDialogue = new JDialog(SwingUtilities.getWindowAncestor(this), "Scan to complete payment", JDialog.ModalityType.MODELESS);

        JLabel label = new JLabel(new ImageIcon(image));
        label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        qrDialogue.add(label);
        qrDialogue.pack();
        qrDialogue.setLocationRelativeTo(this);
        qrDialogue.setVisible(true);
    }

    private void pay() {
        try {
            // Browsing needs both desktop support and the BROWSE action. Headless or limited
            // desktops take the QR path instead.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                textArea.setText("A checkout URL was opened in your browser. Please pay there and come back here when you are done.\n\nDo not close this window until you have finished paying, or the transaction will be cancelled.");
                Desktop.getDesktop().browse(new URI(checkoutURL));
            } else {
                textArea.setText("We could not open the checkout URL in your browser. Please scan the QR code to complete payment. Press the 'Pay' button again to see the QR code if you closed it.\n\nDo not close this window until you have finished paying, or the transaction will be cancelled.");
                // Each press closes the dialog shown before and builds a new one, so only one is
                // open, and it is closed when payment succeeds.
                showQRDialogue(Utils.getQRCode(checkoutURL));
            }
        }
        catch (Exception e) {
            // Any failure, such as a malformed URL, a browse error or a QR generation error, shows
            // the message and closes the whole popup.
            textArea.setText("There was an unexpected error. The account creation is cancelled.");
            JOptionPane.showMessageDialog(this, e.getMessage(), "Create Account", JOptionPane.ERROR_MESSAGE);
            parent.close();
        }
    }

    private void handlePayButton() {
        if (!paymentSuccess) {
            pay();
        }
        else {
            parent.close();
        }
    }

    private void createUI() {
        // The text area and toolbar stack vertically. The text area starts with the
        // waiting-for-verification message, which the socket handlers later replace.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // With no highlighter, a hidden selection and no focus, the text area reads like a label
        // rather than an editor.
        textArea.setHighlighter(null);
        textArea.getCaret().setSelectionVisible(false);
        textArea.setFocusable(false);
        textArea.setFont(Globals.buttonFont);
        textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        textArea.setText("We sent you an email containing a verification link. Please click on that link, and then come back here.\n\nThe email will be from 'no-reply@accounts.example'. Do not close this window.");
        add(textArea);

        JPanel bottomButtonToolbar = new JPanel();
        bottomButtonToolbar.setLayout(new BoxLayout(bottomButtonToolbar, BoxLayout.X_AXIS));
        bottomButtonToolbar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JButton cancelButton = Utils.createButton("Cancel", "/icons/buttons/cancel.png", e -> parent.close(), true);
        bottomButtonToolbar.add(cancelButton);

        bottomButtonToolbar.add(Box.createRigidArea(new Dimension(10, 0)));

        // Enabled once the server confirms the email was verified
        payButton = Utils.createButton("Next: Pay", "/icons/buttons/rightarrow.png", e -> handlePayButton(), false);

        bottomButtonToolbar.add(payButton);
        add(bottomButtonToolbar);
    }
}
