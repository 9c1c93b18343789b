package app.captions;

public interface AudioSource {
    void start();

    void stop();

    void release();

    /**
     * The count travels with the array and is not derived from its length.
     */
    void write(float[] samples, int count);
}
