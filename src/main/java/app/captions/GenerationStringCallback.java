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
                var generation2 = this.generation;
                var owner2 = this.owner;
                var text2 = this.text;
                if (generation2 == owner2.getGeneration()) {
                    owner2.getOnListening().invoke(text2, false);
                }
                return;
            default:
                var generation = this.generation;
                var owner = this.owner;
                var text = this.text;
                if (generation == owner.getGeneration()) {
                    owner.getOnListening().invoke(text, true);
                }
                return;
        }
    }
}
