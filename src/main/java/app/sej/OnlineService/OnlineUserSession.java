/*
 * Keeps the client's sign-in state for the online service and signs in or out over the shared
 * socket held in Globals. signIn sends the credentials through Utils.sendDataAndWait, fills the
 * fields when the reply arrives and then reports through AuthCallback. signOut resets the fields
 * locally and tells the server if the socket is still connected. Before the first sign-in, userId,
 * accountStatus and subscriptionEnd are null.
 */
package app.sej.OnlineService;

import app.sej.Globals;
import app.sej.Utils;

import java.time.Instant;
import java.util.Objects;

import org.json.JSONObject;

/* Online service user session data */
public class OnlineUserSession {


    private boolean signedIn = false;
    private String username = "";
    private String userId;
    private String accountStatus;
    /**
     * Parsed with Instant.parse from the "subscription_ends" text, so the server must send an
     * ISO-8601 instant.
     */
    private Instant subscriptionEnd;
    /**
     * True only when account_status is exactly "active".
     */
    private boolean subscriptionActive;

    /* Only checks if they are signed in */
    public boolean isSignedIn() {
        return this.signedIn;
    }

    /* Username of the currently signed-in user */
    public String getUsername() {
        return this.username;
    }

    public String getAccountStatus() {
        return this.accountStatus;
    }

    public String getUserId() {
        return this.userId;
    }

    public Instant getSubscriptionEnd() {
        return this.subscriptionEnd;
    }

    public boolean isSubscriptionActive() {
        return this.subscriptionActive;
    }

    public void signIn(String givenUsername, String password, AuthCallback callback) {
        // No socket, a disconnected socket and an existing sign-in all return early, and all three
        // report the same "Already signed in" message.
        if (Globals.currentSocket == null || !Globals.currentSocket.connected() || this.signedIn) {
            callback.onResult(false, "Already signed in");
            return;
        }
        try {
            JSONObject signInData = new JSONObject();
            signInData.put("username", givenUsername);
            signInData.put("password", password);
            Utils.sendDataAndWait(APIConstants.SignInRequest, signInData).thenAccept(response -> {
                boolean success = response.optBoolean("success", false);
                String message = response.optString("message", "Unknown error");
                // signedIn is set from the server's flag before the fields are parsed, and cleared
                // again if parsing fails below, so a failed sign-in never leaves it true.
                this.signedIn = success;

                if (success) {
                    // A missing key makes getString throw, and a malformed timestamp makes
                    // Instant.parse throw. Either one turns the reply into a failure that carries
                    // the exception text.
                    try {
                        this.username = givenUsername;
                        this.userId = response.getString("id");
                        this.accountStatus = response.getString("account_status");
                        this.subscriptionEnd = Instant.parse(response.getString("subscription_ends"));
                        this.subscriptionActive = Objects.equals(accountStatus, "active");
                    } catch (Exception e) {
                        this.signedIn = false;
                        success = false;
                        message = "Failed to sign in: " + e.getMessage();
                    }
                }
                callback.onResult(success, message);
            });
        } catch (Exception e) {
            // Only catches errors raised while building or starting the request; exceptions thrown
            // inside the reply lambda never reach this catch.
            callback.onResult(false, e.getMessage());
        }

    }

    /**
     * Resets the fields to fixed values rather than null, so after sign-out the getters return "",
     * "inactive" and Instant.EPOCH. Local state is cleared before the emit, so it is cleared even
     * when the socket is gone.
     */
    public void signOut() {
        this.signedIn = false;
        this.username = "";
        this.userId = "";
        this.accountStatus = "inactive";
        this.subscriptionEnd = Instant.EPOCH;
        this.subscriptionActive = false;
        if (Globals.currentSocket != null && Globals.currentSocket.connected()) {
            Globals.currentSocket.emit(APIConstants.SignOutRequest);
        }
    }

    /**
     * The message is the server's text, a parse error or an exception message.
     */
    @FunctionalInterface
    public interface AuthCallback {
        void onResult(boolean success, String message);
    }


}
