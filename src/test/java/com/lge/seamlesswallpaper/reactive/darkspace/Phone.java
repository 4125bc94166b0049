/*
 * Phone sets up a Robolectric device for the wallpaper tests. The constructor clears the static
 * keyguard, cover and signboard state and sets the media length, the second display, the dual
 * screen setting and the provider. start() then creates the service and its engines. Tests drive
 * the engines through visible(), broadcast() and idle(), each of which runs the main looper so
 * posted work runs before the next assertion. They read results back through player(), state(),
 * position() and video(), which all go through the engine's "mediaPlayer" field. Settings and
 * statics must be changed before start(), and start() must run before any engine method.
 */
package com.lge.seamlesswallpaper.reactive.darkspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.lge.provider.SignboardProvider;
import com.lge.systemservice.core.KeyguardStateMonitor;
import com.lge.systemservice.core.SmartCoverManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * The phone's part under Robolectric: the stand-ins reset, the placeholders' length, the cover
 * display, the dual screen setting, the framework's 0x02 resources and the signboard provider.
 * start() then builds the real service with one engine on display 0 and one on display 1.
 */
class Phone {
    static final int MAIN = 0;
    /**
     * This is the id that the display added in the constructor is expected to get; start() looks
     * it up to decide whether a cover engine is built.
     */
    static final int COVER = 1;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These three fields stay null until start(). cover also stays null when display COVER does
     * not exist.
     */
    ReactiveSeamlessWallpaperService service;
    WallpaperService.Engine main;
    WallpaperService.Engine cover;

    Phone() {
        // These classes keep their state in static fields, which outlive a single test, so every
        // new Phone resets them before the service can read them.
        KeyguardStateMonitor.reset();
        SmartCoverManager.setCoverState(0);
        SignboardProvider.sGradationOrientation = null;
        SignboardProvider.sGradationColors = null;
        // Every data source reports an 8000 ms duration and no preparation delay, so players
        // prepare at once. Every position the tests assert, such as 8000 - held, comes from this
        // length.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(8000, 0));
        // A source opened from a file descriptor is keyed by the string of its offset; video()
        // turns a raw resource's offset into the same key to tell which video a player opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        // This adds the second display that start() treats as the cover; removing it later makes
        // start() build no cover engine.
        ShadowDisplayManager.addDisplay("");
        // Dual screen mode is on by default; a test sets this key to 0 to check single-display
        // mode.
        Settings.Global.putInt(app.getContentResolver(), "dual_screen_always_on_enabled", 1);
        app.getAssets().addAssetPath("target/framework-res.apk");
        // This registers the provider under its authority, so calls from the service reach
        // SignboardProvider.call and land in its static fields.
        Robolectric.setupContentProvider(SignboardProvider.class, "com.lge.provider.signboard");
    }

    Phone start() {
        return start(ReactiveSeamlessWallpaperService.class);
    }

    /** The service and an engine on each display that the phone has. */
    Phone start(Class<? extends ReactiveSeamlessWallpaperService> type) {
        // create() runs the service's onCreate. A second start() on the same Phone builds a new
        // service but keeps the static state.
        service = Robolectric.buildService(type).create().get();
        main = engine(MAIN);
        // After ShadowDisplayManager.removeDisplay(COVER), getDisplay returns null here, so cover
        // is left null.
        boolean hasCover = app.getSystemService(DisplayManager.class).getDisplay(COVER) != null;
        cover = hasCover ? engine(COVER) : null;
        return this;
    }

    /** An engine of the service attached to a display, with a valid surface. */
    WallpaperService.Engine engine(int displayId) {
        WallpaperService.Engine engine = service.onCreateEngine();
        DisplayManager displayManager = app.getSystemService(DisplayManager.class);
        // The engine's mDisplayContext field is set by reflection to a context for the chosen
        // display, before onCreate gets the engine running.
        ReflectionHelpers.setField(engine, "mDisplayContext",
                service.createDisplayContext(displayManager.getDisplay(displayId)));
        // The texture name is the display id, which only keeps the two engines' surfaces apart.
        Surface surface = new Surface(new SurfaceTexture(displayId));
        // The holder is a proxy that only answers getSurface; every other holder method returns
        // null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        // onCreate comes before onSurfaceCreated, the order in which a wallpaper engine gets these
        // callbacks.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        return engine;
    }

    /** The keyguard shows and the engines, still on their first launch, are shown, hidden and shown. */
    Phone lockScreen(WallpaperService.Engine... engines) {
        // The keyguard is marked showing before any engine becomes visible, so registered
        // listeners have been told before the first show.
        KeyguardStateMonitor.setShowing(true);
        return firstShow(engines);
    }

    Phone firstShow(WallpaperService.Engine... engines) {
        visible(true, engines);
        visible(false, engines);
        visible(true, engines);
        return this;
    }

    void visible(boolean visible, WallpaperService.Engine... engines) {
        for (WallpaperService.Engine engine : engines) {
            engine.onVisibilityChanged(visible);
        }
        // idle(0) runs everything already due on the main looper, so work posted by the visibility
        // changes is done before the caller asserts.
        idle(0);
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle(0);
    }

    void idle(long millis) {
        // This advances the paused main looper's clock by millis and runs every task that falls
        // due; for example, idle(2000) lets a 2000 ms delayed pause fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static MediaPlayer player(WallpaperService.Engine engine) {
        // This returns null once the engine has released its player and cleared the field.
        return ReflectionHelpers.getField(engine, "mediaPlayer");
    }

    /** The raw video that the engine's player opened, told by its offset in the resource apk. */
    int video(WallpaperService.Engine engine) {
        DataSource source = shadowOf(player(engine)).getDataSource();
        // Only these two raw videos are checked; 0 means the source matched neither.
        for (int id : new int[] {R.raw.dark_space_01, R.raw.dark_space_01_dd}) {
            // Each candidate's start offset in the resource apk is converted to the key that the
            // transform in the constructor gave the player's source.
            long offset = app.getResources().openRawResourceFd(id).getStartOffset();
            if (source.equals(DataSource.toDataSource(String.valueOf(offset)))) {
                return id;
            }
        }
        return 0;
    }

    static ShadowMediaPlayer.State state(WallpaperService.Engine engine) {
        return shadowOf(player(engine)).getState();
    }

    static int position(WallpaperService.Engine engine) {
        return player(engine).getCurrentPosition();
    }
}
