/*
 * Acts only if its captured generation still equals the engine's current one. Kind 0 then marks
 * the SherpaCaptionEngine not running and reports failure, and any other kind reports readiness.
 * Callbacks from an earlier generation do nothing.
 */
package app.captions;

public final class GenerationCallback implements Runnable {
    public final int kind;

    public final int generation;

    public final SherpaCaptionEngine owner;

    public GenerationCallback(int generation, SherpaCaptionEngine owner, int kind) {
        this.kind = kind;
        this.generation = generation;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (generation == owner.getGeneration()) {
                    owner.setRunning(false);
                    owner.getOnFailure().invoke();
                }
                return;
            default:
                if (generation == owner.getGeneration()) {
                    owner.getOnReady().invoke();
                }
                return;
        }
    }
}
