/*
 * Builds and posts push notifications. showRichNotification is the entry point: it downloads an
 * optional large icon and big picture over HTTP on the calling thread, then posts a big-picture
 * notification. If no picture URL is valid or the picture download fails, it hands off to
 * showBasicNotification, which posts a big-text one. Both paths attach a delete intent that
 * broadcasts the dismissal, with the message id, to NotificationActionsReceiver. Both also turn
 * the date string into the notification timestamp through parseTimeMillis. isAppInBackground is a
 * separate static check of whether this package is in the foreground.
 */
package com.melnovik.tamilfm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

final class NotificationHelper {

    private final Context context;

    NotificationHelper(final Context context) {
        this.context = context;
    }

    /**
     * Fetches the URL and decodes the response body. Returns null when the URL is malformed, the
     * connection fails, or BitmapFactory cannot decode the stream. MalformedURLException is an
     * IOException, so it lands in the same catch.
     */
    private static Bitmap downloadBitmap(final String url) {
        try {
            URL realUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try {
                return BitmapFactory.decodeStream(connection.getInputStream());
            } finally {
                // Runs after decoding ends, whether decoding returned or threw, so the connection
                // is released either way.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fallback big-text notification. bigIcon may be null, and then no large icon is shown.
     */
    private void showBasicNotification(final int id, final String title, final String body, final String dateString, final PendingIntent pendingIntent, final Bitmap bigIcon) {
        final Intent intentDismiss = new Intent(context, NotificationActionsReceiver.class);
        intentDismiss.putExtra("USER_ACTION", "COM.MELNOVIK.TAMILFM.FCM_NOTIFICATION_DISMISSED");
        intentDismiss.putExtra("ID", id);
        // Request code 1 with FLAG_CANCEL_CURRENT cancels the earlier basic dismiss intent, so only
        // the newest one, carrying this id, stays valid. Rich notifications use request code 2.
        final PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(context, 1, intentDismiss,
                PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder notification  = new NotificationCompat.Builder(context, "DEFAULT_CHANNEL");

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        NotificationCompat.Builder builder = notification
                .setTicker(title)
                .setContentText(body);
        builder.setAutoCancel(true);
        builder = builder.setContentTitle(title);
        builder.setContentIntent(pendingIntent);
        // dateString must be epoch milliseconds written as decimal digits. Anything else makes
        // parseTimeMillis throw NumberFormatException before the notification is built.
        builder = builder
                .setDeleteIntent(pendingIntentDismiss)
                .setStyle(style)
                .setWhen(parseTimeMillis(dateString))
                .setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(bigIcon);
        builder.setColor(context.getResources().getColor(R.color.colorAccent));
        Notification built = builder.build();

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts under the fixed id 100, not the message id, so each basic notification replaces
        // the previous basic one, while a rich one (id 101) can sit beside it.
        manager.notify(100, built);
    }

    /**
     * Returns false as soon as this package is found in the foreground, and true otherwise.
     */
    public static boolean isAppInBackground(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // A process can host several packages, so pkgList is scanned for this app's
                    // package name.
                    for (String activeProcess : appProcess.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Below Lollipop only the top activity of the most recent task decides; the app counts
            // as foreground when that activity belongs to this package.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
            String topActivityPackageName =  foregroundTaskInfo.topActivity.getPackageName();
            if (topActivityPackageName.equals(context.getPackageName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects plain decimal digits; Long.parseLong throws NumberFormatException on null or on any
     * other text.
     */
    private static long parseTimeMillis(final String inputDate) {
        return Long.parseLong(inputDate);
    }

    /**
     * Does nothing for a null or empty body. Each URL must be longer than 4 characters and match
     * Patterns.WEB_URL before a download is tried. The icon is fetched first so that either path
     * can use it, including the basic fallback.
     */
    public final void showRichNotification(final int id, final String title, final String body, final String dateString, final PendingIntent pendingIntent, final String bigImage, final String bigIconUrl) {
        if (TextUtils.isEmpty(body))
            return;
        Bitmap bigIcon = null;
        if (bigIconUrl != null && bigIconUrl.length() > 4 && Patterns.WEB_URL.matcher(bigIconUrl).matches()) {
            bigIcon = downloadBitmap(bigIconUrl);
        }
        if (bigImage != null && bigImage.length() > 4 && Patterns.WEB_URL.matcher(bigImage).matches()) {
            Bitmap image = downloadBitmap(bigImage);
            if (image != null) {
                final Intent intentDismiss = new Intent(context, NotificationActionsReceiver.class);
                intentDismiss.putExtra("USER_ACTION", "COM.MELNOVIK.TAMILFM.FCM_NOTIFICATION_DISMISSED");
                intentDismiss.putExtra("ID", id);
                // This dismiss intent uses its own request code, so FLAG_CANCEL_CURRENT replaces
                // only the previous rich dismiss intent.
                final PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(context, 2, intentDismiss,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                final NotificationCompat.Builder notification  = new NotificationCompat.Builder(context, "DEFAULT_CHANNEL");
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setBigContentTitle(title);
                // The expanded summary strips HTML markup from body, while setContentText below
                // keeps the raw body for the collapsed view.
                style.setSummaryText(Html.fromHtml(body).toString());
                style.bigPicture(image);
                NotificationCompat.Builder builder = notification
                        .setTicker(title);
                builder.setAutoCancel(true);
                builder = builder.setContentTitle(title);
                builder.setContentIntent(pendingIntent);
                builder = builder
                        .setDeleteIntent(pendingIntentDismiss)
                        .setStyle(style)
                        .setWhen(parseTimeMillis(dateString))
                        .setSmallIcon(R.drawable.ic_notification);
                builder.setLargeIcon(bigIcon);
                builder.setColor(context.getResources().getColor(R.color.colorAccent));
                Notification built = builder.setContentText(body).build();
                final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 101 keeps rich notifications apart from basic ones; each new rich
                // notification replaces the last rich one.
                manager.notify(101, built);
            } else
                showBasicNotification(id, title, body, dateString, pendingIntent, bigIcon);
        } else
            showBasicNotification(id, title, body, dateString, pendingIntent, bigIcon);
    }
}
