// Stand-in for the Android Support Library's PlaybackStateCompat (no reachable registry serves it):
// it holds an android.media.session.PlaybackState.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public class PlaybackStateCompat {
    final PlaybackState playbackState;

    private PlaybackStateCompat(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    public static PlaybackStateCompat fromPlaybackState(Object playbackState) {
        // The library returns null for null; this stub wraps it.
        return new PlaybackStateCompat((PlaybackState) playbackState);
    }
}
