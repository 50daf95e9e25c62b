// Stand-in for the Android Support Library's MediaSessionCompat (no reachable registry serves it),
// handing on to android.media.session.MediaSession.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;

public class MediaSessionCompat {
    public static final int FLAG_HANDLES_MEDIA_BUTTONS = 1;
    public static final int FLAG_HANDLES_TRANSPORT_CONTROLS = 2;
    public static final int FLAG_HANDLES_QUEUE_COMMANDS = 4;

    private final MediaSession session;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    public void setFlags(int flags) {
        session.setFlags(flags);
    }

    public MediaSession.Token getSessionToken() {
        return session.getSessionToken();
    }

    public void setPlaybackState(PlaybackStateCompat state) {
        session.setPlaybackState(state.playbackState);
    }
}
