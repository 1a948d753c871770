/*
 * Modal dialog that shows the signed-in user's subscription status and end date, with buttons to
 * cancel or resume the subscription and to reset the password. It reads everything from
 * Globals.currentOnlineSession when it is built. The cancel/resubscribe button first shows a
 * disclaimer loaded from a classpath resource, then sends the matching request. On success it asks
 * the QBankManager parent to sign out, so the new state is loaded at the next sign-in. The
 * reset-password button disposes this dialog and hands control to the parent.
 */
package app.sej.OnlineService.UIPanels;

import app.sej.Globals;
import app.sej.OnlineService.APIConstants;
import app.sej.Utils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ManageAccountPopup extends JDialog {

    private QBankManager parent;
    private JButton cancelResubscribeButton;

    public ManageAccountPopup(QBankManager parent) {
        // Returns before createUI, so a dialog built without a sign-in has no components, title or
        // size.
        if (Globals.currentOnlineSession == null || !Globals.currentOnlineSession.isSignedIn()) {
            JOptionPane.showMessageDialog(parent, "Not signed in", "Manage Account", JOptionPane.ERROR_MESSAGE);
            this.dispose();
            return;
        }

        this.parent = parent;

        this.createUI();

        this.setTitle("Manage Account");
        this.setSize(600, 300);
        this.setModalityType(ModalityType.APPLICATION_MODAL);
        this.setResizable(false);
        this.setLocationRelativeTo(parent);
    }

    private JLabel generateLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Globals.buttonFont);
        return label;
    }

    /**
     * Converts the stored instant to a date in the system time zone. An end time close to midnight
     * UTC can therefore show as a different calendar day depending on where the user is. The date
     * is formatted in the default locale's medium style.
     */
    private String getLocalSubscriptionEndDate() {
        Instant instant = Globals.currentOnlineSession.getSubscriptionEnd();
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();

        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.getDefault());

        return localDate.format(formatter);
    }

    /* Returns true if the user agrees to the disclaimer */
    private boolean showDisclaimer(String disclaimerFile) {
        JTextArea textArea = new JTextArea(10, 50);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(Globals.buttonFont);

        // If the resource is missing, getResourceAsStream returns null and the InputStreamReader
        // constructor throws NullPointerException. The catch turns that into an error dialog and a
        // false result.
        try (InputStream is = getClass().getResourceAsStream(disclaimerFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so each line gets "\n" back.
                sb.append(line).append("\n");
            }

            textArea.setText(sb.toString());
            textArea.setCaretPosition(0); // Scroll to top
        } catch (Exception e) {
            textArea.setText("[Error loading file]");
            JOptionPane.showMessageDialog(this, "Error loading disclaimer file. Please reinstall the program.", "SEJ Online", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        scrollPane.getVerticalScrollBar().setUnitIncrement(24);

        int result = JOptionPane.showConfirmDialog(this, scrollPane, "Disclaimer", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        // Cancel, or closing the confirm dialog, gives a non-OK result and so false.
        return result == JOptionPane.OK_OPTION;
    }

    private void handleCancelResubscribeButton() {
        String action;
        String humanReadableAction;

        // The action follows the session state at click time: an inactive subscription gets a
        // resubscribe, an active one a cancel. humanReadableAction also forms the resource path,
        // so "cancelSubscription" loads "/disclaimers/cancelSubscriptionDisclaimer.txt". The same
        // word appears in the error text.
        if (!Globals.currentOnlineSession.isSubscriptionActive()) {
            action = APIConstants.ResubscribeRequest;
            humanReadableAction = "resubscribe";
        } else {
            action = APIConstants.CancelSubscriptionRequest;
            humanReadableAction = "cancelSubscription";
        }

        boolean res = this.showDisclaimer("/disclaimers/" + humanReadableAction + "Disclaimer.txt");
        if (!res) return;

        // Disabled while the request is in flight to block a second click, and re-enabled when any
        // reply arrives.
        this.cancelResubscribeButton.setEnabled(false);
        Utils.sendDataAndWait(action, null).thenAccept(response -> {
            this.cancelResubscribeButton.setEnabled(true);
            if (!response.optBoolean("success", false)) {
                String errorMsg = response.optString("message", "Unknown error");
                JOptionPane.showMessageDialog(this, "Failed to " + humanReadableAction + ": " + errorMsg, "Error - SEJ Online", JOptionPane.ERROR_MESSAGE);
                return;
            }

            JOptionPane.showMessageDialog(this, "Done!\nPlease sign in again for the change to take effect.", "SEJ Online", JOptionPane.INFORMATION_MESSAGE);
            // The local session is not updated; signing out through the parent clears it instead,
            // as the message tells the user.
            parent.signOut();
        });
    }


    private void createUI() {
        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel title = new JLabel("Manage Account");
        title.setFont(Globals.mainFont);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 10, 0, 10);
        this.add(title, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(20, 10, 0, 10);
        this.add(this.generateLabel("Subscription status: " + Globals.currentOnlineSession.getAccountStatus()), gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.insets = new Insets(10, 10, 0, 10);
        // The same date gets a different label: "Next payment" while active, "Subscription ends"
        // otherwise.
        this.add(this.generateLabel((Globals.currentOnlineSession.isSubscriptionActive() ? "Next payment: " : "Subscription ends: ") + this.getLocalSubscriptionEndDate()), gbc);

        // Text and icon are chosen once at build time and do not change while the dialog stays
        // open.
        if (Globals.currentOnlineSession.isSubscriptionActive()) {
            this.cancelResubscribeButton = Utils.createButton("Cancel Subscription", "/icons/buttons/cancel.png", event -> this.handleCancelResubscribeButton(), true);
        } else {
            this.cancelResubscribeButton = Utils.createButton("Resubscribe", "/icons/buttons/reload.png", event -> this.handleCancelResubscribeButton(), true);
        }
        gbc.gridy = 3;
        gbc.insets = new Insets(20, 10, 10, 10);
        this.add(cancelResubscribeButton, gbc);

        gbc.gridy = 4;
        gbc.insets = new Insets(0, 10, 10, 10);
        JButton resetPasswordButton = Utils.createButton("Reset Password", "/icons/buttons/key.png", event -> {
            // Disposes this modal dialog before the parent starts the reset flow.
            this.dispose();
            parent.resetPassword();
        }, true);
        this.add(resetPasswordButton, gbc);

    }
}
