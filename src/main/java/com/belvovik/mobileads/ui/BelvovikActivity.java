/*
 * Shows a full-screen ad, either as a native VAST video player or through an AdController web
 * view. initAd reads the intent extras: when a VAST extra is present, vast.xml is reread from the
 * app files directory on a background task, and on the main thread the player layout is inflated,
 * wired to a VideoListener and the shared click listener, and started; otherwise an AdController
 * is built for the zone in the AdInfo extra. The lifecycle callbacks pause and resume either the
 * web player through JavaScript or the native player, and onDestroy tracks a skip when playback
 * ended early and releases the player. Opened, error and closed events go out as local broadcasts
 * suffixed with the launching view's hash, and starting any other activity from here also finishes
 * this one.
 */
package com.belvovik.mobileads.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovik.mobileads.ActivityHolder;
import com.belvovik.mobileads.AdController;
import com.belvovik.mobileads.AdEventListener;
import com.belvovik.mobileads.BelvovikBaseView;
import com.belvovik.mobileads.FileUtils;
import com.belvovik.mobileads.FontProvider;
import com.belvovik.mobileads.LinkOpenListener;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.TrackingClient;
import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.VAST;
import com.belvovik.mobileads.models.VASTInLine;
import com.belvovik.mobileads.models.VASTWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlPullParserException;

public final class BelvovikActivity extends Activity {

    /**
     * Only the most recent instance is tracked. It is cleared when that instance is destroyed,
     * which is what isActive reads.
     */
    static BelvovikActivity current;

    ImageView closeButton;
    TextView skipButton;
    ImageView muteButton;
    View redirectButton;
    CircleProgress progressBar;
    NativeVideoView videoView;
    View overlay;
    /**
     * Set only in the web branch of initAd; stays null in video mode, which is why onPause and
     * onResume check it.
     */
    AdController adController;

    /**
     * Read from the "view_hash_extra" extra, defaulting to 0; it is appended to every broadcast
     * action and passed to openLink so the sending view can match events.
     */
    private int viewHash;
    private static final Handler mainHandler = new Handler();
    private final int instanceHash = this.hashCode();
    protected final String tag = BelvovikActivity.class.getSimpleName() + "(" + instanceHash + ")";
    /**
     * Shared by the hide animation, the VideoListener callbacks and the initial setup; onProgress
     * only swaps skip and close while this is true.
     */
    boolean controlsVisible = true;

