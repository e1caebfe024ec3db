package com.quatato.hfapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatato.hfapp.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the Dart side of the app, and its user, under Robolectric: starts MainActivity, sends the
 * calls read from standard input on their channels and prints what comes back.
 * <pre>
 * &lt;channel&gt; &lt;method&gt; [JSON object]   a call, the JSON's fields as its arguments
 * back                               presses the back button
 * pin &lt;digits&gt;                       types the PIN into the PIN dialog on show and confirms it
 * sign                               draws a stroke on the sign pad on show and confirms it
 * cancel                             cancels the dialog on show
 * </pre>
 */
public class DartSide {
    private static final long REPLY_WAIT_MS = 3000;

    public final List<String> logs = new ArrayList<>();
    public final List<Intent> started = new ArrayList<>();
    private final PrintStream out;
    private ActivityController<MainActivity> controller;
    private BinaryMessenger dart;
    private int toastsSeen;
    private boolean movedToBack;
    private long clock = System.currentTimeMillis();

    public static void main(String[] args) {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        org.junit.runner.Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The session inside Robolectric's sandbox, where MainActivity can start.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws IOException {
            new DartSide(System.out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
    }

    public DartSide(PrintStream out) {
        this.out = out;
        // The device has been up a while, as a phone that opens the app has.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        start(null);
    }

    public MainActivity activity() {
        return controller.get();
    }

    /**
     * Starts MainActivity, with the Dart side's debug-log handler set once its engine exists.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        dart = activity().getFlutterEngine().getDartExecutor().getBinaryMessenger().getPeer();
        new MethodChannel(dart, "com.quatato.zxsign/debug_log").setMethodCallHandler((call, result) -> {
            logs.add(String.valueOf(call.arguments));
            out.println("log: " + call.arguments);
            result.success(null);
        });
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        clock = System.currentTimeMillis();
    }

    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            switch (parts[0]) {
                case "back":
                    back();
                    break;
                case "pin":
                    pin(parts.length > 1 ? parts[1] : "");
                    break;
                case "sign":
                    sign();
                    break;
                case "cancel":
                    cancel();
                    break;
                default:
                    if (parts.length < 2) {
                        out.println("not understood: " + line);
                        break;
                    }
                    try {
                        call(parts[0], parts[1], parts.length > 2 ? fromJson(new JSONObject(parts[2])) : null);
                    } catch (JSONException e) {
                        out.println("not a JSON object: " + parts[2]);
                    }
            }
        }
        idle(300);
    }

    /**
     * Runs the main looper for that long, for replies and logs still on their way.
     */
    public void idle(long waitMs) {
        pump(null, waitMs);
    }

    /**
     * Sends the call and waits a few seconds at most for its reply, less when a dialog waits on
     * the user: that reply prints when it comes.
     */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply(method);
        new MethodChannel(dart, channel).invokeMethod(method, arguments, reply);
        pump(reply, REPLY_WAIT_MS);
        return reply;
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            activity().onBackPressed();
        }
        pump(null, 0);
    }

    public void pin(String digits) {
        Dialog dialog = dialog();
        EditText field = dialog != null ? find(dialog.getWindow().getDecorView(), EditText.class, null) : null;
        if (field == null) {
            out.println("no PIN dialog on show");
            return;
        }
        field.setText(digits);
        click("确定");
    }

    public void sign() {
        Dialog dialog = dialog();
        View pad = dialog != null ? find(dialog.findViewById(android.R.id.content), View.class, null) : null;
        if (pad == null) {
            out.println("no sign pad on show");
            return;
        }
        long now = SystemClock.uptimeMillis();
        float[][] stroke = {{10, 10}, {pad.getWidth() / 2f + 20, pad.getHeight() / 2f + 20}, {60, 40}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < stroke.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + i * 10L, actions[i], stroke[i][0], stroke[i][1], 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
        click("确定");
    }

    public void cancel() {
        click("取消");
    }

    private void click(String text) {
        Dialog dialog = dialog();
        Button button = dialog != null ? find(dialog.getWindow().getDecorView(), Button.class, text) : null;
        if (button == null) {
            out.println("no " + text + " button on show");
            return;
        }
        button.performClick();
        pump(null, 0);
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The first view of that type (a drawing view for View itself) with that text, if any.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        boolean drawing = type == View.class && !(view instanceof TextView);
        boolean typed = type != View.class && type.isInstance(view)
                && (text == null || text.contentEquals(((TextView) view).getText()));
        return view.isShown() && (drawing || typed) ? type.cast(view) : null;
    }

    /**
     * Runs the main looper, its clock in step with real time, printing toasts and started
     * activities, until the reply comes, a dialog waits on the user, or the time is up. A
     * restarted MainActivity takes over.
     */
    private void pump(Reply reply, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            report();
            if (reply != null && reply.done || reply != null && dialog() != null || System.currentTimeMillis() >= end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void report() {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (!movedToBack && shadowOf(activity()).isTaskMovedToBack()) {
            movedToBack = true;
            out.println("task moved to back");
        }
        for (Intent next; (next = shadowOf(activity()).getNextStartedActivity()) != null; ) {
            started.add(next);
            out.println("started: " + (next.getComponent() != null ? next.getComponent().flattenToShortString() : next));
            if (activity().isFinishing() && next.getComponent() != null
                    && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                controller.pause().stop().destroy();
                start(next);
            }
        }
    }

    /**
     * JSON as Flutter's codec delivers it: maps, whole numbers as Integer (Long past 32 bits),
     * arrays as ArrayList.
     */
    static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * A call's reply, printed when it comes.
     */
    public final class Reply implements MethodChannel.Result {
        private final String method;
        public boolean done;
        public Object value;
        public String code;
        public String message;

        Reply(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            done = true;
            value = result;
            out.println(method + " -> success: " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            done = true;
            code = errorCode;
            message = errorMessage;
            out.println(method + " -> error: " + errorCode + " | " + errorMessage + " | " + errorDetails);
        }

        @Override
        public void notImplemented() {
            done = true;
            code = "notImplemented";
            out.println(method + " -> notImplemented");
        }
    }
}
