package account.login;

public final class LoginFlowException extends Exception {
    /**
     * Holds the same text passed to the superclass, for direct reads.
     */
    public final String message;

    public LoginFlowException(String str) {
        super(str);
        this.message = str;
    }

    // The int argument is not used.
    public LoginFlowException(String str, int i) {
        super(str);
        this.message = str;
    }
}
