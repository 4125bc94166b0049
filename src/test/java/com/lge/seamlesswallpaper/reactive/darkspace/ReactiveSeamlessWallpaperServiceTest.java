/*
 * These tests check the wallpaper service's playback rules by driving a fresh Phone in each test.
 * Each test moves keyguard state, action broadcasts, visibility and looper time, then asserts the
 * state and position of the shadow players. Every video is 8000 ms long because of Phone's media
 * info, so asserted positions follow from that length and from the idle times. For example, a
 * touch held from 1900 for 300 ms reads 2200, and its release mirrors that to 8000 - 2200 = 5800.
 * TwoPairs subclasses the service to supply two video pairs and four colours, for the tests on
 * switching pairs.
 */
package com.lge.seamlesswallpaper.reactive.darkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.Display;

import com.lge.provider.SignboardProvider;
import com.lge.systemservice.core.KeyguardStateMonitor;
import com.lge.systemservice.core.SmartCoverManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReactiveSeamlessWallpaperServiceTest {
    /**
     * Action broadcasts are this prefix plus a name such as TOUCH_DOWN; the same name with _COVER
     * appended comes from the cover display.
     */
    private static final String ACTION = "com.lge.seamlesswallpaper.action.";
    private static final String TEXT_COLOR = "adaptive_color_live_wallpaper";
    /**
     * Phone sets this global key to 1 in its constructor.
     */
    private static final String DUAL_SCREEN = "dual_screen_always_on_enabled";

    private Phone phone;

    /** A caller's wallpaper with two video pairs: main 01 and 01_dd, their cover partners 01_dd and 01. */
    public static class TwoPairs extends ReactiveSeamlessWallpaperService {
        @Override
        protected AssetFileDescriptor[] getAssetFiles() {
            Resources res = getBaseContext().getResources();
            return new AssetFileDescriptor[] {
                    res.openRawResourceFd(R.raw.dark_space_01), res.openRawResourceFd(R.raw.dark_space_01_dd),
                    res.openRawResourceFd(R.raw.dark_space_01_dd), res.openRawResourceFd(R.raw.dark_space_01)};
        }

        @Override
        public int[] getColorDatas() {
            // The tests expect [3, 4] to be published right after start and [1, 2] once the lock
            // screen has moved to the second pair.
            return new int[] {1, 2, 3, 4};
        }

        @Override
        public int getTextColorId() {
            // Any integer array with an entry a video
            return android.R.array.phoneTypes;
        }
    }

    @Test
    public void lockScreenPlaysTheLockSegmentOnBothDisplays() {
        List<MediaPlayer> created = new ArrayList<>();
        // The listener records every player that is built, including ones released right away, so
        // the loop below can account for each of them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        phone = new Phone().start();
        // Each engine keeps one player: the one its constructor built is released
        for (MediaPlayer player : created) {
            // These are reference comparisons; any player that neither engine still holds must
            // have reached END, meaning it was released.
            assertTrue(player == Phone.player(phone.main) || player == Phone.player(phone.cover)
                    || shadowOf(player).getState() == END);
        }
        // Without a subclass the service plays the first pair: dark_space_01 on the main display
        // and dark_space_01_dd on the cover.
        assertEquals(R.raw.dark_space_01, phone.video(phone.main));
        assertEquals(R.raw.dark_space_01_dd, phone.video(phone.cover));
        phone.lockScreen(phone.main, phone.cover);
        assertPlayers(STARTED, 0, phone.main, phone.cover);
        phone.idle(2000);
        // After 2000 ms both players have paused 100 ms short of the service's pause time; the
        // other tests reach the same point as 1900.
        assertPlayers(PAUSED, phone.service.getTimeToPauseBeforeUnlock() - 100, phone.main, phone.cover);
    }

    @Test
    public void lockSegmentStartsOneDisplayAloneWhenTheOtherCannotFollow() {
        // The cover asks first and the main never does
        phone = new Phone().start();
        phone.lockScreen(phone.cover);
        // With the main display silent, the cover is still PREPARED after 999 ms and starts alone
        // at exactly 1000 ms, at position 0.
        phone.idle(999);
        assertEquals(PREPARED, Phone.state(phone.cover));
        phone.idle(1);
        assertPlayers(STARTED, 0, phone.cover);
        assertEquals(PREPARED, Phone.state(phone.main));

        // Single-display mode
        Settings.Global.putInt(phone.app.getContentResolver(), DUAL_SCREEN, 0);
        assertMainStartsAlone(phone.start());
        Settings.Global.putInt(phone.app.getContentResolver(), DUAL_SCREEN, 1);
        // The cover state is set to 5 here, and reset to 0 before the next case.
        SmartCoverManager.setCoverState(5);
        assertMainStartsAlone(phone.start());
        SmartCoverManager.setCoverState(0);
        Display coverDisplay = phone.app.getSystemService(DisplayManager.class).getDisplay(Phone.COVER);
        // The cover display still exists but is off; the next case removes it entirely, and then
        // no cover engine is built.
        shadowOf(coverDisplay).setState(Display.STATE_OFF);
        assertMainStartsAlone(phone.start());
        ShadowDisplayManager.removeDisplay(Phone.COVER);
        assertMainStartsAlone(phone.start());
        assertNull(phone.cover);
    }

    @Test
    public void touchPlaysTowardsTheMiddleAndBackFromEitherDisplay() {
        startOnTheLockScreen();
        for (String source : new String[] {"", "_COVER"}) {
            phone.broadcast(ACTION + "TOUCH_DOWN" + source);
            // After holding for 600 ms from 1900, the position lies between 2000 and 4000, heading
            // towards the middle of the 8000 ms video.
            phone.idle(600);
            int held = Phone.position(phone.main);
            assertTrue(held > 2000 && held < 4000);
            assertPlayers(STARTED, held, phone.main, phone.cover);
            phone.broadcast(ACTION + "TOUCH_UP" + source);
            // On release the position jumps to its mirror in the second half; for example, held at
            // 3000 it continues from 5000.
            assertPlayers(STARTED, 8000 - held, phone.main, phone.cover);
            phone.idle(1000);
            // Wherever the touch was released, both players pause at 5900 within 1000 ms.
            assertPlayers(PAUSED, 5900, phone.main, phone.cover);
        }
        phone.broadcast(ACTION + "TOUCH_DOWN");
        phone.idle(3000);
        // A touch held long enough stops at 4000, the middle, and stays paused there.
        assertPlayers(PAUSED, 4000, phone.main, phone.cover);
    }

    @Test
    public void touchRules() {
        startOnTheLockScreen();
        // Released within 100 ms
        phone.broadcast(ACTION + "TOUCH_DOWN");
        phone.idle(60);
        phone.broadcast(ACTION + "TOUCH_UP");
        phone.idle(1000);
        // The touch was released after 60 ms, so the players end up paused at 1900 again, the same
        // as before the touch.
        assertPlayers(PAUSED, 1900, phone.main, phone.cover);
        // The cover's down and up while the main display holds the touch
        phone.broadcast(ACTION + "TOUCH_DOWN");
        phone.idle(300);
        phone.broadcast(ACTION + "TOUCH_DOWN_COVER");
        phone.broadcast(ACTION + "TOUCH_UP_COVER");
        // Both players are at 1900 + 300 = 2200: the cover's down and up changed nothing while the
        // main display held the touch.
        assertPlayers(STARTED, 2200, phone.main, phone.cover);
        phone.broadcast(ACTION + "TOUCH_UP");
        // Only the main display's own release takes effect, mirroring 2200 to 8000 - 2200 = 5800.
        assertPlayers(STARTED, 5800, phone.main, phone.cover);
        phone.idle(1000);
        // Released while the keyguard is hidden
        KeyguardStateMonitor.setShowing(false);
        phone.broadcast(ACTION + "TOUCH_DOWN");
        phone.idle(300);
        phone.broadcast(ACTION + "TOUCH_UP");
        phone.idle(3000);
        // With the keyguard hidden, the release is not acted on, and the held touch runs on to
        // 4000 and pauses there.
        assertPlayers(PAUSED, 4000, phone.main, phone.cover);
    }

    @Test
    public void unlockHoldsAtHomeThenPlaysTheHomeSegment() {
        startOnTheLockScreen();
        phone.broadcast(ACTION + "READY_TO_UNLOCK");
        // READY_TO_UNLOCK moves both players to the home point and leaves them paused.
        assertPlayers(PAUSED, phone.service.getTimeToEnterHome(), phone.main, phone.cover);
        // The players are captured now because the engines drop them once home has played to the
        // end.
        MediaPlayer main = Phone.player(phone.main);
        MediaPlayer cover = Phone.player(phone.cover);
        phone.broadcast(ACTION + "SUCCESS_TO_UNLOCK");
        phone.idle(100);
        // After 100 ms the players are started but still at the home point, so playback begins at
        // that moment and not on the broadcast.
        assertPlayers(STARTED, phone.service.getTimeToEnterHome(), phone.main, phone.cover);
        phone.idle(2000);
        // 100 + 2000 ms is enough to reach the end, after which the players are released and the
        // engine fields are null.
        assertPlayedToTheEnd(main, cover);
        assertNull(Phone.player(phone.main));
        assertNull(Phone.player(phone.cover));
    }

    @Test
    public void unlockDoesNothingWithALockScreenWallpaper() {
        startOnTheLockScreen();
        KeyguardStateMonitor.setHasLockscreenWallpaper(true);
        phone.broadcast(ACTION + "READY_TO_UNLOCK");
        phone.broadcast(ACTION + "SUCCESS_TO_UNLOCK");
        phone.idle(3000);
        // With a lock-screen wallpaper both unlock broadcasts are ignored, and the players stay
        // paused at 1900.
        assertPlayers(PAUSED, 1900, phone.main, phone.cover);
    }

    @Test
    public void homeShowsTheLastFrame() {
        phone = new Phone().start();
        // The keyguard is not showing here, so the show, hide and show runs as home.
        phone.visible(true, phone.main, phone.cover);
        phone.visible(false, phone.main, phone.cover);
        MediaPlayer main = Phone.player(phone.main);
        MediaPlayer cover = Phone.player(phone.cover);
        phone.visible(true, phone.main, phone.cover);
        // The players held before the second show were run to the final frame, 8000, and released.
        assertPlayedToTheEnd(main, cover);
    }

    @Test
    public void allDisplaysHiddenRewindsWithTheScreenOffAndResendsTheClockWithItOn() {
        startOnTheLockScreen();
        // The colours are cleared first so that the check below proves that hiding every display
        // republished them.
        SignboardProvider.sGradationColors = null;
        phone.visible(false, phone.main, phone.cover);
        assertNotNull(SignboardProvider.sGradationColors);
        assertPlayers(PAUSED, 1900, phone.main, phone.cover);

        phone.visible(true, phone.main, phone.cover);
        // Showing again restarts the lock segment from 0.
        assertPlayers(STARTED, 0, phone.main, phone.cover);
        phone.idle(1000);
        shadowOf(phone.app.getSystemService(PowerManager.class)).turnScreenOn(false);
        phone.visible(false, phone.main, phone.cover);
        // With the screen off, hiding every display rewinds the players to 0 and leaves them
        // paused.
        assertPlayers(PAUSED, 0, phone.main, phone.cover);
    }

    @Test
    public void severalPairsMoveOnWhenAllDisplaysHideUnlessBackFromHomeQuickly() {
        phone = new Phone().start(TwoPairs.class);
        // The colours [3, 4] are already published at start, before any engine has been shown.
        assertEquals(List.of(3, 4), SignboardProvider.sGradationColors);
        // The hide between the first showings moves to the second pair
        phone.lockScreen(phone.main, phone.cover);
        assertVideos(R.raw.dark_space_01_dd, R.raw.dark_space_01);
        assertEquals(List.of(1, 2), SignboardProvider.sGradationColors);
        // Another hide of every display moves to the next pair, and after the second pair this
        // wraps back to the first.
        phone.visible(false, phone.main, phone.cover);
        phone.visible(true, phone.main, phone.cover);
        assertVideos(R.raw.dark_space_01, R.raw.dark_space_01_dd);

        phone.broadcast(ACTION + "SUCCESS_TO_UNLOCK");
        phone.idle(2100);
        phone.visible(false, phone.main, phone.cover);
        KeyguardStateMonitor.setShowing(true);
        phone.visible(true, phone.main, phone.cover);
        // The displays come back to the lock screen 500 ms after home was shown; the hide and show
        // that follow keep the first pair.
        phone.idle(500);
        phone.visible(false, phone.main, phone.cover);
        phone.visible(true, phone.main, phone.cover);
        assertVideos(R.raw.dark_space_01, R.raw.dark_space_01_dd);
    }

    @Test
    public void aodClockAndLockTextColourArePublished() {
        phone = new Phone().start();
        Resources res = phone.app.getResources();
        assertEquals("TOP_BOTTOM", SignboardProvider.sGradationOrientation);
        // The default clock gradient comes from the app's two gradationColor resources, in a
        // top-to-bottom orientation.
        assertEquals(List.of(res.getColor(R.color.gradationColor_1), res.getColor(R.color.gradationColor_2)),
                SignboardProvider.sGradationColors);
        assertEquals(res.getIntArray(R.array.textColor)[0],
                Settings.Secure.getInt(phone.app.getContentResolver(), TEXT_COLOR, 0));
    }

    @Test
    public void setupWizardPackageChangePublishesTheColoursOnce() {
        phone = new Phone().start();
        // The first PACKAGE_CHANGED for the setup wizard package publishes the colours, and a
        // repeat publishes nothing.
        for (boolean first : new boolean[] {true, false}) {
            SignboardProvider.sGradationColors = null;
            // Both outputs are cleared on each pass, so the second pass only sees values written
            // by its own broadcast.
            Settings.Secure.putInt(phone.app.getContentResolver(), TEXT_COLOR, 0);
            phone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED,
                    Uri.parse("package:com.android.LGSetupWizard")));
            phone.idle(0);
            assertEquals(first, SignboardProvider.sGradationColors != null);
            assertEquals(first, Settings.Secure.getInt(phone.app.getContentResolver(), TEXT_COLOR, 0) != 0);
        }
    }

    @Test
    public void cameraShowsTheLastFrameUntilItStops() {
        startOnTheLockScreen();
        MediaPlayer main = Phone.player(phone.main);
        MediaPlayer cover = Phone.player(phone.cover);
        phone.broadcast("com.lge.camera.action.START_CAMERA_APP");
        // Starting the camera runs the players held at that moment to the last frame and releases
        // them.
        assertPlayedToTheEnd(main, cover);
        phone.broadcast("com.lge.camera.action.STOP_CAMERA_APP");
        // When the camera stops, newly built players start the lock segment from 0; after 2000 ms
        // they pause at 1900 again.
        assertPlayers(STARTED, 0, phone.main, phone.cover);
        phone.idle(2000);
        assertPlayers(PAUSED, 1900, phone.main, phone.cover);
    }

    @Test
    public void keyguardStateSteersTheEnginesOnceTheSystemServerIsReady() {
        phone = new Phone();
        // The monitor is marked not ready before start(), so the service is built while the system
        // server counts as down.
        KeyguardStateMonitor.setReady(false);
        phone.start().lockScreen(phone.main, phone.cover);
        // Not told that the keyguard shows, the engines showed their last frame
        assertNull(Phone.player(phone.main));
        KeyguardStateMonitor.setReady(true);
        // After the monitor becomes ready and this broadcast arrives, the next hide and show plays
        // the lock segment.
        phone.broadcast("com.lge.android.intent.action.LGSYSTEMSERVER_READY");
        phone.visible(false, phone.main, phone.cover);
        phone.visible(true, phone.main, phone.cover);
        assertPlayers(STARTED, 0, phone.main, phone.cover);

        KeyguardStateMonitor.setHasLockscreenWallpaper(true);
        phone.visible(false, phone.main, phone.cover);
        phone.visible(true, phone.main, phone.cover);
        phone.idle(1000);
        // With a lock-screen wallpaper set, showing on the lock screen leaves the players PREPARED
        // at 0, even 1000 ms later.
        assertPlayers(PREPARED, 0, phone.main, phone.cover);
    }

    @Test
    public void playersAreRebuiltAfterAnErrorAndWhenTheCoverComesBack() {
        startOnTheLockScreen();
        MediaPlayer broken = Phone.player(phone.main);
        // An error on the main player makes the engine build a new player, which starts the lock
        // segment at 0.
        shadowOf(broken).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        phone.idle(0);
        assertNotSame(broken, Phone.player(phone.main));
        assertPlayers(STARTED, 0, phone.main);
        phone.idle(2000);
        assertPlayers(PAUSED, 1900, phone.main);

        // Home played to the end released the players; the cover display goes off and on
        phone.broadcast(ACTION + "SUCCESS_TO_UNLOCK");
        // 2100 ms covers the 100 ms start delay plus the home segment, so both players have been
        // released.
        phone.idle(2100);
        phone.visible(false, phone.cover);
        // The cover is shown again without idling the looper, and a new player for its video
        // dark_space_01_dd is already in place.
        phone.cover.onVisibilityChanged(true);
        assertEquals(R.raw.dark_space_01_dd, phone.video(phone.cover));
    }

    @Test
    public void playersAreReleasedWithAFlippedCoverOrALostSurface() {
        phone = new Phone().start();
        phone.lockScreen(phone.main, phone.cover);
        // With the cover state at 5, hiding the cover releases its player.
        SmartCoverManager.setCoverState(5);
        phone.visible(false, phone.cover);
        assertNull(Phone.player(phone.cover));

        Engine main = phone.main;
        // Losing the surface releases the main player; the holder passed in is null.
        main.onSurfaceDestroyed(null);
        assertNull(Phone.player(main));
        // onCreateEngine returns a new engine on each call.
        Engine next = phone.service.onCreateEngine();
        assertNotSame(main, next);
        assertNotSame(phone.cover, next);
    }

    @Test
    public void destroyedServiceLetsGoOfReceiversAndKeyguard() {
        phone = new Phone().start();
        phone.lockScreen(phone.main, phone.cover);
        phone.service.onDestroy();
        // After onDestroy no keyguard listener is registered and no receiver is left on the
        // application.
        assertEquals(0, KeyguardStateMonitor.getListenerCount());
        assertTrue(shadowOf(phone.app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void aDeviceColourPastTheVideosFallsBackToTheFirstPair() {
        for (String colour : new String[] {"AG", "AY"}) {
            // The device_color system property is overridden for each value; each colour makes the
            // service fall back to the first pair and start it at 0.
            ShadowSystemProperties.override("ro.boot.product.lge.device_color", colour);
            phone = new Phone().start();
            phone.lockScreen(phone.main, phone.cover);
            assertVideos(R.raw.dark_space_01, R.raw.dark_space_01_dd);
            assertPlayers(STARTED, 0, phone.main, phone.cover);
        }
    }

    /** The phone started on the lock screen, and the lock segment played on both displays. */
    private void startOnTheLockScreen() {
        phone = new Phone().start();
        phone.lockScreen(phone.main, phone.cover);
        // After 2000 ms the lock segment has paused, at 1900 in these tests.
        phone.idle(2000);
    }

    private void assertMainStartsAlone(Phone phone) {
        phone.lockScreen(phone.main);
        assertPlayers(STARTED, 0, phone.main);
        if (phone.cover != null) {
            // When the cover engine exists, it must stay PREPARED while the main display plays
            // alone.
            assertEquals(PREPARED, Phone.state(phone.cover));
        }
    }

    private void assertVideos(int main, int cover) {
        assertEquals(main, phone.video(phone.main));
        assertEquals(cover, phone.video(phone.cover));
    }

    /**
     * Every engine given must match both the state and the position.
     */
    private static void assertPlayers(ShadowMediaPlayer.State state, int position, Engine... engines) {
        for (Engine engine : engines) {
            assertEquals(state, Phone.state(engine));
            assertEquals(position, Phone.position(engine));
        }
    }

    /** The players played to the last frame without the clock moving, and were released. */
    private static void assertPlayedToTheEnd(MediaPlayer... players) {
        for (MediaPlayer player : players) {
            assertEquals(END, shadowOf(player).getState());
            // The raw position is read without time being added, so 8000 is the full length that
            // Phone's media info gives every video.
            assertEquals(8000, shadowOf(player).getCurrentPositionRaw());
        }
    }
}
