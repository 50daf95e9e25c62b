// Stand-in for the Android Support Library's NotificationCompat (no reachable registry serves it):
// only the Builder members the app calls, handing on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class NotificationCompat {

    public static class Builder {
        /**
         * Holds framework Notification.Action objects, whereas the library's public mActions list
         * holds NotificationCompat.Action objects.
         */
        public ArrayList<Notification.Action> mActions = new ArrayList<>();
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // The framework constructor that takes a channel ID exists only from API level 26, so
            // this stub needs that level, unlike the library's Builder, which also runs on older
            // releases.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mActions.add(new Notification.Action.Builder(icon, title, intent).build());
            return this;
        }

        /** The cancel button's intent is sent when the notification is dismissed. */
        public Builder setStyle(android.support.v4.media.app.NotificationCompat.MediaStyle style) {
            builder.setStyle(style.mediaStyle).setDeleteIntent(style.cancelButtonIntent);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentInfo(CharSequence info) {
            builder.setContentInfo(info);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Notification build() {
            return builder.setActions(mActions.toArray(new Notification.Action[0])).build();
        }
    }
}
