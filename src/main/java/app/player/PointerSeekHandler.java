/*
 * Pointer input handler that, for a positive seek position, runs GestureDetector.detect with a
 * SeekProgressCollector built from the callback, view model, position and state holder. A position
 * of zero or less skips detection and returns Unit at once.
 */
package app.player;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import core.UnitValue;
import coroutine.SuspendContinuation;
import gestures.GestureDetector;
import kotlin.jvm.functions.Function0;
import pointer.PointerScope;
import runtime.StateHolder;
import suspension.SuspendState;

public final class PointerSeekHandler implements PointerInputEventHandler {
    public final PlayerViewModel scope;
    public final long seekPosition;
    public final Function0 onSeek;
    public final StateHolder flag;

    /**
     * Arguments are stored under other names: startSec in onSeek, endSec in scope and
     * playWhenReady in flag.
     */
    public PointerSeekHandler(long seekPosition, Function0 startSec, PlayerViewModel endSec, StateHolder playWhenReady) {
        this.seekPosition = seekPosition;
        this.onSeek = startSec;
        this.scope = endSec;
        this.flag = playWhenReady;
    }

    @Override
    public final Object invoke(PointerScope p1, SuspendContinuation context) {
        PointerScope pointerScope = p1;
        long position = this.seekPosition;
        UnitValue result = UnitValue.INSTANCE;
        if (position <= 0) {
            return result;
        }
        StateHolder flag = this.flag;
        Function0 onSeek = this.onSeek;
        PlayerViewModel scope = this.scope;
        Object received = GestureDetector.detect(pointerScope, new SeekProgressCollector(onSeek, scope, position, flag, null), context);
        SuspendState coroutineFlag = SuspendState.COROUTINE_SUSPENDED;
        // If detect suspends, its COROUTINE_SUSPENDED marker is passed back unchanged so the
        // coroutine can resume later; otherwise Unit is returned.
        if (received == coroutineFlag) {
            return received;
        }
        return result;
    }
}
