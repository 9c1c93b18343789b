/*
 * A caption engine's contract: start, stop, flush, and mono film audio pushed in as chunks.
 */
package app.captions;

public interface LiveCaptionEngine {
    void start();

    void stop();

    void flush();

    /**
     * Mono samples of the film's audio; the second argument is their sample rate.
     */
    void write(float[] samples, int sampleRate);
}
