/*
 * Loads the portal page in a JavaScript-enabled web view and forwards push notifications to a
 * function on that page. transactionId and challenge are passed as query parameters. The setters
 * must run before the view is created, because onCreateView reads both fields once to build the
 * URL. While resumed, the fragment registers itself in Global, so pushes arriving as either a
 * Bundle or a Map can reach its web view.
 */
package com.ralmevel.tm_eip_app;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralmevel.Global;
import com.ralmevel.util.JSONUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * The company portal in a web view, opened after the OCRA verification with its challenge and
 * transaction id.
 */
public class EipFragment extends BaseFragment {
    private String challenge;
    private String transactionId;
    WebView webView;

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_eip, container, false);
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        // The builder percent-encodes both values, e.g. a challenge of "a b" is sent as
        // challenge=a%20b.
        webView.loadUrl(Uri.parse(Global.eipUrl).buildUpon()
                .appendQueryParameter("transactionId", transactionId)
                .appendQueryParameter("challenge", challenge)
                .build().toString());

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).backToMain();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Global.eipWebView lets code that holds no reference to this fragment find the page to
        // push to.
        Global.isEipMode = true;
        Global.eipWebView = this;
    }

    /**
     * Both overloads read the same four keys, so a push carried as Bundle extras or as a string
     * map is shown the same way.
     */
    public static void eGATEsIVS_pushNotificationDialog(EipFragment fragment, Bundle bundle) {
        pushNotificationDialog(fragment, bundle.getString("alert-id"), bundle.getString("dept-id"),
                bundle.getString("title"), bundle.getString("body"));
    }

    public static void eGATEsIVS_pushNotificationDialog(EipFragment fragment, Map<String, String> data) {
        pushNotificationDialog(fragment, data.get("alert-id"), data.get("dept-id"), data.get("title"), data.get("body"));
    }

    // Hands the push to the page's JavaScript function of the same name, on the UI thread.
    private static void pushNotificationDialog(EipFragment fragment, String alertId, String deptId, String title, String body) {
        // Pushes are dropped while no portal view exists.
        if (fragment == null || fragment.webView == null) {
            return;
        }
        JSONObject json = new JSONObject();
        JSONUtil.setString(json, "alert-id", alertId);
        JSONUtil.setString(json, "dept-id", deptId);
        JSONUtil.setString(json, "title", title);
        JSONUtil.setString(json, "body", body);
        // The JSON object is written straight into the call as an object literal, e.g.
        // eGATEsIVS_pushNotificationDialog({"title":"Hi"}); JSONObject escapes quotes inside the
        // values.
        final String script = "eGATEsIVS_pushNotificationDialog(" + json + ")";
        final WebView webView = fragment.webView;
        // evaluateJavascript has to run on the web view's UI thread, and the push may arrive on
        // another thread.
        webView.post(new Runnable() {
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
