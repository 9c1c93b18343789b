/*
 * Contract for asking whether some node or scope is currently attached.
 */
package app.intstack;

public interface AttachCheck {
    boolean isAttached();
}
