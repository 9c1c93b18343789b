/*
 * Static wrappers around Android text and window calls. Three of them build new classification,
 * classification-context and selection request builders from their arguments. One turns on
 * fallback line spacing for a StaticLayout builder, and two set the display cutout mode on window
 * layout params in place. The noOp methods have empty bodies.
 */
package app.captions;

import android.text.StaticLayout;
import android.view.WindowManager;
import android.view.textclassifier.TextClassification;
import android.view.textclassifier.TextClassificationContext;
import android.view.textclassifier.TextSelection;

public abstract class TextFactories {
    public static void noOpFirst() {
        return;
    }

    public static void setCutoutModeAlways(WindowManager.LayoutParams layoutParams) {
        // 3 is WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, which lets the
        // window extend into cutouts on every edge.
        layoutParams.layoutInDisplayCutoutMode = 3;
        return;
    }

    public static void noOpSecond() {
        return;
    }

    public static TextClassification.Request.Builder createClassificationRequestBuilder(CharSequence text, int startIndex, int endIndex) {
        TextClassification.Request.Builder builder;
        builder = new TextClassification.Request.Builder(text, startIndex, endIndex);
        return builder;
    }

    public static TextClassificationContext.Builder createClassificationContextBuilder(String widgetType, String mimeType) {
        TextClassificationContext.Builder builder;
        builder = new TextClassificationContext.Builder(widgetType, mimeType);
        return builder;
    }

    public static TextSelection.Request.Builder createSelectionRequestBuilder(CharSequence text, int startIndex, int endIndex) {
        TextSelection.Request.Builder builder;
        builder = new TextSelection.Request.Builder(text, startIndex, endIndex);
        return builder;
    }

    public static void noOpThird() {
        return;
    }

    public static void enableFallbackLineSpacing(StaticLayout.Builder builder) {
        builder.setUseLineSpacingFromFallbacks(true);
        return;
    }

    public static void setCutoutModeShortEdges(WindowManager.LayoutParams layoutParams) {
        // 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, which allows cutout use only on the
        // short edges.
        layoutParams.layoutInDisplayCutoutMode = 1;
        return;
    }
}
