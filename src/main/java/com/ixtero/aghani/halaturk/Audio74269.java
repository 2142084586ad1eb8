/*
 * Shows one playlist as a scrolling track list with play, pause, previous, next, seek, shuffle and
 * repeat controls. Most playback commands are sent to the bound AudioService as started-service
 * intents, after this activity's Playlist has been handed to it. A playlist that can expand is
 * loaded, expanded and saved by a separate manager service through intents. One that cannot expand
 * is built directly in onCreate and shown through PlaylistAdapter. Call order matters: onCreate
 * wires the views and starts loading, onStart binds and registers, onPause stores the list
 * position, and onStop saves, unbinds and unregisters. A long-press menu offers track info, sound
 * settings and sharing, and track info is fetched by background tasks while a progress dialog
 * shows.
 */
package com.ixtero.aghani.halaturk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * One playlist's track list with playback controls, bound to AudioService between onStart and
 * onStop. Audio74269_PlaylistManager loads, expands and saves the playlist, and the results come
 * back as broadcasts to PlaylistManagerReceiver. Shuffle and repeat modes persist in
 * the shared preferences file "com.ixtero.aghani.halaturk.AudioActivity". The list scroll
 * position and playback state persist in this activity's own getPreferences file, a separate
 * store.
 */
public class Audio74269
        extends SherlockListActivity
        implements View.OnClickListener {
    /**
     * Cancelled and cleared in onStop. The lookups started in onPrepareDialog are held in
     * activeTask instead, and onDestroy cancels that one.
     */
    private TrackInfoTask trackInfoLoader;
    private View trackInfoView;

    // Scroll location for track info dialog
    int trackInfoScrollY;

    // Track info text
    String trackInfoTitle;
    /**
     * Each of these strings survives rotation through the instance-state bundle. onPrepareDialog
     * hides a field's heading, line and text together when its string is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set before the progress dialog is shown, because onPrepareDialog reads it to choose and
     * start a loader. It is saved as a Parcelable, so a pending lookup starts again after
     * rotation.
     */
    AudioItem trackInfoItem; // the item to get Track info for
    TrackInfoTask activeTask; // AsyncTask that retrieves Track info

    /**
     * Shared by every instance, and used in onCreate to test whether the classic theme is current
     * when setting up the action bar.
     */
    private static ThemeHelper themeHelper =
            new ThemeHelper();

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the manager service loads and expands the playlist. It decides whether onStop
     * saves and whether onRestart reloads, and it is carried across rotation in the bundle.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Passed from onRestoreInstanceState to onResume. onResume applies it to the ListView once and
     * then clears it, so later resumes don't jump back to an old scroll position.
     */
    private Parcelable savedListState;
    private MenuItem refreshMenuItem;
    private ShareActionProvider shareActionProvider;
    /**
     * The refresh item exists only after the options menu is built. Until then
     * showProgressIndicator only sets the pending flag, and onCreateOptionsMenu shows the spinner
     * later. needsRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean progressIndicatorPending,
            needsRefreshAction;

    // State
    boolean needsInitialScroll,
            showingTrackInfo;
    /**
     * Added to a ListView position to get a playlist index, and subtracted again when scrolling
     * the list to the current track.
     */
    private int listOffset;
    /**
     * -1 means the theme has not been read yet. onCreate fills it from ShareHelper only in that
     * case, so a value already set is kept.
     */
    int themeId = -1;
    private MediaSourceType mediaSource = MediaSourceType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    AudioCacheService audioCacheService;
    private Toast statusToast = null;
    String statusText;
    boolean serviceStarted,
            serviceBound = false,
            pendingRefresh = false;
    /**
     * bindRequested stops onStart and playTrack from calling bindService again while a bind still
     * waits for its connection callback, and onStop clears it together with serviceBound. The
     * allowed flags gate both the long-press menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean bindRequested = false,
    // Context menu-related
            ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true, shareMenuEnabled = true;
    /**
     * Created with the activity, so runnables posted to it on the track info path run on the
     * thread that built the activity, after the current dialog callback has returned.
     */
    private final Handler uiHandler =
            new Handler();
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    // Playlist
    Playlist playlist;

    AudioService audioService;

    private static boolean useCompactLayout = true;

    // Views
    TextView currentTimeView;
    private TextView
            totalTimeView,
            trackTitleView;
    AudioCache audioCache;
    /**
     * There is one connection for the audio service and one for the cache service. Both are bound
     * in onStart and unbound together in onStop, and playTrack reuses audioConnection when it has
     * to bind late.
     */
    private ServiceConnection
            audioConnection = new AudioServiceConnection(this),
            cacheConnection = new AudioCacheServiceConnection(this);
    SeekBar seekBar;
    private ImageView
            backgroundImage;
    private ImageButton
            playButton,
            pauseButton;
    ProgressTicker progressTicker = new ProgressTicker(
            new BlinkRunnable(this));
    // Whether BlinkRunnable shows the current time on its next run
    boolean blinkVisible;
    /**
     * refreshSeekBar posts this to the seek bar with a one-second delay, and only while the
     * service reports that it is playing.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleAnalytics.onBackPressed(this);
        super.onBackPressed();
    }

    // Description format:
    // [Title] (Album)(, Author)(, Narrator)[ Uri]
    private String describeItem(final AudioItem item) {
        String ret = "";
        if (item != null) {
            ret = item.getTitle();
            // With a title present, a non-empty album, author and narrator are joined by commas
            // inside one pair of parentheses, in that order, and the parentheses are left out when
            // all three are empty. For example, title Intro with no album, author Band and
            // narrator Reader gives "Intro (Band, Reader)".
            if (ret != null && ret.length() > 0) {
                final String album = item.getAlbum();
                final String author = item.getAuthor();
                final String narrator = item.getNarrator();
                final boolean hasAlbum =
                        album != null && album.length() > 0;
                final boolean hasAuthor =
                        author != null && author.length() > 0;
                final boolean hasNarrator =
                        narrator != null && narrator.length() > 0;
                if (hasAlbum || hasAuthor || hasNarrator) {
                    ret += " (";
                    if (hasAlbum) {
                        ret += album;
                        if (hasAuthor) ret += ", " + author;
                        if (hasNarrator) ret += ", " + narrator;
                    } else if (hasAuthor) {
                        ret += author;
                        if (hasNarrator) ret += ", " + narrator;
                    } else if (hasNarrator) {
                        ret += narrator;
                    }
                    ret += ")";
                }
                // A shareable URI is added after one space, so the example becomes "Intro (Band,
                // Reader) " followed by the URI.
                if (item.isUriShareable()) {
                    if (ret.length() > 0) ret += " ";
                    ret += item.getUri();
                }
            } else {
                // Without a title, the URI alone is used, or an empty string when the URI is null
                // or empty.
                ret = item.getUri();
                if (ret == null || ret.length() <= 0)
                    ret = "";
                else
                    ret = item.getUri();
            }
        }
        // The text always passes through the listening_to format string. A null item therefore
        // formats that string with an empty argument rather than returning null.
        return getString(R.string.listening_to, ret);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play, pause and stop are skipped without any message while the service is not
                // connected.
                if (audioService != null) {
                    // Hand the Playlist to the service before the start command
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // The start intent names the track by the playlist's current index, with a
                    // fallback of 0 when no playlist is loaded, and uses player type 0.
                    intent.putExtra("com.ixtero.aghani.halaturk.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixtero.aghani.halaturk.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, it moves the track itself. Otherwise only
                // the local playlist cursor moves and the adapter redraws to mark the new current
                // row, without starting playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final BaseAdapter adapter =
                            (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(TrackAdvanceReason.MANUAL);
                    final BaseAdapter adapter =
                            (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as shuffled, so a tap from any such mode
                // goes back to SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF. setRepeatMode
                // saves the new mode and shows its message.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean handled = false;
        // The menu item id is the ListView position that onCreateContextMenu stored, so adding
        // listOffset turns it back into a playlist index. An id of -1 belongs to no row and goes
        // to the superclass.
        if (item.getItemId() != -1) {
            final int index = item.getItemId() + listOffset;
            switch (item.getGroupId()) {
                case CONTEXTMENU_GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getSource().isLive();
                            // The item must be stored before showDialog, because preparing the
                            // progress dialog reads trackInfoItem to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_RINGTONE:
                    // The allowed flag is checked here as well as when the menu is built. With the
                    // flag false, the entry is consumed without any action.
                    if (ringtoneAllowed)
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                        setAsRingtone(index,
                                RingtoneManager.TYPE_NOTIFICATION);
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_ALARM_SOUND:
                    if (alarmAllowed)
                        setAsRingtone(index,
                                RingtoneManager.TYPE_ALARM);
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_SHARE:
                    // Builds a plain-text send intent from describeItem. With no playlist, or no
                    // item at that index, a toast explains the problem and no activity is started.
                    if (shareAllowed) {
                        final Intent intent;
                        if (playlist != null) {
                            final AudioItem audioItem =
                                    playlist.getItem(index);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(
                                            R.string.listening_to,
                                            ShareHelper.getAppName(
                                                    this, themeId));
                                }
                                intent =
                                        new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        description);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_PLAY:
                    // Both play entries start the track in the same way, through playTrack.
                    playTrack(index);
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_PLAY_FULL_SPEED:
                    playTrack(index);
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_PAUSE:
                    // Pause, stop and reset act on the service only when it holds this playlist
                    // and this row is its current track. The playlist is synced and auto-advance
                    // is switched off before the command is sent.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.syncPlaylist();
                        audioService.setAutoAdvance(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_STOP:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.syncPlaylist();
                        audioService.setAutoAdvance(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_RESET:
                    if (audioService != null &&
                            playlist != null) {
                        // For the current track, the player seeks to 0 and the cached position is
                        // cleared. For any other row, only the cached position under its cache key
                        // is set to 0. The adapter is redrawn only when one of these ran.
                        boolean success = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getCacheKey(index), 0);
                            success = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getCacheKey(index), 0);
                            success = true;
                        }
                        if (success) {
                            // Refresh the ListView adapter
                            final BaseAdapter adapter =
                                    (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_DOWNLOAD:
                    // Download queues the item only when it is downloadable and not a live source.
                    // With the cache service bound, the call goes straight to it. Otherwise a
                    // DOWNLOAD intent starts the service with the URI and an autoplay flag of
                    // true.
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.getSource().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(),
                                        false, true);
                            } else {
                                final Intent intent =
                                        new Intent(
                                                "com.ixtero.aghani.halaturk.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.ixtero.aghani.halaturk.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_DOWNLOAD_ONLY:
                    // Same as the download case above, except that the bound call's last argument
                    // and the intent's autoplay extra are both false.
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.getSource().isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(),
                                        false, false);
                            } else {
                                final Intent intent =
                                        new Intent(
                                                "com.ixtero.aghani.halaturk.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra(
                                        "com.ixtero.aghani.halaturk.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service, so without it the entry does
                    // nothing but still counts as handled.
                    if (playlist != null &&
                            audioCacheService != null) {
                        final AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                case CONTEXTMENU_GROUP_ID_DELETE_FROM_CACHE:
                    // Like the download cases, deleting falls back to a DELETE intent with the URI
                    // when the cache service is not bound.
                    if (playlist != null) {
                        final AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.getUri());
                            } else {
                                final Intent intent =
                                        new Intent(
                                                "com.ixtero.aghani.halaturk.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    // Group ids not listed above belong to the superclass.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        // The layout must be set first, because the stub, buttons and indicators are looked up in
        // it below.
        setContentView(R.layout.audio_list);

        // The playback controls are inflated from a stub. If inflation yields no view, the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from music_controls. The buttons
            // below are looked up by those ids.
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                // Set the Now Playing text color
                final TextView titleView =
                        (TextView) inflated.findViewById(R.id.track_title);
                if (titleView != null) {
                    // Short #rgb and #argb forms are widened by doubling each digit, so "#abc"
                    // becomes "#aabbcc". The seven-character value here skips that step and is
                    // parsed as it is. Color.parseColor throws IllegalArgumentException on a value
                    // it can't read, and the title then keeps its default color.
                    String color = "#bebebe";
                    try {
                        switch (color.charAt(0)) {
                            case '#': // If it has a leading number sign
                                switch (color.length()) {
                                    case 4: // #rgb
                                    case 5: // #argb
                                        String newColor = "#";
                                        for (int i = 1; i < color.length(); i++) {
                                            char c = color.charAt(i);
                                            newColor += c;
                                            newColor += c;
                                        }
                                        color = newColor;
                                        break;
                                }
                        }
                        titleView.setTextColor(Color.parseColor(color));
                    } catch (IllegalArgumentException e) {
                        // Do nothing
                    }
                }
            }
        }

        // Set up button event listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later. Each lookup runs only while its field is still null.
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        final ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // Touching the "Shuffle mode" indicator toggles the playlist mode
        final View shuffleIndicatorBox =
                findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null)
            shuffleIndicatorBox.setOnClickListener(this);

        // Touching the "Repeat mode" indicator cycles the repeat mode
        final View repeatIndicatorBox =
                findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null)
            repeatIndicatorBox.setOnClickListener(this);

        if (themeId == -1)
            themeId = ShareHelper.getThemeId(this);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar is told whether the classic theme is current, and then the stored
            // theme id is applied to it.
            ShareHelper.setupActionBar(actionBar, false, themeHelper.isCurrentTheme(this, "classic"));
            ShareHelper.applyTheme(this, actionBar, themeId);
        }

        // Register the list for its context menu
        final ListView listView =
                getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Get the background image
        backgroundImage =
                (ImageView) findViewById(R.id.background_image);
        // The background drawable is loaded through ImageLoader. onDestroy removes it from the
        // view again.
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio74269_background_image);
        }

        // Set the background frosting color
        final View backgroundFrosting =
                findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            // 0x7F333333 is a dark gray with an alpha of 0x7F, about half opacity, laid over the
            // background image.
            backgroundFrosting.setBackgroundColor(
                    0x7F333333);
        }

        // getInfoForItem records whether a track info lookup or dialog was in progress before
        // recreation. Either a saved item or an open dialog counts. It lowers the age limit passed
        // to the playlist load below.
        boolean getInfoForItem = false;
        if (state != null) {
            // Recover track info state, if the dialog was open
            showingTrackInfo = state.getBoolean(
                    "ShowingTrackInfo");
            trackInfoItem =
                    state.getParcelable("GettingTrackInfo");
            getInfoForItem = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle =
                    state.getString("TrackInfoTitle");
            trackInfoAlbum =
                    state.getString("TrackInfoAlbum");
            trackInfoArtist =
                    state.getString("TrackInfoArtist");
            trackInfoYear =
                    state.getString("TrackInfoYear");
            trackInfoShoutcast =
                    state.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    state.getString("TrackInfoDescription");
            trackInfoScrollY =
                    state.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText =
                    state.getString("StatusText");
            // setTrackTitle also stores the text back into statusText, so it is saved again on the
            // next rotation.
            if (statusText != null) setTrackTitle(statusText);

            // If a progress action view is showing, keep it showing
            progressIndicatorPending =
                    state.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction =
                    state.getBoolean("NeedRefreshAction");

            // Remember if the playlist supports automatic expansion
            playlistExpandable = state.getBoolean(
                    "PlaylistIsExpandable");
        }
        // Only a fresh start, with no saved state, lets refreshListAdapter consider autoplaying
        // the first track.
        needsInitialScroll = state == null;

        // See if there is an existing PlaylistManager
        if (!Audio74269_PlaylistManager.isRunning(this)) {
            // No manager is running, so this activity starts the work itself. An expandable
            // playlist is loaded from its saved file by the manager, and the result arrives later
            // by broadcast. Otherwise the playlist is built here with the stored shuffle and
            // repeat modes and shown at once.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // A day is the maximum age of the saved playlist file. While track
                // info is open or pending, 0 is passed instead.
                requestPlaylistLoad(
                        !showingTrackInfo && !getInfoForItem ?
                                DateUtils.DAY_IN_MILLIS :
                                0L);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setSource("Audio74269/playlist_502402_437239_74269")
                        .loadFrom(this)
                        .setUpdatePolicy(PlaylistUpdatePolicy.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
                refreshListAdapter(listView);
            }
        } else {
            // A manager is already running, so nothing new is started. On a fresh start, the
            // expandable flag comes from Playlist and also decides whether the refresh action
            // shows. After rotation, both values come from the bundle instead.
            if (state == null) needsRefreshAction =
                    playlistExpandable =
                            Playlist.isExpandable(this);

            // If the playlist manager is busy, show the progress indicator
            if (Audio74269_PlaylistManager.isBusy(this)) {
                // The menu may not exist yet, and in that case showProgressIndicator only sets the
                // pending flag.
                showProgressIndicator();
            }
        }

        // Set the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleAnalytics.onCreate(this);
        StartupTasks.run(this);

        // Save the display rotation
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read only when the window manager returns a display.
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Each entry stores info.position as its item id, not the playlist index, and
        // onContextItemSelected adds listOffset back.
        final int index = info.position + listOffset;

        // Get the state of the item in the playlist
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem ai = playlist.getItem(index);
            if (ai != null) {
                menu.setHeaderTitle(ai.getTitle());
                menu.add(CONTEXTMENU_GROUP_ID_TRACK_INFO,
                        info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, while the notification and alarm entries
            // need only their flag.
            if (ringtoneAllowed && hasTelephony())
                menu.add(CONTEXTMENU_GROUP_ID_RINGTONE,
                        info.position,
                        0,
                        R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXTMENU_GROUP_ID_NOTIFICATION_SOUND,
                        info.position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXTMENU_GROUP_ID_ALARM_SOUND,
                        info.position,
                        0,
                        R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(CONTEXTMENU_GROUP_ID_SHARE,
                        info.position,
                        0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        // The platform calls this once per id and keeps the dialog, so trackInfoView is inflated
        // once and reused. onPrepareDialog refreshes its contents every time the dialog is shown.
        switch (id) {
            case DEFAULT_DIALOG:
                dialog = DialogFactory.create(this);
                break;
            case TRACK_INFO_DIALOG:
                final LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new TrackInfoOkListener(this))
                        .setOnCancelListener(
                                new TrackInfoCancelListener(this))
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                // The progress dialog is indeterminate. Cancelling it goes to
                // TrackInfoProgressCancelListener, which is given this activity.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new TrackInfoProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share button's provider gets an intent now and is kept in shareActionProvider, so
        // updateShareIntent can replace that intent later.
        if (shareMenuEnabled) {
            final MenuItem share =
                    menu.findItem(R.id.share);
            if (share != null) {
                final ShareActionProvider shareProvider =
                        (ShareActionProvider) share.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                    shareActionProvider = shareProvider;
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated after the audio menu, so its items follow. The refresh item
        // is kept only when needsRefreshAction is set, and a spinner requested before the menu
        // existed is shown now.
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressIndicatorPending) showProgressIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleAnalytics.onDestroy(this);

        super.onDestroy();

        // The running track info task is cancelled and the track info item is cleared. The
        // background view then drops its drawables.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView l,
                                   final View v, int position, long id) {
        // Negative indexes are ignored. Any other index goes to playTrack, which moves the
        // playlist cursor even when no service is bound.
        final int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is stored before expansion, so refreshListAdapter can restore
                // it from the preferences when the new playlist is shown.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                // Share an item
                startActivity(createShareIntent());
                handled = true;
                break;
            // The shuffle items leave handled false, so the return value still depends on
            // ShareHelper.handleOptionsItem and the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist, the repeat items do nothing and also fall through to
                // ShareHelper and the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // The break inside the inner if leaves the switch only when there is a valid
                    // current track, and every other case drops through to the toast. setSelection
                    // takes a list position, hence the subtraction of listOffset.
                    if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || ShareHelper.handleOptionsItem(this, item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleAnalytics.onPause(this);

        super.onPause();

        // This runs on every pause, so the list position and the playlist state are kept even if
        // the activity is later destroyed while in the background.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // The fields are filled only once showingTrackInfo is set and the view exists. Each
            // section below follows the same rule: its heading, line and text are shown only when
            // its string is non-empty, and the whole group is hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                // Update the track info title text
                final TextView titleText =
                        (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title still shows the track_has_no_title text rather than
                    // hiding the title row.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(
                                getString(R.string.track_has_no_title));
                }

                // Update the artist text
                final View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText =
                        (TextView) trackInfoView.findViewById(
                                R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Update the album text
                final View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                final View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                final TextView albumText =
                        (TextView) trackInfoView.findViewById(
                                R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                // Update the Year
                final View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                final View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                final TextView yearText =
                        (TextView) trackInfoView.findViewById(
                                R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // Update the Shoutcast text
                final View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(
                                R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                // Update the description text
                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText =
                        (TextView) trackInfoView.findViewById(
                                R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroller =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The restore is posted so that it runs after the description text has
                            // been laid out, because a ScrollView can't scroll into content it has
                            // not measured.
                            scroller.post(
                                    new RestoreScrollRunnable(
                                            this, scroller));
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live sources go to StreamInfoLoader with the URI. Assets are opened locally, and
                // anything else goes to RemoteTrackInfoLoader. trackInfoItem and activeTask are
                // set before each task starts.
                if (item.getSource().isLive()) {
                    trackInfoItem = item;
                    final StreamInfoLoader streamInfoLoader =
                            new StreamInfoLoader(
                                    new AudioMetadataCallback(this, item));
                    activeTask = streamInfoLoader;
                    streamInfoLoader.execute(new String[]{item.getUri()});
                } else {
                    trackInfoItem = item;
                    final TrackInfoResultListener listener =
                            new TrackInfoResultListener(this, item);
                    if (item.isAsset()) {
                        final MetadataLoadTask task =
                                new MetadataLoadTask(listener);
                        activeTask = task;

                        // Execute with the asset's file descriptor
                        try {
                            final String uri = item.getUri();
                            // Asset paths are relative to the playlist folder. For example, folder
                            // tracks and URI song.mp3 open tracks/song.mp3, while a null or empty
                            // folder uses the URI alone.
                            final String folder = playlist.getFolder();
                            final String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (final IOException e) {
                            // When the asset can't be opened, the task and the item are cleared,
                            // and ShowTrackInfoRunnable is posted with the item rather than run
                            // inside this dialog callback.
                            e.printStackTrace();
                            activeTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(
                                        new ShowTrackInfoRunnable(
                                                this,
                                                item));
                        }
                    } else {
                        final RemoteTrackInfoLoader remoteLoader =
                                new RemoteTrackInfoLoader(listener);
                        activeTask = remoteLoader;
                        remoteLoader.execute(new String[]{item.getUri()});
                    }
                }
            } else if (uiHandler != null) {
                // With no item to look up, the report is posted rather than run during dialog
                // preparation.
                uiHandler.post(new ReportNoItemRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Make sure that the playlist mode is up to date
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final PlaylistMode shuffleMode =
                        getPlaylistMode();
                final int shuffleModeId =
                        (shuffleMode == PlaylistMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleModeItem =
                        submenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) shuffleModeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int repeatModeId;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    // A repeat value not listed above checks the off entry.
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatModeItem =
                        submenu.findItem(repeatModeId);
                if (repeatModeItem != null) repeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. EXPANDED expands again, SAVED
        // reloads the file with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            LifecycleAnalytics.onRestart();
            // Depending on the Playlist Manager's status, expand
            // the playlist again or reload the saved one
            final PlaylistStatus state =
                    Audio74269_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);

        // Restore the list state
        savedListState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleAnalytics.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // The list state is read here and also kept in savedListState.
        savedListState = getListView().onSaveInstanceState();
        state.putParcelable("listState",
                savedListState);

        // Save the AudioItem being retrieved to display its track info
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }

        // Save the controls for the Track Info dialog, if it's showing
        state.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no value
        // is written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle",
                trackInfoTitle);
        state.putString("TrackInfoAlbum",
                trackInfoAlbum);
        state.putString("TrackInfoArtist",
                trackInfoArtist);
        state.putString("TrackInfoYear",
                trackInfoYear);
        state.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        state.putString("TrackInfoDescription",
                trackInfoDescription);

        // If a progress action view is showing, keep it showing
        state.putBoolean("StartProgressWhenActionReady",
                progressIndicatorPending);
        state.putBoolean("NeedRefreshAction",
                needsRefreshAction);

        // Remember if the playlist supports automatic expansion
        state.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // Save the status text
        state.putString("StatusText",
                statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleAnalytics.onStart(this);

        ShareHelper.applyActionBarStyle(getSupportActionBar(), themeId);

        mediaSource = PodcastPreferences.getMediaSourceType(this);

        // Bind to the AudioService
        if (!serviceBound && !bindRequested) {
            // Both services are bound together, and this flag with serviceBound guards both. The
            // audio intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates a service that is not yet running.
            bindRequested = true;
            final Intent serviceIntent =
                    new Intent("com.ixtero.aghani.halaturk.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            serviceIntent.putExtra("com.ixtero.aghani.halaturk.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters each one and
        // sets its field back to null, so every start pairs with one registration.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixtero.aghani.halaturk.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixtero.aghani.halaturk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixtero.aghani.halaturk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixtero.aghani.halaturk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixtero.aghani.halaturk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixtero.aghani.halaturk.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixtero.aghani.halaturk.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Results from the playlist manager (loaded, not loaded, saved, expanded or error) all
        // arrive through this receiver.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // The service may not be connected yet at this point, and refreshSeekBar then simply
        // disables the bar.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving, unless the manager is
        // already saving.
        if (playlistExpandable && !Audio74269_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        // Unbind from the AudioService and unregister the receivers
        if (serviceBound) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next setTrackTitle and refreshSeekBar look the views up again.
        // refreshSeekBar also takes a null trackTitleView as the cue to fetch the now-playing text
        // from the service.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed and the pending flag cleared, so the spinner does not come back
        // when the menu is rebuilt.
        hideProgressIndicator();

        LifecycleAnalytics.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void requestPlaylistLoad(final long maxAgeMillis) {
        // Have the Playlist Manager Service load the saved playlist
        final Intent intent = new Intent(
                "com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.action.LOAD",
                null,
                this,
                Audio74269_PlaylistManager.class);
        // The file name is the same one that savePlaylist and expandPlaylist pass, so a load reads
        // what they stored. maxAgeMillis is passed through unchanged.
        intent.putExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.FILENAME",
                "Audio74269_playlist.json");
        intent.putExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    void refreshListAdapter(final ListView listView) {
        // The first call creates the adapter, and later calls swap the playlist into the same
        // adapter, so the list keeps one adapter throughout.
        if (listView != null) {
            // Update the ListView adapter
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist));
            } else {
                final PlaylistAdapter adapter =
                        (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to the saved position
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // This restores the row and the pixel offset written by savePlaybackState, with a
            // default of the top of the list.
            if (prefs != null) {
                final int listIndex =
                        prefs.getInt("listIndex", 0);
                final int listTop =
                        prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // On first start, play the top track if the service asks for it
            if (needsInitialScroll && playlist != null &&
                    audioService != null) {
                final boolean alreadyPlayingPlaylist =
                        playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads as autoplayAlways, or autoplayWhenIdle
                // while not already playing this playlist. The flag is cleared only after this
                // check, so if the service is not connected yet, a later call can still autoplay.
                if (audioService.autoplayAlways() ||
                        audioService.autoplayWhenIdle() &&
                                !alreadyPlayingPlaylist) {
                    playTrack(0);
                }
                needsInitialScroll = false;
            }
        }
    }

    void updateShuffleIndicator(final PlaylistMode mode) {
        final ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void setShuffleMode(final PlaylistMode mode,
                                final String message) {
        // Playlist
        if (playlist != null) {
            // The local playlist is reshuffled on every switch to shuffle, even if it was already
            // shuffled.
            playlist.setPlaylistMode(mode);

            // Re-shuffle the Playlist
            if (mode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        // AudioService (if running)
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service copy gets the same mode. It is reshuffled only when hasSameOrder reports
        // that its order differs from the local playlist, or when there is no local playlist.
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE &&
                    (playlist != null ?
                            !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update the icon
        updateShuffleIndicator(mode);

        // Save the PLAYLIST_MODE
        final SharedPreferences prefs =
                getSharedPreferences("com.ixtero.aghani.halaturk.AudioActivity", MODE_PRIVATE);
        // The mode is stored by its enum name in the shared file, so getPlaylistMode can read it
        // back with valueOf. commit writes the change before returning.
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    private void setRepeatMode(final RepeatMode mode,
                               final String message) {
        // Repeat is set on the service itself rather than on its playlist, and then on the local
        // playlist. Either one may be absent.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);

        // Update the icon
        updateRepeatIndicator(mode);

        // Save the REPEAT_MODE
        final SharedPreferences prefs =
                getSharedPreferences("com.ixtero.aghani.halaturk.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updateModeIndicators() {
        // Both icons follow the stored preferences, not the service's current state.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // One Toast is kept and its text is replaced, so messages in quick succession update
            // the toast on screen instead of queuing new ones.
            if (statusToast == null) {
                statusToast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    void updatePlayPauseButtons(final boolean playerRunning) {
        // Display the Pause button if a Playlist is playing, or hide it if not
        final boolean isPlaying = playerRunning && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }

    }

    boolean isCachedOnDisk(final String uri) {
        // Returns false without the bound cache service, or for a null or empty URI. Otherwise the
        // result is whether a file exists at the path the cache service gives for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The cursor moves before the service check, so a tap with no bound service still
            // marks the row as current.
            playlist.setCurrentIndex(index);
        }

        // If the item exists, start the service playing it
        if (getListAdapter().getItem(index) != null &&
                audioService != null) {
            // Hand the Playlist to the service before the start command
            audioService.setPlaylist(playlist);
            // syncPlaylist runs and auto-advance is switched off before the play intent, which
            // names the track by its index.
            audioService.syncPlaylist();
            audioService.setAutoAdvance(false);
            final Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            intent.putExtra("com.ixtero.aghani.halaturk.extra.TRACK_INDEX",
                    index);
            startService(intent);

            // Clear the text view, and wait for a new update
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind. Otherwise the
            // seek bar is refreshed straight away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    void updateServicePlaylist(final Playlist newPlaylist) {
        // Replaces the service's playlist with a newly loaded one while keeping the playing track
        // selected. When the service holds no playlist, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.emptyPlaylist();
                // If the service holds a different playlist that doesn't match the new one, the
                // method returns and the service keeps its old playlist. Otherwise the service's
                // index is kept when it points at the item being played. If not, that item is
                // looked up in the new playlist by item and then by URI.
                if (!currentPlaylist.isSame(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int itemIndex = currentPlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.isSameItem(
                            currentPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        final AudioItem itemToMatch = audioService.getCurrentItem();
                        if (itemToMatch != null) {
                            itemIndex = newPlaylist.indexOf(itemToMatch);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(itemToMatch.getUri());
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new playlist takes the service's player state before it is handed to the
                // service and synced.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private String ringtoneTypeName(final int ringtoneType) {
        // Only the three RingtoneManager types have names, and any other value throws. In this
        // class, setAsRingtone is always called with one of those three types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setAsRingtone(final int index, final int ringtoneType) {
        // Each failure shows a toast: no mounted external storage, no playlist, an invalid index
        // or missing item, a live source, or a ringtone on a device without telephony.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem ai;
                if (playlist.isValidIndex(index)) {
                    ai = playlist.getItem(index);
                } else {
                    ai = null;
                }
                if (ai != null) {
                    // Live streams can't be used as ringtones
                    if (ai.getSource().isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs telephony; other sound types don't
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the type go to SetRingtoneService.
                            // Its RINGTONE_SET and ERROR broadcasts come back to ringtoneReceiver
                            // while the activity is started.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixtero.aghani.halaturk.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.ixtero.aghani.halaturk.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.ixtero.aghani.halaturk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Setting a ringtone, notification or alarm sound requires external storage
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    void setTrackTitle(final String title) {
        // statusText is kept even when the view is missing, so the text can still be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    void expandPlaylist() {
        // Have the Playlist Manager Service do the playlist expansion
        final Intent intent =
                new Intent(
                        "com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio74269_PlaylistManager.class);

        // Create the Playlist
        final Playlist playlist =
                new PlaylistBuilder(this)
                        .setSource("Audio74269/playlist_502402_437239_74269")
                        .setUpdatePolicy(PlaylistUpdatePolicy.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
        // This local playlist hides the field of the same name and is built without loadFrom. It
        // is passed to the manager through a static setter before the EXPAND intent is started.
        if (playlist != null) {
            // Store the playlist in the Playlist Manager
            Audio74269_PlaylistManager.setPlaylist(playlist);

            // The four array resources supply the files, titles, descriptions and track types.
            // SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file that
            // loads read.
            intent.putExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio74269_track_files);
            intent.putExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio74269_track_titles);
            intent.putExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio74269_track_descriptions);
            intent.putExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio74269_track_types);
            intent.putExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.FILENAME",
                    "Audio74269_playlist.json");
            intent.putExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            // The spinner stays until hideProgressIndicator runs, which onStop does.
            showProgressIndicator();
        } else {
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();

            // If there was an error expanding the playlist,
            // make sure the list adapter is up-to-date
            refreshListAdapter(getListView());
        }
    }

    RepeatMode getRepeatMode() {
        // Use the stored preference in case the audio player isn't active
        RepeatMode repeatMode = null;
        final SharedPreferences prefs =
                getSharedPreferences("com.ixtero.aghani.halaturk.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Reads the enum name stored by setRepeatMode, with OFF when nothing has been saved
            // yet.
            repeatMode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        final SharedPreferences prefs =
                getSharedPreferences("com.ixtero.aghani.halaturk.AudioActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            // Use the stored preference in case the audio player isn't active
            mode = PlaylistMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        // Save the current track list position
        final int index =
                getListView().getFirstVisiblePosition();
        // top is the pixel offset of the first visible row from the top of the list, and is zero
        // or negative. For example, row 2 scrolled up by 12 pixels saves index 2 and top -12,
        // which setSelectionFromTop later reproduces.
        final View v = getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();

        // Save the list position and the playlist state
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // playerState and currentTrack are written only when there is a playlist. The list
                // position is written either way.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isServicePlayingPlaylist() {
        // True only when the service is connected and its playlist matches this one. It does not
        // check whether audio is actually playing.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    void stopBlinking() {
        // Cancels the pending tick and makes the current time visible, so stopping in the middle
        // of a blink doesn't leave the time blank. It does nothing while currentTimeView is null.
        if (progressTicker != null && currentTimeView != null) {
            final ProgressTicker ticker = progressTicker;
            ticker.handler.removeCallbacks(ticker.tick);
            ticker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Otherwise any phone type other
        // than NONE does.
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Intent createShareIntent() {
        String text = "";
        final String nowPlaying;

        // Prefers the service's now-playing text, ignoring the no_track placeholder, and adds the
        // shareable URI of the service's current item. Without a service track, it describes the
        // playlist's current item. An empty result falls back to listening_to with the app name.
        if (audioService != null &&
                audioService.hasTrack()) {
            nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null &&
                    nowPlaying.length() > 0 &&
                    !nowPlaying.equals(
                            getString(R.string.no_track)))
                text = getString(R.string.listening_to, nowPlaying);

            final AudioItem item =
                    audioService.getCurrentItem();
            if (item != null && item.isUriShareable()) {
                if (text.length() > 0) text += " ";
                text += item.getUri();
            }
        } else if (playlist != null &&
                playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
            text =
                    getString(R.string.listening_to, ShareHelper.getAppName(this, themeId));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Gives the action bar's share button the text for what plays now, once its menu is built.
     */
    void updateShareIntent() {
        if (shareActionProvider != null) shareActionProvider.setShareIntent(createShareIntent());
    }

    private void showProgressIndicator() {
        // The refresh icon is replaced by an indeterminate progress view. Without the menu item,
        // the request is only remembered.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                    R.layout.actionbar_indeterminate_progress);
            progressIndicatorPending = false;
        } else {
            progressIndicatorPending = true;
        }
    }

    void resetProgress() {
        // The seek bar is looked up again if onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressIndicatorPending = false;
    }

    final void refreshSeekBar() {
        // The bar is looked up again on every call, since onStop clears the field.
        seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration and the progress is the position, both as the
                    // service returns them. A value of -1 from either shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition =
                            audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(
                                TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime(
                                "0:00");
                    }
                    final int duration =
                            audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(
                                duration));
                    } else {
                        setTotalTime(
                                "0:00");
                    }
                    // The updater is posted only while the service is playing. A paused track
                    // shows a fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new SeekBarListener is set on every refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar is disabled while the service is missing or holds another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylist() {
        // Have the Playlist Manager Service do the saving
        final Intent playlistIntent = new Intent(
                "com.ixtero.aghani.halaturk.Audio74269.PlaylistManager.action.SAVE",
                null,
                this,
                Audio74269_PlaylistManager.class);
        playlistIntent.putExtra("com.ixtero.aghani.halaturk.PlaylistManager.extra.FILENAME",
                "Audio74269_playlist.json");
        // The current playlist is handed over through the manager's static setter before the SAVE
        // intent is started.
        Audio74269_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }

    void startBlinking() {
        if (progressTicker != null) {
            final ProgressTicker ticker = progressTicker;
            // The running flag stops a second post while a tick is still pending, and the first
            // tick runs after ticker.interval.
            if (!ticker.running) {
                ticker.handler.postDelayed(ticker.tick, ticker.interval);
                ticker.running = true;
            }
        }
    }

    /**
     * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DEFAULT_DIALOG = 0;
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Group ids tell onContextItemSelected which action an entry stands for, and each one here is
     * distinct. The item id of an entry carries the list position instead.
     */
    private static final int CONTEXTMENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXTMENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_ID_DOWNLOAD = 11;
    private static final int CONTEXTMENU_GROUP_ID_DOWNLOAD_ONLY = 12;
    private static final int CONTEXTMENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXTMENU_GROUP_ID_PLAY_FULL_SPEED = 15;
    private static final int CONTEXTMENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_ID_STOP = 17;
    private static final int CONTEXTMENU_GROUP_ID_RESET = 18;
    private static final int CONTEXTMENU_GROUP_ID_DELETE_FROM_CACHE = 19;

}
