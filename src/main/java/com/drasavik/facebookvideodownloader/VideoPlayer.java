/*
 * A full-screen activity plays one media link, taken from the "videofilename" intent extra,
 * through an ExoPlayer instance and listens to that player's events. onCreate wires the views,
 * starts the ad manager, sets up the rotate and repeat buttons, and prepares a progressive source
 * that plays as soon as it is ready. onPlayerStateChanged drives the screen: a spinner while
 * buffering, the rotate button once ready, a turning music icon for .m4a and .mp3 links, and a
 * restart at the end when repeat is on. The lifecycle methods pause playback on leaving, resume it
 * on return and release the player on destroy. Back shows an ad when one is available and
 * otherwise leaves.
 */
package com.drasavik.facebookvideodownloader;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.ads.InterstitialAd;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.drasavik.facebookvideodownloader.Ads.AdManager;

public class VideoPlayer extends AppCompatActivity implements Player.EventListener {
    /**
     * These are static, so the orientation state and the repeat choice outlive one activity
     * instance and are shared by all of them. mFullScreen starts true, meaning the first rotate
     * tap goes to landscape. isRepeat is reset only when back leaves without an ad.
     */
    private static boolean mFullScreen = true, isRepeat;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private ProgressBar progressBar;
    private String videoLink;
    private ImageView rotate, repeat, music;
    private Handler handler;
    private InterstitialAd VInterstitialAd;
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player);
        adManager = new AdManager();
        adManager.FullAdsLoad(this);
        playerView = findViewById(R.id.videoView);
        progressBar = findViewById(R.id.load);
        videoLink = getIntent().getStringExtra("videofilename");
        rotate = findViewById(R.id.rotate);
        repeat = findViewById(R.id.repeat);
        music = findViewById(R.id.musicSign);
        handler = new Handler();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between landscape and portrait based on the current value of
                // mFullScreen.
                setFullScreen(ismFullScreen());
            }
        });

        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle flips the shared isRepeat and swaps the icon to match. The value is
                // read when playback reaches STATE_ENDED.
                if (!isRepeat) {
                    isRepeat = true;
                    repeat.setImageResource(R.drawable.ic_repeat_one);
                } else {
                    isRepeat = false;
                    repeat.setImageResource(R.drawable.ic_repeat);

                }
            }
        });

        // A default track selector and a data source whose user agent carries the app name build a
        // progressive source for the single file or URL in videoLink. playWhenReady makes playback
        // start once enough is buffered.
        TrackSelector trackSelector = new DefaultTrackSelector();
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        playerView.setPlayer(player);
        DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getResources().getString(R.string.app_name)));

        MediaSource mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).
                createMediaSource(Uri.parse(videoLink));
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        player.addListener(this);

    }

    private void Frotate() {

        // Each run of runnable calls this again, so the music icon turns 45 degrees every second,
        // one full turn per 8 seconds, until removeCallbacks breaks the chain.
        handler.postDelayed(runnable, 1000);

    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            music.animate().setDuration(1000).rotationBy(45).start();
            Frotate();
        }
    };

    /**
     * Returns the opposite of mFullScreen: true while in landscape, when mFullScreen is false, and
     * false while in portrait.
     */
    public boolean ismFullScreen() {

        if (mFullScreen) {
            Log.v("FullScreen", "--set icon full screen--");
            return false;
        } else {
            Log.v("FullScreen", "--set icon small full screen--");
            return true;

        }
    }

    public void setFullScreen(boolean mfullscreen) {

        // True means the screen is in portrait now, so the tap goes landscape and sets the flag
        // false. The next tap returns to portrait and sets it true.
        if (mFullScreen) { // jika bernilai true maka akan mengeset menjadi full ukuran layar
            Log.v("FullScreen", "-----------Set full screen SCREEN_ORIENTATION_LANDSCAPE------------");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mFullScreen = false;
        } else {
            Log.v("FullScreen", "-----------Set small screen SCREEN_ORIENTATION_PORTRAIT------------");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mFullScreen = true;
        }

    }


    @Override
    protected void onDestroy() {
        releasePlayer();
        // Drops any pending rotation step so the runnable no longer runs against this destroyed
        // activity's views.
        handler.removeCallbacks(runnable);
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        // Playback stops while the screen is away and goes on when it comes back.
        pausePlayer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumePlayer();
    }

    private void releasePlayer() {
        // Nulling the player after release makes later pause or resume calls no-ops through their
        // null checks.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    @Override
    public void onBackPressed() {

        // If the ad manager has an ad, playback pauses, the ad shows and the activity stays open.
        // Without an ad, the icon animation stops, repeat resets to off and the activity goes back
        // as usual.
        VInterstitialAd = adManager.getFullAd();
        if (VInterstitialAd != null) {
            pausePlayer();
            VInterstitialAd.show();
        } else {
            pausePlayer();
            handler.removeCallbacks(runnable);
            isRepeat = false;
            super.onBackPressed();
        }

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // States not listed here, such as idle, leave the screen unchanged.
        switch (playbackState) {

            case Player.STATE_BUFFERING:
                progressBar.setVisibility(View.VISIBLE);
                rotate.setVisibility(View.GONE);
                music.setVisibility(View.GONE);
                break;
            case Player.STATE_READY:
                progressBar.setVisibility(View.GONE);
                rotate.setVisibility(View.VISIBLE);
                // Audio-only links are recognised by extension. Removing pending callbacks first
                // means a later READY, e.g. after a seek, does not start a second rotation chain
                // beside the first.
                if (videoLink.endsWith(".m4a") || videoLink.endsWith(".mp3")) {
                    handler.removeCallbacks(runnable);
                    music.setVisibility(View.VISIBLE);
                    Frotate();
                }
                break;
            case Player.STATE_ENDED:
                if (videoLink.endsWith(".m4a") || videoLink.endsWith(".mp3")) {
                    music.setVisibility(View.GONE);
                    handler.removeCallbacks(runnable);
                }
                // With repeat on, seeking to 0 and setting playWhenReady plays the same item
                // again. With repeat off the player stays ended.
                if (isRepeat) {
                    player.seekTo(0);
                    player.setPlayWhenReady(true);
                }
                break;

        }

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // A link or file that cannot be played ends the spinner and tells the user.
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, "Can not play this file", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onSeekProcessed() {

    }
}
