/*
 * The screen hears its playlist manager from onCreate to onDestroy, but binds AudioService and
 * hears the service's broadcasts only between onStart and onStop. audioService is therefore null
 * while stopped, and each action checks it first. isPlayingThisList compares the shown playlist
 * with the service's list to decide whether the controls follow the service or only move the
 * selection. The track-info fields are shared with the callbacks a subclass returns: dialog 3
 * starts a lookup, a callback fills the fields and opens dialog 2, and clearTrackInfo ends the
 * request.
 */
package com.galbevel.sholala;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio player screen whose playlist comes from its own playlist manager: LOAD the saved list,
 * EXPAND the resource arrays when there is none fresh, and adopt what the manager broadcasts. A tap
 * plays a track through AudioService; the control strip plays, pauses, stops and moves through the
 * list, and follows the service. A screen that passes its track-info callbacks offers track info
 * on a long press.
 */
public abstract class AudioListScreen extends AndromoActivity implements View.OnClickListener,
        AdapterListeners.ItemClickListener, AdapterListeners.ContextMenuListener, SeekBar.OnSeekBarChangeListener {

    private static final String EXTRA = "com.galbevel.sholala.PlaylistManager.extra.";

    /**
     * Read in onPrepareDialog: a live item whose uri equals it gets empty stream details instead
     * of a new lookup. It is volatile, so a write from another thread is seen there.
     */
    volatile String lastBadHtml;
    /**
     * The track-info fields are shown by refreshTrackInfoViews and set before dialog 2 opens; a
     * null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when a track-info dialog is filled and cleared by its OK button.
     */
    boolean showingTrackInfo;
    /**
     * The item chosen from the context menu; onPrepareDialog(3) reads it and clearTrackInfo sets
     * it back to null.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so the cancel listener and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * The content view of dialog 2, inflated in onCreateDialog; until then refreshTrackInfoViews
     * has nothing to fill.
     */
    private View trackInfoView;

    /** The screen's class name relative to the package, which names its manager, file and arrays. */
    private final String name;
    private final int titleId;
    /**
     * The array ids in the order files, titles, descriptions, types, which expandPlaylist sends
     * under matching extra names.
     */
    private final int[] arrayIds;
    protected Playlist playlist;
    private AudioService audioService;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so progressUpdater and posted runnables run on
     * that thread.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Only a playlist already on show is switched to the service's copy; before the
            // manager reports, playlist is null and nothing is shown yet.
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                showPlaylist(audioService.getPlaylist());
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    /** Follows the service while it plays this screen's list. */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another screen's list are ignored, so this screen's strip stays as
            // it was.
            if (!isPlayingThisList())
                return;
            String message = intent.getStringExtra("com.galbevel.sholala.extra.ERROR_MESSAGE");
            // An ERROR with a message shows the message in place of the title. Anything else,
            // including an ERROR without a message, redraws the controls.
            if ("com.galbevel.sholala.broadcast.ERROR".equals(intent.getAction()) && message != null)
                setText(R.id.track_title, message);
            else
                updateControls();
        }
    };

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matching by suffix is enough because the filter in onCreate admits only this
            // screen's manager actions. NOT_LOADED falls back to expanding the resource arrays.
            if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED"))
                showPlaylist(getManagerPlaylist());
            else if (action.endsWith(".PLAYLIST_NOT_LOADED"))
                expandPlaylist();
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateControls();
        }
    };

    /**
     * name must be at least five characters long, because expandPlaylist takes name.substring(5).
     */
    protected AudioListScreen(String name, int titleId, int filesId, int titlesId, int descriptionsId, int typesId) {
        this.name = name;
        this.titleId = titleId;
        this.arrayIds = new int[] {filesId, titlesId, descriptionsId, typesId};
    }

    /** The manager's static playlist slot. */
    protected abstract Playlist getManagerPlaylist();

    /**
     * Called with the empty template before the manager is asked to expand.
     */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /** Whether the manager is loading or expanding already. */
    protected abstract boolean isManagerLoading();

    /** The screen's track-info callbacks; a screen without them offers no track info. */
    protected TrackResolver.TrackCallback newStreamCallback(AudioItem item) {
        return null;
    }

    /**
     * Returning a non-null callback here is what makes onCreateContextMenu offer track info.
     */
    protected InfoCallback newTagCallback(AudioItem item) {
        return null;
    }

    /**
     * Posted when an asset file cannot be opened for its tags.
     */
    protected Runnable newFallback(AudioItem item) {
        return null;
    }

    /**
     * Posted when dialog 3 is prepared with no pending item.
     */
    protected Runnable newFailure() {
        return null;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        // The control strip is inflated from the ViewStub first, because its buttons and seek bar
        // cannot be found until then.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next})
            findViewById(id).setOnClickListener(this);
        // Shuffle and repeat are hidden, since no handler here acts on them.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat})
            findViewById(id).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row));
        IntentFilter filter = new IntentFilter();
        // The actions are scoped by the screen's name. For example, the name Audio181366 listens
        // for com.galbevel.sholala.Audio181366.PlaylistManager.broadcast.PLAYLIST_LOADED.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
            filter.addAction("com.galbevel.sholala." + name + ".PlaylistManager.broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(managerReceiver, filter);
        // The receiver is registered before this check, so a manager that is already loading still
        // reaches the screen. Only an idle manager is sent LOAD, with a maximum age of 86400000
        // ms, which is one day.
        if (!isManagerLoading()) {
            Intent load = managerIntent("LOAD");
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            startService(load);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
        // travel on the bind intent.
        Intent bind = new Intent("com.galbevel.sholala.audio.action.START", null, this, AudioService.class);
        bind.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
        bindService(bind, serviceConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction("com.galbevel.sholala.broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(audioServiceReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the once-a-second refresh, since there is no service to read after unbinding.
        handler.removeCallbacks(progressUpdater);
        unregisterReceiver(audioServiceReceiver);
        unbindService(serviceConnection);
        // Cleared here because unbinding does not call onServiceDisconnected, which runs only when
        // the connection is lost.
        audioService = null;
    }

    @Override
    protected void onDestroy() {
        // The manager receiver lives as long as the activity, unlike the service receiver
        // registered in onStart.
        unregisterReceiver(managerReceiver);
        if (trackInfoLoader != null)
            trackInfoLoader.cancel(true);
        super.onDestroy();
    }

    /**
     * Targets the class named package.name_PlaylistManager explicitly and names the file after the
     * screen. For example, the name Audio181366 uses Audio181366_playlist.json.
     */
    private Intent managerIntent(String action) {
        Intent intent = new Intent("com.galbevel.sholala." + name + ".PlaylistManager.action." + action);
        intent.setClassName(this, getPackageName() + "." + name + "_PlaylistManager");
        intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
        return intent;
    }

    /** Hands the manager an empty playlist with this screen's key and class, and the arrays to fill it from. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
        // For example, the name Audio181366 gives the key
        // Audio181366/playlist_638823_647135_181366, the last part being the name from its sixth
        // character on.
        template.key = name + "/playlist_638823_647135_" + name.substring(5);
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        template.ownerClassName = getClass().getName();
        // The empty template goes into the manager's slot first; EXPAND itself carries only the
        // resource ids and the save flag.
        setManagerPlaylist(template.build());
        Intent expand = managerIntent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", arrayIds[0]);
        expand.putExtra(EXTRA + "TITLES_RES_ID", arrayIds[1]);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayIds[2]);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayIds[3]);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        getApplicationContext().startService(expand);
    }

    /** Shows the list; the service's own copy is taken when it plays the same list. */
    private void showPlaylist(Playlist shown) {
        if (shown == null)
            return;
        // Taking the service's object makes the shown list and the played list one and the same,
        // so index changes by either are seen by both.
        playlist = audioService != null && shown.isSamePlaylist(audioService.getPlaylist()) ? audioService.getPlaylist() : shown;
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        updateControls();
    }

    private boolean isPlayingThisList() {
        // The service may be playing another screen's list; only a list that isSamePlaylist with
        // this one counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Buttons, title, seek bar and times as the service has them; repeats each second while playing. */
    private void updateControls() {
        handler.removeCallbacks(progressUpdater);
        // Stopped counts as inactive, and paused counts as active but not playing. When inactive,
        // duration and position are -1.
        boolean active = isPlayingThisList() && !audioService.isStopped();
        boolean playing = active && !audioService.isPaused();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        setText(R.id.track_title, active ? audioService.getTrackTitle() : "");
        int duration = active ? audioService.getDuration() : -1;
        int position = active ? audioService.getPosition() : -1;
        // Only the seek bar clamps -1 to 0; the time labels still get -1 when nothing is active.
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(Math.max(position, 0));
        setText(R.id.time_total, TimeFormatter.format(duration));
        setText(R.id.time_current, TimeFormatter.format(position));
        recyclerView.getAdapter().notifyDataSetChanged();
        // The repeat is scheduled only while playing, and the removeCallbacks at the top keeps at
        // most one pending.
        if (playing)
            handler.postDelayed(progressUpdater, 1000L);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void play(int index) {
        // The service is handed this list before every play, so playing always switches it to this
        // screen's list. Auto play is turned off, and the index goes with the play action.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.galbevel.sholala.extra.TRACK_INDEX", index);
        intent.putExtra("com.galbevel.sholala.extra.PLAYER_TYPE", 0);
        startService(intent);
    }

    private void send(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    /** Negative positions are ignored. */
    @Override
    public void onItemClick(int position) {
        // Needs both a shown list and a bound service. The current index moves before play so that
        // the list and the service agree.
        if (position >= 0 && playlist != null && audioService != null) {
            playlist.setCurrentIndex(position);
            play(position);
        }
    }

    /** Outside this screen's playback, previous and next only move the selection. */
    @Override
    public void onClick(View v) {
        if (audioService == null || playlist == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            // A negative current index, meaning none, starts at track 0.
            play(Math.max(playlist.getCurrentIndex(), 0));
        } else if (id == R.id.pause) {
            // Pause is sent even when the service plays another screen's list.
            send(audioService.getPauseAction());
        } else if (isPlayingThisList()) {
            send(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction());
        } else {
            // Only the list's index changes here; nothing is sent to the service.
            if (id == R.id.next)
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            else
                playlist.previous();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only the time label follows the drag; the seek itself is sent when the touch ends.
        if (fromUser)
            setText(R.id.time_current, TimeFormatter.format(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Outside this screen's playback, the drag has no effect on the player.
        if (isPlayingThisList())
            audioService.seekTo(bar.getProgress());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.refresh, 0, R.string.refresh);
        menu.add(Menu.NONE, R.id.stop, 0, R.string.stop);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh rebuilds the list from the resource arrays, whatever was saved.
            expandPlaylist();
            return true;
        }
        // Without a bound service, stop falls through to the superclass.
        if (item.getItemId() == R.id.stop && audioService != null) {
            send(audioService.getStopAction());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Group 6 is track info; the item id is the list position. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        // The offer depends only on newTagCallback, for every kind of item, live streams included.
        if (item != null && newTagCallback(item) != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            // The item id carries the list position set in onCreateContextMenu. showDialog(3) then
            // runs onPrepareDialog, which starts the lookup.
            pendingTrackItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept so refreshTrackInfoViews can fill it, and it is inflated anew
            // whenever dialog 2 is rebuilt after removeDialog(2).
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(R.string.ok, closed).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the wait cancels the lookup, forgets the pending item and removes dialog
            // 3, so the next request builds a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoLoader != null)
                        trackInfoLoader.cancel(true);
                    clearTrackInfo();
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Dialog 3 starts the loader that fits the item; dialog 2 shows the fields. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 only needs its fields refreshed each time it is shown.
        if (id == 2) {
            refreshTrackInfoViews();
            return;
        }
        final AudioItem item = pendingTrackItem;
        if (id != 3) {
            return;
        } else if (item == null) {
            // The failure is posted rather than run, so it happens after onPrepareDialog returns
            // and dialog 3 is up.
            handler.post(newFailure());
        } else if (item.source.isLive() && item.uri.equals(lastBadHtml)) {
            showTrackInfo(item, ResolvedTrack.empty());
        } else if (item.source.isLive()) {
            StreamInfoTask task = new StreamInfoTask(newStreamCallback(item));
            // The task is stored before execute so that cancelling during the lookup reaches it.
            trackInfoLoader = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(newTagCallback(item));
            trackInfoLoader = task;
            try {
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the playlist's folder when it has one. For example,
                // folder music and uri a.mp3 open music/a.mp3, while a null or empty folder opens
                // a.mp3.
                task.execute(getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri));
            } catch (IOException e) {
                // An asset that cannot be opened gets the fallback dialog, built from the item
                // alone.
                clearTrackInfo();
                handler.post(newFallback(item));
            }
        } else {
            // Every other item, remote files and feeds alike, is read from its uri.
            RemoteInfoTask task = new RemoteInfoTask(newTagCallback(item));
            trackInfoLoader = task;
            task.execute(item.uri);
        }
    }

    /** A live stream's status: the title, with the stream's own title after a blank line, and the counts. */
    void showTrackInfo(AudioItem item, ResolvedTrack track) {
        // Reached from a stream callback and for a uri in lastBadHtml. A null track or
        // ResolvedTrack.empty() leaves the status blank and the title as the item's.
        removeDialog(3);
        clearTrackInfo();
        String separator = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // The empty track is recognised by reference, as the shared instance.
        if (track != null && track != ResolvedTrack.empty()) {
            if (track.getTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + track.getTitle();
            // An online value of 0 reads as offline and any other value as online. Four lines
            // follow with current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(track.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, track.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, track.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, track.bitrate);
        }
        // A stream has no tags, so artist, album and year are blanked.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        showingTrackInfo = true;
        // Dialog 2 is removed and shown again, so onCreateDialog inflates a fresh view and
        // onPrepareDialog fills it.
        resetTrackInfoMenuItem();
        showDialog(2);
    }

    /** The loader and the item whose info it fetched are done with. */
    void clearTrackInfo() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /** Puts the fields into dialog 2, each section hidden while its field is empty. */
    void refreshTrackInfoViews() {
        // Before dialog 2 has been created there is nothing to fill; onPrepareDialog fills it once
        // it exists.
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
        // texts and sections are parallel arrays: entry i of each is the same section, and the
        // third id in each section is the TextView that receives the text.
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[][] sections = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < texts.length; i++) {
            // Null and empty both hide the heading, line and text. For example, a year of "" hides
            // the whole year section.
            boolean shown = texts[i] != null && texts[i].length() > 0;
            for (int view : sections[i])
                trackInfoView.findViewById(view).setVisibility(shown ? View.VISIBLE : View.GONE);
            ((TextView) trackInfoView.findViewById(sections[i][2])).setText(texts[i]);
        }
    }

    /** Drops the last track info dialog, so that the next one is built afresh. */
    void resetTrackInfoMenuItem() {
        // Every path that opens dialog 2 calls this first.
        removeDialog(2);
    }
}
