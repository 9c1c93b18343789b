package app.captions;

public interface AudioSource {
    void start();

    void stop();

    void release();

    /**
     * Mono samples of the film's audio; the second argument is their sample rate.
     */
    void write(float[] samples, int count);
}
