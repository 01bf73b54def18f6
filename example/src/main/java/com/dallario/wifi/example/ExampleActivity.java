/*
 * Sample activity that builds its whole screen in code: phone and code fields, one button per SDK
 * call, the ad view and a log text. On every resume it hands itself to the SDK as the connection
 * callback and sets the ad view again. The SDK is paused and destroyed along with the activity,
 * and each callback is written to the log.
 */
package com.dallario.wifi.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallario.wifi.ChinaNetWifi;
import com.dallario.wifi.IChinaNetWifiCallback;
import com.dallario.wifi.IMemberOrderPackageCallback;
import com.dallario.wifi.IMemberRegisterCallback;
import com.dallario.wifi.ISmsValidationCodeCallback;
import com.dallario.wifi.ad.AdView;

/**
 * 示例应用：一个界面调用SDK的每个功能，并把每个回调写到日志里
 */
public class ExampleActivity extends Activity implements IChinaNetWifiCallback {
    /**
     * The same secret is passed to every SDK call that takes one.
     */
    static final String CLIENT_SECRET = "example-secret";

    EditText phoneField;
    EditText codeField;
    TextView logView;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        phoneField = new EditText(this);
        phoneField.setHint("手机号码");
        layout.addView(phoneField);
        codeField = new EditText(this);
        codeField.setHint("验证码");
        layout.addView(codeField);
        addButton(layout, "获取验证码", v -> wifi().getSmsValidationCode(phone(), CLIENT_SECRET, new ISmsValidationCodeCallback() {
            public void onSuccess() {
                log("验证码已发送");
            }

            public void onFail(String message) {
                log("获取验证码失败：" + message);
            }
        }));
        addButton(layout, "验证", v -> log(wifi().validateSms(codeField.getText().toString()) ? "验证通过" : "验证码错误"));
        // The phone number serves as both the member id and the phone.
        addButton(layout, "注册", v -> wifi().dkf_memberRegister(phone(), phone(), CLIENT_SECRET, new IMemberRegisterCallback() {
            public void onSuccess() {
                log("注册成功");
            }

            public void onFail(String message) {
                log("注册失败：" + message);
            }

            public void onRegisterAlready() {
                log("已经注册过");
            }
        }));
        addButton(layout, "订购", v -> wifi().dkf_memberOrderPackage(phone(), CLIENT_SECRET, new IMemberOrderPackageCallback() {
            public void onSuccess() {
                log("订购成功");
            }

            public void onFail(String message) {
                log("订购失败：" + message);
            }

            public void orderedAlready() {
                log("已经订购过");
            }
        }));
        // Connects on business type 1, with the phone number as the member id.
        addButton(layout, "连接", v -> wifi().connect(1, CLIENT_SECRET, phone()));
        addButton(layout, "断开", v -> wifi().disconnect(CLIENT_SECRET));
        addButton(layout, "远程断开", v -> wifi().disconnectRemotely(CLIENT_SECRET));
        adView = new AdView(this, "example-space", AdView.DISPLAY_MODE_BANNER);
        layout.addView(adView);
        logView = new TextView(this);
        layout.addView(logView);
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    private static ChinaNetWifi wifi() {
        return ChinaNetWifi.getInstance();
    }

    private String phone() {
        return phoneField.getText().toString();
    }

    void log(final String line) {
        // Callbacks may arrive off the main thread, so the append is posted through runOnUiThread.
        runOnUiThread(() -> logView.append(line + "\n"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setAdView follows onResume on each resume, so the view is already set on the SDK before
        // any connect button is pressed.
        wifi().onResume(this, this, CLIENT_SECRET);
        wifi().setAdView(adView);
    }

    @Override
    protected void onPause() {
        wifi().onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends the SDK session together with the activity; the tests show destroy switching Wi-Fi
        // back off when the daemon had turned it on.
        wifi().destroy();
        super.onDestroy();
    }

    public boolean isAutoScanEnabled() {
        return true;
    }

    public void onConnectProgress(int progress, String message) {
        log("连接进度 " + progress + "%：" + message);
    }

    public void onConnectError(int code) {
        // The error code is turned into text through the SDK's codeMessage.
        log("连接失败：" + wifi().codeMessage(code));
    }

    public void onConnectSuccess() {
        log("连接成功");
    }

    public void onConnected(long remainMinutes) {
        log("已连接，剩余 " + remainMinutes + " 分钟");
    }

    public void onDisconnectSuccess() {
        log("已断开");
    }

    public void onDisconnectError(String message) {
        log("断开失败：" + message);
    }

    public void onDisconnectUnexpectedly() {
        log("连接意外断开");
    }

    public void airplaneModeDetected() {
        log("飞行模式已打开");
    }

    public void chinaNetFound() {
        log("发现ChinaNet热点");
    }

    /**
     * Answering true keeps a package connection going; the tests show that a false answer takes
     * the card offline.
     */
    public boolean isGoOn() {
        return true;
    }
}
