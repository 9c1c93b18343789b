/*
 * Abstract checked exception whose only behavior is to hand its message to Exception.
 */
package app.dictionary;

public abstract class FailureException extends Exception {

    public FailureException(String message) {
        super(message);
    }
}
