/*
 * Holds a float sample array together with its sample rate, storing both exactly as passed.
 */
package app.captions;

public final class AudioFrame {
    public final float[] samples;

    public final int sampleRate;

    public AudioFrame(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }
}
