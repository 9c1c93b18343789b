/*
 * Delivers recognized text to the SherpaCaptionEngine's textUpdater, as non-final text for kind 0
 * or final text for any other kind. It does so only while the captured generation equals the
 * engine's current one, so text from an earlier generation is dropped.
 */
package app.captions;

public final class GenerationStringCallback implements Runnable {
    public final int kind;

    public final int generation;

    public final SherpaCaptionEngine owner;

    public final String text;

    public GenerationStringCallback(int generation, SherpaCaptionEngine owner, String text, int kind) {
        this.kind = kind;
        this.generation = generation;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (generation == owner.getGeneration()) {
                    owner.getTextUpdater().invoke(text, false);
                }
                return;
            default:
                if (generation == owner.getGeneration()) {
                    owner.getTextUpdater().invoke(text, true);
                }
                return;
        }
    }
}
