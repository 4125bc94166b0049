/*
 * Plays pairs of video clips as a live wallpaper on a main display and a cover display, with one
 * WallpaperService engine per display, and steps each clip through a lock segment, an idle end, a
 * home segment and touch segments. Keyguard showing state and lock screen wallpaper state arrive
 * through a KeyguardStateMonitor callback, while unlock and touch events arrive as broadcasts that
 * drive both engines together. The fds array holds the main clips first and the cover clips after
 * them, so index and indexSecondary = index + mVideoCount select one matched pair, and the same
 * index picks the AOD gradient colors and lock text color. Each engine serializes playback steps
 * by posting messages to its own mPlayerHandler, and the shared flags mRequestSeekToLockMain and
 * mRequestSeekToLockCover let whichever engine asks second start both displays. When every engine
 * is hidden, the index advances and the players are rewound, and subclasses supply the assets,
 * colors and timings.
 */
package com.lge.seamlesswallpaper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.android.internal.policy.IKeyguardService;
import com.android.internal.policy.IKeyguardStateCallback;
import com.lge.display.DisplayManagerHelper;
import com.lge.systemservice.core.KeyguardStateMonitor;
import com.lge.systemservice.core.LGContext;
import com.lge.systemservice.core.SmartCoverManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Subclasses provide the clips through getAssetFiles and the timing hooks below. If getAssetFiles
 * throws or returns null, onCreate's catch block leaves mVideoCount at 0 and fds unset, and every
 * later player build then fails inside its own try block and is only logged.
 */
public abstract class AbstractCircularReactiveSeamlessWallpaperService extends WallpaperService implements ServiceConnection {

    /**
     * Starts true and is rewritten by the keyguard monitor's onShowingStateChanged.
     * SUCCESS_TO_UNLOCK also sets it to true without waiting for the monitor. Most playback
     * branches split on it: false leads to the lock segment, true leads to the idle end.
     */
    private boolean mIsKeyguardHidden = true;
    /**
     * Set on each touch down and cleared by a touch up that comes within 100 ms. The delayed
     * touch-down runnable checks it, so a quick tap never starts the touch-down segment.
     */
    private boolean mLongTouch = false;
    /**
     * The touch status records which display began the current touch. A down from the other
     * display is ignored until the matching up returns the status to idle.
     */
    private final static int TOUCH_IDLE_STATUS = 200;
    private final static int TOUCH_MAIN_DOWN_STATUS = 201;
    private final static int TOUCH_COVER_DOWN_STATUS = 202;
    private int mTouchStatus = TOUCH_IDLE_STATUS;
    /**
     * touchDownTime is stamped at each down, and currentTime is stamped at each up. A gap under
     * 100 ms between them counts as a tap.
     */
    private long touchDownTime = 0;
    private long currentTime = 0;
    /**
     * A single service-wide flag shared by both engines. readyToPlayForHome sets it, and
     * playSeekToHome and every initMediaplayer clear it. While it is set, onVisibilityChanged
     * attaches the surface but does not pause or re-seek the parked player.
     */
    private boolean mIsReadyToHome = false;

    /**
     * Runs the 100 ms long-touch check posted by the touch-down broadcasts.
     */
    private Handler mHandler;
    /**
     * Holds the first mVideoCount entries for the main display and the next mVideoCount for the
     * cover display. For example, 6 descriptors give 3 videos, with main clips at 0 to 2 and cover
     * clips at 3 to 5.
     */
    private AssetFileDescriptor[] fds;
    /**
     * Which slot holds the main or the cover engine depends on creation order. Code that needs a
     * particular display looks it up with getVideoEngine by display id instead of using a slot
     * directly.
     */
    private VideoEngine mVideoEngine;
    private VideoEngine mVideoEngine2;
    /**
     * Set when the keyguard service connects and cleared on disconnect.
     */
    private IKeyguardService mService;

    /**
     * Mirrors the keyguard's lock screen wallpaper state. While true, the unlock broadcasts are
     * ignored, a visible engine under the keyguard posts MSG_LOCKSCREEN_WALLPAPER instead of the
     * lock segment, and reInitMediaPlayer rebuilds the player every time.
     */
    private boolean mHasLockscreenWallpaper;
    /**
     * These are handshake flags for starting the lock segment on both displays together. Each
     * engine sets its own flag in playSeekToLock. MSG_SEEKTOLOCK_DONE clears both, and
     * checkAllDisplayOff clears the flag of any hidden engine.
     */
    private boolean mRequestSeekToLockMain;
    private boolean mRequestSeekToLockCover;

    /**
     * Supplies the cover display state, which is compared against COVER_DISPLAY_STATE_UNMOUNT and
     * COVER_DISPLAY_STATE_OFF.
     */
    private DisplayManagerHelper mDisplayManagerHelper;

    /**
     * Supplies the cover state checked by isCoverOverFlip, which tolerates this being null.
     */
    private SmartCoverManager mSmartCoverManager;
    /**
     * Its isInteractive tells screen-on from screen-off when choosing between an AOD refresh and a
     * rewind.
     */
    private PowerManager mPowerManager;

    /**
     * The monitor is created once in bindToKeyguard. The callback is created on the first
     * successful registration and dropped on unregister.
     */
    private KeyguardStateMonitor mKeyguardStateMonitor;
    private IKeyguardStateCallback mKeyguardStateCallback;

    /**
     * mVideoCount is half the descriptor count. With exactly one video, the index never advances
     * and rewinds reuse the existing player.
     */
    private boolean mIsSingleVideo;
    private int mVideoCount;

    /**
     * index is the main clip's position in fds, and it also indexes the color data and the text
     * color array. indexSecondary is the position of the cover clip that goes with it.
     */
    private int index = 0;
    private int indexSecondary = 0;

    /**
     * Each receiver field is null while unregistered. Because of that, the register methods do
     * nothing when called twice and the unregister methods do nothing when nothing is registered.
     */
    private BroadcastReceiver mPackageStatusReceiver;
    private BroadcastReceiver mUnlockReceiver;
    private BroadcastReceiver mLGSystemServerReadyReceiver;
    private BroadcastReceiver mCameraStartReceiver;

    /**
     * Lets an engine start itself or its partner engine by display id.
     */
    public interface IVideoEngineCallBack {
        void startVideoEngine(int displayId, boolean startVideoEngine);
    }

    /**
     * Starts the named display's engine playing the lock segment from the start. It then schedules
     * MSG_SEEKTOLOCK_DONE to pause the clip 100 ms before the subclass's pause time. For example,
     * a getTimeToPauseBeforeUnlock of 3000 posts the done message after 2900 ms.
     */
    public IVideoEngineCallBack mVideoCallback = new IVideoEngineCallBack() {
        @Override
        public void startVideoEngine(int displayId, boolean startVideoEngine) {
            Log.d(getTag(), "startVideoEngine - id = " + displayId + ", start = " + startVideoEngine);
            // A false request is only logged, and no engine is touched.
            if (!startVideoEngine) {
                return;
            }
            // A display with no engine or no player is skipped. This covers a cover engine whose
            // player was released when the cover was flipped over.
            VideoEngine engine = getVideoEngine(displayId);
            if (engine == null || engine.mediaPlayer == null) {
                return;
            }
            // Dropping the engine's pending messages stops an older MSG_FORCED_START_COVER_ONLY or
            // done message from pausing or restarting the clip mid-segment.
            engine.mPlayerHandler.removeCallbacksAndMessages(null);
            // The clip is rewound only when it is more than 10 ms in, so a player already at the
            // start is not seeked again.
            if (engine.mediaPlayer.getCurrentPosition() > 10) {
                engine.mediaPlayer.seekTo(0);
            }
            engine.playStart();
            engine.mPlayerHandler.sendEmptyMessageDelayed(MSG_SEEKTOLOCK_DONE, getTimeToPauseBeforeUnlock() - 100);
        }
    };

    /**
     * Returns two gradient colors per video, read by resetAodGradient at positions resetIndex * 2
     * and resetIndex * 2 + 1. For 3 videos it needs at least 6 entries.
     */
    public abstract int[] getColorDatas();
    public abstract String getTag();
    /**
     * Returns a resource id of an int array of text colors. setLockTextColor reads it at position
     * index, so the array needs an entry for each video.
     */
    public abstract int getTextColorId();
    /**
     * Returns the clip position in milliseconds where the home segment starts. playSeekToHome
     * seeks there, and readyToPlayForHome parks the clip at that frame.
     */
    public abstract int getTimeToEnterHome();
    /**
     * Returns how long the lock segment plays, in milliseconds. The stop is scheduled 100 ms
     * before this value.
     */
    public abstract int getTimeToPauseBeforeUnlock();

