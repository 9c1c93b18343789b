/*
 * Static wrappers that construct or configure Android text-layout objects: line-break config and
 * editor-bounds builders, boring-text measurement, BoringLayout creation, and applying a
 * LineBreakConfig to a StaticLayout builder.
 */
package app.captions;

import android.graphics.text.LineBreakConfig;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.inputmethod.EditorBoundsInfo;

public abstract class TextLayoutFactories {
    public static LineBreakConfig.Builder newLineBreakConfigBuilder() {
        LineBreakConfig.Builder builder;
        builder = new LineBreakConfig.Builder();
        return builder;
    }

    public static BoringLayout.Metrics measureBoring(CharSequence text, TextPaint paint, TextDirectionHeuristic textDir) {
        BoringLayout.Metrics metrics;
        // Returns null when the text cannot be laid out as a single boring line. The null metrics
        // argument makes the framework allocate new metrics, and the true flag turns on fallback
        // line spacing.
        metrics = BoringLayout.isBoring(text, paint, textDir, true, null);
        return metrics;
    }

    public static BoringLayout createBoringLayout(CharSequence text, TextPaint paint, int width, Layout.Alignment align, BoringLayout.Metrics metrics, boolean includeFontPad, TextUtils.TruncateAt ellipsize, int ellipsizedWidth) {
        BoringLayout boringLayout;
        // A spacing multiplier of 1.0 and extra spacing of 0.0 leave line height as measured; the
        // last true matches the fallback-spacing flag used in measureBoring.
        boringLayout = new BoringLayout(text, paint, width, align, 1.0f, 0.0f, metrics, includeFontPad, ellipsize, ellipsizedWidth, true);
        return boringLayout;
    }

    public static EditorBoundsInfo.Builder newEditorBoundsInfoBuilder() {
        EditorBoundsInfo.Builder builder;
        builder = new EditorBoundsInfo.Builder();
        return builder;
    }

    public static void applyLineBreakConfig(StaticLayout.Builder builder, LineBreakConfig config) {
        builder.setLineBreakConfig(config);
        return;
    }
}
