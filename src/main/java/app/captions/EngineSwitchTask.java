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
        var state = this.state;
        if (generation == state.sessionId) {
            CaptionEngineKind googleOnDevice = CaptionEngineKind.GoogleOnDevice;
            if (engine == googleOnDevice) {
                state.errorMessage.setValue(null);
            }
            state.setState(CaptionState.Listening);
            l4.c_2 scope = Analytics.scope;
            Analytics.capture("player_live_captions_engine", J3.z_2.U(new I3.h_2("engine", engine.key)));
        }
        return I3.p_2.a;
    }
}
