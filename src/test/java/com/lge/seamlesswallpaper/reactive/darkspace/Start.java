/*
 * Start plays the wallpaper through a scripted day on a Phone: start, lock screen, touch, unlock,
 * home and screen off. After each step it prints the state and position of both players to stdout.
 * It is a JUnit test with no assertions, so it fails only if a step throws. The Phone is built
 * with the test instance, so its static reset runs before day().
 */
package com.lge.seamlesswallpaper.reactive.darkspace;

import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;

import com.lge.systemservice.core.KeyguardStateMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the wallpaper on its phone for a short day, with its log on stdout.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Phone phone = new Phone();

    @Test
    public void day() {
        // Android log output goes to stdout from here on, so the service's log lines appear
        // alongside the step markers.
        ShadowLog.stream = System.out;
        // The Phone that start() returns is discarded; the method reference is only used as a
        // Runnable.
        step("the phone starts the wallpaper on the main and the cover display", phone::start);
        step("lock screen: both displays shown", () -> {
            phone.lockScreen(phone.main, phone.cover);
            phone.idle(2000);
        });
        step("touch held 300 ms on the main display", () -> {
            phone.broadcast("com.lge.seamlesswallpaper.action.TOUCH_DOWN");
            phone.idle(300);
        });
        step("touch released", () -> {
            phone.broadcast("com.lge.seamlesswallpaper.action.TOUCH_UP");
            phone.idle(2000);
        });
        step("READY_TO_UNLOCK", () -> phone.broadcast("com.lge.seamlesswallpaper.action.READY_TO_UNLOCK"));
        step("SUCCESS_TO_UNLOCK", () -> {
            phone.broadcast("com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK");
            // The keyguard is hidden after the unlock broadcast, not before it.
            KeyguardStateMonitor.setShowing(false);
            phone.idle(1000);
        });
        step("home shown", () -> phone.visible(true, phone.main, phone.cover));
        step("screen off", () -> {
            shadowOf(phone.app.getSystemService(PowerManager.class)).turnScreenOn(false);
            // The keyguard is marked showing before the engines are hidden, so the hide happens
            // with the screen off and the lock screen up.
            KeyguardStateMonitor.setShowing(true);
            phone.visible(false, phone.main, phone.cover);
        });
    }

    private void step(String name, Runnable action) {
        System.out.println("\n== " + name);
        action.run();
        // Each step's line is printed after its action and idle have run; a player the engine has
        // released prints as "released".
        System.out.println("== " + name + ": main " + player(phone.main) + ", cover " + player(phone.cover));
    }

    private static String player(WallpaperService.Engine engine) {
        if (Phone.player(engine) == null) {
            return "released";
        }
        return Phone.state(engine) + " at " + Phone.position(engine) + " ms";
    }
}
