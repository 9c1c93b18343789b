/*
 * Static one-call wrappers around Android framework builders for media track metrics, playback
 * metrics, scroll capture and text selection. Each apply or enable method sets one property on the
 * builder it is given and returns nothing, so the caller keeps building on the same object.
 * createScrollCaptureTarget instead constructs and returns a new ScrollCaptureTarget.
 */
package app.captions;

import android.graphics.Point;
import android.graphics.Rect;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;
import android.view.ScrollCaptureCallback;
import android.view.ScrollCaptureTarget;
import android.view.textclassifier.TextSelection;

import app.focus.ComposeRootView;

public abstract class MetricsBuilders {
    /**
     * Width, height, bitrate and channel count pass through with no range checks; the framework
     * builder receives them unchanged.
     */
    public static void applyWidth(TrackChangeEvent.Builder builder, int width) {
        builder.setWidth(width);
        return;
    }

    public static void applyCodecName(TrackChangeEvent.Builder builder, String codecName) {
        builder.setCodecName(codecName);
        return;
    }

    public static void applyHeight(TrackChangeEvent.Builder builder, int height) {
        builder.setHeight(height);
        return;
    }

    public static void applyChannelCount(TrackChangeEvent.Builder builder, int channelCount) {
        builder.setChannelCount(channelCount);
        return;
    }

    /**
     * The compose root view becomes the capture target's view; rect, point and callback pass
     * through unchanged.
     */
    public static ScrollCaptureTarget createScrollCaptureTarget(ComposeRootView composeRootView, Rect rect, Point point, ScrollCaptureCallback scrollCaptureCallback) {
        ScrollCaptureTarget scrollCaptureTarget;
        scrollCaptureTarget = new ScrollCaptureTarget(composeRootView, rect, point, scrollCaptureCallback);
        return scrollCaptureTarget;
    }

    /**
     * The only setter here that targets PlaybackMetrics.Builder rather than
     * TrackChangeEvent.Builder.
     */
    public static void applyDrmType(PlaybackMetrics.Builder builder, int drmType) {
        builder.setDrmType(drmType);
        return;
    }

    public static void applyTrackChangeReason(TrackChangeEvent.Builder builder, int reason) {
        builder.setTrackChangeReason(reason);
        return;
    }

    public static void applyContainerMimeType(TrackChangeEvent.Builder builder, String containerMimeType) {
        builder.setContainerMimeType(containerMimeType);
        return;
    }

    /**
     * Always sets the flag to true; nothing here clears it.
     */
    public static void enableTextClassification(TextSelection.Request.Builder request) {
        request.setIncludeTextClassification(true);
        return;
    }

    public static void applyBitrate(TrackChangeEvent.Builder builder, int bitRate) {
        builder.setBitrate(bitRate);
        return;
    }

    public static void applySampleMimeType(TrackChangeEvent.Builder builder, String sampleMimeType) {
        builder.setSampleMimeType(sampleMimeType);
        return;
    }
}
