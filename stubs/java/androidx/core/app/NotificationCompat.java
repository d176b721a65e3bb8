// Stand-in for AndroidX NotificationCompat: its Builder and BigTextStyle on top of the platform's
// Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {
    public static final String CATEGORY_RECOMMENDATION = Notification.CATEGORY_RECOMMENDATION;
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;
    public static final String CATEGORY_NAVIGATION = Notification.CATEGORY_NAVIGATION;
    public static final String CATEGORY_CALL = Notification.CATEGORY_CALL;
    public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;
    public static final String CATEGORY_ALARM = Notification.CATEGORY_ALARM;
    public static final String CATEGORY_STATUS = Notification.CATEGORY_STATUS;
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_MAX = 2;
    public static final int VISIBILITY_PRIVATE = 0;

    public static class Builder {
        private final Notification.Builder platform;

        public Builder(Context context, String channelId) {
            platform = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) { platform.setSmallIcon(icon); return this; }

        public Builder setColor(int argb) { platform.setColor(argb); return this; }

        public Builder setContentTitle(CharSequence title) { platform.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { platform.setContentText(text); return this; }

        /**
         * Takes only BigTextStyle, whereas AndroidX accepts any NotificationCompat.Style, or null
         * to clear it.
         */
        public Builder setStyle(BigTextStyle style) { platform.setStyle(style.platform); return this; }

        public Builder setContentIntent(PendingIntent intent) { platform.setContentIntent(intent); return this; }

        public Builder setDeleteIntent(PendingIntent intent) { platform.setDeleteIntent(intent); return this; }

        public Builder setAutoCancel(boolean autoCancel) { platform.setAutoCancel(autoCancel); return this; }

        public Builder setOngoing(boolean ongoing) { platform.setOngoing(ongoing); return this; }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { platform.setOnlyAlertOnce(onlyAlertOnce); return this; }

        public Builder setCategory(String category) { platform.setCategory(category); return this; }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) { platform.setPriority(priority); return this; }

        public Builder setVisibility(int visibility) { platform.setVisibility(visibility); return this; }

        public Builder setTimeoutAfter(long durationMs) { platform.setTimeoutAfter(durationMs); return this; }

        public Builder setGroup(String group) { platform.setGroup(group); return this; }

        @SuppressWarnings("deprecation")
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            platform.addAction(icon, title, intent);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) { platform.setSound(sound); return this; }

        @SuppressWarnings("deprecation")
        public Builder setVibrate(long[] pattern) { platform.setVibrate(pattern); return this; }

        public Notification build() { return platform.build(); }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle platform = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) { platform.bigText(text); return this; }
    }
}
