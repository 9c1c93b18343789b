package app.captions;

/**
 * count is the sample rate of samples (as AudioFrame's).
 */
public final class AudioChunk {
    public final float[] samples;

    public final int count;

    public AudioChunk(float[] samples, int count) {
        this.samples = samples;
        this.count = count;
    }
}
