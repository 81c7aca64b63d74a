/*
 * Receives broadcasts and turns them into an MQTT start, a system notification or an in-app
 * action. A boot-completed broadcast only starts MQTT through Global.InitMQTT. Any other broadcast
 * is read from its extras, where "mqttType" picks the handling and "message" carries the text.
 * While Global.isBackground is true, the extras become a notification that opens SplashActivity;
 * otherwise they go to the MainActivity held in the mainActivity field, which outside code must
 * set before foreground messages have any effect. Both notification builders use the channel
 * "id_TM_EIP" on API 26 and later, and fall back to a hand-tuned legacy Notification below that.
 */
package com.ralmevel.tm_eip_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.ralmevel.Global;
import com.ralmevel.util.AndroidAlertEvent;

import java.util.UUID;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Set by outside code; while it stays null, onReceive drops every foreground broadcast that is
     * not a boot broadcast.
     */
    public MainActivity mainActivity = null;

    public MyReceiver() {

    }

    protected void finalize() throws Throwable {
        super.finalize();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Global.logger.debug("MyReceiver ");
        //接收到廣播後的處理
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Global.logger.debug("=========");
            Global.logger.debug("開機喚醒 ");
            // Starting MQTT is the only work done at boot; no notification is shown.
            Global.InitMQTT(context);
            Global.logger.debug("=========");
        }
        else {
            Global.logger.debug("Global.isBackground = "+Global.isBackground);
            // In background mode the whole extras bundle goes to generateNotification, which
            // chooses the text by "mqttType"; the bundle is expected to be present.
            if (Global.isBackground == true) {
                Bundle bundle = intent.getExtras();

                String mqttType = bundle.getString("mqttType");
                String push_Message = bundle.getString("message");

                Global.logger.debug("mqttType :" + mqttType);
                Global.logger.debug("push_Message :" + push_Message);

                generateNotification(context, bundle);

            } else {

                // Foreground messages act on MainActivity, so without one there is nothing to
                // update and the broadcast is ignored.
                if(mainActivity == null){
                    return;
                }

                Bundle bundle = intent.getExtras();

                String mqttType = bundle.getString("mqttType");
                String push_Message = bundle.getString("message");


                // An mqttType other than TOPIC_AUTH or TOPIC_APPLY_RESPONSE falls through with no
                // effect; mqttType must be non-null for equals.
                if (mqttType.equals(MQTTConfig.TOPIC_AUTH)) {
                    // The suffix is appended before PushVerify sees the message, for example "abc"
                    // becomes "abc|closeapp".
                    push_Message = push_Message + "|closeapp";

                    //如果关闭广播
                    if (Global.myReceiver.mainActivity == null) {
                        //启动app activity
                        Intent newIntent = new Intent(context, MainActivity.class);//启动自身
                        context.startActivity(newIntent);
                    } else {
                        mainActivity.PushVerify(push_Message, false);
                    }
                } else if (mqttType.equals(MQTTConfig.TOPIC_APPLY_RESPONSE)) {

                    // Runs after the alert is dismissed: it restarts at SplashActivity and
                    // finishes the current MainActivity, so the user goes through the splash
                    // screen again.
                    AndroidAlertEvent.CallbackClass over_callback = new AndroidAlertEvent.CallbackClass() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(mainActivity,SplashActivity.class);
                            // NEW_TASK together with CLEAR_TASK drops every activity of the old
                            // task, so back navigation cannot return to the finished MainActivity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mainActivity.startActivity(intent);
                            //結束程式，重新登入
                            mainActivity.finish();
                        }
                    };
                    AndroidAlertEvent.normalAlert(mainActivity, push_Message ,over_callback);
                }
            }
        }
    }

    /**
     * Builds and posts one notification for a background MQTT message. For TOPIC_APPLY_RESPONSE
     * the text is the "message" extra; every other type gets the fixed login-verification text.
     * Tapping the notification opens SplashActivity with the same extras.
     */
    void generateNotification(Context context, final Bundle bundle) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String mqttType = bundle.getString("mqttType");

        String content = "";
        if (mqttType.equals(MQTTConfig.TOPIC_APPLY_RESPONSE)) {
            content = bundle.getString("message");
        } else {
            content = "您有一筆登入驗證";
        }

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        // The bundle is also stored in the shared Global.pushBundle, where other code can read it
        // without the intent.
        Global.pushBundle = bundle;

        // A random request code makes each PendingIntent distinct. PendingIntents are matched
        // without comparing extras, so with a fixed code FLAG_UPDATE_CURRENT would overwrite the
        // extras of earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From API 26 a notification is shown only if it is posted to an existing channel, so the
        // channel is created before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Global.logger.debug(" Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O ");

            NotificationCompat.Builder mBuilder;

            mBuilder = new NotificationCompat.Builder(context, "id_TM_EIP")
                    .setContentTitle("TM-EIP")
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // Creating a channel with an ID that already exists does not fail; the system keeps
            // one channel per ID, so this can repeat on every call.
            NotificationChannel notificationChannel = new NotificationChannel("id_TM_EIP", "TM_EIP", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("TM EIP");
            notificationChannel.enableLights(true);

            notificationChannel.enableVibration(true);

            // 建立通知管道
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            // Cancelling and then notifying with the fixed ID 10 keeps at most one of these
            // notifications; each new message replaces the previous one.
            notificationManager.cancel(10);
            notificationManager.notify(10, mBuilder.build());


        } else {
            Global.logger.debug(" Build.VERSION.SDK_INT <  Build.VERSION_CODES.O ");
            //設定通知欄標題
            String Title = "TM-EIP";
            //設定通知欄內容
            String Text = content;
            //設定通知欄顯示時間
            long when = System.currentTimeMillis();
            //建立通知欄
            Notification notification;
            notification = new NotificationCompat.Builder(context)
                    //設定Title
                    .setContentTitle(Title)
                    //設定內文
                    .setContentText(Text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Text)).setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    //設定Icon
                    .setSmallIcon(R.mipmap.ic_launcher)
                    //設定顯示時間
                    .setWhen(when)
                    //設定Builder
                    .build();

            notification.defaults |= Notification.DEFAULT_SOUND;//叫聲
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The pattern alternates off and on times in milliseconds: wait 0, vibrate 100, pause
            // 200, vibrate 300.
            notification.vibrate = new long[]{0, 100, 200, 300};
            // The LED blinks green, 300 ms on and 1000 ms off, once FLAG_SHOW_LIGHTS is added
            // below.
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // cancelAll removes every notification this app has posted, not only earlier ones from
            // this method, before notification 0 is shown.
            notificationManager.cancelAll();
            notificationManager.notify(0, notification);
        }
    }

    /**
     * Posts a generic notification with fixed text and no extras. The flow matches
     * generateNotification, but the request code is fixed at 0, so repeated calls reuse and update
     * a single PendingIntent.
     */
    void backgroundPush(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, SplashActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a SplashActivity already on top of the stack instead of
        // creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String content = "收到推播";

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Global.logger.debug(" Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O ");

            NotificationCompat.Builder mBuilder;

            mBuilder = new NotificationCompat.Builder(context, "id_TM_EIP")
                    .setContentTitle("TM-EIP")
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            NotificationChannel notificationChannel = new NotificationChannel("id_TM_EIP", "TM_EIP", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("TM EIP");
            notificationChannel.enableLights(true);

            notificationChannel.enableVibration(true);

            // 建立通知管道
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationManager.cancel(10);
            notificationManager.notify(10, mBuilder.build());


        } else {
            Global.logger.debug(" Build.VERSION.SDK_INT <  Build.VERSION_CODES.O ");
            //設定通知欄標題
            String Title = "TM-EIP";
            //設定通知欄內容
            String Text = content;
            //設定通知欄顯示時間
            long when = System.currentTimeMillis();
            //建立通知欄
            Notification notification;

            notification = new NotificationCompat.Builder(context)
                    //設定Title
                    .setContentTitle(Title)
                    //設定內文
                    .setContentText(Text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Text)).setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    //設定Icon
                    .setSmallIcon(R.mipmap.ic_launcher)
                    //設定顯示時間
                    .setWhen(when)
                    //設定Builder
                    .build();

            notification.defaults |= Notification.DEFAULT_SOUND;//叫聲
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.vibrate = new long[]{0, 100, 200, 300};
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notificationManager.cancelAll();
            notificationManager.notify(0, notification);
        }
    }
}
