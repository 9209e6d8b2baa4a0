/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls, and plays them
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies. onCreate
 * either builds the playlist in place from resource arrays or asks Audio469883_PlaylistManager to
 * load a saved copy. The manager's results come back as local broadcasts, which replace the
 * playlist field, hand it to the service and refresh the adapter. onStart binds both services and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * callbacks must tolerate a null service or view. Shuffle and repeat choices persist in shared
 * preferences and are copied onto both the activity's list and the service's list.
 */
package com.renvafen.ufmubash;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvafen.ufmubash.Playlist.PlaybackOrder;
import com.renvafen.ufmubash.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that lists and plays the tracks of a playlist.
 */

public class Audio469883 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	private static boolean statusEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and several branches
	 * compare it with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Position of this class's name in the activity_000_classes array, found in onCreate. It stays
	 * -1 until found and is passed to ActivityLabels for the fallback share text.
	 */
	int activityIndex = -1;
	/**
	 * Ringtone kind 1, 2 or 3 that is waiting for a permission answer, or -1 when nothing waits;
	 * the same number is used as the permission request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index of the track waiting to become a ringtone, or -1. Every path in this class
	 * that sets or clears it does the same to pendingPermissionRequest.
	 */
	private int pendingPermissionIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private CacheMode cacheMode = CacheMode.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the text of the toast already on screen
	 * instead of queuing another one.
	 */
	private Toast toast = null;
	/**
	 * Tint for the transport buttons and time labels, replaced by applyThemeColors. The 0xdf alpha
	 * (223 of 255) draws white at about 87% opacity until a theme colour is found.
	 */
	private int normalIconColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators; applyThemeColors blends it from normalIconColor
	 * when a toolbar theme exists.
	 */
	private int activeIconColor = 0xdfffffff;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * audioServiceBinding is set when bindService is called, and audioServiceBound is set when the
	 * connection arrives. onStart checks both flags so a bind still in flight is not repeated.
	 * onServiceConnected leaves audioServiceBinding set, so it stays true until onStop clears
	 * both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * These feature switches decide which context menu entries onCreateItemContextMenu adds and
	 * whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, the share item is pinned to the action bar; when false, onCreateOptionsMenu
	 * removes it from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Flipped by statusBlinker on each tick, so the current-time label alternates between visible
	 * and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Process-local broadcast hub, obtained in onCreate and used for every receiver registration.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only while that receiver is registered. onStop nulls them,
	 * so the next onStart registers fresh ones.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra. onServiceConnected or
	 * refreshPlaylistAdapter consumes it once, then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is saved in the bundle and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings feed the track info dialog. showTrackInfo fills them, and they are saved
	 * and restored with the instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is pending. It is parcelled into the saved state, so after recreation
	 * onPrepareDialog(3) starts the lookup again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task. It is cancelled by onDestroy or by cancelling the progress dialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL compared by isNewBadUrl; info queries are skipped for a stream whose URL equals
	 * it. It is marked volatile so a write from another thread is seen here.
	 */
	volatile String lastBadUrl;
	/**
	 * True when a saved playlist file exists. It decides whether onStop saves the list and whether
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 start once both the playlist and the service are ready, in case no
	 * explicit autoPlayTrack was given.
	 */
	private boolean autoPlayPending;
	private boolean activityPaused;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The Refresh action while the menu contains it, and null otherwise. The refresh progress
	 * methods animate it through its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu starts the spinner and clears the flag.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the Refresh action stays in the options menu; it is set only for playlists backed by
	 * a saved file.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * This screen's list. It may be replaced by the service's own instance when the two match, so
	 * both sides see the same current index.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoTask trackInfoDialogTask;
	/**
	 * These views are looked up lazily and cached. onStop drops seekBar and trackTitleView so
	 * later lookups find the views of the current layout.
	 */
	private SeekBar seekBar;
	private TextView blinkingView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;


	/** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs on the main thread once bindService connects. It stores the service, redraws the
        // controls, restarts the paused blinker, then either installs this list in an empty
        // service or adopts the service's list when the two match. Last, it starts any pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to `AudioService`, cast the `IBinder` and get a reference to the `AudioService` instance
            ServiceBinder binder = (ServiceBinder)service;
            // The binder is assumed to come from AudioService, because this connection is only
            // passed to bindService with AudioService intents.
            audioService = (AudioService)binder.getService();
            audioServiceBound = true;
            refreshPlaybackControls();
            // A paused player that is playing this list makes the current-time label blink.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
        	{
        		if(statusBlinker != null)
        			statusBlinker.start();
        	}

            // Join the current playlist if possible.
			Playlist curPlaylist = null;
			if(playlist != null && audioService != null)
			{
				curPlaylist = audioService.getPlaylist();
				// A missing or empty service playlist means nothing is queued, so this screen's
				// list is installed with auto-play off and start index 0.
				if(curPlaylist == null || curPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.setStartIndex(0);
					audioService.setAutoPlay(false);
				}
				else
				{
					// When the service already plays the same tracks, its instance replaces the
					// local one, and the adapter is pointed at it so rows show the index the
					// service advances. A different non-empty service list is left untouched.
					boolean samePlaylist = playlist.matches(curPlaylist);
					if(samePlaylist)
					{
						playlist = curPlaylist;
						audioService.setStartIndex(0);
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(curPlaylist);
					}
				}

				// An explicit index from the launch intent takes priority over the generic pending
				// flag. Both are consumed here so refreshPlaylistAdapter does not start them a
				// second time.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are drawn from the stored preferences, not from the service's list.
			updateShuffleIndicator(getPlaylistModeSetting());
			updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // onStop still unbinds afterwards, because audioServiceBinding stays set and onStop
            // tests either flag.
            audioServiceBound = false;
        }
    };

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Renames the current cache file, folds an older per-activity cache into it and deletes
		// that cache, then starts CacheUpdateTask in the background. The task reconciles cached
		// statuses with the files on disk and the player state. The rename runs before the merge
		// so the merge lands in the renamed cache.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get a reference to the AudioCacheService instance.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.getService();
			cacheServiceBound = true;

			// Change the name of the current cache, if applicable.
			audioCacheService.changeCache("audio_cache.dat");

			// Merge one old cache into the current cache, and delete it.
			audioCacheService.mergeAndDelete("Audio469883_cache.dat");

			// Bring the cache statuses up to date with the files and the player.
			cacheUpdateTask = new CacheUpdateTask();
			// The task reads all its data through this field, so it must be set before execute.
			cacheUpdateTask.activity = Audio469883.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// The reference in audioCacheService is kept, so code after this still calls the old
			// instance unless it checks the flag.
			cacheServiceBound = false;
			trackInfoDialogTask = null;
		}
	};

	/**
	 * Fires while playback is paused and toggles the current-time label on each tick.
	 * stopStatusBlinking halts it and leaves the label visible.
	 */
	private StatusBlinker statusBlinker = new StatusBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(blinkingView != null)
			{
				blinkingView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label, then re-posts itself every
	 * 1000 ms while the service reports playing. When playback stops the chain ends, and
	 * refreshPlaybackControls starts a new one.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService == null || seekBar == null)
				return;

			int pos = audioService.getPosition();
			// A position of -1 means the player has none; the bar's progress is clamped to its
			// minimum and the label shows 0:00.
			if(pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			if(audioService.isPlaying())
			{
				// Posting through the seek bar runs the next update on the UI thread, and only
				// while that view is attached.
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Builds the share text: the title, then artist, album and year in parentheses, skipping the
	 * empty ones, then the URL when showUrl is set. An untitled item falls back to its URL. For
	 * example, title Song, no artist, album A and year 1999 gives "Song (A, 1999)", which is then
	 * wrapped by the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String itemTitle = "";
		AudioItem curItem = item;

		if(curItem != null)
		{
			itemTitle = curItem.title;
			if(itemTitle != null && itemTitle.length() > 0)
			{
				String artist = curItem.artist;
				String album = curItem.album;
				String showDate = curItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = showDate != null && showDate.length() > 0;
				if(hasArtist || hasAlbum || hasYear)
				{
					// Add artist and any downloaded Media info.
					itemTitle += " (";
					// The first present field has no leading comma, so every later one is prefixed
					// with ", ".
					if(hasArtist)
					{
						itemTitle += artist;
						if(hasAlbum)
							itemTitle += ", " + album;
						if(hasYear)
							itemTitle += ", " + showDate;
					}
					else if(hasAlbum)
					{
						itemTitle += album;
						if(hasYear)
							itemTitle += ", " + showDate;
					}
					else if(hasYear)
						itemTitle += showDate;
					itemTitle += ")";
				}

				// The URL goes after the closing parenthesis, separated by one space.
				if(curItem.showUrl())
				{
					if(itemTitle.length() > 0)
						itemTitle += " ";
					itemTitle += curItem.url;
				}
			}
			else
			{
				String url = curItem.url;
				if(url != null && url.length() > 0)
					itemTitle = curItem.url;
			}
		}

		return getString(R.string.listening_to, itemTitle);
	}

	/**
	 * pendingPermissionRequest holds the ringtone kind (1 ringtone, 2 notification, 3 alarm),
	 * which is also used as the permission request code. pendingPermissionIndex holds the track
	 * index. onRequestPermissionsResult reads both back, so both must be set before any request is
	 * made.
	 */
	private void requestRingtonePermission(int ringtoneType, int index)
	{
		pendingPermissionRequest = ringtoneType;
		pendingPermissionIndex = index;
		// With the storage permission missing, the answer arrives later in
		// onRequestPermissionsResult, using the ringtone kind as the request code. With it
		// granted, the switch below sets the ringtone at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// The platform returns true here after an earlier denial, so the explanation dialog is
			// shown before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's
				// response! After the user sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter; the field still holds
								// ringtoneType because only a negative answer or a cancel resets
								// it.
								ActivityCompat.requestPermissions(Audio469883.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// A negative or unknown button abandons the request, so a later
								// permission result finds no pending track.
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		}
		else
		{
			// Permission already granted.
			switch(ringtoneType)
			{
			// Kinds 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
			// Any other kind sets nothing, but the pending fields are still cleared below.
			case 1: // ringtone
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // notificationSound
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // alarmSound
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * cacheExpiredTime is a maximum age in milliseconds for the saved playlist file. Callers pass
	 * DateUtils.DAY_IN_MILLIS (24 hours), or 0 to force a fresh load.
	 */
	private void loadPlaylist(long cacheExpiredTime)
	{
		// Load the playlist
		Intent intent = new Intent("com.renvafen.ufmubash.Audio469883.PlaylistManager.action.LOAD", null,
				this, Audio469883_PlaylistManager.class);
		// Nothing is returned here. PlaylistManagerReceiver reacts to the manager's broadcasts,
		// including PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
		intent.putExtra("com.renvafen.ufmubash.PlaylistManager.extra.FILENAME", "Audio469883_playlist.json");
		intent.putExtra("com.renvafen.ufmubash.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiredTime);
		startService(intent);
	}

    /**
     * Mirrors player broadcasts into the transport controls. Every broadcast is ignored while the
     * service holds some other playlist, so this screen never shows another list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
	        String action = intent.getAction();
	        if (!isPlayingCurrentPlaylist())
				return;

	        if ("com.renvafen.ufmubash.broadcast.STATE_CHANGED".equals(action))
	        {
		        String stateName = intent.getStringExtra("com.renvafen.ufmubash.extra.STATE");
		        intent.getIntExtra("com.renvafen.ufmubash.extra.PLAYER_TYPE", 0);
		        // The STATE extra must be the name of an AudioService.State constant; Enum.valueOf
		        // throws for any other string and for null.
		        AudioService.State state = AudioService.State.valueOf(stateName);
		        switch(state)
		        {
			        case Stopped:
			        {
				        // The seek bar is looked up again because onStop drops the cached
				        // reference.
				        if (seekBar == null)
					        seekBar = (SeekBar) findViewById(R.id.seekbar);
				        if (seekBar != null)
					        seekBar.setProgress(0);
				        setCurrentTimeText("0:00");
				        updatePlayPauseButtons(false);
				        stopStatusBlinking();
				        // The title is blanked unless it already shows the no_track text, which is
				        // kept.
				        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					        setTrackTitle("");
				        break;
			        }

			        // For the buttons, Preparing counts as playing, so pause is offered while the
			        // track buffers; position and label reset to zero.
			        case Preparing:
			        {
				        if (audioService != null)
					        setTrackTitle(audioService.getTitle());
				        updatePlayPauseButtons(true);
				        stopStatusBlinking();
				        if (seekBar != null)
					        seekBar.setProgress(0);
				        setCurrentTimeText("0:00");
				        break;
			        }

			        case Playing:
			        {
				        // refreshPlaybackControls sets the seek bar maximum to the new duration
				        // and starts the progressUpdater chain.
				        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
				        stopStatusBlinking();
                        break;
			        }

			        // Paused keeps the position on screen and starts the blinker on the
			        // current-time label.
			        case Paused:
			        {
				        updatePlayPauseButtons(false);
				        if (statusBlinker != null)
					        statusBlinker.start();
				        break;
			        }
		        }
		        // Rows are redrawn after every state change so their per-track state follows the
		        // player.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null)
		        	adapter.notifyDataSetChanged();
	        }
	        else if("com.renvafen.ufmubash.broadcast.POSITION_CHANGED".equals(action))
	        {
		        if (seekBar != null)
		        {
			        int position = intent.getIntExtra("com.renvafen.ufmubash.extra.SEEK_POSITION", 0);
			        seekBar.setProgress(position);
			        setCurrentTimeText(TimeFormatter.format(position));
		        }
	        }
			else if("com.renvafen.ufmubash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = "";
				nowPlayingText = intent.getStringExtra("com.renvafen.ufmubash.extra.NOW_PLAYING_TEXT");
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// While stopped, a non-empty text is blanked unless the status shows no_track,
					// the same rule the Stopped branch uses.
					if(audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if("com.renvafen.ufmubash.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.renvafen.ufmubash.broadcast.ERROR".equals(action))
			{
				String statusMessage = intent.getStringExtra("com.renvafen.ufmubash.extra.ERROR_MESSAGE");
				if(statusMessage != null)
					setTrackTitle(statusMessage);
			}
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two actions; neither branch changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.renvafen.ufmubash.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.renvafen.ufmubash.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces the field, takes
	 * the stored shuffle and repeat settings, is synced to the service and shown. A failed load
	 * starts an expansion from resources, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.renvafen.ufmubash.Audio469883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistChanged = false;
				if(audioService != null)
				{
					// Computed before the field is replaced. It is true when the service has no
					// list, or holds one matching the old local list, meaning the service was
					// following this screen and should follow the new one.
					playlistChanged = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
				}
				RepeatMode repeatMode = getRepeatModeSetting();
				PlaybackOrder playbackOrder = getPlaylistModeSetting();
				Playlist newPlaylist = Audio469883_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					// Settings from preferences override whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					// Runs before the field is shown, so the service's current track stays
					// selected in the new list.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());
					// The loaded list is written back at once, including the settings just
					// applied.
					savePlaylist();

					// playlistChanged can only be true when audioService was non-null above, which
					// guards this call.
					if(playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.setStartIndex(0);
					}
					refreshPlaybackControls();

					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
					{
						if(statusBlinker != null)
							statusBlinker.start();
					}
				}
			}
			else if("com.renvafen.ufmubash.Audio469883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Make a request to expand the playlist.
				expandPlaylist();
			}
			else if("com.renvafen.ufmubash.Audio469883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistChanged = false;
				if(audioService != null)
				{
					// Same rule as the load branch. No save follows here, because expandPlaylist
					// asks the manager to save after expanding.
					playlistChanged = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
				}
				RepeatMode repeatMode = getRepeatModeSetting();
				PlaybackOrder playbackOrder = getPlaylistModeSetting();
				Playlist newPlaylist = Audio469883_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					if(playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.setStartIndex(0);
					}
				}
				// The spinner stops whether or not an expanded list came back.
				stopRefreshProgress();
			}
			else if("com.renvafen.ufmubash.Audio469883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.renvafen.ufmubash.Audio469883.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.renvafen.ufmubash.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
					// Load and save errors leave the screen as it is; only an expansion error has
					// a spinner to stop.
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					}
				}
			}
		}
	}

	// Hands the playlist to the service, keeping the service's current track selected when the playlist changed.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist curPlaylist = audioService.getPlaylist();
			if(curPlaylist != null)
			{
				Playlist.prepareComparison();
				// When the service's list is not equal to the local field, the service's current
				// item is located in the new list so it stays selected. Otherwise only the player
				// state is copied.
				if(!curPlaylist.equals(playlist))
				{
					// A service list with different content returns early, so the service keeps
					// its own list and setPlaylist below is skipped.
					if(!curPlaylist.matches(newPlaylist))
						return;

					int index = curPlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the item the service is
					// playing; otherwise the index is reset and searched for.
					if(index == -1 || !AudioItem.isSameItem(curPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem curItem = audioService.getCurrentItem();
						index = -1;
						if(curItem != null)
						{
							if(newPlaylist.items != null)
							{
								// The first pass matches items with equals. The second pass
								// compares URLs ignoring case, so the same address differing only
								// in letter case still counts, for example when the item object
								// was rebuilt by a reload.
								for(int i = 0, size = newPlaylist.items.size(); i < size; i++)
								{
									if(curItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							if(index == -1)
							{
								String url = curItem.url;
								if(newPlaylist.items != null && url != null)
								{
									for(int i = 0, size = newPlaylist.items.size(); i < size; i++)
									{
										if(url.equalsIgnoreCase(newPlaylist.items.get(i).url))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// isValidIndex rejects -1 and out-of-range values, so a track that was not
					// found leaves the new list's index unchanged.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's player state is copied so the rows can show the playing or paused
				// track.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.setStartIndex(0);
		}
	}

	/**
	 * Handles the transport and indicator buttons. Playback commands go to the service as
	 * startService intents built from the service's own action names, so the service runs as a
	 * started service and keeps playing after the activity unbinds.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// The local list is handed to the service before the play intent, so the list
					// on screen is the one that plays even if the service held another.
					audioService.setPlaylist(playlist);
					audioService.setStartIndex(0);
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Plays the selected track, or index 0 when there is no playlist.
					int trackIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renvafen.ufmubash.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renvafen.ufmubash.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service plays this list, the service skips tracks. Otherwise only the
				// local selection moves, nothing plays, and rows are redrawn.
				if(isPlayingCurrentPlaylist())
				{
					// Start AudioSevice to skip previous track.
					Intent intent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Change the current track selection in the playlist.
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					// Start AudioSevice to skip next track.
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Change the current track selection in the playlist.
					if(playlist != null)
					{
						// MANUAL tells Playlist the advance comes from the user rather than from a
						// finished track.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Any value other than SEQUENTIAL counts as shuffled, so a tap switches to
				// SEQUENTIAL.
				PlaybackOrder curPlaybackOrder = getPlaylistModeSetting();
				if(curPlaybackOrder == PlaybackOrder.SEQUENTIAL)
					setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				RepeatMode curRepeatMode = getRepeatModeSetting();
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, with a toast for each step.
				switch(curRepeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * onCreateItemContextMenu encodes each entry with the action code as group id and the playlist
	 * index as item id. An id of -1 and any unknown group go to the superclass; handled groups
	 * return true even when their feature switch is off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if(index == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		else
		{
			switch(menuItem.getGroupId())
			{
			case 1: // ringtone
			{
				if(ringtoneEnabled)
				{
					// The system settings grant is asked first, and onActivityResult chains into
					// the storage request, so both grants are checked before setRingtone runs.
					if(!canWriteSettings())
						requestWriteSettingsPermission(1, index);
					else
						requestRingtonePermission(1, index);
				}
				break;
			}
			case 2: // notificationSound
			{
				if(notificationEnabled)
				{
					if(!canWriteSettings())
						requestWriteSettingsPermission(2, index);
					else
						requestRingtonePermission(2, index);
				}
				break;
			}
			case 3: // alarmSound
			{
				if(alarmEnabled)
				{
					if(!canWriteSettings())
						requestWriteSettingsPermission(3, index);
					else
						requestRingtonePermission(3, index);
				}
				break;
			}
			// Shares the chosen row's now-playing text as plain text. When there is no playlist or
			// no item, the error message is toasted instead of shared.
			case 4: // share
			{
				Intent intent = null;
				if(shareEnabled)
				{
					String itemTitle = "";
					AudioItem curItem = null;
					if(playlist != null)
					{
						curItem = playlist.getItem(index);
						if(curItem != null)
							itemTitle = buildNowPlayingText(curItem);
						else
							itemTitle = getString(R.string.error_could_not_get_selected_item);
					}
					else
						itemTitle = getString(R.string.error_no_playlist);

					if(curItem != null)
					{
						// Empty text falls back to listening_to with the activity's label.
						if(itemTitle.length() == 0)
							itemTitle = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, itemTitle);
					}
					else
					{
						Toast toast = Toast.makeText(this, itemTitle, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				if(intent != null)
				{
					startActivity(intent);
				}
				break;
			}
			// Only records the item; showDialog(3) leads to onPrepareDialog, which starts the
			// lookup behind the progress dialog.
			case 6: // Track info
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null)
					{
						item.trackType.isStream();
						pendingTrackItem = item;
						showDialog(3);
					}
				}
				break;
			}

			// Downloads a non-stream cacheable track and plays it afterwards. The cache service is
			// handed a PendingIntent that plays this index on AudioService. It carries the
			// playlist id, the manager prefix, the title and a second PendingIntent that reloads
			// the saved playlist file.
			case 11: // download
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null && item.isCacheable() && !item.trackType.isStream())
					{
						// Each PendingIntent gets a request code from ActivityRequests.next().
						// PendingIntents with the same code and equal intents would resolve to one
						// shared token.
						int requestCode = ActivityRequests.next();
						Playlist curPlaylist = playlist;
						String title = item.title; // May be null.
						Intent impliedIntent = new Intent("com.renvafen.ufmubash.audio.action.PLAY", null,
								this, AudioService.class);
						impliedIntent.putExtra("com.renvafen.ufmubash.extra.TRACK_INDEX", index);
						impliedIntent.putExtra("com.renvafen.ufmubash.extra.PLAYER_TYPE", 0);
						// Only the PLAYLIST_ID line is conditional; the braced block below runs
						// whether or not curPlaylist is null.
						if (curPlaylist != null)
							impliedIntent.putExtra("com.renvafen.ufmubash.extra.PLAYLIST_ID", curPlaylist.id);
						{
							impliedIntent.putExtra("com.renvafen.ufmubash.extra.PLAYLIST_MANAGER_PREFIX",
									Audio469883_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty())
								impliedIntent.putExtra("com.renvafen.ufmubash.extra.TITLE", title);
							Intent loadIntent = Audio469883_PlaylistManager.createLoadIntent(this, "Audio469883_playlist.json");
							PendingIntent playlistLoadIntent = PendingIntent.getService(this, ActivityRequests.next(),
									loadIntent, 0);
							impliedIntent.putExtra("com.renvafen.ufmubash.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
						}

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, impliedIntent, 0);
						if(pendingIntent != null)
						{
							// A bound cache service is called directly. Otherwise a started intent
							// carries the same URL, the autoplay flag and the play PendingIntent.
							if(audioCacheService != null)
							{
								audioCacheService.startDownload(item.url, false, true, pendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.renvafen.ufmubash.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renvafen.ufmubash.extra.FROM_URI", item.url);
								intent.putExtra("com.renvafen.ufmubash.extra.AUTOPLAY", true);
								intent.putExtra("com.renvafen.ufmubash.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;
			}
			// Plain download with no playback afterwards, sent the same two ways as group 11.
			case 12: // download
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null && item.isCacheable() && !item.trackType.isStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.requestDownload(item.url);
						}
						else
						{
							Intent intent = new Intent("com.renvafen.ufmubash.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renvafen.ufmubash.extra.FROM_URI", item.url);
							intent.putExtra("com.renvafen.ufmubash.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the entry does nothing.
			case 13: // stop download
			{
				if(playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null)
					{
						String uri = item.url;
						audioCacheService.cancelDownload(uri);
					}
				}
				break;
			}
			case 14: // play
			case 15: // resume
			{
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause is sent only when this list is the service's list and the index is playable,
			// so pausing a row of another list has no effect. Start index and auto-play are reset
			// before the command.
			case 16: // pause
			{
				if(audioService != null && playlist != null)
				{
					boolean inServicePlaylist = playlist.matches(audioService.getPlaylist());
					if(inServicePlaylist)
					{
						inServicePlaylist = playlist.isPlayable(index);
						if(inServicePlaylist)
						{
							audioService.setStartIndex(0); // reset
							audioService.setAutoPlay(false); // reset
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			case 17: // stop
			{
				if(audioService != null && playlist != null)
				{
					boolean inServicePlaylist = playlist.matches(audioService.getPlaylist());
					if(inServicePlaylist)
					{
						inServicePlaylist = playlist.isPlayable(index);
						if(inServicePlaylist)
						{
							audioService.setStartIndex(0); // reset
							audioService.setAutoPlay(false); // reset
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			// For the service's own list, the player seeks to 0 and the saved cache progress is
			// zeroed. For another list, only the cache progress is zeroed. Either path redraws the
			// rows.
			case 18: // start over
			{
				if(audioService != null && playlist != null)
				{
					boolean handled = false;
					boolean inServicePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
					if(inServicePlaylist)
					{
						audioService.setStartIndex(0); // reset
						audioService.setAutoPlay(false); // reset
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);
						handled = true;
					}
					else
					{
						if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							handled = true;
						}
					}

					if(handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the downloaded copy, directly through the bound cache service or with a
			// DELETE intent when it is not bound.
			case 19: // delete downloaded file
			{
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if(item != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteDownload(item.url);
						}
						else
						{
							Intent intent = new Intent("com.renvafen.ufmubash.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renvafen.ufmubash.extra.FROM_URI", item.url);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
	}

	/**
	 * Inflates the controls stub, wires the buttons, finds this class's index and restores saved
	 * state. Then it either asks the manager to load a saved playlist or builds one in place from
	 * resource arrays. If the manager is already loading or expanding, it only restores the
	 * refresh flags and spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio469883_activity_title);

		// Activate audio transport controls once they are inflated.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);

			// With an inflated id of View.NO_ID, the inflated layout keeps the id from its
			// own XML. onToolbarSwatchReady looks it up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);

			// inflate returns the inflated root; a null result hides the stub.
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are cached in fields that updatePlayPauseButtons reuses later.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if(imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if(imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(imageButton != null)
			imageButton.setOnClickListener(this);

		// The layout must contain this RecyclerView; it is used without a null check here and in
		// several later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Compares the full class name with each array entry prefixed by the package name. For
		// example, entry i "Audio469883" matches "<package>.Audio469883" and sets activityIndex to
		// i.
		if(activityIndex == -1)
		{
			// Determine the activity index.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String thisName = getClass().getName();
			String packageName = getPackageName();
			String prefix = packageName + ".";
			for(int i = 0, length = classNames.length; i < length; i++)
			{
				String name = classNames[i];
				if(thisName.equals(prefix + name))
				{
					activityIndex = i;
					break;
				}
			}
		}

		boolean gettingTrackInfo = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the status line before any broadcast or service connection updates it.
			if(statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// -1 means no auto-play was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load or expand the playlist.
		if(!Audio469883_PlaylistManager.isLoadingOrExpanding(this))
		{
			// With a saved file, a restored track-info dialog or lookup forces a fresh load with
			// max age 0; otherwise a file up to a day old is accepted.
			playlistExpandable = Playlist.isSaved(this);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist((showingTrackInfo || gettingTrackInfo)? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// On first use the list is built in memory from the four resource arrays. The
				// concatenated key equals the literal key in expandPlaylist, so both paths name
				// the same playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.setKey("Audio469883/playlist" + "_898678_367906" + "_469883");
				expander.setExpandState(Playlist.PlaylistExpander.ExpandState.ARRAYS);
				Resources res = this.getResources();
				String[] files = res.getStringArray(R.array.Audio469883_track_files);
				String[] titles = res.getStringArray(R.array.Audio469883_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio469883_track_descriptions);
				String[] trackTypes = res.getStringArray(R.array.Audio469883_track_types);
				expander.setTracks(files, titles, descriptions, trackTypes);
				expander.setExpandTrigger(Playlist.ExpandTrigger.AUTOMATIC);
				expander.setPlaybackOrderSetting(getPlaylistModeSetting());
				expander.setRepeatSetting(getRepeatModeSetting());
				expander.setClassName(getClass().getName());
				playlist = expander.build();
				// The adapter appears at once. The service is not bound yet, so any auto-play
				// waits for onServiceConnected.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh launch the flags come from Playlist.isSaved; on recreation they were
			// restored from the bundle above.
			if(savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isSaved(this);
			if(Audio469883_PlaylistManager.isExpanding(this))
			{
				// The menu does not exist yet, so this only sets refreshInProgress, and
				// onCreateOptionsMenu starts the animation later.
				startRefreshProgress();
			}
		}

		// Ensure that volume controls adjust the correct stream,
		// which should remain consistent between all phases of
		// the activity's lifecycle.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the current rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// Must call this method to set the default colors.
		applyThemeColors(-1);

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a preference change made elsewhere applies when the screen
		// returns.
		cacheMode = PodcastPreferences.getCacheMode(this);

		// Bind to AudioService
		if(!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent intent = new Intent("com.renvafen.ufmubash.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.renvafen.ufmubash.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to AudioCacheService
		if(!cacheServiceBound)
			bindService(new Intent("com.renvafen.ufmubash.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);

 		// Each receiver is registered only while its field is null; onStop unregisters it and
 		// nulls the field.
 		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.renvafen.ufmubash.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renvafen.ufmubash.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renvafen.ufmubash.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renvafen.ufmubash.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renvafen.ufmubash.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

 		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.renvafen.ufmubash.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renvafen.ufmubash.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.renvafen.ufmubash.Audio469883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renvafen.ufmubash.Audio469883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renvafen.ufmubash.Audio469883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renvafen.ufmubash.Audio469883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renvafen.ufmubash.Audio469883.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// In case the user switches away, and then gets back before onStop is called.
		refreshPlaybackControls();
	}

	/**
	 * Saves the scroll position and player state to preferences on every pause, so
	 * refreshPlaylistAdapter can scroll back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		activityPaused = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list unless the manager is already saving or expanding, cancels the cache task,
	 * unbinds both services, unregisters all three receivers, drops cached views and stops the
	 * spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Audio469883_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheUpdateTask != null)
		{
			// cancel(true) may interrupt the worker, and doInBackground also checks isCancelled
			// before each item.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// The bound and binding flags are tested together, so a bind that has not connected yet is
		// still undone.
		if(audioServiceBound || audioServiceBinding)
		{
			// A bind that has not connected yet, or whose service disconnected, is undone too.
			// Both flags are cleared so the next onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// onStart always binds the cache service, connected or not yet.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes setTrackTitle and refreshPlaybackControls look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled here, so no callback reaches a destroyed activity.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// A pending lookup item is parcelled so onCreate can restart the lookup after recreation.
		if(pendingTrackItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Save the current state.
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the bundle
		// gets no TrackInfoScrollY and onCreate reads 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		// These keys mirror the reads in onCreate; renaming one side alone loses the value.
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * After the screen returns from the stopped state, a file-backed list is refreshed. EXPANDED
	 * status triggers another expansion, SAVED reloads a file up to a day old, and any other
	 * status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio469883_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A swatch index of -1 skips the background change but still re-tints the icons from
	 * swatchColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchIndex, int swatchColor)
	{
		if(swatchIndex != -1)
		{
			toolbarColor = swatchIndex;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		// Resolve colors.
		applyThemeColors(swatchColor);
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat settings each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				PlaybackOrder curPlaybackOrder = getPlaylistModeSetting();

				menuItem = subMenu.findItem((curPlaybackOrder == PlaybackOrder.SEQUENTIAL)?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				RepeatMode curRepeatMode = getRepeatModeSetting();
				int itemId = R.id.repeat_mode_off;
				switch(curRepeatMode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				}
				menuItem = subMenu.findItem(itemId);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the Share item on the action bar.
		if(showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh is kept only for file-backed lists. A spinner requested before the menu existed
		// is started now that the item is known.
		if(refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshInProgress)
				startRefreshProgress();
		}
		else
		{
			// Hide Refresh action.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Refresh saves the scroll position before expanding. Shuffle items leave handled false, so
	 * the superclass also receives them. Repeat items require a playlist and otherwise fall
	 * through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch(menuItem.getItemId())
		{
		case R.id.refresh:
		{
			// Refresh the playlist.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.goto_current_track:
		{
			// Always answers with the no_current_track toast.
			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;
		}
		case R.id.stop:
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(PlaybackOrder.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_single:
		{
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_off:
		{
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		// Prefers the title of the service's current track, then the local list's selected item,
		// then the activity label. The URL is appended when the item asks for it.
		case R.id.share:
		{
			String itemTitle = "";
			if(audioService != null && audioService.hasTrack())
			{
				itemTitle = audioService.getTitle();
				if(itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track)))
					itemTitle = getString(R.string.listening_to, itemTitle);
				else
					itemTitle = "";

				AudioItem curItem = audioService.getCurrentItem();
				if(curItem != null && curItem.showUrl())
				{
					if(itemTitle.length() > 0)
						itemTitle += " ";
					itemTitle += curItem.url;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				itemTitle = buildNowPlayingText(playlist.getCurrentItem());
			}

			if(itemTitle.length() == 0)
				itemTitle = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, itemTitle);

			startActivity(intent);
			handled = true;

			break;
		}
		}
		if(!handled)
			return super.onOptionsItemSelected(menuItem);

		return true;
	}

	/**
	 * Each entry's group id is the action code that onContextItemSelected switches on, and its
	 * item id is the playlist index. The ringtone entry also requires a device with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony())
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if(shareEnabled)
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onPlaylistItemClick(int index)
	{
		if(index < 0)
			return;

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio469883_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// The hosting activity does not want to handle custom window colors.
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * One named preferences file holds the shuffle and repeat settings. List position and player
	 * state go to getPreferences, a separate file named after the activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.renvafen.ufmubash.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; a stored name that is not a RepeatMode constant makes
	 * valueOf throw. The fallbacks run only when no preferences object is returned.
	 */
	private RepeatMode getRepeatModeSetting()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String setting = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(setting);
		}
		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getDefaultRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * A null URL is never new. For example, with lastBadUrl "a", the URL "b" is new and "a" is
	 * not.
	 */
	private boolean isNewBadUrl(String url)
	{
		boolean newBadUrl = false;
		if(url != null)
			newBadUrl = !url.equals(lastBadUrl);
		return newBadUrl;
	}

	/**
	 * Request codes 1 to 3 are the ringtone kinds set in requestRingtonePermission. The pending
	 * fields are cleared whatever the outcome, so a denied request cannot fire later.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	// This callback is for the WRITE_SETTINGS.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case 50: // WRITE_SETTINGS
			if(canWriteSettings())
			{
				if(pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionIndex);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 is the indeterminate progress shown during a
	 * lookup. Both are managed dialogs, so onPrepareDialog runs each time one is shown or
	 * restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case 2:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Clearing the flag keeps onSaveInstanceState from reopening the dialog after
					// recreation.
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			return builder.create();
		}
		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling only cleans up when a task is running, and removeDialog lets the
					// next showDialog(3) build a new progress dialog.
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 is filled from the saved strings. Preparing dialog 3 starts the info lookup, so the
	 * lookup also restarts when a restored activity re-shows the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
							trackInfoTitle : getString(R.string.track_has_no_title));

				// Show/hide artist.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text only when the value is
				// non-empty, and hides all three otherwise; the same pattern repeats for album,
				// year, stream data and description.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				// Show/hide album.
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				// Show/hide year.
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				// Show/hide shoutcast data.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				// Show/hide description.
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position of the description.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			if(pendingTrackItem != null)
			{
				final AudioItem item = pendingTrackItem;
				// Stream info is queried only when the URL differs from lastBadUrl; a repeat of
				// that URL shows the dialog with empty data.
				if(item.trackType.isStream())
				{
					if(isNewBadUrl(item.url))
					{
						pendingTrackItem = item;
						TrackCallback callbackListener = new TrackCallback(this, item);
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callbackListener);
						trackInfoTask = urlTask;
						urlTask.execute(item.url);
					}
					else
					{
						showTrackInfo(item, TrackData.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					TrackInfoCallback callbackListener = new TrackInfoCallback(this, item);
					// Asset tracks are opened with openFd and handed to the task; any other
					// non-stream track is read from its URL.
					if(item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbackListener);
						trackInfoTask = assetTask;
						try
						{
							String trackFile = item.url;
							// Asset tracks live under the playlist's folder when one is set; a
							// playlist still loading after a restart has none yet. An open failure
							// falls back to a posted fallback runnable.
							String folder = playlist != null? playlist.folder : null;
							if(folder != null && !"".equals(folder))
								trackFile = folder + "/" + trackFile;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackFile);
							assetTask.execute(assetFileDescriptor);
						}
						catch(IOException e)
						{
							// An open failure clears the pending state and posts a fallback, so
							// the progress dialog still gets replaced.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
							{
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					}
					else
					{
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callbackListener);
						trackInfoTask = streamTask;
						streamTask.execute(item.url);
					}
				}
			}
			else
			{
				// With no pending item, for example after its task was cancelled, an error
				// runnable is posted instead.
				if(handler != null)
					handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Before API 23 there is no runtime grant for system settings, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	// Show a callback to grant this app permission to modify system settings.
	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		pendingPermissionRequest = ringtoneType;
		pendingPermissionIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the write-settings screen for this app;
					// onActivityResult receives code 50 when the user returns.
					Uri uri = Uri.parse("package:com.renvafen.ufmubash");
					intent.setData(uri);
					startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				{
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
					break;
				}
				default:
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	/**
	 * The same click listener serves both buttons, and callers tell them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
		// Negative button with the system "Cancel" label.
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	// The lookup has ended: nothing is pending or running any more.
	void clearTrackInfoRequest()
	{
		pendingTrackItem = null;
		trackInfoTask = null;
	}

	// New track info fields are shown from the top of the scroll area.
	void updateTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	// The old info dialog is dropped, so showDialog(2) builds it afresh with a new view.
	void prepareTrackInfoDialog()
	{
		removeDialog(2);
	}

	/**
	 * May be called from task callbacks, so the dialog work is posted to the UI thread. With data
	 * present the title becomes the item title, a blank line and the info text, for example "X",
	 * then an empty line, then "Y". Artist, album and year are always cleared.
	 */
	void showTrackInfo(final AudioItem item, final TrackData trackData)
	{
		pendingTrackItem = null;
		trackInfoTask = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio469883.this.removeDialog(3);
					String lineBreak = System.getProperty("line.separator");

					// Set the title.
					if(trackData != null && trackData != TrackData.empty())
					{
						String info = trackData.getInfoText();
						if(info.length() > 0)
							Audio469883.this.trackInfoTitle = item.title + lineBreak + lineBreak + info;
						else
							Audio469883.this.trackInfoTitle = item.title;
					}
					else
						Audio469883.this.trackInfoTitle = item.title;

					// Set the artist.
					Audio469883.this.trackInfoArtist = "";

					// Set the album.
					Audio469883.this.trackInfoAlbum = "";

					// Set the year.
					Audio469883.this.trackInfoYear = "";

					// Set the shoutcast status.
					String shoutcastStatus = "";
					if(trackData != null && trackData != TrackData.empty())
					{
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						shoutcastStatus = Audio469883.this.getString((trackData.online != 0)?
								R.string.metadata_status_online : R.string.metadata_status_offline)  + lineBreak +
								Audio469883.this.getString(R.string.metadata_current_listeners,
										trackData.currentListeners, trackData.uniqueListeners) + lineBreak +
								Audio469883.this.getString(R.string.metadata_peak_listeners, trackData.peakListeners)
										+ lineBreak +
								Audio469883.this.getString(R.string.metadata_max_listeners, trackData.maxListeners)
										+ lineBreak +
								Audio469883.this.getString(R.string.metadata_bitrate, trackData.bitrate);
					}
					Audio469883.this.trackInfoShoutcast = shoutcastStatus;

					// Set the description.
					Audio469883.this.trackInfoDescription = item.description;

					// Reset to the top of the scroll area.
					Audio469883.this.trackInfoScrollY = 0;

					// Show it all.
					Audio469883.this.showingTrackInfo = true;
					Audio469883.this.showDialog(2);
					Audio469883.this.isNewBadUrl(item.url);
				}
			});
		}
	}

	// Checks that a cached file is present in the audio cache folder.
	private boolean cachedFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0 &&
				new File(audioCacheService.getPath(filename)).exists();
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, along with the
	 * player state and current track. commit writes synchronously before the activity goes on
	 * pausing.
	 */
	private void savePlaybackState()
	{
		// Save the top index visible.
		if(layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's list matches this one, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE) // Pad, not phone
				hasTelephony = false;
		}
		return hasTelephony;
	}

	// This starts the animation progress icon in the options menu.
	private void startRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	// This stops the animation progress icon in the options menu.
	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Publishes an empty expander-built list as the manager's current list, then asks the manager
	 * to fill it from the four resource arrays and save the result. The PLAYLIST_EXPANDED
	 * broadcast later installs it here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renvafen.ufmubash.Audio469883.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio469883_PlaylistManager.class);

		// Build a new playlist in memory.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.setKey("Audio469883/playlist_898678_367906_469883");
		expander.setExpandTrigger(Playlist.ExpandTrigger.AUTOMATIC);
		expander.setPlaybackOrderSetting(getPlaylistModeSetting());
		expander.setRepeatSetting(getRepeatModeSetting());
		expander.setClassName(getClass().getName());
		// This local shadows the field; the screen's list changes only when PLAYLIST_EXPANDED
		// arrives.
		Playlist playlist = expander.build();
		Audio469883_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.renvafen.ufmubash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469883_track_files);
		intent.putExtra("com.renvafen.ufmubash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469883_track_titles);
		intent.putExtra("com.renvafen.ufmubash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469883_track_descriptions);
		intent.putExtra("com.renvafen.ufmubash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469883_track_types);
		intent.putExtra("com.renvafen.ufmubash.PlaylistManager.extra.FILENAME", "Audio469883_playlist.json");
		intent.putExtra("com.renvafen.ufmubash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter or points it at the current list, scrolls to the saved row, and then
	 * handles pending auto-play. Auto-play runs only if the service is stopped, or paused on a
	 * different list, so a list paused here is not restarted.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null)
			return;
		if(recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Join the current playlist if possible.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if(autoPlayPending)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
				return;

			autoPlayPending = false;
		}
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sequential shows the shuffle icon in the active tint, and shuffle switches to the normal
	 * tint without changing the image.
	 */
	private void updateShuffleIndicator(PlaybackOrder newPlaybackOrder)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			switch(newPlaybackOrder)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the order on both lists. When the local shuffle order has one entry per service item,
	 * or the service list is empty, it is copied so both play in the same order. For example, 10
	 * entries against 10 service items are copied, while 10 against 12 make the service reshuffle
	 * on its own.
	 */
	private void setShuffleMode(PlaybackOrder mode, String message)
	{
		// Update the shuffle order.
		if(playlist != null)
		{
			playlist.playbackOrder = mode;
			if(mode == PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist curPlaylist = (audioService != null)? audioService.getPlaylist() : null;
		if(curPlaylist != null)
		{
			curPlaylist.playbackOrder = mode;
			if(mode == PlaybackOrder.SHUFFLE)
			{
				boolean restored = false;
				if(playlist != null)
				{
					if(playlist.shuffleOrder != null &&
							(curPlaylist.items == null || curPlaylist.items.size() == 0 ||
									playlist.shuffleOrder.size() == curPlaylist.items.size()))
					{
						curPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						restored = true;
					}
				}
				if(!restored)
					curPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// Persisted so getPlaylistModeSetting and later loads apply the same order.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Only ONE_TRACK changes the image. In ALL_TRACKS the second setColorFilter replaces the
	 * first, so the normal tint is what shows.
	 */
	private void updateRepeatIndicator(RepeatMode newRepeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			switch(newRepeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeHelper.resolveColorAttr(this, R.attr.colorPrimary));
				imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, redraws the indicator, stores it under
	 * REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode newRepeatMode, String message)
	{
		// Save the repeat mode so it applies when onStart is called.
		if(audioService != null)
			audioService.setRepeatMode(newRepeatMode);
		if(playlist != null)
			playlist.repeatMode = newRepeatMode;
		updateRepeatIndicator(newRepeatMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws on a stored name that is not
	 * a PlaybackOrder constant. The fallbacks run only without a preferences object.
	 */
	private PlaybackOrder getPlaylistModeSetting()
	{
		PlaybackOrder curPlaybackOrder = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String setting = prefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name());
			curPlaybackOrder = PlaybackOrder.valueOf(setting);
		}
		if(curPlaybackOrder == null)
		{
			if(playlist != null)
				curPlaybackOrder = playlist.playbackOrder;
			else if(audioService != null)
				curPlaybackOrder = audioService.getDefaultPlaybackOrder();
			else
				curPlaybackOrder = PlaybackOrder.SEQUENTIAL;
		}
		return curPlaybackOrder;
	}

	/**
	 * The label looked up here is also the view the status blinker toggles.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if(blinkingView == null)
			blinkingView = (TextView)findViewById(R.id.time_current);
		if(blinkingView != null)
			blinkingView.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and later
	 * comparisons see the latest text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Syncs every control with the service. For this list with a track loaded, it sets maximum,
	 * position, labels and title, starts the progress chain and wires user seeking. Otherwise it
	 * disables the bar, zeroes the labels, shows no_track and stops blinking.
	 */
	private void refreshPlaybackControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				boolean hasTrack = audioService.hasTrack();
				if(hasTrack)
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced from the service only when nothing meaningful is shown
					// yet.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTitle());

					int position = audioService.getPosition();
					String positionString = "0:00";
					if(position != -1)
					{
						seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(positionString);

					duration = audioService.getDuration();
					setTotalTimeText((duration != -1)? TimeFormatter.format(duration) : "0:00");

					// Update the playback progress indicator periodically.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on every refresh. A drag seeks the player only while
				// this list is the service's, and the label always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlinking();
				// Rows are redrawn so no track is marked as playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The pause button shows only while the service plays this list; in every other case the play
	 * button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Forces the label visible after stopping, because the blinker may have left it hidden.
	 */
	private void stopStatusBlinking()
	{
		// Stop blinking the status bar text.
		if(statusBlinker != null && blinkingView != null)
		{
			statusBlinker.stop();
			blinkingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The manager reads the list from its static current playlist, so it is published before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renvafen.ufmubash.Audio469883.PlaylistManager.action.SAVE", null,
				this, Audio469883_PlaylistManager.class);
		intent.putExtra("com.renvafen.ufmubash.PlaylistManager.extra.FILENAME", "Audio469883_playlist.json");
		Audio469883_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Selects the index, takes the item from the adapter's list, hands this list to the service
	 * and sends PLAY with the index. An unbound service is bound again with the same intent; a
	 * bound one gets its controls refreshed now.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem curItem = (playlistAdapter != null && playlistAdapter.playlist != null)?
				playlistAdapter.playlist.getItem(position) : null;
		if(curItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.setStartIndex(0);
			audioService.setAutoPlay(false); // explicitly play
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.renvafen.ufmubash.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next refresh look it up again.
			trackTitleView = null;
			if(!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackControls();
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here, and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId = 0;
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * A value of -1 reads the default tint from the toolbar theme; any other value is used
	 * directly. The active tint starts equal to the normal one and is blended when a toolbar theme
	 * exists, then every control is tinted.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		if(toolbarTextColor == -1)
		{
			// Get the default text color.
			int themeId = ThemeHelper.getToolbarTheme(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				Resources.Theme themeResource = ThemeHelper.getThemeResource(this, themeId);
				normalIconColor = ThemeHelper.getDarkerColor(themeResource);
			}
		}
		else
		{
			normalIconColor = toolbarTextColor;
		}
		activeIconColor = normalIconColor;

		int themeId = ThemeHelper.getToolbarTheme(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			Resources.Theme themeResource = ThemeHelper.getThemeResource(this, themeId);
			activeIconColor = ThemeHelper.blendColor(themeResource, normalIconColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

		// Track title text view color.
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(normalIconColor);

		// Time current text view color.
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(normalIconColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
			imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
			imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		// Time total text view color.
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(normalIconColor);
	}

	/**
	 * Requires mounted external storage, a valid index and a non-stream item; the phone ringtone
	 * also requires telephony. The work itself goes to SetRingtoneService with the item, the
	 * playlist folder and the type, and every failure ends in a toast.
	 */
	private void setRingtone(int index, final int ringtoneType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index) : null;
				if(item != null)
				{
					if(!item.trackType.isStream())
					{
						if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.renvafen.ufmubash.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renvafen.ufmubash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.renvafen.ufmubash.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						// Internet radio stations do not provide files that could be used for ringtones.
						Toast toast = Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Reconciles cache statuses in the background, reading the activity's fields and calling both
	 * services from the worker thread. Files that vanished lose their downloaded mark, stale
	 * playing marks become STOPPED, and the current track takes the player's state. It returns
	 * whether anything changed.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio469883 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean hasChange = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				String state = Environment.getExternalStorageState();
				boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean autoDownload = ConnectivityChecker.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another list no item is current, because AudioItem.empty() is compared
					// instead of the service's item.
					AudioItem curItem = isSameList? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.url;

							boolean isCurrentItem = false;
							if(curItem != null && item.url != null && curItem.url != null)
							{
								// URLs are put in canonical form and compared ignoring case, so
								// two spellings of one address match.
								String url1 = AudioItem.canonicalUrl(item.url);
								String url2 = AudioItem.canonicalUrl(curItem.url);
								isCurrentItem = url1.equalsIgnoreCase(url2);
							}

							if(activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Pinned entries are only checked for a missing file, which clears
								// their downloaded mark.
								if(cacheItem.isPinned)
								{
									boolean present = isSDPresent && activity.cachedFileExists(cacheItem.filename);
									if(!present)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										hasChange = true;
									}
								}
								else
								{
									CacheItem.CacheStatus curStatus = cacheItem.status;
									// An unpinned downloaded entry is re-marked downloaded when
									// its file exists and reset to NONE otherwise. Both outcomes
									// count as a change.
									if(curStatus == CacheItem.CacheStatus.DOWNLOADED)
									{
										boolean present = isSDPresent && activity.cachedFileExists(cacheItem.filename);
										if(present)
											activity.audioCacheService.setDownloaded(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										hasChange = true;
									}
								}

								CacheItem.CacheStatus curStatus = cacheItem.status;
								if(autoDownload && curStatus == CacheItem.CacheStatus.QUEUED)
								{
									if(item.isCacheable() && !item.trackType.isStream())
										activity.audioCacheService.requestDownload(item.url);
								}
								else
								{
									// A track still marked playing or streaming that the player no
									// longer plays is set to STOPPED.
									if(curStatus == CacheItem.CacheStatus.PLAYING || curStatus == CacheItem.CacheStatus.STREAMING)
									{
										if(!isSameList || !isCurrentItem)
										{
											activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
											hasChange = true;
										}
									}
								}
							}

							// The current track takes its status from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if(isSameList && isCurrentItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									hasChange = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									hasChange = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player, only the file checks run; no playing marks are touched.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.url;
							if(activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.isPinned)
								{
									boolean present = isSDPresent && activity.cachedFileExists(cacheItem.filename);
									if(!present)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										hasChange = true;
									}
								}
								else
								{
									CacheItem.CacheStatus curStatus = cacheItem.status;
									if(curStatus == CacheItem.CacheStatus.DOWNLOADED)
									{
										boolean present = isSDPresent && activity.cachedFileExists(cacheItem.filename);
										if(present)
											activity.audioCacheService.setDownloaded(uri, true);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										hasChange = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(hasChange);
		}

		@Override
		protected void	onCancelled()
		{
		}

		/**
		 * Runs on the UI thread and redraws the rows only when a status changed and the task was
		 * not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean hasChange = (Boolean)(result);
			if(!isCancelled() && hasChange)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
