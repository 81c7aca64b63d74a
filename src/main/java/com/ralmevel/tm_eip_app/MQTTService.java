/*
 * Runs as an Android service that keeps one shared MQTT client connected to the broker over TLS
 * and subscribes to a topic derived from the stored user data. Incoming messages are rebroadcast
 * inside the app as intents carrying "mqttType" and "message" extras. onCreate registers the
 * receiver and, on Android O and later, goes foreground. onStartCommand then calls init, which
 * builds the client, options and socket factory before doClientConnection connects. The client,
 * options and instance are static so that publish, reInit, addSubTopic and removeSubTopic can be
 * called from elsewhere, which requires init to have run first.
 */
package com.ralmevel.tm_eip_app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralmevel.Global;
import com.ralmevel.util.AndroidUtil;
import com.ralmevel.util.JSONUtil;
import com.ralmevel.util.TokenUtil;
import com.ralmevel.util.UserDataUtil;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONObject;

public class MQTTService extends Service {
    public static final String TAG = "MQTTService";
    // 私有成员变量
    private static MqttAndroidClient client;//MQTT客户端对象
    /**
     * Rebuilt by every init call and read by doClientConnection when it connects.
     */
    private static MqttConnectOptions conOpt;
    /**
     * Set in onCreate from AndroidUtil.getAndroid_ID and passed to every new MqttAndroidClient, so
     * each rebuilt client connects under the same id on a given device.
     */
    public static String clientId;
    /**
     * Set by the constructor so the static reInit can rebuild the client without a context; while
     * it is null, reInit does nothing.
     */
    private static MQTTService instance;

    /**
     * Completion listener for the explicit connect in doClientConnection; on success it subscribes
     * at QoS 1 to the push topic built from usId and tokSN.
     */
    private IMqttActionListener iMqttActionListener = new IMqttActionListener()//MQTT建立连线监听
    {

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            try {
                // When the service starts with no user data in memory, the util is created and the
                // stored config loaded; if LoadConfig still gives null, nothing is subscribed.
                if (Global.userJson == null)
                {
                    if (Global.userDataUtil == null)
                    {
                        Global.userDataUtil = new UserDataUtil(getApplicationContext());
                    }
                    Global.userJson = Global.userDataUtil.LoadConfig();
                }
                if (Global.userJson != null)
                {
                    Global.logger.debug("userJson:" + Global.userJson.toString());
                    // A missing usId or tokSN becomes an empty string, so getPushTOPIC always
                    // receives non-null arguments.
                    String pushTOPIC = MQTTConfig.getPushTOPIC(JSONUtil.getString(Global.userJson, "usId", ""),
                                                                JSONUtil.getString(Global.userJson, "tokSN", ""));
                    Global.logger.debug("連線成功 開始訂閱" + pushTOPIC);
                    client.subscribe(pushTOPIC, 1);
                }

            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Global.logger.debug("連線失敗");
            exception.printStackTrace();
        }
    };