    /**
     * The default returns no assets, which leaves the service without playable clips. Concrete
     * wallpapers override it.
     */
    protected AssetFileDescriptor[] getAssetFiles() throws IOException {
        return null;
    }

    /**
     * Constant names are compared exactly with the device color property. Each constructor
     * argument is the default video index for that color.
     */
    private enum ColorType {
        AY(getAuroraGray()),
        AR(getAuroraGray()),
        AS(getAuroraGray()),
        TB(getAuroraGray()),
        AP(getIllusionSunset()),
        IS(getIllusionSunset()),
        AG(getAuroraGreen()),
        AU(getAuroraGreen()),
        AW(getAuroraWhite()),
        PW(getAuroraWhite());

        private int mDefaultIndex;

        ColorType(int defaultIndex) {
            mDefaultIndex = defaultIndex;
        }

        /**
         * These helpers give the four default indexes 0 to 3, which several colors share.
         */
        private static int getAuroraGray() {
            return 0;
        }

        private static int getIllusionSunset() {
            return 1;
        }

        private static int getAuroraGreen() {
            return 2;
        }

        private static int getAuroraWhite() {
            return 3;
        }
    }

    /**
     * Exact match of the device color property against the ColorType names. An empty or unknown
     * value gives index 0, and so does a default index past this wallpaper's videos.
     */
    private int getDefaultIndexBySuffix() {
        String colorSuffix = SystemProperties.get("ro.boot.product.lge.device_color");
        Log.i(getTag(), "device color is : " + colorSuffix);
        for (ColorType type : ColorType.values()) {
            if (type.toString().equals(colorSuffix)) {
                Log.i(getTag(), "default index for this device color is : " + type.mDefaultIndex);
                // A default index at or past mVideoCount falls back to 0. For example, with 3
                // videos, AW maps to 3, which is not below 3, so 0 is used.
                return type.mDefaultIndex < mVideoCount ? type.mDefaultIndex : 0;
            }
        }
        Log.i(getTag(), "No matched color, return default color index");
        return 0;
    }

