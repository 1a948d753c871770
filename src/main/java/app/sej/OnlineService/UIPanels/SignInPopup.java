/*
 * Shows a modal sign-in form, optionally saves the entered credentials to the operating system
 * keyring, and passes them to a callback supplied by the caller. The constructor builds the form
 * through createUI, and only then stores the parent and callback. This works because the button
 * lambdas read those fields when clicked, not when they are built. A click on sign in either
 * closes the dialog without calling back, or records the remember-me choice in the autoSignIn
 * setting, calls the callback and closes. The forgot-password button closes the dialog and hands
 * control to the parent manager.
 */
package app.sej.OnlineService.UIPanels;

import app.sej.Globals;
import app.sej.Utils;

import com.github.javakeyring.Keyring;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SignInPopup extends JDialog {
    private JTextField username;
    private JPasswordField password;
    private JCheckBox rememberMe;
    private final QBankManager parent;
    private final CredentialsCallback callback;
    public SignInPopup(QBankManager parent, CredentialsCallback callback) {
        this.createUI();
        this.setSize(350, 350);
        this.setTitle("Sign in");
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setResizable(false);
        this.setLocationRelativeTo(parent);
        this.callback = callback;
        this.parent = parent;
    }

    private JLabel generateLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Globals.buttonFont);
        return label;
    }

    private void onSignInButtonClicked() {
        String usernameTxt = username.getText();
        char[] passwordTxt = password.getPassword();
        // Blank username, empty password or no current online session closes the dialog without
        // calling the callback, so the caller gets no signal in these cases.
        if (usernameTxt.isBlank() || passwordTxt.length == 0 || Globals.currentOnlineSession == null) {
            dispose();
            return;
        }
        if (rememberMe.isSelected()) {
            try (Keyring keyring = Keyring.create()) {
                // Username and password are joined with "::" into one secret, so the pair fits a
                // single keyring entry under a fixed service and account name.
                keyring.setPassword("examgen", "examgen", usernameTxt + "::" + new String(passwordTxt));
                Globals.programSettings.setProperty("autoSignIn", "true");
            } catch (Exception e) {
                // If the keyring is unavailable or the write fails, auto sign-in is turned off and
                // the user is warned. Sign-in still goes ahead through the callback below.
                Globals.programSettings.setProperty("autoSignIn", "false");
                JOptionPane.showMessageDialog(this, "There was an error with the automatic sign-in service, you will have to manually sign in again next time.", "SEJ Online", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            Globals.programSettings.setProperty("autoSignIn", "false");
        }
        // The callback runs before dispose, so it is called while the dialog is still open.
        callback.onSubmit(usernameTxt, new String(passwordTxt));
        this.dispose();
    }


    private void createUI() {
        this.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        JLabel title = new JLabel("Sign in");
        title.setFont(Globals.mainFont);
        title.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        // One GridBagConstraints is reused for every component, and each add takes its current
        // values. Later rows must therefore reset fill, weightx, gridwidth and insets, as the
        // password label row does.
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        gbc.insets = new Insets(0, 10, 0, 10);
        this.add(title, gbc);

        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 1;
        gbc.insets = new Insets(20, 10, 0, 10);
        this.add(this.generateLabel("Username: "), gbc);

        this.username = new JTextField();
        gbc.gridx = 1; gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        this.add(this.username, gbc);

        gbc.gridx = 0; gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        gbc.insets = new Insets(20, 10, 0, 10);
        this.add(this.generateLabel("Password: "), gbc);

        this.password = new JPasswordField();
        gbc.gridx = 1; gbc.gridy = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        this.add(this.password, gbc);

        this.rememberMe = new JCheckBox("Remember me");
        this.rememberMe.setFont(Globals.buttonFont);
        gbc.gridx = 0; gbc.gridy = 3; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1; gbc.gridwidth = 2;
        gbc.insets = new Insets(20, 10, 0, 10);
        this.add(rememberMe, gbc);

        JButton signInButton = Utils.createButton("Sign in", "/icons/buttons/person.png", _ -> onSignInButtonClicked(), true);
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 2;
        gbc.insets = new Insets(20, 10, 0, 10);
        this.add(signInButton, gbc);

        // The dialog closes before resetPassword is called on the parent, so that flow does not
        // open on top of this modal dialog.
        JButton resetPasswordButton = Utils.createButton("Forgot password?", "/icons/buttons/key.png", _ -> {
            this.dispose();
            this.parent.resetPassword();
        }, true);
        gbc.gridy = 5; gbc.insets = new Insets(10, 10, 10, 10);
        this.add(resetPasswordButton, gbc);
    }

    /**
     * The caller receives the credentials as plain strings only after the checks in
     * onSignInButtonClicked pass.
     */
    @FunctionalInterface
    public interface CredentialsCallback {
        void onSubmit(String username, String password);
    }
}
