/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed registration token is stored in the
 * shared static ITX.regId field, and an incoming message whose data map is not empty is written to
 * the debug log. On API 26 and above, the constructor builds a high-importance notification
 * channel and keeps it in a static field. The static notification builder registers that channel
 * before it posts an alert. The alert opens PushActivity with the alarm details packed into the
 * intent's data URI.
 */
package com.melsalix.nviewer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.activities.PushActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {

    public GCMIntentService() {
        // Notification channels exist only from API 26, so on older SDKs nothing is created and
        // the static channel field stays null.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("Sequrinet push-alarm channel");
        }
    }

    private Map<String, JSONObject> msgMap = new LinkedHashMap<String, JSONObject>();
    public static final String SENDER_ID = "YOUR_SENDER_ID";

    // Notification 객체 정의
    private static final String CHANNEL_ID = "SEQURINET_NOTIFICATION";
    private static final String CHANNEL_NAME = "SEQURINET_NOTIFICATION_CHANNEL";
    /**
     * The field is static, so it is shared with the static generateNotification, and each new
     * service instance replaces it with a fresh channel that has the same id.
     */
    private static NotificationChannel notificationChannel;

    @Override
    public void onNewToken(String s) {
        // The token is only kept in memory in this static field; nothing here persists it or sends
        // it anywhere.
        ITX.regId = s;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is examined, so a message that carries only a notification payload
        // and an empty data map produces no log line.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FCM TEST", "Message data payload: " + remoteMessage.getData());
        }
    }

    private static void generateNotification(Context context, final String message, final String uid, final int channel, final int timestamp, final String url, final int httpport, final int rtspport, final String inputmode, final int camidx, final int msgindex) {
        final long when = System.currentTimeMillis();
        final int icon = (Build.VERSION.SDK_INT >= 21) ? R.drawable.whiteicon : R.drawable.icon;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            // This reads the channel that the constructor created, so on API 26 and above at least
            // one GCMIntentService must have been constructed in this process. Registering an
            // existing channel id again only updates its name and description.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        String title = context.getString(R.string.app_name);

        // Every alarm parameter is packed into the query string so PushActivity can read it back
        // from the intent data. The values are appended as they are, without URL encoding.
        final String iurl = "http://192.168.0.0/test?id=" + uid + "&ch=" + channel + "&timestamp=" + timestamp + "&url=" + url + "&httpport=" + httpport + "&rtspport=" + rtspport + "&inputmode=" + inputmode + "&camidx=" + camidx + "&msgidx=" + msgindex;
        Intent notificationIntent = new Intent(context, PushActivity.class);

        notificationIntent.setData(Uri.parse(iurl));
        notificationIntent.setAction("sequrinet");
        // With CLEAR_TOP and SINGLE_TOP, a PushActivity already at the top is reused and receives
        // the intent through onNewIntent instead of a new copy being stacked.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // A fixed notification id of 0 means each new alert replaces the previous one instead of
        // adding another entry.
        notificationManager.notify(0,
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setSmallIcon(icon)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setWhen(when)
                        .setContentIntent(intent)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(message)
                        .build());
    }
}
