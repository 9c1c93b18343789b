package app.captions;

/**
 * count is stored as given and is not checked against samples.length.
 */
public final class AudioChunk {
    public final float[] samples;

    public final int count;

    public AudioChunk(float[] samples, int count) {
        this.samples = samples;
        this.count = count;
    }
}