    @Override
    public void onCreate() {
        // Registration comes first: keyguard binding, then the package receiver, then the unlock
        // receiver. The assets are then loaded and the starting pair is chosen, and the display,
        // cover and power services are obtained last.
        super.onCreate();
        // Creates the keyguard state monitor and registers for the system-server-ready broadcast,
        // so the monitor listener can be added later if it is not ready yet.
        bindToKeyguard();
        registerReceiver();
        registerUnlockReceiver();
        mHandler = new Handler();
        try {
            // If this throws, the catch leaves mVideoCount at 0, mIsSingleVideo false and index 0.
            // The services below are still obtained.
            fds = getAssetFiles();
            mVideoCount = fds.length / 2;
            mIsSingleVideo = mVideoCount == 1;
            index = getDefaultIndexBySuffix();
            // Keep this in step with index wherever index changes. The cover engine reads
            // fds[indexSecondary] and assumes it is the partner of fds[index].
            indexSecondary = index + mVideoCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These run after the try block, so they are set even when asset loading failed.
        mDisplayManagerHelper = new DisplayManagerHelper(getApplicationContext());
        mSmartCoverManager = (SmartCoverManager) (new LGContext(this)).getLGSystemService("smartcover");
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public Engine onCreateEngine() {
        Log.d(getTag(), "onCreateEngine");
        // One engine per display: main and cover
        if (mVideoEngine == null
                || (mVideoEngine != null
                    && mVideoEngine.getEngineDisplayId() != Display.DEFAULT_DISPLAY
                    && mVideoEngine.getEngineDisplayId() != DISPLAY_ID_COVER)) {
            // An engine's display is unknown until its onCreate runs, and until then its id reads
            // INVALID_DISPLAY. A slot holding such an engine counts as free and is given the new
            // engine.
            mVideoEngine = new VideoEngine();
            return mVideoEngine;
        }
        if (mVideoEngine2 == null
                || (mVideoEngine2 != null
                    && mVideoEngine2.getEngineDisplayId() != Display.DEFAULT_DISPLAY
                    && mVideoEngine2.getEngineDisplayId() != DISPLAY_ID_COVER)) {
            mVideoEngine2 = new VideoEngine();
            return mVideoEngine2;
        }
        // When both slots already hold engines bound to the main and cover displays, the first
        // engine is returned again rather than creating a third.
        return mVideoEngine;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The returned keyguard interface is kept in mService.
        mService = IKeyguardService.Stub.asInterface(service);
        try {
            // The death recipient only logs. mService keeps the dead binder until
            // onServiceDisconnected clears it.
            mService.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                public void binderDied() {
                    Log.e(getTag(), "Keyguard binder died!");
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(getTag(), e.toString());
        }

        try {
            // Every method of this callback is empty. The keyguard state this class acts on comes
            // from the KeyguardStateMonitor listener registered in registerKeyguardStateMonitor.
            mService.addStateMonitorCallback(new IKeyguardStateCallback.Stub() {
                @Override
                public void onShowingStateChanged(boolean showing) throws RemoteException { }

                @Override
                public void onSimSecureStateChanged(boolean simSecure) throws RemoteException { }

                @Override
                public void onInputRestrictedStateChanged(boolean inputRestricted) throws RemoteException { }

                @Override
                public void onTrustedChanged(boolean trusted) { }

                @Override
                public void onHasLockscreenWallpaperChanged(boolean hasWallpaper) { }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(getTag(), e.toString());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(getTag(), "onServiceDisconnected!");
        // After this, mService is null and a new connection is needed to use it again.
        mService = null;
    }

    @Override
    public void onDestroy() {
        // Each receiver is released before the keyguard listener, and each unregister call is
        // skipped when its field is already null.
        unregisterUnlockReceiver();
        unregisterReceiver();
        unregisterReceiverCamera();
        unbindToKeyguard();
        super.onDestroy();
    }

    /**
     * Drives one display's clip. It picks fds[index] or fds[indexSecondary] by its display id,
     * attaches the player to the wallpaper surface, and runs playback steps posted to
     * mPlayerHandler. mPlayLimitHandler stops touch segments at endPosition.
     */
    private class VideoEngine extends Engine {
        /**
         * Released and nulled in several places: on surface loss, on a flip over, when a clip
         * completes, and when the index advances. Code that uses it either checks it for null or
         * rebuilds it.
         */
        private MediaPlayer mediaPlayer;
        private Display mDisplay;
        /**
         * The latest visibility passed to onVisibilityChanged. checkAllDisplayOff reads it to
         * decide whether any display is still showing.
         */
        private boolean mVisible;
        /**
         * Set in onSurfaceCreated only when a player exists at that moment. mPlayerHandler refuses
         * every message while it is null.
         */
        private Surface mSurface;

        /**
         * Set by the constructor. The first visible call that has a valid surface only attaches
         * the surface and clears this flag, so no segment plays on that call.
         */
        private boolean firstLaunch = false;
        /**
         * Set on that first visible call. isFirstLaunchCoverDisable reads it and clears it, and so
         * does MSG_FORCED_START_COVER_ONLY.
         */
        private boolean mIsEngineFirstLaunch = false;
        /**
         * True between playStart and the next pause or player rebuild. The limit handler stops
         * polling once it is false.
         */
        private boolean isPlayed = false;
        /**
         * Set when the keyguard shows right after a home transition. The next player build or
         * reuse on the main display skips one AOD gradient reset, except that initMediaplayer
         * still resets it when the screen is on.
         */
        private boolean isAodResetSkip = false;
        /**
         * Set by the completion listeners of the idle and home segments. The next visible call
         * under the keyguard consumes it and starts home-return timing.
         */
        private boolean isFromHome = false;
        /**
         * Worked example: the keyguard shows after home at time t and the display hides at t +
         * 600. diffHomeOutTime is then 600, which is under 1000, so the hide counts as a quick
         * home return and the index is not advanced.
         */
        private boolean isFromHomeAOD = false;
        private long homeOutTime = -1;
        private long diffHomeOutTime = -1;
        /**
         * Records the index that was playing when playStart last ran. It is -1 before the first
         * start, so the first reInitMediaPlayer with several videos rebuilds the player.
         */
        private int mPlayedIndex = -1;

        /**
         * Touch-down playback stops here at 4000, and touch-up playback stops here at 5900.
         */
        private int endPosition;
        /**
         * Polls every 10 ms and pauses once the position reaches endPosition. For example, a touch
         * down at 2500 plays until the first poll that reads 4000 or more. Polling stops when
         * isPlayed is false, when the player is null, or when playPause removes the pending
         * messages.
         */
        private Handler mPlayLimitHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isPlayed || msg.what != MSG_CHECK_ANIMATION_END || mediaPlayer == null) {
                    return;
                }
                int curPos = mediaPlayer.getCurrentPosition();
                if (curPos < endPosition) {
                    mPlayLimitHandler.sendEmptyMessageDelayed(MSG_CHECK_ANIMATION_END, 10);
                } else {
                    Log.d(getTag(), "PlayLimitHandler - mediaPlayer.pause() curPos=" + curPos + ", endPos=" + endPosition);
                    mediaPlayer.pause();
                }
            }
        };

        /**
         * Runs each posted step only when a surface exists. If the player was released, it is
         * first rebuilt for this engine's display.
         */
        public Handler mPlayerHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (mSurface == null) {
                    Log.d(getTag(), "fail to mSurface ");
                    return;
                }
                if (mediaPlayer == null) {
                    Log.d(getTag(), "reinit mediaPlayer and retry");
                    // The rebuild reads the current index, so after increaseIndex it opens the new
                    // clip pair.
                    initMediaplayer();
                    if (mediaPlayer == null) {
                        Log.e(getTag(), "mediaPlayer is null.. finish.");
                        return;
                    }
                }
                super.handleMessage(msg);
                Log.d(getTag(), "msg = " + msg);
                int coverPos = 0;
                switch (msg.what) {
                case MSG_SEEK_TO_HOME:
                    playSeekToHome();
                    break;
                case MSG_PLAY_PAUSE:
                    playPause();
                    break;
                case MSG_PLAY_START:
                    playStart();
                    break;
                case MSG_SEEK_TO_LOCK:
                    playSeekToLock();
                    break;
                case MSG_SEEK_TO_IDLE:
                    // A queued idle step is dropped if the keyguard has appeared since the step
                    // was posted.
                    if (mIsKeyguardHidden) {
                        playSeekToIdle();
                    }
                    break;
                case MSG_FORCED_START_COVER_ONLY:
                    // This runs 1000 ms after the cover asked for the lock segment while the main
                    // display had not.
                    coverPos = mediaPlayer.getCurrentPosition();
                    Log.d(getTag(), "MSG_FORCED_START_COVER_ONLY coverPos = " + coverPos);
                    // A cover position between 1000 and 6000 means the lock segment is already
                    // running there, for example at 2500, so it is left alone. Otherwise the cover
                    // starts by itself.
                    if (coverPos > 1000 && coverPos < 6000) {
                        Log.d(getTag(), "COVER already played...");
                        return;
                    }
                    Log.d(getTag(), "COVER ONLY Play NOW!!");
                    playPause();
                    mVideoCallback.startVideoEngine(DISPLAY_ID_COVER, true);
                    mIsEngineFirstLaunch = false;
                    break;
                case MSG_SEEKTOLOCK_DONE:
                    Log.d(getTag(), "MSG_SEEKTOLOCK_DONE");
                    // Clears both handshake flags whichever engine receives the message. Each
                    // engine gets its own done message from mVideoCallback.
                    mRequestSeekToLockMain = false;
                    mRequestSeekToLockCover = false;
                    playPause();
                    break;
                }
            }
        };

        /**
         * The display is unknown at this point, so this first player opens fds[index]. onCreate
         * replaces it once the display id is known.
         */
        public VideoEngine() {
            super();
            initMediaplayer();
            firstLaunch = true;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Log.d(getTag(), "onCreate surfaceHolder = " + surfaceHolder);
            // The display must be known before the player is built, so the cover engine picks
            // fds[indexSecondary]. The constructor's player is released first.
            initDisplay();
            clearMediaplayer();
            initMediaplayer();
        }

        private void initDisplay() {
            // The engine's display context is tied to its display, so its window manager's default
            // display is the display this engine draws on.
            WindowManager wm = getDisplayContext().getSystemService(WindowManager.class);
            if (wm != null) {
                mDisplay = wm.getDefaultDisplay();
            }
            Log.d(getTag(), "initDisplay - DisplayId=" + getEngineDisplayId());
        }

        // Display id of this engine, INVALID_DISPLAY if the display is not known yet
        private int getEngineDisplayId() {
            if (mDisplay == null) {
                return Display.INVALID_DISPLAY;
            }
            return mDisplay.getDisplayId();
        }

        /**
         * Resets the AOD gradient by default. rewindMainSurface passes false so that a screen-off
         * rewind leaves the gradient alone.
         */
        private void initMediaplayer() {
            initMediaplayer(true);
        }

        /**
         * The main display gets fds[index] plus the AOD gradient and lock text color, the cover
         * display gets fds[indexSecondary], and an engine with no known display gets fds[index]
         * with no side effects. prepare is synchronous, so the player can seek right away, and any
         * exception is only logged.
         */
        private void initMediaplayer(boolean needResetAod) {
            try {
                AssetFileDescriptor fd = null;
                if (mDisplay != null) {
                    if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                        Log.d(getTag(), "initMediaplayer::index - " + index);
                        fd = fds[index];
                        if (needResetAod) {
                            boolean isInteractive = mPowerManager.isInteractive();
                            // A pending skip flag is consumed once. In that case the gradient is
                            // reset only when the screen is on. Without the flag, it is reset on
                            // every build.
                            if (isAodResetSkip) {
                                isAodResetSkip = false;
                                if (isInteractive) {
                                    resetAodGradient();
                                }
                            } else {
                                resetAodGradient();
                            }
                        }
                        setLockTextColor();
                    } else {
                        Log.d(getTag(), "initMediaplayer::indexSecondary - " + indexSecondary);
                        fd = fds[indexSecondary];
                    }
                } else {
                    fd = fds[index];
                }
                // A null descriptor returns from inside the try block, so isPlayed and
                // mIsReadyToHome keep their previous values.
                if (fd == null) {
                    return;
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mediaPlayer.prepare();
            } catch (Exception e) {
                Log.e(getTag(), "MediaPlayer create failed:", e);
            }
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(false);
            }
            isPlayed = false;
            // mIsReadyToHome is service-wide, so rebuilding either engine's player also clears the
            // home-ready state for the other engine.
            mIsReadyToHome = false;
        }

        /**
         * Chooses the descriptor the same way as initMediaplayer but touches no AOD or text color
         * settings and leaves mIsReadyToHome unchanged. It is used when the cover display turns
         * back on.
         */
        private void initMediaplayerCurrentValue() {
            try {
                AssetFileDescriptor fd = null;
                if (mDisplay != null) {
                    if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                        Log.d(getTag(), "initMediaplayerCurrentValue::index - " + index);
                        fd = fds[index];
                    } else {
                        Log.d(getTag(), "initMediaplayerCurrentValue::indexSecondary - " + indexSecondary);
                        fd = fds[indexSecondary];
                    }
                } else {
                    fd = fds[index];
                }
                if (fd == null) {
                    return;
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mediaPlayer.prepare();
            } catch (Exception e) {
                Log.e(getTag(), "initMediaplayerCurrentValue::MediaPlayer create failed:", e);
            }
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(false);
            }
            isPlayed = false;
        }

