/*
 * Function with no parameters that holds a list, a flag, a FlagState, a WordKind handler, a scope
 * and two state holders. Each invoke forwards all seven to triggerBubble and returns Unit.
 */
package app.dictionary;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Lambda that passes its captured state on to {@link MoodAnimationKt#triggerBubble}.
 */
public final class SetupLambda implements Function0 {
    public final List items;
    public final boolean enabled;
    public final FlagState config;
    public final WordKind handler;
    public final g4.y_2 scope;
    public final T.a0_2 fontStyle;
    public final T.b0_2 textStyle;

    /**
     * The constructor takes the arguments in the same order triggerBubble uses. The list is passed
     * last here even though it is declared first.
     */
    public SetupLambda(boolean enabled, FlagState config, WordKind handler,
                       g4.y_2 scope, T.a0_2 fontStyle,
                       T.b0_2 textStyle, List items) {
        this.enabled = enabled;
        this.config = config;
        this.handler = handler;
        this.scope = scope;
        this.fontStyle = fontStyle;
        this.textStyle = textStyle;
        this.items = items;
    }

    @Override
    public final Object invoke() {
        // The fields are final, so every invoke passes the same objects. Any changes made inside
        // the list or the holders between calls are what triggerBubble receives.
        T.b0_2 mutableState = this.textStyle;
        List result = this.items;
        MoodAnimationKt.triggerBubble(
                enabled, config, handler, scope, fontStyle,
                mutableState, result);
        return I3.p_2.a;
    }
}
