package app.captions;

public final class AudioFrame {
    public final float[] samples;

    public final int count;

    public AudioFrame(float[] samples, int count) {
        this.samples = samples;
        this.count = count;
    }
}
