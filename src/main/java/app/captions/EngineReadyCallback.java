/*
 * Called with no arguments once an engine is ready. If its generation still matches the
 * controller's session id, it marks the captions Listening and records the engine's key in
 * analytics. For the on-device Google engine it also clears the error message, which an earlier
 * on-device failure may have set. A stale callback changes nothing, and every call returns Unit.
 */
package app.captions;

import analytics.Analytics;

import kotlin.jvm.functions.Function0;

public final class EngineReadyCallback implements Function0 {
    public final int generation;

    public final CaptionController controller;

    public final CaptionEngineKind kind;

    public EngineReadyCallback(int generation, CaptionController controller, CaptionEngineKind kind) {
        this.generation = generation;
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (generation == controller.getSessionId()) {
            if (kind == CaptionEngineKind.GoogleOnDevice) {
                controller.getErrorMessage().setValue(null);
            }
            controller.setState(CaptionState.Listening);
            Analytics.INSTANCE.capture("player_live_captions_engine", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("engine", kind.getKey())));
        }
        return kotlin.Unit.INSTANCE;
    }
}