    /**
     * Installed on the client in init before connecting, so it sees the first connection as well
     * as automatic reconnects.
     */
    private MqttCallbackExtended mqttCallback = new MqttCallbackExtended()//MQTT回撥
    {
        /**
         * MQTT重新連線
         */
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // Unlike onSuccess, this does not reload user data from storage; it only uses what is
            // already in Global.userJson.
            try {
                Global.logger.debug("connectComplete  MQTT 已恢復連線完成");

                if (Global.userJson == null || Global.userJson.length() == 0) {
                    Global.logger.debug("userJson == null or length == 0   no UserData");
                    Global.logger.debug("沒有需要訂閱的項目");
                    return;
                }

                Global.logger.debug("userJson:" + Global.userJson.toString());

                String usId = JSONUtil.getString(Global.userJson, "usId", "");
                String pushTOPIC;
                // Topic choice: when a token exists, it is the push topic from usId and tokSN.
                // When no token exists, it is the apply-result topic from usId and regCode. When
                // no token exists and regCode is "", it returns without subscribing.
                if (TokenUtil.CheckInternalTokenExist()) {
                    Global.logger.debug("Token 已建立");
                    pushTOPIC = MQTTConfig.getPushTOPIC(usId, JSONUtil.getString(Global.userJson, "tokSN", ""));
                } else {
                    Global.logger.debug("Token 未建立");
                    String regCoed = JSONUtil.getString(Global.userJson, "regCode", "");
                    if ("".equals(regCoed)) {
                        Global.logger.debug("regCoed = \"\"  沒有註冊碼");
                        return;
                    }
                    pushTOPIC = MQTTConfig.getApplyResultTOPIC(usId, regCoed);
                }

                Global.logger.debug("開始訂閱" + pushTOPIC);
                client.subscribe(pushTOPIC, 1);

            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            Global.logger.debug("connectionLost");
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Global.logger.debug("deliveryComplete");
        }

        /**
         * MQTT消息监听
         */
        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
            // Only logged; retained and live messages are handled the same way below.
            boolean isRetained = mqttMessage.isRetained();
            if (topic==null) {
                Global.logger.debug("收到MQTT topic : null");
                return;
            }
            Global.logger.debug("topic:"+topic+", isRetained: "+isRetained);
            System.out.println("topic:"+topic+", isRetained: "+isRetained);
            // Messages that arrive before user data is in memory are dropped, because both topic
            // comparisons need usId.
            if (Global.userJson==null)
            {
                Global.logger.debug("Global.userJson : null");
                return;
            }
            String usId = JSONUtil.getString(Global.userJson, "usId", "");
            String tokSn = JSONUtil.getString(Global.userJson, "tokSN", "");

            // The payload is decoded with the platform default charset.
            String message=new String(mqttMessage.getPayload());
            Global.logger.debug("  MQTT messageId:"+mqttMessage.getId()+"  message:"+message);

            // Compared against the topic rebuilt from the current userJson, so a message on an
            // earlier user's push topic does not take this branch.
            if (topic.equals(MQTTConfig.getPushTOPIC(usId, tokSn))) {
                // An empty payload is dropped before JSON parsing; in MQTT, an empty retained
                // message is what clears a retained message, so it carries no data.
                if ("".equals(message)) {
                    return;
                }
                Global.corsAppClearRetainTopic = topic;//記錄 要清除retain訊息的 topic
                boolean isCorsMqttLogin = false;
                JSONObject jo = new JSONObject(message);
                // Requires a string "pushData" field; a missing field or a non-string value throws
                // out of messageArrived.
                String  pushData = (String) jo.get("pushData");
                //檢查 pushData 是否帶有 ${usId#tokSN} 前綴 (CorsApp MQTTLogin), usId,tokSN 相符才移除前綴
                Pattern pattern = Pattern.compile("^(\\$\\{(.*)#(.*)\\})(.*)");
                Matcher matcher = pattern.matcher(pushData);
                // Because of the ^ anchor without MULTILINE, the body runs at most once.
                while (matcher.find()) {
                    String g1 = matcher.group(1);
                    String g2 = matcher.group(2);
                    String g3 = matcher.group(3);
                    String g4 = matcher.group(4);
                    Global.logger.debug( "g1:"+g1);
                    Global.logger.debug( "g2:"+g2);
                    Global.logger.debug( "g3:"+g3);
                    Global.logger.debug( "g4:"+g4);
                    // The prefix is stripped only when both parts match case-insensitively. The
                    // flag is set either way, so a prefix for another user still takes the CorsApp
                    // path, with the prefix left in place.
                    if(usId.equalsIgnoreCase(g2) && tokSn.equalsIgnoreCase(g3)) {
                        jo.put("pushData", g4);
                        message = jo.toString();
                        Global.logger.debug( "fix pushData:"+message);
                    }
                    isCorsMqttLogin = true;
                }
                if (isCorsMqttLogin) {
                    // Hands the message to whatever thread waits on corsAppObj; notifyAll wakes
                    // every waiter.
                    synchronized (Global.corsAppObj) {
                        Global.corsAppMqttLoginData = message;
                        Global.corsAppObj.notifyAll();
                    }
                    // Fallback delivery: after one second, a broadcast is sent only if the data is
                    // still unclaimed and the splash flag is off.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                synchronized (Global.corsAppObj) {
                                    // 如果 CorsApp啟動的 MainActivity尚未結束
                                    if (Global.corsSplashOn.get()) {
                                        return;
                                    }
                                    // 如果 Global.corsAppMqttLoginData != null, 表示尚未被 MainActivity 處理
                                    if (Global.corsAppMqttLoginData != null) {
                                        String message = Global.corsAppMqttLoginData;
                                        Global.corsAppMqttLoginData = null;
                                        Intent intent = new Intent();
                                        intent.setAction("com.ralmevel.tm_eip_app");
                                        // Restricting the intent to this package matches the
                                        // not-exported receiver registered in onCreate.
                                        intent.setPackage(getPackageName());
                                        Bundle extras = new Bundle();
                                        extras.putString("mqttType", MQTTConfig.TOPIC_AUTH);
                                        extras.putString("message", message);
                                        intent.putExtras(extras);
                                        sendBroadcast(intent);
                                    }
                                }
                            } catch (Exception ex) {
                                Global.logger.error( "接收 MQTTLogin 訊息, isCorsMqttLogin: true, 發生錯誤", ex);
                            }
                        }
                    }).start();
                }
                else {
                    Intent intent = new Intent();
                    intent.setAction("com.ralmevel.tm_eip_app");
                    intent.setPackage(getPackageName());
                    Bundle extras = new Bundle();
                    extras.putString("mqttType", MQTTConfig.TOPIC_AUTH);
                    extras.putString("message", message);
                    intent.putExtras(extras);
                    sendBroadcast(intent);
                }
            }else if(topic.equals(MQTTConfig.getApplyResultTOPIC(Global.userJson.getString("usId"),
                    JSONUtil.getString(Global.userJson, "regCode", "")))) {
                // The apply-result message is broadcast as TOPIC_APPLY_RESPONSE and the topic is
                // then unsubscribed. connectComplete subscribes to it again after a reconnect only
                // while no token exists. getString("usId") throws when usId is absent, unlike the
                // JSONUtil calls, which fall back to a default.
                Intent intent = new Intent();
                intent.setAction("com.ralmevel.tm_eip_app");
                intent.setPackage(getPackageName());
                Bundle extras = new Bundle();
                extras.putString("mqttType", MQTTConfig.TOPIC_APPLY_RESPONSE);
                extras.putString("message", message);
                intent.putExtras(extras);
                sendBroadcast(intent);
                //收到申請結果後就不需要再訂閱
                removeSubTopic(topic);
            }
                
        }
    };
    /**
     * The system constructs the service, so instance always refers to the most recently created
     * one.
     */
    public MQTTService() {
        instance = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Logging is set up first because every later step logs.
        Global.InitLog(this,MQTTService.class);
        Global.logger.debug( " MQTTService onCreate");

        clientId = AndroidUtil.getAndroid_ID(this);

        // The same receiver object is reused when the service is recreated.
        if (Global.myReceiver == null) {
            Global.myReceiver = new MyReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralmevel.tm_eip_app");
        Global.logger.debug( "do registerReceiver myReceiver");
        // Unregistering first keeps a repeated onCreate from registering the receiver twice.
        // Android throws when the receiver is not registered, and that exception is ignored here.
        try{
            Global.logger.debug( " unregisterReceiver old myReceiver");
            this.unregisterReceiver(Global.myReceiver);
        }catch (Exception ex)
        {
        }
        Global.logger.debug( " registerReceiver myReceiver");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, Global.myReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Global.logger.debug( " >= Android O");
            startMyOwnForeground();
        } else {
            Global.logger.debug( " 低於 Android O");
        }

        // Marks the service as running; onDestroy resets it to "".
        Global.InitMTQQ = "running";
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Global.logger.debug( " MQTTService onBind");
        // Binding is not supported; other code uses the static methods instead.
        return null;
    }


    @TargetApi(Build.VERSION_CODES.O)
    public void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "com.ralmevel.tm_eip_app";
        String channelName = "TM_EIP Service";
        // The channel is created with the lowest importance, so the ongoing service notification
        // interrupts as little as possible.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("桃苗EIP 啟動")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Android requires a non-zero notification id for startForeground.
        startForeground(2, notification);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The default return value below is START_STICKY, so the system may restart the service
        // with a null intent.
        if (intent != null) {
            Global.logger.debug( intent.toString()+" flags:"+flags+" startId:"+startId);
        } else {
            Global.logger.debug( "intent = null  flags:"+flags+" startId:"+startId);
        }
        // init runs on every start command, so each startService call builds a fresh client and
        // starts a new connection attempt.
        init(this);
        return super.onStartCommand(intent, flags, startId);
    }

    public static void publish(String response_topic, String msg) {
        _publish(response_topic, msg, false);
    }
    public static void publish2(String response_topic, String msg) {
        _publish(response_topic, msg, true);
    }
    /**
     * An empty topic means the push topic of the current user. Messages go out at QoS 0, and
     * publish2 sets retained so the broker keeps the last message for later subscribers. The body
     * is encoded with the default charset.
     */
    private static void _publish(String response_topic, String msg, boolean retained) {
        String topic = null;
        if (response_topic.equals("")) { //預設用 PUSH TOPIC
            topic = MQTTConfig.getPushTOPIC(JSONUtil.getString(Global.userJson,"usId",""),
                                            JSONUtil.getString(Global.userJson,"tokSN",""));
        }
        else {
            topic = response_topic;
        }
        try {
            client.publish(topic, msg.getBytes(), 0, retained);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects and closes the current client, ignoring any error, and then builds a new one
     * through init with the last created service.
     */
    public static void reInit()
    {
        Global.logger.debug( "----- reInit start -----");
        if (instance == null)
        {
            return;
        }
        Global.logger.debug( "reInit instance: "+instance);
        if (client != null)
        {
            try {
                Global.logger.debug( "reInit disconnect");
                client.disconnect();
                client.close();
            } catch (Exception ex) {
            }
        }

        init(instance);
        Global.logger.debug( "----- reInit end -----");
    }

    /**
     * The order matters: persistence, client, callback, options and socket factory are all set up
     * before doClientConnection reads conOpt.
     */
    private static void init(MQTTService mqttService) {
        Global.logger.debug( "init  url =="+MQTTConfig.host);

        // Paho keeps in-flight QoS 1 state in this private app directory.
        String tmpDir = mqttService.getDir("mqtt", Context.MODE_PRIVATE).getAbsolutePath();
        MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(tmpDir);
        if (client != null) {
            // The old client lets go of Paho's service; its connection, under the same client id, is the new one's.
            client.unregisterResources();
        }
        // The static field is replaced before connecting, so the static helpers act on the new
        // client from this point on.
        client = new MqttAndroidClient(mqttService, MQTTConfig.host, clientId, dataStore);

        client.setCallback(mqttService.mqttCallback); // 设置MQTT监听并且接受消息
        conOpt = new MqttConnectOptions();

        /**
         * 自动重连; 是否清空客户端的连接记录。若为true，则断开后，`broker`将自动清除该客户端连接信息
         */
        conOpt.setAutomaticReconnect(true);
        // With a clean session, the broker forgets subscriptions on disconnect, which is why
        // onSuccess and connectComplete subscribe again after each connection.
        conOpt.setCleanSession(true);

        /**
         * 设置超时时间，单位：秒
         */
        conOpt.setConnectionTimeout(30);

        /**
         * 心跳包发送间隔，单位：秒
         */
        conOpt.setKeepAliveInterval(10);

        /**
         * 用户名
         */
        if(! MQTTConfig.userName.equals("")){
            // An empty userName or passWord means that credential is not sent.
            conOpt.setUserName(MQTTConfig.userName);
        }

        /**
         * 密码
         */
        if(! MQTTConfig.passWord.equals("")){
            conOpt.setPassword(MQTTConfig.passWord.toCharArray());
        }

        SSLContext ctx = null;
        try {
            // The same BKS resource is loaded twice: once as the key store holding the client
            // credentials, and once as the trust store that checks the broker's certificate.
            ctx = SSLContext.getInstance("TLSv1.2");
            Resources res = mqttService.getResources();

            InputStream ksIn = res.openRawResource(R.raw.mqttclient_bksv1);
            KeyStore ks = KeyStore.getInstance("BKS");
            ks.load(ksIn, "00000000".toCharArray());
            ksIn.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(ks, "00000000".toCharArray());

            InputStream tsIn = res.openRawResource(R.raw.mqttclient_bksv1);
            KeyStore ts = KeyStore.getInstance("BKS");
            ts.load(tsIn,"00000000".toCharArray());
            tsIn.close();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(ts);

            // A null SecureRandom makes the context use the default source.
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            SSLSocketFactory sslf = ctx.getSocketFactory();
            conOpt.setSocketFactory(sslf);

        } catch (Exception e) {
            // A failure here is only printed, and the connection attempt goes ahead with conOpt as
            // it stands.
            e.printStackTrace();
        }

        try {
            mqttService.doClientConnection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            Global.logger.debug( " MQTTService onDestroy");
            Global.logger.debug("斷線");
            // If disconnect throws MqttException, the receiver unregistration and the flag reset
            // below are skipped.
            client.disconnect();
            Global.logger.debug( " unregisterReceiver old myReceiver");
            this.unregisterReceiver(Global.myReceiver);
            Global.InitMTQQ = "";
        } catch (MqttException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
    /**
     * 連線如果是斷開的且有網路，建立連線
     *
     */
    private void doClientConnection() {

        // Nothing happens when the client is already connected or no network is active, and no
        // retry is scheduled here; a new attempt needs init to run again.
        if (!client.isConnected() && isConnectIsNomarl()) {
            try {
                Global.logger.debug("建立連線開始");
                // The connect is asynchronous; its result reaches iMqttActionListener.
                client.connect(conOpt, null, iMqttActionListener);
            } catch (MqttException e) {
                Global.logger.debug(e.getMessage());
                e.printStackTrace();
            }
        }

    }

    /**
     * 判斷網路是否連接
     *
     */
    private boolean isConnectIsNomarl() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // The check only confirms that some network is active and available; it does not test
        // whether the broker can be reached.
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Global.logger.debug("isConnectIsNomarl 網路名:" + name);
            return true;
        } else {
            Global.logger.debug("isConnectIsNomarl 沒有網路");
            return false;
        }
    }

    /**
     * Returns false when the client is disconnected or subscribe throws. True only means the QoS 1
     * request was issued, not that the broker confirmed it. Because sessions are clean, a topic
     * added here is lost on reconnect, since connectComplete resubscribes only its own topic.
     */
    public static boolean addSubTopic(String topic) {
        Global.logger.debug("增加訂閱"+topic);
        try {
            if (!client.isConnected()){
                return false;
            }
            client.subscribe(topic,1);
        } catch (MqttException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void removeSubTopic(String topic) {
        Global.logger.debug("移除訂閱"+topic);
        try {
            // Called without a connection check; any MqttException is only printed.
            client.unsubscribe(topic);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}
