/*
 * Turns a Firebase data message into a tappable system notification. The payload is nested JSON
 * text: "gcm" holds "data" and "alert" as strings, and "data" holds "message" as a string, so each
 * level is parsed again. The text comes from a string resource named by "loc-key", with values
 * from "params" filled in, or else from the alert body. The tap opens PushActivity with a URI
 * built from the message fields and the channel number that ConvertLogChannel computes. Any
 * missing field or bad JSON stops processing, and no notification is posted.
 */
package com.melsalix.nviewer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melsalix.nviewer.activities.PushActivity
import com.melsalix.nviewer.view.ConvertLogChannel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class pushMessageService: FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        Log.d(TAG, "From: ${remoteMessage!!.from!!}")

        // Only a data payload leads to a notification; a notification payload is just logged
        // below.
        if (remoteMessage.data.size > 0) {
            Log.d(TAG, "Message data payload(pms): " + remoteMessage.getData())

            try {

                val remoteMsg:JSONObject = JSONObject(remoteMessage.data)

                val gcm:JSONObject = JSONObject(remoteMsg.getString("gcm"))
                val data:JSONObject = JSONObject(gcm.getString("data"))
                val alert:JSONObject = JSONObject(gcm.getString("alert"))

                val dataMsg:JSONObject = JSONObject(data.getString("message"))
                val params:JSONArray = JSONArray(dataMsg.getString("params"))

                val locKey: String = alert.getString("loc-key")
                val msgIdx : Int = data.getInt("msgIdx")

                val ivurl:String = dataMsg.getString("url")
                val ivhttpport:Int = dataMsg.getInt("httpport")
                val ivrtspport:Int = dataMsg.getInt("rtspport")
                val mac:String = dataMsg.getString("mac")
                val type:String = dataMsg.getString("type")
                val timestamp:Int = dataMsg.getInt("unixtimestamp")
                // Channel number derived from "params" and "type"; it is used in the URI and
                // sometimes in the text.
                val channel:Int = ConvertLogChannel().getLogChannel(dataMsg)
                // PushActivity reads these query parameters from the intent data.
                val url =
                Uri.parse("http://192.168.0.0/test?id=$mac&ch=$channel&timestamp=$timestamp&url=$ivurl&httpport=$ivhttpport&rtspport=$ivrtspport&inputmode=m&camidx=-1&msgidx=$msgIdx")


                var message:String?
                val resID: Int = resources.getIdentifier(locKey, "string", packageName)
                // A resource template is used only for 7-character keys containing "log" that
                // exist as resources; otherwise the alert body is shown.
                if(locKey.contains("log") && locKey.length == 7 && resID != 0){

                    message = getString(resID)

                    // Templates without %s or %d are shown unchanged.
                    if(message.contains("%s") || message.contains("%d")){
                        if(params.length() >= 1 && message.contains("%")){
                            var msg:String = ""
                            val first_val = params.get(0) // "%[0]s" 전의 문자열 none일 수도 있음
                            // The text is split around placeholders; the +2 assumes each
                            // placeholder is exactly two characters, such as %s or %d.
                            val sentence_one:String = message.substring(0, message.indexOf("%"))
                            val sentence = message.substring(message.indexOf("%")+2) // "%[1]s" 후의 문자열 본 문장

                            // Example: template "Cam %s at %d" with params ["A", 3] gives
                            // sentence_one "Cam ", mid_sentence " at ", end_sentence "", so the
                            // result is "Cam A at 3".
                            if(params.length() >= 2 && sentence.contains("%")){
                                val mid_sentence = sentence.substring(0, sentence.indexOf("%"))
                                val end_sentence = sentence.substring(sentence.indexOf("%")+2)
                                val second_val = params.getString(1)

                                msg = sentence_one + first_val.toString() + mid_sentence + second_val + end_sentence

                            }else{
                                // With one parameter or one placeholder, the channel number fills
                                // the placeholder instead of the first parameter.
                                msg = sentence_one + channel + sentence
                            }

                            message = msg

                        }

                    }

                } else {
                    message = alert.getString("body")
                }

                var notification_icon: Int = R.drawable.icon
                // The current wall-clock time in milliseconds becomes the notification's displayed
                // time.
                var notification_id = System.currentTimeMillis()
                val appName: String = getString(R.string.app_name)

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    notification_icon = R.drawable.whiteicon
                }
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // android api 26 이상부터 Notification Channel 생성 필요함.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Calling this again with the same ID does not create a second channel.
                    manager.createNotificationChannel(
                        NotificationChannel(
                            CHANNEL_ID,
                            CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_HIGH
                        )
                    )
                }
                var intent = Intent(this, PushActivity::class.java)
                intent.action = "sequrinet"
                intent.data = url
                // If PushActivity is already on top, it receives this intent through onNewIntent
                // rather than being recreated.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)  // 위에서 생성한 Intent 를 실행시키는 Pending Intent 를 생성(Notification 이 터치되려면 실생시킬 Intent 를 Pending Intent 에 연결해야 함)
                val notification = NotificationCompat.Builder(this, CHANNEL_ID)  // Notification.Builder 로 Notification 객체를 생성하고 파라미터 지정
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(notification_icon)  // Notification 이 발동되었음을 나타내는 아이콘
                    .setPriority(Notification.PRIORITY_HIGH)  // Notification 의 우선순위를 HIGH 로 지정
                    .setWhen(notification_id)  // Notification 이 발동된 시간정보
                    .setContentIntent(pendingIntent) // Notification 의 intent 를 Pending Intent 로 지정한 intent 로 지정
                    .setContentTitle(appName)  // Notification 의 Title 정보
                    .setContentText(message)  // Notification 의 Body 정보
                    .setAutoCancel(true)  // Notification 이 터치되었을 때 Notification 을 삭제할 것인지
                    .build()
                // The fixed ID 0 makes each new push replace the previous notification.
                manager.notify(0, notification)  // 실제 Notification 호출
            }
            catch (e: JSONException) {
                e.printStackTrace()
            }
            catch (e: Resources.NotFoundException){
                e.printStackTrace()
            }
        }

        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: ${remoteMessage.notification!!.body!!}")
        }

    }

}
