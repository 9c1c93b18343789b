package app.dictionary;

/**
 * A name paired with raw byte content.
 */
public final class NamedBytes {
    public final String name;
    public final byte[] bytes;

    public NamedBytes(String name, byte[] bytes) {
        // Both references are stored as given; no copy of the byte array is made.
        this.name = name;
        this.bytes = bytes;
    }
}
