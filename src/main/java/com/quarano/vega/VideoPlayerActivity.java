/*
 * Activity that plays a chat video message full screen with ExoPlayer. It reads the MessageEntry
 * and ChatEntry from the launching intent, resolves the message's local URI, prepares the player
 * and starts playback, then titles the screen with the chat name. The toolbar follows the player
 * controller's visibility, is hidden shortly after start while the system bars go immersive, and a
 * menu item shares the video. The player is stopped on pause and stop and released in onDestroy.
 */
package com.quarano.vega;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.ImagePayload;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class VideoPlayerActivity extends VegaActivity {

    /**
     * Intent extra keys; the key named CHAT_ENTRY carries a serialized ChatEntry object, as the
     * cast below shows.
     */
    public final static String MESSAGE = "MESSAGE";
    public final static String CHAT_ENTRY = "ChatId";

    private SimpleExoPlayerView playerContainer;
    private SimpleExoPlayer player;
    private ChatEntry chatEntry;
    private MessageEntry messageEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        // Zero padding and insets let the toolbar span the full width above the video.
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        playerContainer = (SimpleExoPlayerView) findViewById(R.id.playerView);

        // 1. Create a default TrackSelector
        // Measures bandwidth during playback.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // One bandwidth meter feeds both the adaptive track selection and the data source factory,
        // so bandwidth measured while loading drives track choice.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

// 2. Create the player
        player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);
        playerContainer.setPlayer(player);

// Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), getString(R.string.app_name)), bandwidthMeter);
// Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        messageEntry = (MessageEntry) getIntent().getSerializableExtra(VideoPlayerActivity.MESSAGE);

        // This is the MediaSource representing the media to be played.
        Uri uri = ImagePayload.extractInternalUri(messageEntry, this);
        // Without a local file the method returns before preparing the player; the title and
        // controller listener are then never set, while the lifecycle methods below still stop and
        // release the player.
        if (uri == null) return;

        // The two nulls are the event handler and listener, so no load events are reported.
        ExtractorMediaSource videoSource = new ExtractorMediaSource(uri,
                dataSourceFactory, extractorsFactory, null, null);

// Prepare the player with the source.
        player.prepare(videoSource);
        player.setPlayWhenReady(true);

        chatEntry = (ChatEntry) getIntent().getSerializableExtra(VideoPlayerActivity.CHAT_ENTRY);

        // Assumes the launching intent always supplies a ChatEntry.
        setTitle(chatEntry.getRenderName(this));

        // The lambda's parameter is the controller's visibility value, not a listener; the toolbar
        // is shown exactly when the playback controls are visible.
        playerContainer.setControllerVisibilityListener((PlaybackControlView.VisibilityListener) visibilityListener -> {
            if(visibilityListener == View.VISIBLE) {
                show();
            } else {
                hide();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_player_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.share:
                // Sharing uses extractUri, whereas playback resolved extractInternalUri.
                ChatActivityUtils.shareVideo(this, ImagePayload.extractUri(messageEntry, getApplicationContext()));
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100);

        // Cancels any pending show and schedules immersive mode at 300 ms; with the 100 ms hide
        // above, the toolbar disappears first and the system bars follow 200 ms later.
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, 300);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Halts playback when the activity leaves the foreground; onStop repeats the call.
        player.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.stop();
        // Frees the player's decoders and resources; the player cannot be used after this.
        player.release();
    }

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * IMMERSIVE_STICKY lets a swipe reveal the system bars briefly before they hide again, and
     * LAYOUT_STABLE with LAYOUT_HIDE_NAVIGATION keeps the layout from jumping when they toggle.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed switch to immersive full screen.
            playerContainer.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };



    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    /**
     * Posted by delayedHide; it only hides the toolbar, not the system bars.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private void hide() {
        // Hide the toolbar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so both hide and show check it first.
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Show the toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }
}
