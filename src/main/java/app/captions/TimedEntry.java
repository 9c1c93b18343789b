/*
 * Immutable entry of a timestamp, text and tag; the constructor takes text before tag.
 */
package app.captions;

public final class TimedEntry {
    public final long timestamp;

    public final String tag;

    public final String text;

    public TimedEntry(long timestamp, String text, String tag) {
        this.text = text;
        this.timestamp = timestamp;
        this.tag = tag;
    }
}
