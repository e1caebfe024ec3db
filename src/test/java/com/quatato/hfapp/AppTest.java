/*
 * Drives MainActivity through DartSide, with a fresh one for each test, and checks what the
 * activity does on its own: the recents label and icon and the first diagnostic log, the two-press
 * back exit, the launcher channel's launch and install checks, and the restartApp, killApp and
 * missing-ETURL replies of BJCAPluginApi. Each call goes through DartSide.call, which pumps the
 * main looper until the reply comes, so the assertions can read a reply's fields right after the
 * call returns.
 */
package com.quatato.hfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;

import com.quatato.hfapp.example.DartSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;

/**
 * The activity's own jobs, the launcher and debug-log channels, restartApp and killApp.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String LAUNCHER = "com.quatato.zxsign/launcher";
    private DartSide dart;

    @Before
    public void start() {
        // A new DartSide builds and resumes a new MainActivity, so its logs and started intents
        // begin empty in every test.
        dart = new DartSide(System.out);
    }

    @Test
    public void startSetsRecentsLabelAndIconAndLogsDiagnostics() {
        // Reads the private mTaskDescription field by reflection to see the label and icon the
        // activity set for the recents screen.
        ActivityManager.TaskDescription description = ReflectionHelpers.getField(dart.activity(), "mTaskDescription");
        assertEquals("智信签名", description.getLabel());
        assertNotNull(description.getIcon());
        // The first debug-log message must be the engine-start diagnostic carrying this app's
        // package name; the message itself is passed as the assertion text so a failure shows it.
        assertTrue(dart.logs.get(0), dart.logs.get(0).startsWith("【APK诊断-FlutterEngine初始化】pkg=com.quatato.hfapp,"));
    }

    @Test
    public void backToastsFirstAndMovesTaskToBackOnSecondWithinTwoSeconds() {
        dart.back();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        // Moving the clock 2.5 s puts the second press outside the two-second window, so it toasts
        // again and does not exit; the third press, 1.5 s later, falls inside the window and moves
        // the task back without a third toast.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        dart.back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(dart.activity()).isTaskMovedToBack());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        dart.back();
        assertTrue(shadowOf(dart.activity()).isTaskMovedToBack());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void launcherLaunchesAndChecksPackages() {
        // Launching this app's own package starts MainActivity with FLAG_ACTIVITY_NEW_TASK and
        // replies true, and DartSide records the started intent in its started list.
        assertEquals(true, dart.call(LAUNCHER, "launchApp", Args.of("packageName", "com.quatato.hfapp")).value);
        Intent started = dart.started.get(0);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // An unknown package replies false, and a call with no packageName answers the
        // INVALID_ARGUMENT code.
        assertEquals(false, dart.call(LAUNCHER, "launchApp", Args.of("packageName", "com.example.missing")).value);
        assertEquals("INVALID_ARGUMENT", dart.call(LAUNCHER, "launchApp", Args.of()).code);

        assertEquals(true, dart.call(LAUNCHER, "isAppInstalled", Args.of("packageName", "com.quatato.hfapp")).value);
        assertEquals(false, dart.call(LAUNCHER, "isAppInstalled", Args.of("packageName", "com.example.missing")).value);
        assertEquals("INVALID_ARGUMENT", dart.call(LAUNCHER, "isAppInstalled", Args.of()).code);
        // A method the launcher channel does not handle answers notImplemented, which Reply stores
        // as its code.
        assertEquals("notImplemented", dart.call(LAUNCHER, "uninstall", Args.of()).code);
    }

    @Test
    public void restartAppStartsANewMainActivityAndFinishesThisOne() {
        MainActivity first = dart.activity();
        // restartApp finishes this activity and starts MainActivity again. DartSide.report sees
        // the finishing activity together with the new intent and builds a second activity, which
        // is why the engine-start log appears twice.
        DartSide.Reply reply = dart.call("BJCAPluginApi", "restartApp", Args.of());
        assertEquals("重启成功", reply.value);
        assertTrue(first.isFinishing());
        assertTrue(dart.activity() != first);
        assertEquals(2, dart.logs.stream().filter(log -> log.startsWith("【APK诊断-FlutterEngine初始化】")).count());
    }

    @Test
    public void killAppEndsTheProcessWithStatusZero() {
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        // This SecurityManager allows every permission but turns System.exit into an exception
        // after recording its status. The manager that was there before is put back in finally,
        // because leaving this one in place would trap any later exit of the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit trapped");
            }
        });
        try {
            dart.call("BJCAPluginApi", "killApp", Args.of());
        } catch (SecurityException expected) {
            // The exit was trapped.
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
    }

    @Test
    public void sdkCallsNeedEtUrl() {
        // With no ETURL given, the SDK call must answer ERROR with the message that the service
        // address may not be empty.
        DartSide.Reply reply = dart.call("BJCAPluginApi", "getUserList", Args.of("appId", "app"));
        assertEquals("ERROR", reply.code);
        assertEquals("服务地址错误，不能为空", reply.message);
    }
}
