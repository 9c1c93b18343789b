package app.captions;

/** Mono samples of the film's audio and their sample rate. */
public final class AudioChunk {
    public final float[] samples;

    public final int sampleRate;

    public AudioChunk(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }
}
