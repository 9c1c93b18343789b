/*
 * Runs a stored action combined with one view model call chosen by variant. Variants 0 and 3 run
 * the action then seek back 10000 ms, 1 and 4 run it then toggle playback, and 2 and 5 run it then
 * seek forward 10000 ms. Variant 6 and any other value reset the view model state before running
 * the action.
 */
package app.player;

import I3.Unit;
import kotlin.jvm.functions.Function0;

// Runs a click action together with the matching player control.
public final class SeekAction implements Function0 {
    public final int variant;
    public final Function0 action;
    public final PlayerViewModel viewModel;

    /**
     * Both constructors store variant, action and view model the same way; only the parameter
     * order at the call site differs.
     */
    public SeekAction(Function0 function0, PlayerViewModel playerViewModel, int i) {
        this.variant = i;
        this.action = function0;
        this.viewModel = playerViewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                this.action.invoke();
                this.viewModel.seekBy(-10000L);
                break;
            case 1:
                this.action.invoke();
                this.viewModel.togglePlayback();
                break;
            case 2:
                this.action.invoke();
                this.viewModel.seekBy(10000L);
                break;
            case 3:
                this.action.invoke();
                this.viewModel.seekBy(-10000L);
                break;
            case 4:
                this.action.invoke();
                this.viewModel.togglePlayback();
                break;
            case 5:
                this.action.invoke();
                this.viewModel.seekBy(10000L);
                break;
            case 6:
                // Here the reset comes before the action, the reverse of the cases above, so the
                // action runs against the already reset state.
                this.viewModel.resetState();
                this.action.invoke();
                break;
            default:
                this.viewModel.resetState();
                this.action.invoke();
                break;
        }
        return Unit.INSTANCE;
    }

    public SeekAction(PlayerViewModel playerViewModel, Function0 function0, int i) {
        this.variant = i;
        this.viewModel = playerViewModel;
        this.action = function0;
    }
}
