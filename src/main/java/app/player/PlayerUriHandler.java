package app.player;

import android.net.Uri;

import com.velnovia.player.player.PlayerActivity;

import java.util.List;

import app.compose.lambdas.PlayerTask;
import app.matroska.SubtitleConfig;

/**
 * One callback serves two result launchers. Variant 0 loads a picked media Uri; any other variant
 * saves the embedded subtitle tracks to the picked Uri.
 */
public final class PlayerUriHandler implements f.ActivityResultCallback {
    public final int variant;
    public final PlayerActivity activity;

    public PlayerUriHandler(PlayerActivity playerActivity, int i) {
        this.variant = i;
        this.activity = playerActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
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
                        vm.application.getContentResolver().takePersistableUriPermission(uri, 1);
                    } catch (Throwable e) {
                        Y3.a_2.createFailure(e);
                    }
                    g4.A_2.s(androidx.lifecycle.K_2.getViewModelScope(vm), null, new PlayerTask(vm, uri, null, 1), 3);
                }
                return;
            }
            default: {
                Uri uri = (Uri) obj;
                if (uri != null) {
                    PlayerViewModel vm = playerActivity.getViewModel();
                    List embeddedTracks = vm.getEmbeddedTracks();
                    long offsetMs = vm.seekOffsetMs.g();
                    SubtitleConfig active = vm.getPrimarySubtitle();
                    // With no embedded tracks, no save job is launched and the picked Uri is left
                    // untouched.
                    if (!embeddedTracks.isEmpty()) {
                        g4.A_2.s(androidx.lifecycle.K_2.getViewModelScope(vm), null, new SubtitleSaveJob(vm, offsetMs, embeddedTracks, active, uri, null), 3);
                    }
                }
                return;
            }
        }
    }
}
