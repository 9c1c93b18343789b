package app.player;

import android.net.Uri;

import com.velnovia.player.player.PlayerActivity;

import java.util.List;

import app.matroska.SubtitleTrack;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * One callback serves two result launchers. Variant 0 loads a picked media Uri; any other variant
 * saves the embedded subtitle tracks to the picked Uri.
 */
public final class PlayerUriHandler implements androidx.activity.result.ActivityResultCallback<Uri> {
    public final int variant;
    public final PlayerActivity activity;

    public PlayerUriHandler(PlayerActivity playerActivity, int i) {
        this.variant = i;
        this.activity = playerActivity;
    }

    @Override
    public final void onActivityResult(Uri obj) {
        int variant = this.variant;
        PlayerActivity playerActivity = this.activity;
        switch (variant) {
            case 0: {
                Uri uri = (Uri) obj;
                // A null Uri means nothing was picked, so nothing happens.
                if (uri != null) {
                    PlayerViewModel vm = playerActivity.getViewModel();
                    try {
                        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION. The failure is caught, so
                        // loading still starts when the grant cannot be persisted.
                        vm.getApplication().getContentResolver().takePersistableUriPermission(uri, 1);
                    } catch (Throwable e) {
                        kotlin.ResultKt.createFailure(e);
                    }
                    BuildersKt.launch(androidx.lifecycle.ViewModelKt.getViewModelScope(vm), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> SubtitleImportJobKt.importSubtitle(vm, uri, continuation));
                }
                return;
            }
            default: {
                Uri uri = (Uri) obj;
                if (uri != null) {
                    PlayerViewModel vm = playerActivity.getViewModel();
                    List embeddedTracks = vm.currentPrimaryCues();
                    long offsetMs = vm.getSubtitleOffsetMs().getLongValue();
                    SubtitleTrack active = vm.currentPrimarySubtitle();
                    // With no embedded tracks, no save job is launched and the picked Uri is left
                    // untouched.
                    if (!embeddedTracks.isEmpty()) {
                        BuildersKt.launch(androidx.lifecycle.ViewModelKt.getViewModelScope(vm), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new SubtitleSaveJob(vm, offsetMs, embeddedTracks, active, uri).run(continuation));
                    }
                }
                return;
            }
        }
    }
}
