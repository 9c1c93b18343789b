/*
 * Plain mutable holder of two boolean flags and a price value, with no methods; callers set and
 * read the fields directly.
 */
package app.dictionary;

public final class FlagState {
    public boolean isGated;
    public boolean hasGate;
    public g4.p0_2 price;
}
