package app.captions;

import analytics.Analytics;

import kotlin.jvm.functions.Function0;

public final class EngineSwitchTask implements Function0 {
    public final int generation;

    public final CaptionController state;

    public final CaptionEngineKind engine;

    public EngineSwitchTask(int generation, CaptionController state, CaptionEngineKind engine) {
        this.generation = generation;
        this.state = state;
        this.engine = engine;
    }

    @Override
    public final Object invoke() {
        if (generation == state.getSessionId()) {
            if (engine == CaptionEngineKind.GoogleOnDevice) {
                state.getErrorMessage().setValue(null);
            }
            state.setState(CaptionState.Listening);
            Analytics.INSTANCE.capture("player_live_captions_engine", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("engine", engine.getKey())));
        }
        return kotlin.Unit.INSTANCE;
    }
}
