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
                var generation2 = this.generation;
                var owner2 = this.owner;
                if (generation2 == owner2.getGeneration()) {
                    owner2.setRunning(false);
                    owner2.getOnFailure().invoke();
                }
                return;
            default:
                var generation = this.generation;
                var owner = this.owner;
                if (generation == owner.getGeneration()) {
                    owner.getOnResult().invoke();
                }
                return;
        }
    }
}
