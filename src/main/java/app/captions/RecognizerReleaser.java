/*
 * For kind 1, walks every registered ComposeRootView and reapplies layout bounds to its root; any
 * other kind returns without doing anything.
 */
package app.captions;

import android.os.Build;

import app.focus.ComposeRootView;
import app.focus.RecognizerHolder;

import com.k2fsa.sherpa.onnx.OnlineRecognizer;

public final class RecognizerReleaser implements Runnable {
    public final int kind;

    public RecognizerReleaser(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                refreshLayoutBounds();
                return;
            default:
                return;
        }
    }

    private void onIdle() {
    }

    // Before API 30 the layout-bounds flag is re-read for each root; later only the roots are refreshed.
    private void refreshLayoutBounds() {
        l.A_2 roots = ComposeRootView.roots;
        // The whole pass runs while holding the roots object's lock.
        synchronized (roots) {
            int sdk = Build.VERSION.SDK_INT;
            int index = 0;
            if (sdk < 30) {
                Object[] items = roots.a;
                int size = roots.b;
                while (index < size) {
                    var element = (ComposeRootView) items[index];
                    // The old flag is captured before setShowLayoutBounds so a change can be
                    // detected: applyLayoutBounds runs only when the value from
                    // layoutBoundsEnabled differs from it.
                    boolean showLayoutBounds = element.getShowLayoutBounds();
                    Class rootClass = ComposeRootView.ROOT_CLASS;
                    element.setShowLayoutBounds(RecognizerHolder.layoutBoundsEnabled());
                    if (showLayoutBounds != element.getShowLayoutBounds()) {
                        ComposeRootView.applyLayoutBounds(element.getRoot());
                    }
                    index = index + 1;
                }
            } else {
                Object[] items2 = roots.a;
                int size2 = roots.b;
                while (index < size2) {
                    var element2 = (ComposeRootView) items2[index];
                    // From API 30, every root is reapplied with no flag comparison.
                    ComposeRootView.applyLayoutBounds(element2.getRoot());
                    index = index + 1;
                }
            }
        }
    }
}
