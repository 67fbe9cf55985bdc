/*
 * Posts status-bar notifications that open a given Activity class when tapped. The full
 * DisplayNotificationMessage builds the notification and an Intent carrying the caller's string
 * extras, wraps it in a PendingIntent, and passes both to DisplayNotification, which fills in
 * title and text and posts them under notifId. A shorter overload fills in defaults for quick
 * messages.
 */
package com.belsarex.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belsarex.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class NotificationsHandler {
    public static void DisplayNotificationMessage(
            String topMessage,
            String message,
            boolean cancelImmediately,
            Context ctx,
            Class<?> intentObject,
            int notifId,
            HashMap<String,String> extras){

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();

        // The message is also the ticker text shown when the notification arrives.
        final Notification notification = new Notification(R.drawable.cloud0, message, when);
        final Intent selectIntent = new Intent(ctx, intentObject);
        // Each map entry becomes a string extra on the Intent; a null or empty map adds none.
        if(extras != null && extras.size() > 0){
            Iterator<Map.Entry<String, String>> it = extras.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                selectIntent.putExtra(pairs.getKey(), pairs.getValue());
            }
        }
        // The notification id is the request code, so each notification keeps its own extras;
        // FLAG_UPDATE_CURRENT gives a notification posted again under its id the newest extras.
        final PendingIntent pending = PendingIntent.getActivity(ctx, notifId, selectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        DisplayNotification(notification, pending, nm, topMessage, message, ctx, notifId);
        // When set, the notification is removed right after it is posted.
        if (cancelImmediately) {
            nm.cancel(notifId);
        }
    }

    /**
     * Passes message as the title and "" as the ticker and text, targets Object.class, and always
     * uses id 1, so each call replaces the previous one.
     */
    public static void DisplayNotificationMessage(
            String message,
            boolean cancelImmediately,
            Context ctx){
        DisplayNotificationMessage(message, "", cancelImmediately, ctx, Object.class, 1, null);
    }

    public static void DisplayNotification(
            Notification notification,
            PendingIntent contentIntent,
            NotificationManager mNotificationManager,
            CharSequence contentTitle,
            CharSequence contentText,
            Context context,
            int notifId){
        // Any null argument makes the method return without posting; an empty string is not null
        // and passes.
        if(notification == null || contentIntent == null || mNotificationManager == null || contentTitle == null || contentText == null || context == null) return;
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting again under the same notifId replaces the notification already shown.
        mNotificationManager.notify(notifId, notification);
    }
}
