/*
 * Collects a username, password and email, checks them locally and sends them to the server as a
 * JSON sign-up request. proceed stops at the first failed check with an error dialog. Otherwise it
 * flags the popup to notify the server on cancel, disables both buttons until the reply arrives,
 * and moves the popup to Step3 on success.
 */
package app.sej.OnlineService.UIPanels.CreateAccountFlow;

import app.sej.Globals;
import app.sej.OnlineService.APIConstants;
import app.sej.OnlineService.UIPanels.CreateAccountPopup;
import app.sej.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.json.JSONObject;

public class Step2 extends CreateAccountFlowPanel {
    private JTextField username;
    private JPasswordField password;
    private JTextField email;
    private JButton verifyEmailButton;
    private JButton cancelButton;

    public Step2(CreateAccountPopup parent) {
        super(parent);
        createUI();
    }

    private JLabel generateLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Globals.buttonFont);
        return label;
    }

    /**
     * The blank checks use isBlank, so whitespace-only input is rejected before trimming. After
     * that the username is trimmed but the email is not, so the email's length and format checks
     * see it as typed. Example: '  abcd  ' trims to 'abcd', and if it passes isAlphanumeric it
     * then fails the 5-character minimum.
     */
    private void proceed() {
        try {
            if (username.getText().isBlank() || password.getPassword().length == 0 || email.getText().isBlank()) {
                JOptionPane.showMessageDialog(this, "Please fill out all the fields", "Create Account", JOptionPane.ERROR_MESSAGE);
                return;
            }

            String enteredUsername = username.getText().trim();

            if (!Utils.isAlphanumeric(enteredUsername)) {
                JOptionPane.showMessageDialog(this, "Your username must consist of alphanumeric characters only", "Create Account", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (enteredUsername.length() < 5) {
                JOptionPane.showMessageDialog(this, "Your username must be at least 5 characters long", "Create Account", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (password.getPassword().length < 8) {
                JOptionPane.showMessageDialog(this, "Your password must be at least 8 characters long", "Create Account", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (enteredUsername.length() > 255 || email.getText().length() > 255) {
                JOptionPane.showMessageDialog(this, "Your username and/or email is too long", "Create Account", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (!Utils.isValidEmail(email.getText())) {
                JOptionPane.showMessageDialog(this, "Please enter a valid email", "Create Account", JOptionPane.ERROR_MESSAGE);
                return;
            }

            JSONObject signUpObject = new JSONObject();
            signUpObject.put("username", enteredUsername);
            signUpObject.put("password", new String(password.getPassword()));
            signUpObject.put("email", email.getText());

            // This is set before sending, so a close from this point on is flagged for the server.
            // Step3 clears the flag once payment succeeds.
            parent.setMustNotifyServerOfCancel(true);

            // Disabling both buttons prevents a second submission or a cancel while the request is
            // outstanding. The reply handler re-enables them for both success and failure replies.
            verifyEmailButton.setEnabled(false);
            cancelButton.setEnabled(false);

            Utils.sendDataAndWait(APIConstants.CreateAccountRequest, signUpObject).thenAccept(response -> {
                verifyEmailButton.setEnabled(true);
                cancelButton.setEnabled(true);

                // A reply without a success field counts as a failure, and a missing message shows
                // as 'Unknown error'.
                if (!response.optBoolean("success", false)) {
                    JOptionPane.showMessageDialog(this, "Failed to create account: " + response.optString("message", "Unknown error"), "Create Account", JOptionPane.ERROR_MESSAGE);
                }
                else {
                    parent.showUIPage(CreateAccountPopup.CreateAccountStep.Step3);
                }
            });
        }
        catch (Exception e) {
            // Only exceptions raised while validating or starting the request land here. Ones
            // thrown later inside the thenAccept callback are not caught by this block.
            JOptionPane.showMessageDialog(this, "Failed to create account: " + e.getMessage(), "Create Account", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void createUI() {
        // One GridBagConstraints object is reused for every cell, so each setting carries over
        // until it is changed. Labels go in column 0 with no fill, and fields go in column 1 with
        // weightx 1.0 so they take the extra width.
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(20, 10, 0, 10);
        add(generateLabel("Username: "), gbc);

        username = new JTextField();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(username, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets = new Insets(20, 10, 0, 10);
        add(generateLabel("Password: "), gbc);

        password = new JPasswordField();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(password, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets = new Insets(20, 10, 0, 10);
        add(generateLabel("Email: "), gbc);

        email = new JTextField();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add(email, gbc);

        // The button rows keep the horizontal fill and weightx left by the email field and span
        // both columns, so the buttons stretch across the form.
        verifyEmailButton = Utils.createButton("Next: Verify email", "/icons/buttons/rightarrow.png", e -> proceed(), true);
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(20, 10, 0, 10);
        add(verifyEmailButton, gbc);

        cancelButton = Utils.createButton("Cancel", "/icons/buttons/cancel.png", e -> parent.close(), true);

        gbc.gridy = 4;
        // weighty on the last row takes all spare height and the NORTH anchor keeps Cancel right
        // under the form, so the fields stay at the top as the panel grows.
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets = new Insets(10, 10, 10, 10);
        add(cancelButton, gbc);
    }
}
