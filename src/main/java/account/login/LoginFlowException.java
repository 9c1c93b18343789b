/*
 * Checked exception whose message is kept both in Throwable and in a public final field, so either
 * one gives the same text.
 */
package account.login;

public final class LoginFlowException extends Exception {
    public final String message;

    public LoginFlowException(String message) {
        super(message);
        this.message = message;
    }

    // The int argument is not used.
    public LoginFlowException(String message, int i) {
        super(message);
        this.message = message;
    }
}
