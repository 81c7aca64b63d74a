/*
 * Runs the app's single-activity screen flow: a bottom bar of four buttons above a container in
 * which fragments are stacked, with fragmentList tracking them in order. onCreate wires the
 * buttons and sends the push id with the user's usId on a worker thread, waiting for a one-time
 * callback when no push id is stored yet. onResume picks what to show from the intent's extras
 * (system notice, MQTT auth push, action) and from a TMAUTH link saved in Global, while
 * onNewIntent only swaps the intent and action for the onResume that follows. The fragment helpers
 * keep fragmentList and fragmentRemoveList in step with the FragmentManager, and Global flags such
 * as isEipMode, isBackground and corsMainActivityOn mirror this activity's state for other code.
 */
package com.ralmevel.tm_eip_app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralmevel.Global;
import com.ralmevel.util.AndroidAlertEvent;
import com.ralmevel.util.AndroidUtil;
import com.ralmevel.util.JSONUtil;
import com.ralmevel.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Copied from the launching intent and replaced by onNewIntent; onResume reads it to pick the
     * first screen, with null meaning the main screen.
     */
    public String action = null;

    /**
     * Every fragment added by replaceFragment, in order; the last element is the visible one, so
     * hide/show logic and onBackPressed look at the tail.
     */
    private List<Fragment> fragmentList = null;
    /**
     * Fragments added with addtobackstack false; removeFragmentByTag removes them all in one
     * transaction so such screens don't linger hidden under later ones.
     */
    private List<Fragment> fragmentRemoveList = null;
    public FragmentManager fragmentManager = null;
    private AlertDialog pdialog = null;
    private FrameLayout fragmentContainer = null;
    /**
     * Height from the layout, saved so ShowMenu can restore it after Full has set MATCH_PARENT.
     */
    private int fragmentContainer_originHeight = 0;
    private LinearLayout navView = null;
    /**
     * Message view of the current progress dialog; HidePdialogBar nulls it so the next
     * CreatePdialogBar inflates a fresh layout.
     */
    TextView progressMsg_TV = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 防螢幕錄影及截圖
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        //字型大小自動調整
        AndroidUtil.adjustDisplayScale(this);

        setContentView(R.layout.activity_main);
        // Both lists must exist before any button or onResume calls replaceFragment.
        fragmentList = new ArrayList<>();
        fragmentRemoveList = new ArrayList<>();

        ImageButton setBtn = findViewById(R.id.set_btn);
        ImageButton recordBtn = findViewById(R.id.record_btn);
        ImageButton qrBtn = findViewById(R.id.qr_btn);
        ImageButton eipBtn = findViewById(R.id.eip_btn);

        if (setBtn != null) {
            setBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global.logger.debug("使用者按下 set_btn ");
                    PersonalVerify();
                }
            });
        }

        if (recordBtn != null) {
            recordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global.logger.debug("使用者按下 record_btn ");
                    UseHistoryEvent();
                }
            });
        }

        if (qrBtn != null) {
            qrBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global.logger.debug("使用者按下 qr_btn ");

                    boolean hasCamera = checkHaveCameraPermission();

                    // Without camera permission the QR screen is never opened; the user only gets
                    // an alert pointing to the settings, no runtime request is made.
                    if (!hasCamera) {
                        AndroidAlertEvent.normalAlert(MainActivity.this
                                , "掃描QRCode需要使用相機，請先到設定內啟用相機權限");
                        return;
                    }

                    QRcodeVerify();
                }
            });
        }

        if (eipBtn != null) {
            eipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global.logger.debug("使用者按下 eip_btn ");

                    EIPVerify();
                }
            });
        }

        fragmentContainer = findViewById(R.id.fragment_container);
        navView = findViewById(R.id.nav_view);
        // Read before any Full call changes the height.
        fragmentContainer_originHeight = fragmentContainer.getLayoutParams().height;

        fragmentManager = getSupportFragmentManager();
        // Only the first launch is read here; later intents reach action through onNewIntent.
        action = getIntent().getExtras().getString("action");

        String push_id = Global.userDataUtil.getPushId();

        // A missing or empty push id means it isn't saved yet, so device info is sent from a
        // one-time callback once the id arrives; otherwise it is sent right away.
        if(push_id == null || push_id.length() == 0) {

            Global.userDataUtil.registrySavePushIdCallbackOneTime(new Runnable() {
                @Override
                public void run() {
                    String push_id1 = Global.userDataUtil.getPushId();
                    Global.logger.debug(String.format("pushId(1): %s", push_id1));

                    // The device-info update runs off the UI thread; any exception is only logged.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                String usId = JSONUtil.getString(Global.userJson, "usId", "");
                                Util.DoUpdateDeviceInfo(push_id1, usId);
                            } catch (Exception e) {
                                Global.logger.error(e);
                            }
                        }
                    }).start();

                }
            });

        } else {
            Global.logger.debug(String.format("pushId(2): %s", push_id));
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String usId = JSONUtil.getString(Global.userJson, "usId", "");
                        Util.DoUpdateDeviceInfo(push_id, usId);
                    } catch (Exception e) {
                        Global.logger.error(e);
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag and the receiver's reference keeps other code from treating a
        // destroyed activity as live.
        Global.corsMainActivityOn.set(false);
        if(Global.myReceiver.mainActivity != null) {
            Global.myReceiver.mainActivity = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the EIP screen is on top; on any other screen backToMain removes
        // every fragment except MainFragment.
        if(fragmentList != null && fragmentList.size() > 0) {
            if (fragmentList.get(fragmentList.size() - 1) instanceof EipFragment) {
                return;
            }
        }
        backToMain();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.corsMainActivityOn.set(true);
        // Registers this activity with the receiver again after onDestroy has cleared it.
        if(Global.myReceiver != null && Global.myReceiver.mainActivity == null) {
            Global.myReceiver.mainActivity = this;
        }
        Global.isBackground = false;
        // The saved link is consumed once: clearing Global.urlScheme keeps a later resume from
        // handling the same link again.
        Uri uri = Global.urlScheme;
        Global.urlScheme = null;

        Global.logger.debug(" action :" + action);
        Global.logger.debug(" urlScheme :" + uri);
        Global.logger.debug(" isEipMode :" + Global.isEipMode);
        Global.logger.debug(" fragmentList size :" + fragmentList.size());

        // In EIP mode the nav bar stays hidden and the container keeps the full height set by
        // Full.
        if(!Global.isEipMode) {
            ShowMenu();
        }

        Bundle bundle = getIntent().getExtras();
        String msg = bundle.getString("systemMessage");
        String isCloseApp = bundle.getString("closeApp");

        String btnText = "確定";
        // A system notice is shown first; when closeApp is "Y" its button reads differently and
        // finishes the app, and the method returns before any screen is chosen.
        if(msg != null && msg.length() > 0) {
            btnText = "Y".equals(isCloseApp) ? "關閉" : btnText;
            AndroidAlertEvent.normalAlert(this, "系統公告", msg, btnText
                    , new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if("Y".equals(isCloseApp)) {
                                AndroidUtil.FinishApp(MainActivity.this);
                            }
                        }
                    });
        }

        if("Y".equals(isCloseApp)) {
            return;
        }

        String mqttType = bundle.getString("mqttType");
        // An MQTT auth push opens NotifyFragment with the pending message and the close flag, then
        // clears Global.pushBundle so the same push isn't shown twice.
        if(mqttType != null && mqttType.equals(MQTTConfig.TOPIC_AUTH) && Global.pushBundle != null) {
            PushVerify(Global.pushBundle.getString("message"), true);
            HideMenu();
            Global.pushBundle = null;
            return;
        }

        // On a plain resume the existing screens stay; only EIP mode falls through to rebuild from
        // action.
        if (fragmentList.size() > 0 && !Global.isEipMode) {
            return;    // resumed: its screens are already in place
        }

        // No action means the main screen, after which a pending TMAUTH link is handled on top of
        // it.
        if (action == null) {
            replaceFragment(new MainFragment(), "EIPAPP003", true);
            checkUrlScheme(uri);
        } else if (action.equals("EIPAPP001")) {
            replaceFragment(new ProvisionFragment(), "EIPAPP001", false);
        } else if (action.equals("EIPAPP002-1")) {
            replaceFragment(new CreateTOKFragment(), "EIPAPP002-1", false);
        } else if (action.equals("EIPAPP003")) {

            String firebaseService = getIntent().getStringExtra("FirebaseService");
            String alertId = getIntent().getStringExtra("alert-id");
            String deptId = getIntent().getStringExtra("dept-id");
            String title = getIntent().getStringExtra("title");
            String body = getIntent().getStringExtra("body");

            // With the EIP screen already open it stays; a gotoIVS or showMessage push is handed
            // to the EIP web view after a 1000 ms delay, and nothing else is shown.
            if(Global.isEipMode && fragmentList.size() > 0) {

                if("gotoIVS".equals(firebaseService) || "showMessage".equals(firebaseService)) {
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    EipFragment.eGATEsIVS_pushNotificationDialog(Global.eipWebView, bundle);
                                }
                            }, 1000);
                }
                return;
            }

            // Otherwise EIP mode is dropped and the main screen rebuilt, so a notification shown
            // below has the main screen behind it.
            Global.isEipMode = false;
            Global.eipWebView = null;
            replaceFragment(new MainFragment(), "EIPAPP003", true);
            checkUrlScheme(uri);

            // A stored EIP message is shown only when the intent carries no gotoIVS or showMessage
            // push.
            JSONObject msgObj = Global.userDataUtil.callbackMobileEipMessage();

            Global.logger.debug(String.format("bundle FirebaseService: %s", firebaseService));

            if("gotoIVS".equals(firebaseService) || "showMessage".equals(firebaseService)) {
                Global.logger.debug(String.format("gotoIVS, alert-id: %s", alertId));
                Global.logger.debug(String.format("gotoIVS, dept-id: %s", deptId));
                Global.logger.debug(String.format("gotoIVS, title: %s", title));
                Global.logger.debug(String.format("gotoIVS, body: %s", body));

                // For gotoIVS the button gets its own label and confirming clicks eip_btn, which
                // opens the verification screen on the way to EIP; showMessage just closes.
                btnText = "gotoIVS".equals(firebaseService) ? "查看" : btnText;
                AndroidAlertEvent.normalAlert(this, title, body, btnText
                        , new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                if("gotoIVS".equals(firebaseService)) {
                                    ImageButton mEIPbtn = findViewById(R.id.eip_btn);
                                    mEIPbtn.performClick();
                                }
                            }
                        });

            } else if(msgObj != null) {
                try {
                    title = msgObj.getString("title");
                    body = msgObj.getString("msg");
                    btnText = msgObj.getString("btn");

                    // The stored message supplies title, text and button label, and confirming
                    // always goes the EIP route; a missing key throws before the alert, so nothing
                    // is shown.
                    AndroidAlertEvent.normalAlert(this, title, body, btnText
                            , new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id) {
                                    ImageButton mEIPbtn = findViewById(R.id.eip_btn);
                                    mEIPbtn.performClick();
                                }
                            });

                } catch (Exception e) {

                }
            }
            return;

        } else if (action.equals("EIPAPP007")) {
            // Each goodbye action passes its own code both as the ByeFragment argument and as the
            // tag.
            replaceFragment(ByeFragment.newInstance("EIPAPP007", ""), "EIPAPP007", false);
        } else if (action.equals("EIPAPP008")) {
            replaceFragment(ByeFragment.newInstance("EIPAPP008", ""), "EIPAPP008", false);
        } else if (action.equals("EIPAPP009")) {
            replaceFragment(ByeFragment.newInstance("EIPAPP009", ""), "EIPAPP009", false);
        } else if (action.equals("EIPAPP009-1")) {
            replaceFragment(ByeFragment.newInstance("EIPAPP009-1", ""), "EIPAPP009-1", false);
        } else {
            // Any unknown action falls back to the main screen.
            backToMain();
        }
    }

    /**
     * Handles TMAUTH links from other apps, matching scheme and host without regard to case: AUTH
     * carries a Base64 JSON message for NotifyFragment, MqttLogin a callback link back to the
     * caller.
     */
    private void checkUrlScheme(Uri uri) {
        String str;
        if(uri != null) {

            //TMAUTH://AUTH?PAYLOAD={base64 payload}
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if("TMAUTH".equalsIgnoreCase(scheme) && "AUTH".equalsIgnoreCase(host)) {
                str = uri.getQueryParameter("PAYLOAD");
                Global.logger.debug("cross app payload(base64): " + str);
                byte[] data;
                try {
                    data = Base64.decode(str.getBytes(), Base64.DEFAULT);
                } catch (RuntimeException e) {
                    return;    // no payload, or not base64
                }
                str = new String(data);
                Global.logger.debug("cross app payload: " + str);
                // The decoded text is parsed as JSON by PushVerify; no close flag is added.
                PushVerify(str, false);
            }

            //TMAUTH://MqttLogin?CallBack={TMASMGR://TMOTP/AUTH/usId/tokSN/...?userId=...}
            if("TMAUTH".equalsIgnoreCase(scheme) && "MqttLogin".equalsIgnoreCase(host)) {
                Global.logger.debug("MqttLogin");
                str = uri.getQueryParameter("CallBack");
                Global.logger.debug("CallBack: " + str);
                // Saved so corsAppCallBack can send the user back to the calling app later.
                Global.corsAppMqttLoginCB = str;

                String usId = JSONUtil.getString(Global.userJson,"usId","");
                String tokSn = JSONUtil.getString(Global.userJson,"tokSN","");

                Pattern pattern = Pattern.compile("^TMASMGR://TMOTP/AUTH/(\\w+)/(\\w+)/(.*)\\?userId=(\\w+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(str == null ? "" : str);

                while (matcher.find()) {
                    String CallBack_usId = matcher.group(1);
                    String CallBack_tokenSN = matcher.group(2);
                    String CallBack_path = matcher.group(3);
                    String CallBack_userId = matcher.group(4);
                    Global.logger.debug("g1:" + CallBack_usId);
                    Global.logger.debug("g2:" + CallBack_tokenSN);
                    Global.logger.debug("g3:" + CallBack_path);
                    Global.logger.debug("g4:" + CallBack_userId);
                    // The callback must name this device's usId and token serial, compared without
                    // regard to case; on a mismatch the alert names the required usId and closing
                    // it returns to the caller.
                    if(!usId.equalsIgnoreCase(CallBack_usId) || !tokSn.equalsIgnoreCase(CallBack_tokenSN)) {
                        AndroidAlertEvent.CallbackClass onCloseEvent = new AndroidAlertEvent.CallbackClass() {
                            public void run() {
                                corsAppCallBack();
                            }
                        };
                        AndroidAlertEvent.normalAlert(this, String.format("請使用 %s 的桃苗EIP登入", CallBack_usId), onCloseEvent);
                        return;
                    }

                    // 等待登入資料(最多10秒)後顯示驗證畫面
                    new Thread(new Runnable() {
                        public void run() {
                            String data;
                            synchronized(Global.corsAppObj) {
                                try {
                                    if(Global.corsAppMqttLoginData == null) {
                                        Global.corsAppObj.wait(10000);
                                    }
                                } catch (Exception e) {

                                }
                                data = Global.corsAppMqttLoginData;
                                Global.corsAppMqttLoginData = null;
                            }
                            if(data == null) {
                                return;
                            }
                            // PushVerify changes fragments, so it is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    PushVerify(data, false);
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.logger.debug(" onPause ");
        // Set while paused; onResume clears it.
        Global.isBackground = true;
    }

    //新增fragment
    public void replaceFragment(Fragment fragment, String ID, boolean addtobackstack) {
        // The current top is hidden and the new fragment added and shown in one transaction;
        // nothing goes on the FragmentManager back stack, addtobackstack only decides membership
        // in fragmentRemoveList. Example: main then a verify screen with false gives fragmentList
        // [Main, Verify] and fragmentRemoveList [Verify].
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (addtobackstack == false)//直接取代
        {
            fragmentRemoveList.add(fragment);
            //不加進backstack
        }
        if (fragmentList.size() != 0) {
            transaction.hide(fragmentList.get(fragmentList.size() - 1));
        }
        fragmentList.add(fragment);
        transaction.add(R.id.fragment_container, fragment, ID);
        transaction.show(fragment).commit();
    }

    /**
     * Removes every fragment in fragmentRemoveList except hidefragment, then hidefragment itself,
     * and shows whatever is then last in fragmentList; the tag argument is not read.
     */
    public void removeFragmentByTag(Fragment hidefragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Walks backward because items are removed from the list inside the loop.
        for (int i = fragmentRemoveList.size() - 1; i >= 0; i--) {
            Fragment fragment = fragmentRemoveList.get(i);
            if (hidefragment != fragment) {
                transaction.hide(fragment);
                transaction.remove(fragment);
                fragmentList.remove(fragment);
                fragmentRemoveList.remove(fragment);
            }
        }
        transaction.hide(hidefragment);
        transaction.remove(hidefragment);
        fragmentList.remove(hidefragment);
        if (fragmentList.size() - 1 >= 0) {
            transaction.show(fragmentList.get(fragmentList.size() - 1));
        }
        transaction.commit();
    }

    //回到主畫面
    public void backToMain() {
        Global.isEipMode = false;
        Global.eipWebView = null;
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Backward walk keeps the indexes valid while fragments are removed from fragmentList.
        for (int i = fragmentList.size() - 1; i >= 0; i--) {
            Fragment fragment = fragmentList.get(i);
            if (!(fragment instanceof MainFragment)) {
                transaction.hide(fragment);
                transaction.remove(fragment);
                fragmentList.remove(fragment);
                fragmentRemoveList.remove(fragment);
            }
        }
        if (fragmentList.size() - 1 >= 0) {
            transaction.show(fragmentList.get(fragmentList.size() - 1));
        } else {
            // With no MainFragment left, replaceFragment adds one in its own transaction,
            // committed before the removals below.
            replaceFragment(new MainFragment(), "EIPAPP003", true);
        }
        transaction.commit();

        navView.setVisibility(View.VISIBLE);
    }

    /**
     * Stretches the container over the space of the nav bar; used for the EIP screen and undone by
     * ShowMenu.
     */
    public void Full() {
        fragmentContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public void ShowMenu() {
        fragmentContainer.getLayoutParams().height = fragmentContainer_originHeight;
        navView.setVisibility(View.VISIBLE);
    }

    public void HideMenu() {
        navView.setVisibility(View.GONE);
    }

    /**
     * After a 300 ms pause on a worker thread the saved callback link is taken, cleared so it
     * opens once, and opened as ACTION_VIEW in a new task; the second null check skips a callback
     * cleared meanwhile.
     */
    public void corsAppCallBack() {
        if(Global.corsAppMqttLoginCB != null) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(300);
                        if(Global.corsAppMqttLoginCB != null) {
                            String callback = Global.corsAppMqttLoginCB;
                            Global.corsAppMqttLoginCB = null;
                            Uri uri = Global.normalizeUrlScheme(callback);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } catch (Exception e) {

                    }
                }
            }).start();
        }
    }

    public void SetMainFunction(int step) {
    }

    /**
     * Builds the dialog without showing it: cancel true uses layout_progressbar1 with a Cancel
     * button that only logs, false uses layout_progressbar and cannot be dismissed by the user.
     * The custom view is attached only when no message view is held.
     */
    public void CreatePdialogBar(String msg, boolean cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (cancel) {
            if (progressMsg_TV == null) {
                View progressBar = LayoutInflater.from(this).inflate(R.layout.layout_progressbar1, null);//获取customview
                progressMsg_TV = progressBar.findViewById(R.id.progressMsg);
                progressMsg_TV.setText(msg);
                builder.setView(progressBar);//自定义--方法设置progressDialog
            }
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Global.logger.debug("使用者按下 取消");
                }
            });
        } else {
            if (progressMsg_TV == null) {
                View progressBar = LayoutInflater.from(this).inflate(R.layout.layout_progressbar, null);//获取customview
                progressMsg_TV = progressBar.findViewById(R.id.progressMsg);
                progressMsg_TV.setText(msg);
                builder.setView(progressBar);//自定义--方法设置progressDialog
                builder.setCancelable(false);
            }
        }
        pdialog = builder.create();

    }

    /**
     * No-op when no dialog was built or it is already showing, so repeated calls are harmless.
     */
    public void ShowPdialogBar() {
        if (pdialog == null) {
            return;
        } else if (pdialog.isShowing()) {
            return;
        }
        pdialog.show();
    }

    public void UpdatePdialogBar(String msg) {
        if (pdialog == null) {
            return;
        }
        // Changes the text of the dialog built by CreatePdialogBar.
        progressMsg_TV.setText(msg);
    }

    public void HidePdialogBar() {
        if (pdialog == null) {
            return;
        }
        if (progressMsg_TV != null) {
            progressMsg_TV = null;
        }
        // Dialog and message view are dropped, so CreatePdialogBar must run again before the next
        // show.
        pdialog.dismiss();

        pdialog = null;
    }

    //個人資料設定
    void PersonSetEvent(){
        // Added with true, so removeFragmentByTag leaves it while clearing the verify, QR and EIP
        // screens.
        replaceFragment(new PersonSetFragment(), "EIPAPP004", true);
        HideMenu();

    }
    //使用歷程頁面
    void UseHistoryEvent(){
        replaceFragment(new HistoryFragment(), "EIPAPP006", true);
        HideMenu();
    }
    void QRcodeVerify(){
        // Added with false, so a later removeFragmentByTag or backToMain clears it.
        replaceFragment(new QRCodeFragment(), "EIPAPP010", false);
        HideMenu();
    }
    void EIPVerify() {
        VerifyFragment verifyFragment = new VerifyFragment();
        // The "toEIP" forward sets this verify screen apart from the one PersonalVerify opens,
        // which sets none.
        verifyFragment.setForward("toEIP");
        replaceFragment(verifyFragment, "EIPAPP005-1", false);
        HideMenu();
    }
    void EIP(String chall, String tid){
        EipFragment eipFragment = new EipFragment();
        eipFragment.setChallenge(chall);
        eipFragment.setTransactionId(tid);
        // The challenge and transaction id go to the EIP screen, and Full lets it use the nav
        // bar's space.
        replaceFragment(eipFragment, "EIP", false);
        HideMenu();
        Full();
    }
    void PersonalVerify(){
        replaceFragment(new VerifyFragment(), "EIPAPP005-1", false);
        HideMenu();
    }
    /**
     * The message is parsed into JSON for NotifyFragment; close true adds a "close" flag, which
     * only the MQTT auth path in onResume sets.
     */
    public void PushVerify(String push_Message, boolean close) {
        NotifyFragment notifyFragment = new NotifyFragment();
        JSONObject json = JSONUtil.CreatJSONObject(push_Message);
        if(close) {
            JSONUtil.setBool(json, "close", true);
        }
        notifyFragment.SetData(json);

        replaceFragment(notifyFragment, "EIPAPP005", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        action = intent.getStringExtra("action");
    }

    private boolean checkHaveCameraPermission() {
        // Before Android 6.0 there are no runtime permissions, so a manifest grant counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