    // Fades out the player controls and hides them when the animation ends.
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public final void run() {
            Animation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setInterpolator(new AccelerateInterpolator());
            // Animation times are in milliseconds, so the controls start fading 1000 ms after the
            // animation begins and are fully gone after 2000 ms.
            animation.setStartOffset(1000L);
            animation.setDuration(1000L);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(final Animation animation) {
                }

                @Override
                public final void onAnimationEnd(final Animation animation) {
                    // The flag check makes the hide happen once, and skips it if the controls were
                    // already hidden.
                    if (controlsVisible) {
                        controlsVisible = false;
                        closeButton.setVisibility(View.GONE);
                        muteButton.setVisibility(View.GONE);
                        skipButton.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public final void onAnimationRepeat(final Animation animation) {
                }
            });
            // One Animation instance is shared by all four views, so they fade together and one
            // end callback hides them all.
            closeButton.setAnimation(animation);
            muteButton.setAnimation(animation);
            skipButton.setAnimation(animation);
            progressBar.setAnimation(animation);
        }
    };

    /**
     * onDestroy clears current only when it is the same instance, so destroying an older instance
     * after a newer one was created leaves this true.
     */
    public static boolean isActive() {
        return current != null;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initAd so isActive is already true while the video file is still loading.
        current = this;
        initAd();
    }

    private void initAd() {
        // Must come before setContentView. In video mode, content is set later in onPostExecute.
        // Only the first call, before the window has its decor, requests it: onNewIntent calls
        // this again once content may have been added.
        if (getWindow().peekDecorView() == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Below Jelly Bean the window fullscreen flag is used; from Jelly Bean on, the system UI
        // is hidden through the decor view and any action bar is hidden too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        final Intent intent = getIntent();
        // The sender must use the same keys: the simple class names of BelvovikBaseView and VAST.
        final AdInfo adInfo = intent.getParcelableExtra(BelvovikBaseView.class.getSimpleName());
        final VAST vast = intent.getParcelableExtra(VAST.class.getSimpleName());
        // A missing extra gives 0, so broadcast actions then end in "0".
        this.viewHash = getIntent().getIntExtra("view_hash_extra", 0);
        // The VAST extra only selects video mode; the ad itself is read from vast.xml. When it is
        // absent the AdInfo extra must be present, since its fields are read unguarded.
        if (vast != null) {
            new AsyncTask<Void, Void, VAST>() {
                @Override
                protected final VAST doInBackground(final Void... params) {
                    return loadVast();
                }

                @Override
                protected final void onPostExecute(final VAST result) {
                    // A null result covers a missing, empty or unparsable file: the error is
                    // broadcast, then onBackPressed closes the activity, because videoView is
                    // still unset on a first load.
                    if (result == null) {
                        sendLocalBroadcast("com.belvovik.mobileads.mraid.MRAIDBrowser.error");
                        BelvovikActivity.this.onBackPressed();
                        return;
                    } else {
                        // Closed while the file loaded, as by back: no player is built.
                        if (isFinishing()) {
                            return;
                        }
                        // The player views exist only from here on; before this, videoView is null
                        // and onPause, onResume and onDestroy skip the native player.
                        BelvovikActivity.this.setContentView(R.layout.activity_belvovik);
                        progressBar = (CircleProgress) findViewById(R.id.progressBar);
                        BelvovikActivity.this.videoView = (NativeVideoView) BelvovikActivity.this
                                .findViewById(R.id.nativeVid);
                        redirectButton = BelvovikActivity.this.findViewById(R.id.redirectButton);
                        closeButton = (ImageView) BelvovikActivity.this.findViewById(R.id.closeButton);
                        skipButton = (TextView) BelvovikActivity.this.findViewById(R.id.skipButton);
                        muteButton = (ImageView) BelvovikActivity.this.findViewById(R.id.muteButton);
                        overlay = BelvovikActivity.this.findViewById(R.id.overlay);
                        overlay.setVisibility(View.VISIBLE);
                        videoView.setVastTag(result);
                        // The ring counts down: setProgress receives duration minus position, so
                        // with a duration of 30000 and a position of 10000 it shows 20000 left.
                        progressBar.setProgressMax(videoView.getVideoDuration());
                        videoView.setListener(new NativeVideoView.VideoListener() {
                            // Captured once when the listener is built; later duration changes are
                            // not seen by onProgress.
                            int duration = videoView.getVideoDuration();

                            @Override
                            public final void onProgress(int pos, boolean completed) {
                                progressBar.setProgress(duration - pos);
                                // Once completion is reported while the controls are shown,
                                // exactly one of skip or close is made visible, depending on
                                // skippability.
                                if (completed && controlsVisible) {
                                    if (videoView.isSkippable()) {
                                        skipButton.setVisibility(View.VISIBLE);
                                        closeButton.setVisibility(View.GONE);
                                    } else {
                                        closeButton.setVisibility(View.VISIBLE);
                                        skipButton.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public final void onPlaybackStopped() {
                                // Acts only if the player has really stopped; every control is
                                // hidden and close alone is then shown again so the user can
                                // leave.
                                if (!videoView.isPlaying()) {
                                    controlsVisible = false;
                                    closeButton.setVisibility(View.GONE);
                                    muteButton.setVisibility(View.GONE);
                                    skipButton.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    closeButton.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public final void onPlaybackStarted() {
                                sendLocalBroadcast("com.belvovik.mobileads.mraid.MRAIDBrowser.opened");
                            }

                            @Override
                            public final void onShowControls() {
                                controlsVisible = true;
                                // Skip or close appears only when the player allows closing and
                                // close is not already showing.
                                if (videoView.closeEnabled && !(closeButton.getVisibility() == View.VISIBLE)) {
                                    if (videoView.isSkippable()) {
                                        skipButton.setVisibility(View.VISIBLE);
                                    } else {
                                        closeButton.setVisibility(View.VISIBLE);
                                    }
                                }
                                muteButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                        // Play is started before the controls are set up; the block after it
                        // repeats what onShowControls does for the first display.
                        videoView.play();
                        controlsVisible = true;
                        if (videoView.closeEnabled && !(closeButton.getVisibility() == View.VISIBLE)) {
                            if (videoView.isSkippable()) {
                                skipButton.setVisibility(View.VISIBLE);
                            } else {
                                closeButton.setVisibility(View.VISIBLE);
                            }
                        }
                        muteButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        // Redirect shows only for an ad with a click-through that is not
                        // skippable; otherwise it is hidden.
                        if (videoView.hasClickThrough() && !videoView.isSkippable()) {
                            redirectButton.setVisibility(View.VISIBLE);
                        } else {
                            redirectButton.setVisibility(View.GONE);
                        }
                        closeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        muteButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        skipButton.setTypeface(FontProvider.bold(BelvovikActivity.this));
                        TextView redirectTextView = (TextView) BelvovikActivity.this.findViewById(R.id.redirectButtonLabel);
                        Typeface tf = FontProvider.regular(BelvovikActivity.this);
                        redirectTextView.setTypeface(tf);
                        closeButton.setOnClickListener(clickListener);
                        skipButton.setOnClickListener(clickListener);
                        redirectButton.setOnClickListener(clickListener);
                        videoView.setOnClickListener(clickListener);
                        muteButton.setOnClickListener(clickListener);
                        // Touches on the overlay are forwarded to the click listener as clicks on
                        // the overlay, and false is returned so the touch is not consumed.
                        overlay.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public final boolean onTouch(final View v, final MotionEvent event) {
                                clickListener.onClick(overlay);
                                return false;
                            }
                        });
                    }
                }

                // Reads vast.xml from the app files directory on the background thread; empty
                // content or a caught exception yields null, which onPostExecute treats as
                // failure.
                private VAST loadVast() {
                    VAST vast = null;
                    try {
                        final String path = getFilesDir().getAbsolutePath();
                        final File vastFile = new File(path, "vast.xml");
                        final String xml = FileUtils.readFile(vastFile);
                        if (!TextUtils.isEmpty(xml)) {
                            vast = VAST.parse(xml);
                            return vast;
                        }
                        return vast;
                    } catch (NullPointerException | XmlPullParserException | IOException e) {
                        // A missing or malformed file yields no ad.
                        return vast;
                    }
                }
            }.execute();
        } else {
            final String zone = adInfo.zoneId;
            final boolean fullscreen = adInfo.fullscreen;
            // Wires the web ad's lifecycle to this activity: onReady displays, onOpened
            // broadcasts, onFinished closes.
            AdEventListener adEventListener = new AdEventListener() {
                @Override
                public final void onReady() {
                    // Only when showOnReady is set, the controller's activity reference is rebound
                    // to the holder for the web view's activity before the ad is displayed.
                    if (adController.showOnReady) {
                        adController.activityRef = new WeakReference<>(ActivityHolder.of((Activity) adController.webView.getContext()));
                        adController.webView.display();
                    }
                }

                @Override
                public final void onOpened() {
                    sendLocalBroadcast("com.belvovik.mobileads.mraid.MRAIDBrowser.opened");
                }

                @Override
                public final void onFinished() {
                    // finish leads to onDestroy, which sends the closed broadcast.
                    BelvovikActivity.this.finish();
                }
            };
            // The supported feature list is copied into an array sized to match it, for the
            // AdController constructor.
            String[] features = BelvovikBaseView.suportedFeaturesList
                    .toArray(new String[BelvovikBaseView.suportedFeaturesList.size()]);
            adController = new AdController(this, zone, features, adEventListener, linkListener, fullscreen);
        }
    }

    private LinkOpenListener linkListener = new LinkOpenListener() {
        @Override
        public final void onOpenLink(final String url) {
            // Links open with this activity as context and the launching view's hash.
            BelvovikBaseView.openLink(BelvovikActivity.this, url, viewHash);
        }
    };

    @Override
    protected final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so that initAd, which reads getIntent, sees the new extras.
        setIntent(intent);
        initAd();
    }

    @Override
    protected final void onPause() {
        super.onPause();
        if (adController != null) {
            if (adController.webView != null) {
                // Pauses the page's player through JavaScript, addressing the player by the id
                // 'vid1'.
                adController.webView.loadJavascript("javascript: videojs('vid1').pause();");
            }
        }
        if (videoView != null) {
            // The background flag is set on every pause; the pause below happens only while
            // playing.
            videoView.inBackground = true;
            if (videoView.isPlaying()) {
                if (videoView.progressTracker != null) {
                    videoView.progressTracker.pause();
                }
                videoView.mediaPlayer.pause();
                // The position is read after pausing so playback can resume there; the PAUSED
                // state and PAUSE event are recorded only when the video was actually playing.
                videoView.resumePosition = videoView.mediaPlayer.getCurrentPosition();
                videoView.state = NativeVideoView.State.PAUSED;
                videoView.trackEvent(VAST.TrackingEvent.Type.PAUSE);
            }
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        if (adController != null) {
            if (adController.webView != null) {
                adController.webView.loadJavascript("javascript: videojs('vid1').play();");
            }
        }
        if (videoView != null) {
            // play runs on every resume once the player exists; until the load task finishes,
            // videoView is null and nothing happens.
            videoView.play();
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        if (current == this) {
            current = null;
        }
        if (videoView != null) {
            // A skip is tracked only if playback neither failed nor completed nor finished, so
            // leaving early counts as a skip.
            if (videoView.state != NativeVideoView.State.ERROR && videoView.state != NativeVideoView.State.COMPLETED
                    && !videoView.finished) {
                videoView.trackEvent(VAST.TrackingEvent.Type.SKIP);
            }
            videoView.wrapperVast = null;
            videoView.linearCreative = null;
            videoView.lastProgress = -1;
            videoView.retryCount = 0;
            // Player listeners are detached before release so no callback reaches the released
            // player.
            if (videoView.mediaPlayer != null) {
                videoView.mediaPlayer.setOnPreparedListener(null);
                videoView.mediaPlayer.setOnVideoSizeChangedListener(null);
                videoView.mediaPlayer.setOnBufferingUpdateListener(null);
                videoView.mediaPlayer.setOnCompletionListener(null);
                videoView.mediaPlayer.setOnBufferingUpdateListener(null);
                videoView.mediaPlayer.setOnInfoListener(null);
                videoView.mediaPlayer.release();
            }
            if (videoView.progressTracker != null) {
                videoView.progressTracker.release();
                videoView.progressTracker = null;
            }
            videoView.mediaPlayer = null;
            videoView.surface = null;
            if (videoView.closeButton != null) {
                videoView.closeButton.setOnClickListener(null);
                videoView.closeButton = null;
            }
            if (videoView.skipButton != null) {
                videoView.skipButton.setOnClickListener(null);
                videoView.skipButton = null;
            }
            if (videoView.redirectButton != null) {
                videoView.redirectButton.setOnClickListener(null);
                videoView.redirectButton.setVisibility(View.GONE);
                videoView.redirectButton = null;
            }
            // The view is marked released after its player, tracker, surface and buttons are
            // dropped.
            videoView.state = NativeVideoView.State.RELEASED;
        }
        // Sent on every destroy, in both video and web mode.
        sendLocalBroadcast("com.belvovik.mobileads.mraid.MRAIDBrowser.closed");
    }

    final void sendLocalBroadcast(final String name) {
        // Action is the name followed by viewHash. For example,
        // "com.belvovik.mobileads.mraid.MRAIDBrowser.closed" with viewHash 12345 becomes
        // "com.belvovik.mobileads.mraid.MRAIDBrowser.closed12345".
        final Intent intent = new Intent(name + this.viewHash);
        LocalBroadcastManager.getInstance(BelvovikActivity.this).sendBroadcast(intent);
    }

    @Override
    public final void onBackPressed() {
        // In video mode, back does nothing until the player allows closing; web mode always
        // closes.
        if (videoView == null || videoView.closeEnabled) {
            super.onBackPressed();
        }
    }

    @Override
    public final void startActivity(final Intent intent) {
        startActivity(intent, null);
    }

    @Override
    public final void startActivity(final Intent intent, final Bundle options) {
        // Every activity start, including through the one-argument overload, finishes this ad
        // activity afterwards.
        super.startActivity(intent, options);
        finish();
    }

    /**
     * Dispatches clicks by view id; video branches assume videoView exists, which holds because
     * these listeners are attached only after the player is built.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        private int clickedId;

        @Override
        public final void onClick(final View v) {
            clickedId = v.getId();
            if (clickedId == R.id.closeButton) {
                BelvovikActivity.this.onBackPressed();
            } else if (clickedId == R.id.skipButton) {
                // Skip acts only when closing is allowed and the ad is skippable: it marks the
                // skip, stops the player and completes the progress tracker.
                if (videoView.closeEnabled && videoView.isSkippable()) {
                    videoView.skipped = true;
                    videoView.mediaPlayer.stop();
                    videoView.progressTracker.complete();
                }
            } else if (clickedId == R.id.redirectButton) {
                if (videoView.hasClickThrough()) {
                    // Macros are filled into the inline click-through URL before it is opened,
                    // then click tracking is pinged for the inline creative.
                    String url = videoView.fillMacros(((VASTInLine.VideoClicks) videoView.linearCreative.videoClicks).clickThrough);
                    BelvovikBaseView.openLink(videoView.getContext(), url, videoView.viewHash);
                    if (videoView.linearCreative != null && videoView.linearCreative.videoClicks != null) {
                        String clickTracking = ((VASTInLine.VideoClicks) videoView.linearCreative.videoClicks).clickTracking;
                        if (!TextUtils.isEmpty(clickTracking)) {
                            TrackingClient.ping(videoView.fillMacros(clickTracking));
                        }
                        // Also report the click to every wrapper in the VAST chain.
                        if (videoView.wrapperVast != null && videoView.wrapperVast.ads != null) {
                            for (VAST.Ad ad : videoView.wrapperVast.ads) {
                                if (ad != null && ad.content != null && ((VASTWrapper) ad.content).creatives != null) {
                                    for (VASTWrapper.Creative creative : ((VASTWrapper) ad.content).creatives) {
                                        if (creative != null && creative.linear != null && creative.linear.videoClicks != null) {
                                            String wrapperTracking = ((VASTWrapper.VideoClicks) creative.linear.videoClicks).clickTracking;
                                            if (!TextUtils.isEmpty(wrapperTracking)) {
                                                TrackingClient.ping(videoView.fillMacros(wrapperTracking));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (clickedId == R.id.muteButton) {
                // Toggles sound: volume, the muted flag and the MUTE or UNMUTE event change only
                // if a player exists, while the icon changes in every case.
                if (videoView.muted) {
                    if (videoView.mediaPlayer != null) {
                        videoView.mediaPlayer.setVolume(1.0F, 1.0F);
                        videoView.muted = false;
                        videoView.trackEvent(VAST.TrackingEvent.Type.UNMUTE);
                    }
                    muteButton.setImageResource(R.drawable.unmute_512x512);
                } else {
                    if (videoView.mediaPlayer != null) {
                        videoView.mediaPlayer.setVolume(0.0F, 0.0F);
                        videoView.muted = true;
                        videoView.trackEvent(VAST.TrackingEvent.Type.MUTE);
                    }
                    muteButton.setImageResource(R.drawable.mute_512x512);
                }
            }
        }
    };
}
