/*
 * Static helpers around Android picture-in-picture and audio-focus APIs. They enter PiP mode on
 * the player activity and create builders for PiP parameters and audio focus requests.
 */
package app.player;

import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.media.AudioFocusRequest;

import com.velnovia.player.player.PlayerActivity;

public abstract class PictureInPictureHelper {
   public static void enterPictureInPicture(PlayerActivity activity, PictureInPictureParams params) {
      activity.enterPictureInPictureMode(params);
   }

   public static void consumeAction(Object action) {
      // Only checks that the object is a RemoteAction.
      RemoteAction remoteAction = (RemoteAction)action;
   }

   public static PictureInPictureParams.Builder newPipParamsBuilder() {
      return new PictureInPictureParams.Builder();
   }

   /**
    * focusGain goes straight to AudioFocusRequest.Builder, which expects one of the AudioManager
    * focus-gain constants.
    */
   public static AudioFocusRequest.Builder newAudioFocusBuilder(int focusGain) {
      return new AudioFocusRequest.Builder(focusGain);
   }

   public static void doNothing() {
   }
}
