/*
 * End-to-end tests of the SEJ Online account flows, driven through the real MainWindow with the
 * Gui helpers. They cover connecting and failing to connect, creating an account through email
 * verification and the payment QR code, dropping a pending account, signing in with Remember me
 * and signing out, resetting a password with a mailed code, and cancelling a subscription. One
 * StandIn serves every test in the class, while each test gets a fresh temporary home and window,
 * torn down after it. Because click only queues the click and returns, every step waits for the
 * dialog, label or button state it expects. Each test uses its own usernames.
 */
package app.sej.OnlineService;

import static app.sej.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sej.Globals;
import app.sej.MainWindow;
import app.sej.OnlineService.UIPanels.CreateAccountPopup;
import app.sej.OnlineService.UIPanels.SignInPopup;
import app.sej.StandIn;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineAccountTest {
    /**
     * Static, so a single instance is created before the first test and closed after the last.
     */
    static StandIn standIn;
    /**
     * JUnit gives each test a new empty folder; start points user.home at it, so settings and
     * question banks begin empty.
     */
    @TempDir
    Path home;
    /**
     * Assigned by each test; stop accepts null if a test fails before opening the window.
     */
    MainWindow window;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new StandIn();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.close();
    }

    @AfterEach
    void tearDown() throws Exception {
        // stop disposes leftover dialogs and the window, then removes the socket's listeners and
        // disconnects it, so no connection carries into the next test.
        stop(window);
    }

    /** Starts the program and opens the SEJ Online page against the stand-in. */
    public static MainWindow openOnline(Path home, StandIn standIn) throws Exception {
        MainWindow window = start(home);
        standIn.use();
        click(window, "SEJ Online");
        // The click returns at once and the connection completes later, so an enabled Sign in
        // button is taken as the sign that the page is connected.
        waitFor("connection", () -> button(window, "Sign in").isEnabled());
        return window;
    }

    public static void signIn(MainWindow window, String username, String password, boolean remember) throws Exception {
        click(window, "Sign in");
        JDialog popup = dialog("Sign in", d -> d instanceof SignInPopup);
        // type fills the showing editable fields in component order: username first, then
        // password.
        type(popup, username, password);
        // button() matches any AbstractButton, so whatever toggle carries the text Remember me is
        // clicked.
        if (remember) click(popup, "Remember me");
        // There is no wait here; callers wait for the greeting label or the error dialog that
        // follows.
        click(popup, "Sign in");
    }

    boolean labelStartingWith(JDialog dialog, String start) throws Exception {
        // Unlike hasLabel, this matches labels that are not showing and compares only a prefix,
        // for labels whose text after the prefix varies.
        return onEdt(() -> !findAll(dialog, JLabel.class, l -> l.getText().startsWith(start)).isEmpty());
    }

    @Test
    void connectsAndWithoutAServerReturnsHome() throws Exception {
        window = openOnline(home, standIn);
        assertTrue(enabled(window, "Create account"));
        // Right after connecting, the page shows no signed-in user.
        assertTrue(hasLabel(window, "Not signed in"));
        click(window, "Exit to home");
        // find returns the first JList in the window; waiting until it shows is how the test
        // recognises the Home page.
        waitFor("home", () -> find(window, JList.class).isShowing());

        int closedPort;
        // Binding port 0 gets a free port from the operating system; closing it at once leaves a
        // port where nothing listens, so connecting there fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The test expects the next connection attempt to use this serviceURL and fail.
        Globals.programSettings.setProperty("serviceURL", "http://127.0.0.1:" + closedPort);
        click(window, "SEJ Online");
        // answer waits for the option dialog, presses OK and returns the message, of which only
        // the start is checked.
        assertTrue(answer("Unavailable - SEJ Online", "OK").startsWith("We are sorry, but we could not connect to the SEJ Online service."));
        // After the message is dismissed, the program returns to Home by itself.
        waitFor("home", () -> find(window, JList.class).isShowing());

        // Closing the Create Account popup drops the socket; a new connection that fails still
        // leaves a Create Account popup that can be built and closed.
        standIn.use();
        click(window, "SEJ Online");
        waitFor("connection", () -> button(window, "Create account").isEnabled());
        click(window, "Create account");
        CreateAccountPopup online = window(CreateAccountPopup.class);
        // Dispatching WINDOW_CLOSING acts like the title-bar close button, so the window listeners
        // run; setVisible(false) would skip them.
        run(() -> online.dispatchEvent(new WindowEvent(online, WindowEvent.WINDOW_CLOSING)));
        waitFor("the popup to close", () -> !online.isShowing());
        // From here the next connection fails, this time the one that Create account starts.
        Globals.programSettings.setProperty("serviceURL", "http://127.0.0.1:" + closedPort);
        click(window, "Create account");
        answer("Unavailable - SEJ Online", "OK");
        // After the unavailable message is dismissed, a Create Account popup is still expected to
        // appear and to close normally.
        CreateAccountPopup offline = window(CreateAccountPopup.class);
        run(() -> offline.dispatchEvent(new WindowEvent(offline, WindowEvent.WINDOW_CLOSING)));
        // Both must hold together: the popup is gone and Home is showing.
        waitFor("home", () -> !offline.isShowing() && find(window, JList.class).isShowing());
    }

    @Test
    void createAccountThroughVerificationAndPayment() throws Exception {
        // The name exists before the form is sent, so the last refused row gets the already-taken
        // error.
        standIn.activeAccount("takenname", "password1");
        window = openOnline(home, standIn);
        click(window, "Create account");
        CreateAccountPopup popup = window(CreateAccountPopup.class);
        // Accepting the opening notice shows the form.
        click(popup, "I understand");

        // Each row holds a username, a password, an email and the expected message, and breaks one
        // rule. For example, "ali" has 3 characters (fewer than 5) and "short" has 5 (fewer than
        // 8). The takenname row carries the server's reason after "Failed to create account: ".
        String[][] refused = {
                {"", "password1", "a@mail.test", "Please fill out all the fields"},
                {"alice-01", "password1", "a@mail.test", "Your username must consist of alphanumeric characters only"},
                {"ali", "password1", "a@mail.test", "Your username must be at least 5 characters long"},
                {"alice01", "short", "a@mail.test", "Your password must be at least 8 characters long"},
                {"alice01", "password1", "not-an-email", "Please enter a valid email"},
                {"takenname", "password1", "a@mail.test", "Failed to create account: That username is already taken"},
        };
        for (String[] form : refused) {
            // type overwrites all three fields on each round, so no value carries over from the
            // previous row.
            type(popup, form[0], form[1], form[2]);
            click(popup, "Next: Verify email");
            // The whole message is compared, and answer waits for the dialog to close before the
            // next row is typed.
            assertEquals(form[3], answer("Create Account", "OK"));
        }

        type(popup, "alice01", "password1", "alice01@mail.test");
        click(popup, "Next: Verify email");
        waitFor("the verification page", () -> button(popup, "Next: Pay").isShowing());
        // Pay stays disabled until the address is verified.
        assertFalse(enabled(popup, "Next: Pay"));
        standIn.verify("alice01@mail.test", 0);
        // The button is enabled by something outside the popup, so the test waits instead of
        // clicking.
        waitFor("Pay to be enabled", () -> button(popup, "Next: Pay").isEnabled());

        click(popup, "Next: Pay");
        JDialog qrCode = dialog("Scan to complete payment");
        // The QR code holds the checkout URL, where the billing stand-in takes no payment.
        BufferedImage qr = (BufferedImage) ((ImageIcon) onEdt(() -> find(qrCode, JLabel.class).getIcon())).getImage();
        // ZXing decodes the picture back to its text; if no code is found, decode throws and the
        // test fails.
        String checkoutURL = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(qr)))).getText();
        assertTrue(checkoutURL.contains("/checkout/"), checkoutURL);
        // A direct GET of the checkout page is expected to answer 402, Payment Required.
        assertEquals(402, StandIn.http("GET", checkoutURL));
        standIn.pay("alice01");
        // The first showing JTextArea in the popup holds the activation message.
        waitFor("the activation", () -> findAll(popup, JTextArea.class, JTextArea::isShowing).getFirst().getText().contains("Your SEJ Online account has been activated"));
        // By the time of activation, the QR code dialog has already closed.
        assertFalse(qrCode.isShowing());
        click(popup, "Finish");
        waitFor("the popup to close", () -> !popup.isShowing());

        signIn(window, "alice01", "password1", false);
        // Signing in with the new account proves it was activated.
        waitFor("sign-in", () -> hasLabel(window, "Hi, alice01!"));
    }

    @Test
    void cancellingOrClosingDropsThePendingAccount() throws Exception {
        window = openOnline(home, standIn);
        // The first pass cancels at the QR code, and the second closes the popup on the
        // verification page, both in the same session.
        for (boolean closeWindow : new boolean[]{false, true}) {
            click(window, "Create account");
            CreateAccountPopup popup = window(CreateAccountPopup.class);
            click(popup, "I understand");
            type(popup, "bobby01", "password1", "bobby01@mail.test");
            click(popup, "Next: Verify email");
            waitFor("the verification page", () -> button(popup, "Next: Pay").isShowing());
            if (closeWindow) run(() -> popup.dispatchEvent(new WindowEvent(popup, WindowEvent.WINDOW_CLOSING)));
            else {
                // Cancelled at the payment QR code, which is the popup's own window and goes with it.
                standIn.verify("bobby01@mail.test", 0);
                waitFor("Pay to be enabled", () -> button(popup, "Next: Pay").isEnabled());
                click(popup, "Next: Pay");
                JDialog qrCode = dialog("Scan to complete payment");
                assertSame(popup, qrCode.getOwner());
                // Cancel is pressed on the popup itself, not on the QR code dialog.
                click(popup, "Cancel");
                waitFor("the QR code to close", () -> !qrCode.isShowing());
            }
            waitFor("the popup to close", () -> !popup.isShowing());
            // Create account becoming enabled again shows the page has reconnected after the popup
            // dropped the socket.
            waitFor("reconnection", () -> button(window, "Create account").isEnabled());
        }
        // The name is free again: the stand-in dropped both pending accounts.
        standIn.activeAccount("bobby01", "password1");
    }

    @Test
    void signInRememberMeAndSignOut() throws Exception {
        standIn.activeAccount("carol01", "password1");
        window = openOnline(home, standIn);
        signIn(window, "carol01", "wrongpassword", false);
        // A wrong password gives an error dialog with the server's reason after "Could not sign
        // in: ".
        assertEquals("Could not sign in: Wrong username or password", answer("Error - SEJ Online", "OK"));

        signIn(window, "carol01", "password1", true);
        waitFor("sign-in", () -> hasLabel(window, "Hi, carol01!"));
        // A new account starts with no items in the first list on the page.
        assertEquals(0, onEdt(() -> find(window, JList.class).getModel().getSize()));
        // Remember me stores autoSignIn as "true" in programSettings.
        assertEquals("true", Globals.programSettings.getProperty("autoSignIn"));
        click(window, "Sign out");
        waitFor("sign-out", () -> hasLabel(window, "Not signed in"));

        click(window, "Exit to home");
        // A showing SEJ Online button marks the return to Home.
        waitFor("home", () -> button(window, "SEJ Online").isShowing());
        click(window, "SEJ Online");
        // Opening the page again is expected to sign in without the popup, even after Sign out.
        waitFor("automatic sign-in", () -> hasLabel(window, "Hi, carol01!"));
    }

    @Test
    void resetPasswordWithTheMailedCode() throws Exception {
        standIn.activeAccount("dave001", "password1");
        window = openOnline(home, standIn);
        click(window, "Sign in");
        click(dialog("Sign in", d -> d instanceof SignInPopup), "Forgot password?");
        // The popup shares its title with the option dialogs it opens, so only a Reset Password
        // dialog without a JOptionPane is taken.
        JDialog popup = dialog("Reset Password", d -> findAll(d, JOptionPane.class, p -> true).isEmpty());
        type(popup, "dave001", "dave001@mail.test");
        click(popup, "Send code");
        // Only the start of the reply is checked.
        assertTrue(answer("Reset Password", "OK").startsWith("If that username exists"));
        // The code is taken from the line addressed to the account's email; group 1 captures it as
        // word characters.
        String code = standIn.awaitLine("To: dave001@mail.test \\| .*reset code: (\\w+)").group(1);

        // The fields are the code, then the new password; "short" is refused with the same length
        // rule as account creation.
        type(popup, code, "short");
        click(popup, "Reset password");
        assertEquals("Your password must be at least 8 characters long", answer("Reset Password", "OK"));
        type(popup, code, "newpassword1");
        click(popup, "Reset password");
        assertEquals("Your password has been reset successfully", answer("Reset Password", "OK"));

        signIn(window, "dave001", "password1", false);
        // After the reset, the old password is refused.
        assertEquals("Could not sign in: Wrong username or password", answer("Error - SEJ Online", "OK"));
        signIn(window, "dave001", "newpassword1", false);
        waitFor("sign-in", () -> hasLabel(window, "Hi, dave001!"));
    }

    @Test
    void manageAccountCancelsAndCannotResubscribe() throws Exception {
        standIn.activeAccount("erin001", "password1");
        window = openOnline(home, standIn);
        signIn(window, "erin001", "password1", false);
        waitFor("sign-in", () -> hasLabel(window, "Hi, erin001!"));

        click(window, "Manage account");
        JDialog popup = dialog("Manage Account");
        assertTrue(hasLabel(popup, "Subscription status: active"));
        // An active subscription shows a next payment date, so only the prefix is compared.
        assertTrue(labelStartingWith(popup, "Next payment: "));
        click(popup, "Cancel Subscription");
        answer("Disclaimer", "OK");
        // Cancelling shows a disclaimer, then a message that starts with "Done!", and then the
        // user is signed out.
        assertTrue(answer("SEJ Online", "OK").startsWith("Done!"));
        waitFor("sign-out", () -> hasLabel(window, "Not signed in"));

        signIn(window, "erin001", "password1", false);
        waitFor("sign-in", () -> hasLabel(window, "Hi, erin001!"));
        click(window, "Manage account");
        JDialog again = dialog("Manage Account");
        assertTrue(hasLabel(again, "Subscription status: cancelled"));
        // After cancelling, the dialog shows when the subscription ends instead of the next
        // payment.
        assertTrue(labelStartingWith(again, "Subscription ends: "));
        click(again, "Resubscribe");
        answer("Disclaimer", "OK");
        // Resubscribing is refused, with the server's reason after "Failed to resubscribe: ".
        assertEquals("Failed to resubscribe: No payment could be taken: the billing stand-in takes no payments", answer("Error - SEJ Online", "OK"));
    }
}
