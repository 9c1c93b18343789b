/*
 * Contract for an object that can be told to invalidate itself.
 */
package app.intstack;

public interface Invalidatable {
    void invalidate();
}
