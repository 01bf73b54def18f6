/*
 * Drives one scripted user session of ExampleActivity from a plain main method by running the
 * nested Session class as a JUnit test under Robolectric. Session starts a local DkfServer, copies
 * its settings into the app, and attaches a PhoneStandIn before the activity is started. It then
 * types into fields and clicks buttons found by their labels. After each step it polls until the
 * app's log view shows the expected text. Each poll round advances the phone, drains the main
 * looper and echoes new log text, so the three always move together.
 */
package com.dallario.wifi.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dallario.wifi.Utils;
import com.dallario.wifi.stubs.DkfServer;
import com.dallario.wifi.stubs.PhoneStandIn;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the example app in Robolectric, its host, against the stand-ins, and plays the user: phone number, SMS code,
 * register, order, connect with ads, a click on the ad, disconnect, leave. Prints the app's log as it grows.
 */
public class ExampleLauncher {
    /**
     * Typed into the phone field, and also the key under which the server's inbox is read for the
     * SMS code.
     */
    static final String PHONE = "13800001234";

    public static void main(String[] args) {
        // Running through JUnitCore lets the @RunWith runner build the Android environment; main
        // itself has none.
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("示例会话失败：" + failure.getMessage());
        }
        // Exits with 0 only when play() finished without a failure or error, and with 1 otherwise,
        // so a calling script can test the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's run of the app: Robolectric's runner gives it the Android environment. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private ExampleActivity activity;
        private PhoneStandIn phone;
        /**
         * Count of log-view characters already echoed to stdout by printLog.
         */
        private int printed;
        /**
         * Log length at the last click(); waitFor searches only the text appended after it, so a
         * word logged by an earlier step cannot end a later wait.
         */
        private int mark;

        @org.junit.Test
        public void play() throws Exception {
            // Port 0 takes a free main port; true also binds 8880, so the constructor throws if
            // that port is taken.
            DkfServer server = new DkfServer(0, true);
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
            activity = controller.get();
            // Settings are written through Utils.save with the created activity as context, before
            // start() and resume() run.
            for (Map.Entry<String, String> setting : server.settings().entrySet()) {
                Utils.save(activity, setting.getKey(), setting.getValue());
            }
            phone = new PhoneStandIn(activity);
            // Puts the ChinaNet hotspot in range at -60 dBm; nothing happens on the phone until
            // the first tick inside waitUntil.
            phone.setChinaNet(true, -60);
            controller.start().resume().visible();

            type(activity.phoneField, PHONE);
            click("获取验证码");
            waitFor("验证码已发送");
            type(activity.codeField, server.getLastSmsCode(PHONE));
            click("验证");
            waitFor("验证通过");
            click("注册");
            // Any log text after the click that contains this word ends the wait; the check does
            // not tell a success message from a refusal.
            waitFor("注册");
            click("订购");
            waitFor("订购");
            click("连接");
            waitFor("连接成功");
            System.out.println("> 等待广告");
            waitUntil(() -> activity.adView.getDrawable() != null);
            System.out.println("> 广告已显示，点击广告");
            // The ad is clicked directly rather than through click(), so mark is not moved and the
            // next waitFor still searches from the last button click.
            activity.adView.performClick();
            click("断开");
            waitFor("已断开");
            System.out.println("> 离开应用");
            // The activity is taken down through pause, stop and destroy before the server's ports
            // are closed.
            controller.pause().stop().destroy();
            server.stop();
            System.out.println("> 示例会话结束");
        }

        private void type(EditText field, String text) {
            System.out.println("> 输入 " + field.getHint() + "：" + text);
            field.setText(text);
        }

        private void click(String label) {
            // Only the direct children of the content view's first child are searched, so a button
            // nested deeper raises IllegalArgumentException.
            ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                    System.out.println("> 点击 " + label);
                    // mark is taken before performClick so that text the click logs synchronously
                    // still counts for the following waitFor.
                    mark = activity.logView.getText().length();
                    child.performClick();
                    return;
                }
            }
            throw new IllegalArgumentException("no button " + label);
        }

        private void waitFor(String text) {
            waitUntil(() -> activity.logView.getText().toString().substring(mark).contains(text));
        }

        private void waitUntil(BooleanSupplier condition) {
            // Wall-clock deadline of 120000 ms, that is two minutes, for the whole wait.
            long end = System.currentTimeMillis() + 120000;
            while (true) {
                // Each round ticks the phone first so its broadcasts are queued, then idles the
                // main looper so they and any posted work run, and only then tests the condition.
                phone.tick();
                shadowOf(Looper.getMainLooper()).idle();
                printLog();
                if (condition.getAsBoolean()) {
                    return;
                }
                // The deadline is checked after the condition, so a condition met in the last
                // round still passes.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the app did not get there in time");
                }
                try {
                    // The real 50 ms sleep gives server and background threads time to answer
                    // between rounds.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        private void printLog() {
            String log = activity.logView.getText().toString();
            // Only the new suffix is printed; a log no longer than before prints nothing.
            if (log.length() > printed) {
                System.out.print(log.substring(printed));
                printed = log.length();
            }
        }
    }
}
