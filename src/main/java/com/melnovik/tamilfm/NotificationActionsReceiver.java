/*
 * Handles taps and dismissals of pushed notifications by switching on the USER_ACTION extra. The
 * process action opens the url extra in a viewer activity and reports the open. A dismissal is
 * reported through apiClient and logged as NotificationDismiss. Any other action does nothing.
 */
package com.melnovik.tamilfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NotificationActionsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String userAction = intent.getStringExtra("USER_ACTION");
        int fcm_id=intent.getIntExtra("ID",0);
        // USER_ACTION must be present, because equals is called on it.
        if(userAction.equals("COM.MELNOVIK.TAMILFM.FCM_PROCESS_NOTIFICATION")){
            String url = intent.getStringExtra("url");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // NEW_TASK is required when an activity is started from a receiver's context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(i);
            UApp.getInstance().sendNotificationOpen(fcm_id);
        } else if(userAction.equals("COM.MELNOVIK.TAMILFM.FCM_NOTIFICATION_DISMISSED")) {
            UApp.getInstance().apiClient.fcmMessageDismiss(UApp.getInstance().getUniqueId() ,   fcm_id).clone().enqueue(new UApp.DefaultCallback());

            Bundle params = new Bundle();
            params.putInt("item_id", fcm_id);
            UApp.getInstance().logEvent("NotificationDismiss",params);
        }
    }
}
