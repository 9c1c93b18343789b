/*
 * Handles the Uri returned by an activity-result launcher in one of two ways chosen by variant,
 * and does nothing for a null Uri. Variant 0 asks to keep read access to the picked document, then
 * imports it as a subtitle. Any other variant writes the current primary subtitle cues, offset and
 * track to the picked Uri. Both run their work as coroutines on the view model's scope.
 */
package app.player;

import android.content.Intent;
import android.net.Uri;

import com.velnovia.player.player.PlayerActivity;

import java.util.List;

import app.matroska.SubtitleTrack;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class PlayerUriHandler implements androidx.activity.result.ActivityResultCallback<Uri> {
    public final int variant;
    public final PlayerActivity activity;

    public PlayerUriHandler(PlayerActivity playerActivity, int variant) {
        this.variant = variant;
        this.activity = playerActivity;
    }

    @Override
    public final void onActivityResult(Uri uri) {
        switch (this.variant) {
            case 0: {
                if (uri != null) {
                    PlayerViewModel vm = this.activity.getViewModel();
                    try {
                        // The failure is caught, so loading still starts when the grant cannot be
                        // persisted.
                        vm.getApplication().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Throwable e) {
                        // The exception is wrapped into a result object that is then discarded, so
                        // it never propagates past this point.
                        kotlin.ResultKt.createFailure(e);
                    }
                    // Launching on the view model's scope ties the import to the view model's
                    // lifetime rather than to the activity's.
                    BuildersKt.launch(androidx.lifecycle.ViewModelKt.getViewModelScope(vm), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> SubtitleImportJobKt.importSubtitle(vm, uri, continuation));
                }
                return;
            }
            default: {
                if (uri != null) {
                    PlayerViewModel vm = this.activity.getViewModel();
                    List cues = vm.currentPrimaryCues();
                    // The offset is read once as a long, so changing the offset after the Uri
                    // arrives does not affect this save.
                    long offsetMs = vm.getSubtitleOffsetMs().getLongValue();
                    SubtitleTrack track = vm.currentPrimarySubtitle();
                    // With no cues, no save job is launched and the picked Uri is left untouched.
                    if (!cues.isEmpty()) {
                        BuildersKt.launch(androidx.lifecycle.ViewModelKt.getViewModelScope(vm), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new SubtitleSaveJob(vm, offsetMs, cues, track, uri).run(continuation));
                    }
                }
                return;
            }
        }
    }
}
