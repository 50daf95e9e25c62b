// Stand-in for the Android Support Library's media NotificationCompat (no reachable registry serves
// it): MediaStyle, handing on to android.app.Notification.MediaStyle.
package android.support.v4.media.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;

public class NotificationCompat {

    public static class MediaStyle {
        public final Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        public PendingIntent cancelButtonIntent;

        public MediaStyle setCancelButtonIntent(PendingIntent intent) {
            cancelButtonIntent = intent;
            return this;
        }

        /** The framework always lets a media notification be dismissed. */
        public MediaStyle setShowCancelButton(boolean show) {
            return this;
        }

        public MediaStyle setShowActionsInCompactView(int... actions) {
            mediaStyle.setShowActionsInCompactView(actions);
            return this;
        }

        public MediaStyle setMediaSession(MediaSession.Token token) {
            mediaStyle.setMediaSession(token);
            return this;
        }
    }
}
