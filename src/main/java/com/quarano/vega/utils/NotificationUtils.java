/*
 * Creates Android notification channels with a red light colour and configurable lights, vibration
 * and badge, and registers them with the manager.
 */
package com.quarano.vega.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;

public class NotificationUtils {
    public static NotificationChannel initChannel(NotificationManager nm, String id, CharSequence name, int importance, String description, boolean enableLight, boolean enableVibration, boolean canShowBadge) {
        // An empty pattern means no custom vibration pattern is set.
        return initChannel(nm, id, name, importance, description, enableLight, enableVibration, canShowBadge, new long[0]);
    }

    public static NotificationChannel initChannel(NotificationManager nm, String id, CharSequence name, int importance, String description, boolean enableLight, boolean enableVibration, boolean canShowBadge, long[] vibrationPattern) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(enableLight);
        channel.setLightColor(Color.RED);
        if (vibrationPattern != null && vibrationPattern.length > 0) {
            channel.setVibrationPattern(vibrationPattern);
        }
        // Called after the pattern so this flag wins, since setting a non-empty pattern also turns
        // vibration on.
        channel.enableVibration(enableVibration);
        channel.setShowBadge(canShowBadge);
        // For an id that already exists, the system keeps most of the existing channel's settings
        // instead of applying these.
        nm.createNotificationChannel(channel);
        return channel;
    }
}
