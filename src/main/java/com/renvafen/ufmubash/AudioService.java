package com.renvafen.ufmubash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import com.renvafen.ufmubash.Playlist.PlaybackOrder;
import com.renvafen.ufmubash.Playlist.RepeatMode;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with a MediaPlayer and reports what it does by local broadcast.
 * While a track plays the service runs in the foreground with a notification that reopens the
 * screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	public enum State
	{
		/**
		 * Preparing lasts from prepareAsync until onPrepared. A track that failed ends in Stopped.
		 */
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_START = "com.renvafen.ufmubash.audio.action.START";
	private static final String ACTION_PLAY = "com.renvafen.ufmubash.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.renvafen.ufmubash.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.renvafen.ufmubash.audio.action.STOP";
	private static final String ACTION_PREV = "com.renvafen.ufmubash.audio.action.PREV";
	private static final String ACTION_NEXT = "com.renvafen.ufmubash.audio.action.NEXT";
	private static final String EXTRA_PREFIX = "com.renvafen.ufmubash.extra.";
	private static final String BROADCAST_PREFIX = "com.renvafen.ufmubash.broadcast.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Playlists the manager has loaded or expanded, by id. Static, because the manager reports
	 * them from its own thread whether or not the service is running.
	 */
	private static final Map<String, Playlist> registeredPlaylists = new ConcurrentHashMap<>();

	private State state = State.Stopped;
	private MediaPlayer mediaPlayer;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Shown in the notification and sent as the now-playing text. It is the item's title, or its
	 * url when the title is empty.
	 */
	private String title = "";
	private boolean streaming;
	private int startIndex;
	private boolean autoPlay;
	/**
	 * Taken from any start intent that carries it, and echoed in every state broadcast.
	 */
	private int playerType;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only while a playlist load is awaited. An index of -1 means the start index.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private PlaylistLoadReceiver playlistLoadReceiver;

	/**
	 * Waits for the playlist manager to load the playlist a play request named, then plays the
	 * requested track from it. The manager registers the playlist before it broadcasts.
	 */
	public class PlaylistLoadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Matched by suffix because actions carry the manager's prefix. Any other action the
			// filter lets through, PLAYLIST_NOT_LOADED or ERROR, ends the wait with an error.
			if(action != null && action.endsWith("broadcast.PLAYLIST_LOADED"))
			{
				// Some other playlist was loaded; keep waiting for ours.
				Playlist loaded = registeredPlaylists.get(pendingPlaylistId);
				if(loaded == null)
					return;

				// The index is saved before clearPendingPlaylist resets it to -1.
				int index = pendingTrackIndex;
				clearPendingPlaylist();
				setPlaylist(loaded);
				play(index);
			}
			else
			{
				clearPendingPlaylist();
				broadcastError(getString(R.string.error_no_playlist));
			}
		}
	}

	public static void onPlaylistLoaded(Playlist playlist)
	{
		registerPlaylist(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
		registerPlaylist(playlist);
	}

	private static void registerPlaylist(Playlist playlist)
	{
		// The map takes no null keys.
		if(playlist != null && playlist.id != null)
			registeredPlaylists.put(playlist.id, playlist);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Service notification channel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager =
					(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.Audio469883_activity_title), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			// Without the extra, the previous player type stays.
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			if(ACTION_PLAY.equals(action))
			{
				playRequested(intent);
			}
			else if(ACTION_PAUSE.equals(action))
			{
				pause();
			}
			else if(ACTION_STOP.equals(action))
			{
				stop();
			}
			else if(ACTION_PREV.equals(action))
			{
				// On a false result the player is left as it is.
				if(playlist != null && playlist.previous())
					startTrack(playlist.getCurrentIndex());
			}
			else if(ACTION_NEXT.equals(action))
			{
				if(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
					startTrack(playlist.getCurrentIndex());
			}
			else if(ACTION_START.equals(action))
			{
				// Start plays only when auto-play was asked for.
				if(autoPlay)
					play(startIndex);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The load receiver is unregistered and the notification removed even when the service
		// stops while a load is pending.
		releasePlayer();
		clearPendingPlaylist();
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * A play request naming a playlist this service does not hold (the download-and-play intent)
	 * takes the registered playlist of that id, or has the manager load it and plays once loaded.
	 */
	private void playRequested(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		// A request with no playlist id, or with the id of the playlist already held, plays from
		// the current playlist.
		if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			Playlist registered = registeredPlaylists.get(playlistId);
			if(registered != null)
			{
				setPlaylist(registered);
			}
			else
			{
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				if(loadIntent != null)
				{
					// Returns without playing; the receiver plays once the manager reports the
					// playlist.
					requestPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX"),
							intent.getStringExtra(EXTRA_PREFIX + "TITLE"), loadIntent);
					return;
				}
			}
		}
		// With no load intent, the index is played against whatever playlist is held. startTrack
		// reports an error when there is none.
		play(index);
	}

	// The now-playing text shows the requested title while the manager loads the playlist.
	private void requestPlaylist(String playlistId, int index, String managerPrefix, String pendingTitle,
			PendingIntent loadIntent)
	{
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		// A second request while one is pending keeps the first receiver and its filter, but
		// replaces the id and index.
		if(playlistLoadReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(managerPrefix + "broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistLoadReceiver = new PlaylistLoadReceiver();
			// Registered before the load intent is sent, so a quick reply is not missed.
			broadcastManager.registerReceiver(playlistLoadReceiver, intentFilter);
		}
		if(pendingTitle != null)
		{
			title = pendingTitle;
			broadcastNowPlayingText();
		}
		try
		{
			loadIntent.send();
		}
		catch(PendingIntent.CanceledException e)
		{
			// A cancelled load intent ends the wait at once with an error.
			clearPendingPlaylist();
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	private void clearPendingPlaylist()
	{
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		if(playlistLoadReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistLoadReceiver);
			playlistLoadReceiver = null;
		}
	}

	/**
	 * The loaded track resumes when paused and keeps playing when playing; any other track starts
	 * from its beginning. An index below 0 means the start index.
	 */
	private void play(int index)
	{
		if(index < 0)
			index = startIndex;
		// Items are compared by equality, so another entry with the same url, title, description
		// and type also counts as loaded. Without a player, the track always starts afresh.
		if(mediaPlayer != null && playlist != null && AudioItem.isSameItem(playlist.getItem(index), currentItem))
		{
			// In Preparing or Playing the player is left alone.
			if(state == State.Paused)
			{
				mediaPlayer.start();
				setState(State.Playing);
				startForeground(NOTIFICATION_ID, buildNotification());
			}
		}
		else
		{
			startTrack(index);
		}
	}

	/**
	 * Prepares the track at index from the start: an asset from the app's assets (under the
	 * playlist's folder when set), a download the audio cache holds from its file, any other from
	 * its URL.
	 */
	private void startTrack(int index)
	{
		AudioItem item = (playlist != null)? playlist.getItem(index) : null;
		if(item == null)
		{
			broadcastError(getString((playlist != null)? R.string.error_could_not_get_selected_item :
					R.string.error_no_playlist));
			return;
		}

		// The old player is released only once the new item is known, so a bad index keeps the
		// current track playing.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		title = (item.title != null && item.title.length() > 0)? item.title : item.url;
		streaming = false;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		try
		{
			// Looked up for every track, so a download finished since the playlist loaded is used
			// at once.
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			if(item.isAsset())
			{
				String trackFile = item.url;
				String folder = playlist.folder;
				// An asset url is relative to the playlist's folder: "a.mp3" in folder "music"
				// opens "music/a.mp3".
				if(folder != null && !"".equals(folder))
					trackFile = folder + "/" + trackFile;
				AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackFile);
				mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
						assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
				// The player no longer needs the descriptor once setDataSource returns, so it is
				// closed here.
				assetFileDescriptor.close();
			}
			else if(cache != null && cache.isDownloaded(item.url))
			{
				// Only a download marked complete plays from its file; one still in progress plays
				// from the url.
				mediaPlayer.setDataSource(cache.getPath(item.url));
			}
			else
			{
				// Only http and https urls count as streaming; a local path does not.
				streaming = URLUtil.isNetworkUrl(item.url);
				mediaPlayer.setDataSource(item.url);
			}

			// TRACK_CHANGED and the now-playing text go out before preparing, so the screen
			// updates while the track buffers.
			Intent intent = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
			broadcastManager.sendBroadcast(intent);
			broadcastNowPlayingText();
			setState(State.Preparing);
			// onPrepared starts playback and enters the foreground. A prepare failure reaches
			// onError.
			mediaPlayer.prepareAsync();
		}
		catch(IOException e)
		{
			// A missing asset or an unopenable source stops the player and sends an error.
			e.printStackTrace();
			failed();
		}
	}

	private void pause()
	{
		// A pause in any other state, including Preparing, is ignored.
		if(state == State.Playing)
		{
			mediaPlayer.pause();
			setState(State.Paused);
			// The notification stays, but the service may now be stopped by the system.
			stopForeground(false);
		}
	}

	private void stop()
	{
		releasePlayer();
		// The state becomes Stopped after the release, so the position and duration getters never
		// reach a released player.
		setState(State.Stopped);
		stopForeground(true);
	}

	// A track that cannot be played stops the player and tells the screen why.
	private void failed()
	{
		stop();
		broadcastError(getString(R.string.error_unable_to_start_audio_service));
	}

	private void releasePlayer()
	{
		if(mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		player.start();
		setState(State.Playing);
		// The notification is posted again at every track start, so it carries the new title.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	/**
	 * At a track's end the playlist moves on under its repeat mode and order; when it has nothing
	 * more to play the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer player)
	{
		if(playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
			startTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		failed();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer player)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The position reached, in milliseconds.
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", player.getCurrentPosition());
		broadcastManager.sendBroadcast(intent);
	}

	// The playlist's player state follows the service's, so its rows show the right icon.
	private void setState(State newState)
	{
		state = newState;
		if(playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNowPlayingText()
	{
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", title);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	// The notification shows the now-playing text, and a tap reopens the screen.
	private Notification buildNotification()
	{
		Intent intent = new Intent(this, Audio469883.class);
		// The extra marks the screen's start as coming from the notification.
		intent.putExtra("fromNotification", true);
		// SINGLE_TOP reuses the screen when it is already on top instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The same request code and intent each time, so every build reuses one PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(title)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setTicker(title)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.setContentIntent(contentIntent)
				.build();
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	// Playing from the network rather than from a local file.
	public boolean isStreaming()
	{
		return streaming && state != State.Stopped;
	}

	public boolean hasTrack()
	{
		return mediaPlayer != null;
	}

	public String getTitle()
	{
		return title;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	// In milliseconds, or -1 when no track is playing or paused.
	public int getPosition()
	{
		// The player is read only in Playing or Paused, the states in which one exists.
		return (state == State.Playing || state == State.Paused)? mediaPlayer.getCurrentPosition() : -1;
	}

	// In milliseconds, or -1 when no track is playing or paused.
	public int getDuration()
	{
		return (state == State.Playing || state == State.Paused)? mediaPlayer.getDuration() : -1;
	}

	// The screen hears the new position once the player has moved there.
	public void seekTo(int position)
	{
		if(state == State.Playing || state == State.Paused)
			mediaPlayer.seekTo(position);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		// The playlist's player state and repeat mode are not set here. The state follows at the
		// next setState; the repeat mode changes only through setRepeatMode.
		this.playlist = playlist;
	}

	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(RepeatMode repeatMode)
	{
		// Stored so getDefaultRepeatMode returns it. The current playlist gets it at once; a
		// playlist set later keeps its own.
		this.repeatMode = repeatMode;
		if(playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public RepeatMode getDefaultRepeatMode()
	{
		return repeatMode;
	}

	public PlaybackOrder getDefaultPlaybackOrder()
	{
		// Always sequential; nothing here changes it.
		return PlaybackOrder.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