        /**
         * Stops, releases and nulls the player, so later null checks rebuild it or skip it. It
         * does nothing when no player exists.
         */
        private void clearMediaplayer() {
            Log.d(getTag(), "clearMediaplayer - " + getEngineDisplayId());
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // If the player was released before the surface arrived, mSurface stays null and the
            // visible path returns early until a later surface.
            Log.d(getTag(), "onSurfaceCreated holder = " + holder);
            if (mediaPlayer != null) {
                mSurface = holder.getSurface();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log.d(getTag(), "onSurfaceDestroyed");
            // Releasing here means the next surface and visibility cycle must rebuild the player.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Drop the service's reference to this engine
            if (mDisplay != null) {
                int displayId = getEngineDisplayId();
                if (mVideoEngine != null && mVideoEngine.getEngineDisplayId() == displayId) {
                    mVideoEngine = null;
                    Log.d(getTag(), "VideoEngine1 destroyed DisplayId:" + displayId);
                } else if (mVideoEngine2 != null && mVideoEngine2.getEngineDisplayId() == displayId) {
                    mVideoEngine2 = null;
                    Log.d(getTag(), "VideoEngine2 destroyed DisplayId:" + displayId);
                }
            }
            mSurface = null;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.d(getTag(), "============================================");
            Log.d(getTag(), "onVisibilityChanged : visible = " + visible + ", mIsKeyguardHidden = " + mIsKeyguardHidden + ", DisplayId = " + getEngineDisplayId());
            Log.d(getTag(), "============================================");
            mVisible = visible;

            if (mediaPlayer != null) {
                // On a playback error the player is rebuilt and the same lock or idle step is
                // posted as on a normal visible call. Returning false when the surface is invalid
                // tells MediaPlayer the error was not handled.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d(getTag(), "MediaPlayer onError + what: " + what + ", extra: " + extra);
                        clearMediaplayer();
                        initMediaplayer();
                        if (mediaPlayer != null) {
                            if (mVisible) {
                                if (mSurface != null && mSurface.isValid()) {
                                    mediaPlayer.setSurface(mSurface);
                                    if (mediaPlayer != null) {
                                        playPause();
                                        if (!mIsKeyguardHidden) {
                                            mPlayerHandler.removeCallbacksAndMessages(null);
                                            mPlayerHandler.sendEmptyMessage(MSG_SEEK_TO_LOCK);
                                            registerReceiverCamera();
                                        } else {
                                            mPlayerHandler.removeCallbacksAndMessages(null);
                                            mPlayerHandler.sendEmptyMessage(MSG_SEEK_TO_IDLE);
                                            unregisterReceiverCamera();
                                        }
                                    }
                                } else {
                                    Log.d(getTag(), "mSurface is Not Valid.");
                                    return false;
                                }
                            } else {
                                if (mediaPlayer != null && mediaPlayer.isPlaying() && !mIsKeyguardHidden) {
                                    mPlayerHandler.removeCallbacksAndMessages(null);
                                    playPause();
                                }
                            }
                        }
                        return true;
                    }
                });
            }

            boolean isQuickHomeReturn = false;
            // Home-return timing is measured only when the display hides while the keyguard shows.
            // The first hide after a home transition consumes isFromHomeAOD.
            if (!visible && !mIsKeyguardHidden) {
                if (isFromHomeAOD) {
                    diffHomeOutTime = System.currentTimeMillis() - homeOutTime;
                    isFromHomeAOD = false;
                    Log.d(getTag(), "diffHomeOutTime = " + diffHomeOutTime);
                }
            }

            // When the cover is flipped over, a hidden cover display gives up its player. Its next
            // visible call rebuilds it through initMediaplayerCurrentValue.
            if (!visible && isCoverOverFlip() && getEngineDisplayId() == DISPLAY_ID_COVER) {
                clearMediaplayer();
            }

            // With the keyguard showing, both displays go through reInitMediaPlayer; the two
            // branches differ only in what they log.
            if (visible && !mIsKeyguardHidden) {
                if (isFromHome) {
                    homeOutTime = System.currentTimeMillis();
                    isFromHome = false;
                    isFromHomeAOD = true;
                    isAodResetSkip = true;
                    Log.d(getTag(), "isFromHome = " + isFromHome);
                }

                int displayId = getEngineDisplayId();
                if (displayId == Display.DEFAULT_DISPLAY) {
                    Log.d(getTag(), "Main release!!");
                    reInitMediaPlayer();
                } else {
                    Log.d(getTag(), "Cover release!!");
                    reInitMediaPlayer();
                }
            }

            if (visible) {
                 // Without a valid surface nothing is attached or posted. The player rebuilt above
                 // stays paused.
                 if (mSurface == null || !mSurface.isValid()) {
                    Log.d(getTag(), "mSurface is Not Valid.");
                    return;
                }

                if (mediaPlayer == null) {
                    // Cover display turned on again: recreate its player at the current index
                    int displayId = getEngineDisplayId();
                    // Only the cover display is recovered here. A main engine with no player
                    // returns without playing.
                    if (displayId == DISPLAY_ID_COVER) {
                        Log.d(getTag(), "cover display from off to on");
                        initMediaplayerCurrentValue();
                        mediaPlayer.setSurface(mSurface);
                        mPlayerHandler.removeCallbacksAndMessages(null);
                        mPlayerHandler.sendEmptyMessage(MSG_SEEK_TO_IDLE);
                        unregisterReceiverCamera();
                    }
                    return;
                }

                // Attaching happens before the first-launch check, so the first frame still shows
                // on the first visible call.
                mediaPlayer.setSurface(mSurface);

                if (firstLaunch) {
                    Log.d(getTag(), "Skip firstLaunch");
                    firstLaunch = false;
                    mIsEngineFirstLaunch = true;
                    return;
                }

                // A player parked at the home frame by readyToPlayForHome is left where it is.
                if (mIsReadyToHome) {
                    Log.d(getTag(), "do not pause in ready to home");
                    return;
                }

                if (mediaPlayer != null) {
                    // The player is paused before the step is posted, and pending messages are
                    // cleared so that only the new step runs.
                    playPause();
                    if (!mIsKeyguardHidden) {
                        // The camera receiver is registered only while the lock segment is up, and
                        // it is removed for the idle and lock screen wallpaper cases.
                        if (!mHasLockscreenWallpaper) {
                            Log.d(getTag(), "Original Start play");
                            mPlayerHandler.removeCallbacksAndMessages(null);
                            mPlayerHandler.sendEmptyMessage(MSG_SEEK_TO_LOCK);
                            registerReceiverCamera();
                        } else {
                            mPlayerHandler.removeCallbacksAndMessages(null);
                            mPlayerHandler.sendEmptyMessage(MSG_LOCKSCREEN_WALLPAPER);
                            unregisterReceiverCamera();
                        }
                    } else {
                        mPlayerHandler.removeCallbacksAndMessages(null);
                        mPlayerHandler.sendEmptyMessage(MSG_SEEK_TO_IDLE);
                        unregisterReceiverCamera();
                    }
                }
            } else {
                // Hiding while the keyguard shows pauses the player at once and cancels queued
                // steps.
                if (mediaPlayer != null && !mIsKeyguardHidden) {
                    mPlayerHandler.removeCallbacksAndMessages(null);
                    playPause();
                }
            }
            if (!visible) {
                // For example, a diffHomeOutTime of 600 marks a quick return and clears the timing
                // fields, while -1 means no timing is pending.
                if (diffHomeOutTime != -1 && diffHomeOutTime < 1000) {
                    homeOutTime = -1;
                    diffHomeOutTime = -1;
                    isQuickHomeReturn = true;
                }
                // Passes this engine's isFromHome as it stands now. A completion since the last
                // visible call leaves it true.
                checkAllDisplayOff(isFromHome, isQuickHomeReturn);
            }
        }

        /**
         * Rebuilds when several videos exist and the index has moved since the last play, for
         * example from 0 to 1, or when a lock screen wallpaper is set. Otherwise it creates a
         * missing player, or reuses the existing one and only refreshes the AOD gradient and text
         * color on the main display.
         */
        private void reInitMediaPlayer() {
            if ((!mIsSingleVideo && index != mPlayedIndex) || mHasLockscreenWallpaper) {
                clearMediaplayer();
                initMediaplayer();
            } else if (mediaPlayer == null) {
                initMediaplayer();
            } else {
                Log.d(getTag(), "reInitMediaPlayer - reuse mediaPlayer");
                // AOD supports only the main display
                if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                    if (isAodResetSkip) {
                        isAodResetSkip = false;
                    } else {
                        resetAodGradient();
                    }
                    setLockTextColor();
                }
            }
        }

        /**
         * Records index rather than the display's own clip position, so both engines compare
         * against the main index.
         */
        private void playStart() {
            if (mediaPlayer != null) {
                Log.d(getTag(), "playStart - DisplayId:" + getEngineDisplayId() + " pos=" + mediaPlayer.getCurrentPosition());
                mediaPlayer.start();
                isPlayed = true;
                // Records the main index for both engines. reInitMediaPlayer compares it with
                // index, not indexSecondary, on either display.
                mPlayedIndex = index;
            }
        }

        /**
         * Cancels limit polling and any pending seek-complete listener, so a seek started earlier
         * cannot restart or pause the clip later. It pauses only when the clip is actually
         * playing.
         */
        private void playPause() {
            mPlayLimitHandler.removeCallbacksAndMessages(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.d(getTag(), "playPause - DisplayId:" + getEngineDisplayId() + " pos=" + mediaPlayer.getCurrentPosition());
                mediaPlayer.pause();
                Log.d(getTag(), "playPause - Position:" + mediaPlayer.getCurrentPosition());
                isPlayed = false;
            }
        }

        /**
         * Jumps to the clip's duration and starts, so the completion listener fires almost at
         * once. That listener marks a home transition and releases the player, leaving the last
         * frame shown.
         */
        private void playSeekToIdle() {
            if (mediaPlayer != null) {
                Log.d(getTag(), "playSeekToIdle - DisplayId:" + getEngineDisplayId() + " pos=" + mediaPlayer.getCurrentPosition());
                playPause();
                mediaPlayer.seekTo(mediaPlayer.getDuration());
                playStart();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isFromHome = true;
                        clearMediaplayer();
                        Log.d(getTag(), "playSeekToIdle - isFromHome " + isFromHome);
                    }
                });
            }
        }

        /**
         * Plays from getTimeToEnterHome to the end. On completion the player is released and
         * isFromHome is set. The home-ready state is cleared even when there is no player.
         */
        private void playSeekToHome() {
            Log.d(getTag(), "playSeekToHome - DisplayId:" + getEngineDisplayId());
            if (mediaPlayer != null) {
                playPause();
                mediaPlayer.seekTo(getTimeToEnterHome());
                playStart();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isFromHome = true;
                        clearMediaplayer();
                        Log.d(getTag(), "playSeekToHome - isFromHome " + isFromHome);
                    }
                });
            }
            mIsReadyToHome = false;
        }

        /**
         * Parks the clip at the home frame in two seeks. For example, with a home time of 6000 it
         * starts at 5900, seeks to 6000 once that seek completes, and pauses when the second seek
         * completes. mIsReadyToHome keeps visibility changes from disturbing the parked clip.
         */
        private void readyToPlayForHome() {
            Log.d(getTag(), "readyToPlayForHome - DisplayId:" + getEngineDisplayId());
            if (mediaPlayer != null) {
                playPause();
                mediaPlayer.seekTo(getTimeToEnterHome() - 100);
                playStart();
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        mp.seekTo(getTimeToEnterHome());
                        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                                mp.pause();
                                mp.setOnSeekCompleteListener(null);
                            }
                        });
                    }
                });
                mIsReadyToHome = true;
            }
        }

        private void playSeekToLock() {
            if (mediaPlayer == null) {
                Log.d(getTag(), "mediaPlayer is null");
                return;
            }
            Log.d(getTag(), "playSeekToLock - DisplayId:" + getEngineDisplayId());
            playPause();
            // When dual screen is off, only the main display's lock segment starts, even when this
            // engine is the cover.
            if (isDualScreenDisabled(getEngineDisplayId())) {
                Log.d(getTag(), "playSeekToLock - singleDisplay");
                /// singleDisplay
                mVideoCallback.startVideoEngine(Display.DEFAULT_DISPLAY, true);
            } else {
                Log.d(getTag(), "playSeekToLock - dualDisplay");
                /// dualDisplay
                if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                    mRequestSeekToLockMain = true;
                    if (mRequestSeekToLockCover) {
                        Log.d(getTag(), "playSeekToLock - DISPLAY_ID_COVER is ready. Play NOW!!");
                        mVideoCallback.startVideoEngine(Display.DEFAULT_DISPLAY, true);
                        mVideoCallback.startVideoEngine(DISPLAY_ID_COVER, true);
                    } else {
                        VideoEngine engine = getVideoEngine(DISPLAY_ID_COVER);
                        if (engine != null && engine.mediaPlayer != null) {
                            int mainPos = mediaPlayer.getCurrentPosition();
                            int coverPos = engine.mediaPlayer.getCurrentPosition();
                            if (mainPos < 100 && coverPos > 1000 && coverPos < 6000) {
                                Log.d(getTag(), "COVER is already played... MAIN ONLY Play NOW!!");
                                mVideoCallback.startVideoEngine(Display.DEFAULT_DISPLAY, true);
                            }
                        }
                    }
                } else {
                    // The cover engine raises its flag. If the main engine is waiting, both start.
                    // Otherwise a forced cover-only start is scheduled after 1000 ms.
                    mRequestSeekToLockCover = true;
                    if (mRequestSeekToLockMain) {
                        Log.d(getTag(), "playSeekToLock - DISPLAY_ID_MAIN is ready. Play NOW!!");
                        mVideoCallback.startVideoEngine(Display.DEFAULT_DISPLAY, true);
                        mVideoCallback.startVideoEngine(DISPLAY_ID_COVER, true);
                    } else {
                         mPlayerHandler.sendEmptyMessageDelayed(MSG_FORCED_START_COVER_ONLY, 1000);
                    }
                }
            }
        }

        /**
         * Maps the position onto the segment that ends at 4000. Below 4000 it plays from at least
         * 2000; from 4000 up it mirrors the position, for example 5000 becomes 3000. The clip then
         * plays until the limit handler pauses it at 4000.
         */
        private void playTouchDown() {
            if (mediaPlayer == null) {
                Log.d(getTag(), "mediaPlayer is null");
                return;
            }
            mPlayerHandler.removeCallbacksAndMessages(null);
            playPause();
            int curPos = mediaPlayer.getCurrentPosition();

            // Positions within 33 ms of 6000 count as 6000, so for example 5980 maps to 2000.
            if (curPos > 6000 && curPos < 6033) {
                curPos = 6000;
            }
            if (curPos < 6000 && curPos > 5967) {
                curPos = 6000;
            }

            int newPos;
            if (curPos < 4000) {
                newPos = 2000;
                if (curPos >= 2000) {
                    newPos = curPos;
                }
            } else {
                // Mirror the position around 4000 to play the reverse segment
                newPos = (4000 - (curPos - 4000));
            }
            Log.d(getTag(), "playTouchDown curPos=" + curPos + " -> newPos=" + newPos);
            // The limit polling starts only after the seek completes, so it never measures the
            // position from before the seek.
            mediaPlayer.seekTo(newPos, MediaPlayer.SEEK_CLOSEST);
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    int curPos = mp.getCurrentPosition();
                    endPosition = 4000;
                    Log.d(getTag(), "playTouchDown SeekComplete curPos=" + curPos + ", endPos=" + endPosition);
                    playStart();
                    mPlayerHandler.removeCallbacksAndMessages(null);
                    mPlayLimitHandler.sendEmptyMessage(MSG_CHECK_ANIMATION_END);
                }
            });
        }

        /**
         * Mirrors the position around 4000 onto the segment that ends at 5900, for example 3000
         * becomes 5000, and plays up to 5900. Touches after the keyguard has been hidden are
         * ignored.
         */
        private void playTouchUp() {
            if (mediaPlayer == null) {
                Log.d(getTag(), "mediaPlayer is null");
                return;
            }
            if (mIsKeyguardHidden) {
                Log.d(getTag(), "playTouchUp IsKeyguardHidden = " + mIsKeyguardHidden);
                return;
            }
            mPlayerHandler.removeCallbacksAndMessages(null);
            playPause();

            int curPos = mediaPlayer.getCurrentPosition();
            // Positions within 33 ms of 4000 count as 4000, which maps to 4000 itself.
            if (curPos > 4000 && curPos < 4033) {
                curPos = 4000;
            }
            if (curPos < 4000 && curPos > 3967) {
                curPos = 4000;
            }
            int newPos = (4000 - curPos + 4000);
            Log.d(getTag(), "playTouchUp curPos=" + curPos + " -> newPos=" + newPos);
            // A target of 5900 or more has nothing to play, for example when the clip is at 2100.
            // No seek happens, and the listener is only replaced with one that does nothing.
            if (newPos >= 5900) {
                Log.d(getTag(), "playTouchUp skip");
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        Log.d(getTag(), "playTouchUp skip - ignore SeekComplete");
                    }
                });
            } else {
                mediaPlayer.seekTo(newPos, MediaPlayer.SEEK_CLOSEST);
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // The keyguard may hide during the seek, and in that case the segment is
                        // not started.
                        if (mIsKeyguardHidden) {
                            Log.d(getTag(), "playTouchUp SeekComplete: IsKeyguardHidden = " + mIsKeyguardHidden);
                            return;
                        }
                        int curPos = mp.getCurrentPosition();
                        endPosition = 5900;
                        Log.d(getTag(), "playTouchUp SeekComplete CurPos=" + curPos + ", endPos=" + endPosition);
                        playStart();
                        mPlayerHandler.removeCallbacksAndMessages(null);
                        mPlayLimitHandler.sendEmptyMessage(MSG_CHECK_ANIMATION_END);
                    }
                });
            }
        }
    }

    /**
     * Any one of four conditions makes lock playback single-display, and they are checked in
     * order. The last check has a side effect, so it clears the first-launch flag only when the
     * first three checks pass.
     */
    private boolean isDualScreenDisabled(int displayId) {
        /// Cover display unmounted
        if (mDisplayManagerHelper.getCoverDisplayState() == COVER_DISPLAY_STATE_UNMOUNT) {
            Log.d(getTag(), "isDualScreenDisabled - getCoverDisplayState: UNMOUNT");
            return true;
        }
        /// Dual screen always-on setting is off
        if (Settings.Global.getInt(getContentResolver(), "dual_screen_always_on_enabled", 0) != 1) {
            Log.d(getTag(), "isDualScreenDisabled - setting : off");
            return true;
        }
        /// Cover flipped over
        if (isCoverOverFlip()) {
            Log.d(getTag(), "isDualScreenDisabled - getCoverState: FLIPPED_OVER");
            return true;
        }
        /// First launch of the main engine while the cover display is off
        if (isFirstLaunchCoverDisable(displayId)) {
            Log.d(getTag(), "isDualScreenDisabled - first launch and cover disable");
            return true;
        }

        return false;
    }

    /**
     * Returns true only for the main engine's first launch while the cover display is off. It
     * clears the flag, so it returns true at most once per engine.
     */
    private boolean isFirstLaunchCoverDisable(int displayId) {
        boolean processSeekToIdle = false;
        VideoEngine engine = getVideoEngine(displayId);
        if (engine != null
                && mDisplayManagerHelper.getCoverDisplayState() == COVER_DISPLAY_STATE_OFF) {
            if (engine.mIsEngineFirstLaunch) {
                if (displayId == Display.DEFAULT_DISPLAY) {
                    processSeekToIdle = true;
                    engine.mIsEngineFirstLaunch = false;
                }
            }
        }
        return processSeekToIdle;
    }

    private boolean isCoverOverFlip() {
        boolean isFlipCover = false;
        if (mSmartCoverManager != null) {
            int state = mSmartCoverManager.getCoverState();
            isFlipCover = (state == COVER_STATE_FLIPPED_OVER);
        }
        return isFlipCover;
    }

    /**
     * Looks an engine up by its current display id and returns null when no slot matches. An
     * engine whose display is not yet known matches only INVALID_DISPLAY.
     */
    private VideoEngine getVideoEngine(int displayId) {
        if (mVideoEngine != null && mVideoEngine.getEngineDisplayId() == displayId) {
            return mVideoEngine;
        }
        if (mVideoEngine2 != null && mVideoEngine2.getEngineDisplayId() == displayId) {
            return mVideoEngine2;
        }
        return null;
    }

    /**
     * isFromHome and isQuickHomeReturn come from the hidden engine's onVisibilityChanged.
     * When no engine is visible, the index advances unless this was a quick home return. With the
     * screen off, both players are rewound to frame 0. With the screen on, the AOD gradient is
     * refreshed instead.
     */
    private void checkAllDisplayOff(boolean isFromHome, boolean isQuickHomeReturn) {
        boolean isScreenOn = mPowerManager.isInteractive();
        Log.d(getTag(), "checkAllDisplayOff - isScreenOn=" + isScreenOn);
        boolean visible = false;
        VideoEngine mainEngine = getVideoEngine(Display.DEFAULT_DISPLAY);
        if (mainEngine != null) {
            // A hidden engine's handshake flag is dropped, so the next lock segment waits for a
            // fresh handshake.
            visible |= mainEngine.mVisible;
            Log.d(getTag(), "checkAllDisplayOff - DISPLAY_ID_MAIN visible=" + mainEngine.mVisible);
            if (!mainEngine.mVisible) {
                mRequestSeekToLockMain = false;
            }
        }

        VideoEngine coverEngine = getVideoEngine(DISPLAY_ID_COVER);
        if (coverEngine != null) {
            visible |= coverEngine.mVisible;
            Log.d(getTag(), "checkAllDisplayOff - DISPLAY_ID_COVER visible=" + coverEngine.mVisible);
            if (!coverEngine.mVisible) {
                mRequestSeekToLockCover = false;
            }
        }

        // No visible display means both screens are now hidden. Only this case advances the clip
        // and rewinds the players.
        if (!visible) {
            if (!isQuickHomeReturn) {
                increaseIndex();
            }
            Log.d(getTag(), "checkAllDisplayOff OK");
            if (!isScreenOn) {
                // rewindMainSurface ignores a null engine, so a missing display is simply skipped.
                rewindMainSurface(getVideoEngine(Display.DEFAULT_DISPLAY));
                rewindMainSurface(getVideoEngine(DISPLAY_ID_COVER));
            } else {
                resetAodGradient();
            }
        } else if (isFromHome) {
            if (mainEngine != null) {
                if (!mainEngine.mVisible && !isScreenOn) {
                    // Only when the main engine is hidden and the screen is off
                    rewindMainSurface(getVideoEngine(Display.DEFAULT_DISPLAY));
                }
            }
        }
    }

    /**
     * Shows frame 0 of the current clip. A single video reuses the player when it exists, and
     * several videos always rebuild so that the new index's clip is opened. The player is started,
     * then seeked to 0, and the seek-complete listener pauses it and removes itself.
     */
    private void rewindMainSurface(VideoEngine engine) {
        if (engine != null) {
            if (mIsSingleVideo) {
                if (engine.mediaPlayer == null) {
                    // Passing false keeps the AOD gradient untouched during a screen-off rewind.
                    engine.initMediaplayer(false);
                }
            } else {
                engine.clearMediaplayer();
                engine.initMediaplayer(false);
            }

            if (engine.mSurface != null && engine.mSurface.isValid()) {
                engine.mediaPlayer.setSurface(engine.mSurface);
            }
            engine.mediaPlayer.start();
            engine.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    mediaPlayer.pause();
                    mediaPlayer.setOnSeekCompleteListener(null);
                    Log.d(getTag(), "rewindMainSurface - DONE pos=" + mediaPlayer.getCurrentPosition());
                }
            });
            engine.mediaPlayer.seekTo(0);
        }
    }

    /**
     * Only advances when there are several videos and the keyguard is showing. Both players are
     * released first so the next initMediaplayer opens the new pair. Example with mVideoCount 3:
     * index 2 wraps to 0 and indexSecondary becomes 3.
     */
    private void increaseIndex() {
        // With one video, or once the keyguard is hidden, nothing changes: the players and the
        // touch state stay as they are.
        if (!mIsSingleVideo && !mIsKeyguardHidden) {
            VideoEngine mainEngine = getVideoEngine(Display.DEFAULT_DISPLAY);
            if (mainEngine != null)
                mainEngine.clearMediaplayer();
            VideoEngine coverEngine = getVideoEngine(DISPLAY_ID_COVER);
            if (coverEngine != null)
                coverEngine.clearMediaplayer();
            index++;
            if (index >= mVideoCount) {
                index = 0;
            }
            indexSecondary = index + mVideoCount;
            Log.d(getTag(), "increaseIndex - index = " + index + ", indexSecondary = " + indexSecondary);
            // Resetting the touch status means a touch that began on the previous clip cannot
            // finish on the new one.
            mTouchStatus = TOUCH_IDLE_STATUS;
            Log.d(getTag(), "reset touch status");
        }
    }

    /**
     * Creates the monitor once per service. registerKeyguardStateMonitor may find it not ready,
     * and the system-server-ready receiver then retries the registration.
     */
    private void bindToKeyguard() {
        if (mKeyguardStateMonitor == null) {
            mKeyguardStateMonitor = new KeyguardStateMonitor(getBaseContext());
            Log.d(getTag(), "mKeyguardStateMonitor: " + mKeyguardStateMonitor);
        }
        registerLGSystemServerReady();
        registerKeyguardStateMonitor();
    }

    /**
     * Removes the monitor listener first and then the ready receiver.
     */
    private void unbindToKeyguard() {
        unregisterKeyguardStateMonitor();
        unregisterLGSystemServerReady();
    }

    private void registerReceiver() {
        // Registers only while the setup component is not disabled. After the setup package
        // reports a change, this receiver republishes the AOD gradient and text color and then
        // unregisters itself.
        if (isComponentEnabled() && mPackageStatusReceiver == null) {
            mPackageStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String packageName = intent.getDataString();
                    Log.i(getTag(), "received action = " + intent.getAction() + ", packageName = " + packageName);
                    if (("package:com.android.LGSetupWizard").equals(packageName)) {
                        resetAodGradient();
                        setLockTextColor();
                        unregisterReceiver();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");
            getBaseContext().registerReceiver(mPackageStatusReceiver, filter);
        }
    }

    /**
     * Calls the single-argument Context method, not this method, and clears the field so a later
     * call does nothing.
     */
    private void unregisterReceiver() {
        Log.d(getTag(), "unregisterReceiver()");
        if (mPackageStatusReceiver != null) {
            unregisterReceiver(mPackageStatusReceiver);
            mPackageStatusReceiver = null;
        }
    }

    /**
     * Registered while the lock segment shows. A camera start sends both engines to the idle end,
     * and any other action, the camera stop, reruns visible handling on both engines.
     */
    private void registerReceiverCamera() {
        Log.d(getTag(), "registerReceiver(Camera)");
        if (mCameraStartReceiver == null) {
            mCameraStartReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(getTag(), "received action = " + intent.getAction());
                    if ("com.lge.camera.action.START_CAMERA_APP".equals(intent.getAction())) {
                        if (mVideoEngine != null) {
                            mVideoEngine.playSeekToIdle();
                        }
                        if (mVideoEngine2 != null) {
                            mVideoEngine2.playSeekToIdle();
                        }
                    } else {
                        if (mVideoEngine != null) {
                            mVideoEngine.onVisibilityChanged(true);
                        }
                        if (mVideoEngine2 != null) {
                            mVideoEngine2.onVisibilityChanged(true);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lge.camera.action.START_CAMERA_APP");
            filter.addAction("com.lge.camera.action.STOP_CAMERA_APP");
            getBaseContext().registerReceiver(mCameraStartReceiver, filter);
        }
    }

    private void unregisterReceiverCamera() {
        Log.d(getTag(), "unregisterReceiver(Camera)");
        if (mCameraStartReceiver != null) {
            unregisterReceiver(mCameraStartReceiver);
            mCameraStartReceiver = null;
        }
    }

    /**
     * Any state other than explicitly disabled counts as enabled, including the default state. A
     * lookup failure gives false.
     */
    private boolean isComponentEnabled() {
        boolean result = false;
        try {
            ComponentName componentName = new ComponentName("com.android.LGSetupWizard", "com.android.LGSetupWizard.SetupHomeInit");
            PackageManager manager = getPackageManager();
            int state = manager.getComponentEnabledSetting(componentName);
            if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED != state) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void resetAodGradient() {
        // Resource flag telling whether AOD is available
        if (!getApplicationContext().getResources().getBoolean(33947796)) {
            Log.d(getTag(), "AOD is not supported, so ignore AOD color logic");
            return;
        }

        // Uses the next index, wrapping at mVideoCount, which is the clip that increaseIndex will
        // select next. For example, with 3 videos, index 2 gives colors from entries 0 and 1.
        int resetIndex = index + 1;

        if (resetIndex >= mVideoCount) {
            resetIndex = 0;
        }

        ArrayList<Integer> gradientColorList = new ArrayList<Integer>();
        gradientColorList.add(getColorDatas()[resetIndex * 2]);
        gradientColorList.add(getColorDatas()[resetIndex * 2 + 1]);

        // The colors go to the provider's setGradationClock call as a top-to-bottom gradient, with
        // empty category and face type.
        Uri uri = Uri.parse("content://com.lge.provider.signboard/signboard?notify=true");

        Bundle arg = new Bundle();
        arg.putString("category", "");
        arg.putString("facetype", "");
        arg.putString("gradationOrientation", GradientDrawable.Orientation.TOP_BOTTOM.toString());
        arg.putIntegerArrayList("gradationColors", gradientColorList);
        getContentResolver().call(uri, "setGradationClock", null, arg);

        Log.d(getTag(), "ContentProvider.call(), setGradationClock gradientColorList = " + gradientColorList);
    }

    // Adaptive color: publish the lock screen text color for the current index
    private void setLockTextColor() {
        // Publishes the color into a secure setting read elsewhere. The value follows index, so it
        // changes with each advance.
        int textColor = getResources().getIntArray(getTextColorId())[index];
        Settings.Secure.putInt(getContentResolver(), "adaptive_color_live_wallpaper", textColor);
        Log.d(getTag(), "Set text color " + textColor);
    }

    private void registerUnlockReceiver() {
        // One receiver handles the unlock and touch actions for both displays, and each touch
        // event is forwarded to both engines.
        if (mUnlockReceiver == null) {
            mUnlockReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(getTag(), "Received: " + action);
                    if (action != null && action.equals("com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK")) {
                        // On a successful unlock, both engines drop pending steps and play the
                        // home segment after 100 ms. The keyguard is marked hidden right away, so
                        // queued idle steps still run and touch-ups are ignored. All of this is
                        // skipped when a lock screen wallpaper is set.
                        if (!mHasLockscreenWallpaper) {
                            if (mVideoEngine != null) {
                                mVideoEngine.mPlayerHandler.removeCallbacksAndMessages(null);
                                mVideoEngine.mPlayerHandler.sendEmptyMessageDelayed(MSG_SEEK_TO_HOME, 100);
                            }
                            if (mVideoEngine2 != null) {
                                mVideoEngine2.mPlayerHandler.removeCallbacksAndMessages(null);
                                mVideoEngine2.mPlayerHandler.sendEmptyMessageDelayed(MSG_SEEK_TO_HOME, 100);
                            }
                            mIsKeyguardHidden = true;
                        }
                    } else if (action != null && action.equals("com.lge.seamlesswallpaper.action.READY_TO_UNLOCK")) {
                        if (!mHasLockscreenWallpaper) {
                            if (mVideoEngine != null) {
                                // Before the unlock completes, both engines park at the home frame
                                // so the home segment can start without a visible jump.
                                mVideoEngine.readyToPlayForHome();
                            }
                            if (mVideoEngine2 != null) {
                                mVideoEngine2.readyToPlayForHome();
                            }
                        }
                    } else if (action != null && action.equals("com.lge.seamlesswallpaper.action.TOUCH_UP")) {
                        Log.d(getTag(), "mTouchStatus = " + mTouchStatus);
                        // A main touch-up counts only after a main touch-down. A cover touch or a
                        // stray up returns without doing anything.
                        if (mTouchStatus == TOUCH_MAIN_DOWN_STATUS) {
                            mTouchStatus = TOUCH_IDLE_STATUS;
                        } else {
                            return;
                        }

                        currentTime = System.currentTimeMillis();
                        // A release under 100 ms is a tap. Clearing mLongTouch cancels the pending
                        // touch-down runnable's effect, and no touch-up segment plays.
                        if (currentTime - touchDownTime < 100) {
                            mLongTouch = false;
                            return;
                        } else {
                            if (mVideoEngine != null) {
                                mVideoEngine.playTouchUp();
                            }
                            if (mVideoEngine2 != null) {
                                mVideoEngine2.playTouchUp();
                            }
                        }
                    } else if (action != null && action.equals("com.lge.seamlesswallpaper.action.TOUCH_DOWN")) {
                        Log.d(getTag(), "mTouchStatus = " + mTouchStatus);
                        // A main touch-down is ignored while a cover touch is in progress. A
                        // repeated main touch-down restarts the timer.
                        if (mTouchStatus == TOUCH_IDLE_STATUS) {
                            mTouchStatus = TOUCH_MAIN_DOWN_STATUS;
                        } else if (mTouchStatus == TOUCH_COVER_DOWN_STATUS) {
                            return;
                        }
                        touchDownTime = System.currentTimeMillis();
                        mLongTouch = true;
                        // After 100 ms, if the touch is still held and the status has not returned
                        // to idle, both engines play the touch-down segment. The idle check covers
                        // an index change during the wait.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mLongTouch) {
                                    if (mTouchStatus == TOUCH_IDLE_STATUS) {
                                        return;
                                    }
                                    if (mVideoEngine != null) {
                                        Log.d(getTag(), "playTouchDown Id:" + mVideoEngine.getEngineDisplayId());
                                        mVideoEngine.playTouchDown();
                                    }
                                    if (mVideoEngine2 != null) {
                                        Log.d(getTag(), "playTouchDown Id:" + mVideoEngine2.getEngineDisplayId());
                                        mVideoEngine2.playTouchDown();
                                    }
                                }
                            }
                        }, 100);
                    }else if (action != null && action.equals("com.lge.seamlesswallpaper.action.TOUCH_UP_COVER")) {
                        Log.d(getTag(), "mTouchStatus = " + mTouchStatus);
                        if (mTouchStatus == TOUCH_COVER_DOWN_STATUS) {
                            mTouchStatus = TOUCH_IDLE_STATUS;
                        } else {
                            return;
                        }

                        currentTime = System.currentTimeMillis();
                        if (currentTime - touchDownTime < 100) {
                            mLongTouch = false;
                            return;
                        } else {
                            if (mVideoEngine != null) {
                                mVideoEngine.playTouchUp();
                            }
                            if (mVideoEngine2 != null) {
                                mVideoEngine2.playTouchUp();
                            }
                        }
                    } else if (action != null && action.equals("com.lge.seamlesswallpaper.action.TOUCH_DOWN_COVER")) {
                        // Mirrors the main touch-down. A cover touch-down is ignored while a main
                        // touch is in progress.
                        Log.d(getTag(), "mTouchStatus = " + mTouchStatus);
                        if (mTouchStatus == TOUCH_IDLE_STATUS) {
                            mTouchStatus = TOUCH_COVER_DOWN_STATUS;
                        } else if (mTouchStatus == TOUCH_MAIN_DOWN_STATUS) {
                            return;
                        }
                        touchDownTime = System.currentTimeMillis();
                        mLongTouch = true;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mLongTouch) {
                                    if (mTouchStatus == TOUCH_IDLE_STATUS) {
                                        return;
                                    }
                                    if (mVideoEngine != null) {
                                        Log.d(getTag(), "playTouchDown VideoEngine1");
                                        mVideoEngine.playTouchDown();
                                    }
                                    if (mVideoEngine2 != null) {
                                        Log.d(getTag(), "playTouchDown VideoEngine2");
                                        mVideoEngine2.playTouchDown();
                                    }
                                }
                            }
                        }, 100);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK");
            filter.addAction("com.lge.seamlesswallpaper.action.READY_TO_UNLOCK");
            filter.addAction("com.lge.seamlesswallpaper.action.TOUCH_UP");
            filter.addAction("com.lge.seamlesswallpaper.action.TOUCH_DOWN");
            filter.addAction("com.lge.seamlesswallpaper.action.TOUCH_UP_COVER");
            filter.addAction("com.lge.seamlesswallpaper.action.TOUCH_DOWN_COVER");
            getBaseContext().registerReceiver(mUnlockReceiver, filter);
        }
    }

    private void unregisterUnlockReceiver() {
        Log.d(getTag(), "unregisterUnlockReceiver()");
        if (mUnlockReceiver != null) {
            unregisterReceiver(mUnlockReceiver);
            mUnlockReceiver = null;
        }
    }

    private void registerLGSystemServerReady() {
        Log.d(getTag(), "registerLGSystemServerReady(), mLGSystemServerReadyReceiver: " + mLGSystemServerReadyReceiver);
        if (mLGSystemServerReadyReceiver == null) {
            mLGSystemServerReadyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(getTag(), "RECEIVED: " + action);
                    if ("com.lge.android.intent.action.LGSYSTEMSERVER_READY".equals(action)) {
                        // Retries the listener registration that may have failed in onCreate
                        // because the monitor was not ready then.
                        registerKeyguardStateMonitor();
                    }
                }
            };
            getBaseContext().registerReceiver(mLGSystemServerReadyReceiver,
                                              new IntentFilter("com.lge.android.intent.action.LGSYSTEMSERVER_READY"));
        }
    }

    private void unregisterLGSystemServerReady() {
        Log.d(getTag(), "unregisterLGSystemServerReady(), mLGSystemServerReadyReceiver: " + mLGSystemServerReadyReceiver);
        if (mLGSystemServerReadyReceiver != null) {
            getBaseContext().unregisterReceiver(mLGSystemServerReadyReceiver);
            mLGSystemServerReadyReceiver = null;
            Log.d(getTag(), "unregisterLGSystemServerReady: " + mLGSystemServerReadyReceiver);
        }
    }

    private void registerKeyguardStateMonitor() {
        Log.d(getTag(), "registerKeyguardStateMonitor(), mKeyguardStateMonitor: " + mKeyguardStateMonitor
                + ", mKeyguardStateCallback: " + mKeyguardStateCallback);
        // Registers only when the monitor reports that it is ready. The callback object is created
        // once and reused on later registrations.
        if (mKeyguardStateMonitor != null && KeyguardStateMonitor.isReady()) {
            if (mKeyguardStateCallback == null) {
                mKeyguardStateCallback = new IKeyguardStateCallback.Stub() {
                    @Override
                    public void onSimSecureStateChanged(boolean simSecure) throws RemoteException {
                        Log.d(getTag(), "onSimSecureStateChanged: " + String.valueOf(simSecure));
                    }

                    @Override
                    public void onShowingStateChanged(boolean showing) throws RemoteException {
                        if (showing) {
                            // Flips the flag that playback branches use to choose between lock
                            // behavior and idle behavior. It does not post any step by itself, and
                            // the engines act on it at their next visibility change or broadcast.
                            mIsKeyguardHidden = false;
                        } else {
                            mIsKeyguardHidden = true;
                        }
                        Log.d(getTag(), "onShowingStateChanged: " + String.valueOf(showing) + ", mIsKeyguardHidden = " + mIsKeyguardHidden);
                    }

                    @Override
                    public void onInputRestrictedStateChanged(boolean inputRestricted) throws RemoteException {
                        Log.d(getTag(), "onInputRestrictedStateChanged: " + String.valueOf(inputRestricted));
                    }

                    @Override
                    public void onTrustedChanged(boolean trusted) {
                        Log.d(getTag(), "onTrustedChanged: " + String.valueOf(trusted));
                    }

                    @Override
                    public void onHasLockscreenWallpaperChanged(boolean hasWallpaper) {
                        Log.d(getTag(), "onHasLockscreenWallpaperChanged: " + String.valueOf(hasWallpaper));
                        // Changes how the next visible call and unlock broadcasts behave, as
                        // described on the field.
                        mHasLockscreenWallpaper = hasWallpaper;
                    }
                };
            }
            mKeyguardStateMonitor.registerListener(mKeyguardStateCallback);
            Log.d(getTag(), "mKeyguardStateMonitor.registerListener(): " + mKeyguardStateCallback);
        } else {
            Log.i(getTag(), "KeyguardStateMonitor is not ready. "
                    + "mKeyguardStateMonitor: " + mKeyguardStateMonitor);
        }
    }

    private void unregisterKeyguardStateMonitor() {
        Log.d(getTag(), "unregisterKeyguardStateMonitor(), mKeyguardStateMonitor: " + mKeyguardStateMonitor);
        if (mKeyguardStateMonitor != null) {
            // The callback is dropped so the next registration builds a new one.
            mKeyguardStateMonitor.unregisterListener(mKeyguardStateCallback);
            mKeyguardStateCallback = null;
            Log.d(getTag(), "mKeyguardStateMonitor.unregisterListener(): " + mKeyguardStateCallback);
        }
    }

    /**
     * These values are compared against results from the display helper and the smart cover
     * manager.
     */
    private static final int DISPLAY_ID_COVER = 1;
    private static final int COVER_DISPLAY_STATE_UNMOUNT = 1;
    private static final int COVER_DISPLAY_STATE_OFF = 2;
    private static final int COVER_STATE_FLIPPED_OVER = 5;

    /**
     * mPlayerHandler handles these message codes, except MSG_CHECK_ANIMATION_END, which goes only
     * to mPlayLimitHandler.
     */
    private static final int MSG_SEEK_TO_HOME = 100;
    private static final int MSG_PLAY_PAUSE = 101;
    private static final int MSG_PLAY_START = 102;
    private static final int MSG_SEEK_TO_IDLE = 103;
    // Sent when a lock screen wallpaper is set; mPlayerHandler has no case for it
    private static final int MSG_LOCKSCREEN_WALLPAPER = 104;
    private static final int MSG_SEEK_TO_LOCK = 105;
    private static final int MSG_CHECK_ANIMATION_END = 106;
    private static final int MSG_FORCED_START_COVER_ONLY = 107;
    private static final int MSG_SEEKTOLOCK_DONE = 108;
}
