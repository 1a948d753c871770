/*
 * Modal, two-phase password-reset dialog driven by one button and the passwordResetCodeRequested
 * flag. In the first phase the button sends username and email to request a code. On a successful
 * reply the flag turns true, those fields are hidden and the code and new-password fields are
 * shown. In the second phase the button sends all four values together, reading the hidden fields
 * that still hold the first-phase input, and disposes the dialog on success. sendAPIRequest is the
 * shared path: it builds the payload, re-enables the button on any reply, shows server errors and
 * runs the callback only on success.
 */
package app.sej.OnlineService.UIPanels;

import app.sej.Globals;
import app.sej.OnlineService.APIConstants;
import app.sej.Utils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordPopup extends JDialog {
    /**
     * Hidden rather than removed after the first phase, because the reset request reads the
     * username and email again.
     */
    private JTextField username;
    private JLabel usernameLabel;
    private JTextField email;
    private JLabel emailLabel;

    /* These fields are shown only after the reset code has been requested */
    private JTextField code;
    private JLabel codeLabel;
    private JPasswordField newPassword;
    private JLabel passwordLabel;

    private JButton resetPasswordMultifunctionButton;

    /* Whether the reset password code was sent or not */
    private boolean passwordResetCodeRequested = false;


    @FunctionalInterface
    private interface APIResponseCallback {
        void onResponse(JSONObject response);
    }

    /**
     * The parent is used only to position the dialog.
     */
    public ResetPasswordPopup(QBankManager parent) {
        this.createUI();

        this.setSize(450, 250);
        this.setTitle("Reset Password");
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
     * payloadData comes from Map.of, which rejects null keys and values. A put that throws
     * JSONException is ignored, so that entry is simply left out of the payload.
     */
    private void sendAPIRequest(String event, Map<String, String> payloadData, APIResponseCallback responseCallback) {
        try {
            JSONObject payload = new JSONObject();

            payloadData.forEach(
                (k, v) -> {
                    try {
                        payload.put(k, v);
                    } catch (JSONException ignored) { }
                }
            );

            Utils.sendDataAndWait(event, payload).thenAccept(response -> {
                // Re-enabled before the success check so the user can retry after an error; the
                // success callbacks re-enable it again.
                this.resetPasswordMultifunctionButton.setEnabled(true);

                if (!response.optBoolean("success", false)) {
                    JOptionPane.showMessageDialog(this, response.optString("message", "Unknown error"), "Reset Password", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                responseCallback.onResponse(response);
            });
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Reset Password", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void handleMultifunctionalButton() {
        if (!this.passwordResetCodeRequested) {
            // isBlank also rejects input made only of whitespace, such as "   ".
            if (this.username.getText().isBlank() || this.email.getText().isBlank()) {
                JOptionPane.showMessageDialog(this, "Please fill out all the fields", "Reset Password", JOptionPane.ERROR_MESSAGE);
                return;
            }

            this.resetPasswordMultifunctionButton.setEnabled(false);
            this.sendAPIRequest(APIConstants.SendPasswordResetCodeRequest, Map.of(
                    "username", this.username.getText(),
                    "email", this.email.getText()
            ), response -> {
                this.resetPasswordMultifunctionButton.setEnabled(true);
                this.passwordResetCodeRequested = true;
                // The text is the same whatever the server found, which matches a reply that does
                // not reveal whether the account exists.
                JOptionPane.showMessageDialog(this, "If that username exists, and the email you entered is associated with that username, a password reset email with a code will have been sent to your email.\n\nPlease enter that code and your new password on the next screen.", "Reset Password", JOptionPane.INFORMATION_MESSAGE);

                this.usernameLabel.setVisible(false);
                this.username.setVisible(false);
                this.emailLabel.setVisible(false);
                this.email.setVisible(false);
                this.codeLabel.setVisible(true);
                this.code.setVisible(true);
                this.passwordLabel.setVisible(true);
                this.newPassword.setVisible(true);

                this.resetPasswordMultifunctionButton.setText("Reset password");

                // Changing visibility alters the layout, so revalidate makes GridBagLayout lay the
                // rows out again and repaint redraws them.
                this.revalidate();
                this.repaint();
            });
        } else {
            // getPassword returns a new char array on each call, so the length checks below read
            // it again.
            if (this.code.getText().isBlank() || this.newPassword.getPassword().length == 0) {
                JOptionPane.showMessageDialog(this, "Please fill out all the fields", "Reset Password", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Counts characters before any request is sent: "abcdefg" (7) is rejected and
            // "abcdefgh" (8) is accepted.
            if (this.newPassword.getPassword().length < 8) {
                JOptionPane.showMessageDialog(this, "Your password must be at least 8 characters long", "Reset Password", JOptionPane.ERROR_MESSAGE);
                return;
            }

            this.resetPasswordMultifunctionButton.setEnabled(false);
            this.sendAPIRequest(APIConstants.ResetPasswordRequest, Map.of(
                    "username", this.username.getText(),
                    "email", this.email.getText(),
                    "code", this.code.getText(),
                    "newPassword", new String(this.newPassword.getPassword())
            ), response -> {
                this.resetPasswordMultifunctionButton.setEnabled(true);

                JOptionPane.showMessageDialog(this, "Your password has been reset successfully", "Reset Password", JOptionPane.INFORMATION_MESSAGE);
                this.dispose();
            });
        }
    }

    private void createUI() {
        this.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        JLabel title = new JLabel("Reset Password");
        title.setFont(Globals.mainFont);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(0, 10, 0, 10);
        this.add(title, gbc);

        this.usernameLabel = this.generateLabel("Username: ");
        gbc.gridx = 0;
        gbc.gridy = 1;
        // One gbc object is reused for every add, and its settings carry over, so each label row
        // resets fill, weightx and insets that the field before it changed.
        gbc.gridwidth = 1;
        gbc.insets = new Insets(20, 10, 0, 10);
        this.add(this.usernameLabel, gbc);

        this.username = new JTextField();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Field columns take all the spare width; label columns keep weightx 0 and their natural
        // size.
        gbc.weightx = 1.0;
        this.add(this.username, gbc);

        this.emailLabel = this.generateLabel("Email: ");
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(20, 10, 0, 10);
        this.add(this.emailLabel, gbc);

        this.email = new JTextField();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        this.add(this.email, gbc);

        this.codeLabel = this.generateLabel("Reset code: ");
        this.codeLabel.setVisible(false);
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(20, 10, 0, 10);
        this.add(this.codeLabel, gbc);

        this.code = new JTextField();
        /* Accept only letters, digits and control keys, and upper-case the input */
        this.code.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (!Character.isLetterOrDigit(c) && !Character.isISOControl(c)) {
                    e.consume();
                } else {
                    e.setKeyChar(Character.toUpperCase(c));
                }
            }
        });
        this.code.setVisible(false);
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        this.add(this.code, gbc);

        this.passwordLabel = this.generateLabel("New password: ");
        this.passwordLabel.setVisible(false);
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(20, 10, 0, 10);
        this.add(this.passwordLabel, gbc);

        this.newPassword = new JPasswordField();
        this.newPassword.setVisible(false);
        gbc.gridx = 1;
        gbc.gridy = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        this.add(this.newPassword, gbc);

        this.resetPasswordMultifunctionButton = Utils.createButton("Send code", "/icons/buttons/key.png", event -> this.handleMultifunctionalButton(), true);
        gbc.gridx = 0;
        gbc.gridy = 5;
        // Spans both columns and still carries fill HORIZONTAL and weightx 1.0 from the password
        // field, so the button stretches across the row.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(20, 10, 0, 10);
        this.add(this.resetPasswordMultifunctionButton, gbc);
    }
}
