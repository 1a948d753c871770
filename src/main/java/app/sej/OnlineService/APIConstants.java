/*
 * Holds the event names the client sends and listens for over the socket connection, plus an enum
 * that maps user roles to integer ids. Request names are passed to Utils.sendDataAndWait or
 * emitted directly, and event names are registered as listeners with on and off. Each name has a
 * scope before the colon, with sub-scopes joined by a dot, as in "qbank.questions:create".
 * Changing a string here changes the name that goes over the wire.
 */
package app.sej.OnlineService;

public class APIConstants {

    /**
     * OnlineUserSession.signIn sends this with a JSON payload holding "username" and "password".
     */
    public static final String SignInRequest = "account:signIn";
    /**
     * signOut emits this with no payload, and only while the socket is connected.
     */
    public static final String SignOutRequest = "account:signOut";
    public static final String CreateAccountRequest = "account:create";
    public static final String CancelSubscriptionRequest = "account:cancelSubscription";
    public static final String ResubscribeRequest = "account:resubscribe";
    /**
     * CreateAccountPopup.close emits this only when its mustNotifyServerOfCancel flag has been
     * set.
     */
    public static final String CancelAccountCreationRequest = "account:cancelCreation";
    public static final String SendPasswordResetCodeRequest = "account:requestPasswordResetCode";
    public static final String ResetPasswordRequest = "account:resetPassword";
    /**
     * CreateAccountPopup.close removes every handler for this event, along with the
     * email-verification handler.
     */
    public static final String PaymentSuccessEvent = "account:paymentSuccess";
    /**
     * CreateAccountPopup listens for this, shows an error and disposes itself without sending a
     * cancel request back.
     */
    public static final String AccountCreationCancelledEvent = "account:creationCancelled";
    public static final String EmailVerificationSuccessEvent = "account:emailVerificationSuccess";

    public static final String CreateQBankRequest = "qbank:create";
    public static final String RenameQBankRequest = "qbank:rename";
    public static final String DeleteQBankRequest = "qbank:delete";
    public static final String ListAllQBanksRequest = "qbank:listAll";
    public static final String SyncQBankRequest = "qbank:sync";
    public static final String CloseQBankRequest = "qbank:close";
    public static final String UpsertUserToQBankRequest = "qbank:upsertUser";
    public static final String RemoveUserFromQBankRequest = "qbank:removeUser";

    public static final String CreateCategoryRequest = "qbank.categories:create";
    public static final String RenameCategoryRequest = "qbank.categories:rename";
    public static final String DeleteCategoryRequest = "qbank.categories:delete";

    public static final String CreateQuestionRequest = "qbank.questions:create";
    public static final String QuestionUploadCompleteRequest = "qbank.questions:uploadComplete";
    public static final String DeleteQuestionRequest = "qbank.questions:delete";
    public static final String ChangeQuestionCategoryPairingRequest = "qbank.questions:updateCategoryPairing";

    public static final String TransferOwnerRequest = "qbank:transferOwner";

    public static final String QuestionBankUpdateEvent = "qbank:updateEvent";

    public static final String QuestionCreatedEvent = "question:created";
    public static final String QuestionDeletedEvent = "question:deleted";
    public static final String CategoryCreatedEvent = "category:created";
    public static final String CategoryDeletedEvent = "category:deleted";
    public static final String CategoryRenamedEvent = "category:renamed";
    public static final String QuestionCategoryPairingUpdateEvent = "question:categoryPairingUpdated";

    public static final String UserRemovedEvent = "user:removed";
    public static final String UserUpsertedEvent = "user:upserted";

    public static final String QBankRenamedEvent = "qbank:renamed";
    public static final String QBankDeletedEvent = "qbank:deleted";

    public static final String DisconnectReasonEvent = "service:disconnectReason";

    /**
     * The ids run from 1 to 4 in the order the constants are declared.
     */
    public enum UserRole {
        OWNER(1),
        EDITOR(2),
        VIEWER(3),
        NONE(4);

        private final int id;

        UserRole(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Scans all four values in turn, so fromId(2) returns EDITOR. An id with no match, such as
         * 0 or 5, throws IllegalArgumentException rather than falling back to NONE.
         */
        public static UserRole fromId(int id) {
            for (UserRole u : UserRole.values()) {
                if (u.getId() == id) {
                    return u;
                }
            }
            throw new IllegalArgumentException("Invalid UserRole ID: " + id);
        }
    }

}
