/*
 * Runs playlist loading, expanding and saving as queued IntentService jobs, one intent at a time
 * on a worker thread, and reports each outcome through local broadcasts. Each job records its
 * progress as a PlaylistStatus that is kept both in a field and in private shared preferences, so
 * the static helpers can read it from any ContextWrapper. A loaded or expanded playlist goes into
 * the static sharedPlaylist just before its broadcast is sent. The expand and save jobs take their
 * input from there, so a load or expansion must have run first. Cancel intents are acted on in
 * onStartCommand on the main thread, by flagging the service and its current store or expander.
 */
package com.brivoro.SongOffline2NE1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brivoro.SongOffline2NE1.Playlist.PlaylistExpander;
import com.brivoro.SongOffline2NE1.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599105932_f6b8f07249_PlaylistManager extends IntentService {

    /**
     *
     * INTENT ACTIONS
     *
     */
    private static final String ACTION_LOAD_PLAYLIST_FROM_STORE = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager.action.CANCEL";

    // Broadcasts sent to BroadcastReceivers
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager.broadcast.ERROR";

    /*package*/ static final String EXTRA_MAX_AGE_MILLISECS = "com.brivoro.SongOffline2NE1.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.brivoro.SongOffline2NE1.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brivoro.SongOffline2NE1.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivoro.SongOffline2NE1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivoro.SongOffline2NE1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.brivoro.SongOffline2NE1.PlaylistManager.extra.FILENAME";
    /**
     * Honoured only when the filename extra is not an empty string, as the expand branch checks.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivoro.SongOffline2NE1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras sent with broadcasts
    private static final String EXTRA_PLAYLIST_ID = "com.brivoro.SongOffline2NE1.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts, so receivers can turn it
     * back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.brivoro.SongOffline2NE1.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives each service instance. It is set just before LOADED and EXPANDED
     * broadcasts and read as input by the expand and save jobs and by package callers through
     * getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Set in onCreate, and every broadcast helper sends through it.
     */
    private LocalBroadcastManager broadcastManager;


    private static final String TAG = "com.brivoro.SongOffline2NE1.Audioplayer_1599105932_f6b8f07249.PlaylistManager";


    //**************
    //  Static
    //**************

    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST_FROM_STORE, null, context, Audioplayer_1599105932_f6b8f07249_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp,
        // because maxAgeMillis <= 0 skips the age test.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /*package*/ static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when the key has never been written, that is, before setStatus
        // first ran.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws an IllegalArgumentException for an unknown name.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    public static String getKeyPrefix() {
        // Returns the preferences name used by saveStatus and readStatus, followed by a dot.
        return TAG + ".";
    }


    //**************
    //  Lifecycle
    //**************

    public Audioplayer_1599105932_f6b8f07249_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1599105932_f6b8f07249_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // an earlier job is still busy in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistStore != null) {
                    this.playlistStore.mode = PlaylistStore.Mode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still handed to super below, so it also reaches
                // onHandleIntent, which does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            // Only a store that is still loading or saving is marked cancelled; a store in any
            // other mode is left as it is.
            if ((playlistStore.mode == PlaylistStore.Mode.LOADING) || (playlistStore.mode == PlaylistStore.Mode.SAVING)) {
                this.playlistStore.mode = PlaylistStore.Mode.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            // An expander that is STARTED or EXPANDING is cancelled so that its work stops with
            // the service.
            if (playlistExpander.mode == PlaylistExpander.Mode.EXPANDING || playlistExpander.mode == PlaylistExpander.Mode.STARTED) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST_FROM_STORE.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, the limit is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Load:
                if (filename == null || "".equals(filename)) {
                    // An empty or missing filename gives ERROR_LOADING without reading anything;
                    // the broadcast carries the filename only when it is not null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flagged during the load on the service, the store or an expander
                    // turns the result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else {
                            // loadPlaylist has already set the reason, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, which goes out in EXTRA_STATUS.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            // Expand:
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once, so the rest of the job works on one playlist even if
                // setSharedPlaylist is called meanwhile.
                Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.playlistId;
                    // A missing resource id extra defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then refuses it and reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before its work starts, so a
                            // cancel arriving in onStartCommand can reach it.
                            this.playlistExpander = new PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.groupName);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            PlaylistExpander expander = this.playlistExpander;
                            // The expanded playlist inherits the source and year metadata of the
                            // shared playlist.
                            expander.sourceName = currentPlaylist.sourceName;
                            expander.sourceFlag = currentPlaylist.sourceFlag;
                            expander.sourceType = currentPlaylist.sourceType;
                            expander.year = currentPlaylist.year;
                            playlist = expander.expandResources(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                    }
                    // Checked first, so an expander cancelled part-way yields CANCELLED_EXPANDING
                    // whatever it returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the new playlist before listeners hear of it, and
                        // the broadcast helper also stores it in sharedPlaylist.
                        AudioService.updatePlaylist(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            // Saving runs in the same job after EXPANDED has been broadcast, so
                            // listeners see EXPANDED followed by SAVED or ERROR.
                            savePlaylist(playlist, filename);
                        }
                    }
                    // A job cancelled before it started was reported above.
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no shared playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save:
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a null
                // sharedPlaylist ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            }
            // Cancel:
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }


    //**************
    //  Private
    //**************

    private void setStatus(PlaylistStatus status) {
        // The field is set first because the broadcast helpers read status.name(). The preferences
        // are then written with commit, which is synchronous, so readStatus elsewhere sees the new
        // value once this returns.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns the stored playlist only when it is fresh enough; otherwise it returns null and
     * leaves the reason in status. For example, with a one-day maxAgeMillis (86,400,000) and a
     * timestamp two hours old, the age is 7,200,000, which passes, giving FRESH. A timestamp in
     * the future gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Each load gets a new store, kept in the field so that cancels can reach it.
        this.playlistStore = new PlaylistStore();
        PlaylistStatus newStatus = null;
        try {
            // now is taken before load, so the time spent reading does not count toward the age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // When the store is cancelled or its mode is DONE, no playlist is built and the status
            // stays as the caller set it.
            if (!playlistStore.isCancelled() && playlistStore.mode != PlaylistStore.Mode.DONE) {
                long age = now - playlistStore.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Record the loaded playlist with the audio service.
                    AudioService.setPlaylist(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING and is not logged.
            newStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Exception statuses are applied after the try, so they replace LOADING.
        if (newStatus != null) {
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistStore, which is kept in the field so
     * onStartCommand can mark it cancelled. A null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean successfullySaved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new PlaylistStore(playlist);
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                successfullySaved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!successfullySaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    //*********************
    //  Broadcast sending
    //*********************

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // A null playlist sends nothing.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // sharedPlaylist is set before sending, so receivers that call getSharedPlaylist see
            // this playlist.
            setSharedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason that loadPlaylist left in status.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed or was cancelled; the filename and
        // the id are added only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    //****************
    //   Delegation
    //****************

    /*package*/ static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /*package*/ static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /*package*/ static boolean isExpanding(ContextWrapper context) {
        // These read the status saved in preferences, so they report the last value setStatus
        // wrote, which remains after the service stops.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
