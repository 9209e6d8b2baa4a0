/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time through onHandleIntent. Cancel intents are also seen in onStartCommand on the main thread,
 * so they reach the loader or expander that is running. Each step records a PlaylistStatus both in
 * a field and in shared preferences under "STATUS", which readStatus and the is... helpers read
 * from any context. Results go out as local broadcasts. Loaded or expanded playlists are kept in
 * the static currentPlaylist, which expand and save read, so those need a prior load or
 * setCurrentPlaylist.
 */
package com.renvafen.ufmubash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469883_PlaylistManager extends IntentService {
	 /**
	  * Actions and broadcasts share this prefix, which getActionPrefix exposes for receivers;
	  * without its trailing dot it also names the status preferences file.
	  */
	 static final String PLAYLIST_ACTIONS_PREFIX;
	 static final String ACTION_LOAD;
	 static final String ACTION_SAVE;
	 static final String ACTION_CANCEL;
	 static final String ACTION_EXPAND;
	 static final String ACTION_BROADCAST_PLAYLIST_LOADED;
	 static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED;
	 static final String ACTION_BROADCAST_PLAYLIST_SAVED;
	 static final String ACTION_BROADCAST_PLAYLIST_EXPANDED;
	 static final String ACTION_BROADCAST_ERROR;
	 static final String EXTRA_FILENAME;
	 static final String EXTRA_PLAYLIST_ID;
	 static final String EXTRA_FILES_RES_ID;
	 static final String EXTRA_TITLES_RES_ID;
	 static final String EXTRA_DESCRIPTIONS_RES_ID;
	 static final String EXTRA_TRACK_TYPES_RES_ID;
	 static final String EXTRA_MAX_AGE_MILLISECS;
	 static final String EXTRA_SAVE_AFTER_EXPANDING;
	 static final String EXTRA_STATUS;
	 /**
	  * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
	  * main thread cancel them.
	  */
	 private volatile Playlist.PlaylistLoader playlistLoader;
	 private volatile Playlist.PlaylistExpander playlistExpander;
	 /**
	  * Only a cancel intent sets this, and it stays true for the rest of this instance's life.
	  */
	 private volatile boolean cancelled;
	 private volatile PlaylistStatus status;
	 /**
	  * Static, so it outlives service instances and is shared with callers through the accessors.
	  */
	 private static Playlist currentPlaylist;
	 private LocalBroadcastManager localBroadcastManager;
	
	 static
	 {
		 PLAYLIST_ACTIONS_PREFIX = "com.renvafen.ufmubash.Audio469883.PlaylistManager.";
		 ACTION_LOAD = PLAYLIST_ACTIONS_PREFIX + "action.LOAD";
		 ACTION_SAVE = PLAYLIST_ACTIONS_PREFIX + "action.SAVE";
		 ACTION_CANCEL = PLAYLIST_ACTIONS_PREFIX + "action.CANCEL";
		 ACTION_EXPAND = PLAYLIST_ACTIONS_PREFIX + "action.EXPAND";
		 ACTION_BROADCAST_PLAYLIST_LOADED = PLAYLIST_ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
		 ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		 ACTION_BROADCAST_PLAYLIST_SAVED = PLAYLIST_ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
		 ACTION_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		 ACTION_BROADCAST_ERROR = PLAYLIST_ACTIONS_PREFIX + "broadcast.ERROR";
		 // Extras use a prefix without the activity name
		 EXTRA_FILENAME = "com.renvafen.ufmubash.PlaylistManager.extra.FILENAME";
		 EXTRA_PLAYLIST_ID = "com.renvafen.ufmubash.PlaylistManager.extra.PLAYLIST_ID";
		 EXTRA_FILES_RES_ID = "com.renvafen.ufmubash.PlaylistManager.extra.FILES_RES_ID";
		 EXTRA_TITLES_RES_ID = "com.renvafen.ufmubash.PlaylistManager.extra.TITLES_RES_ID";
		 EXTRA_DESCRIPTIONS_RES_ID = "com.renvafen.ufmubash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		 EXTRA_TRACK_TYPES_RES_ID = "com.renvafen.ufmubash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		 EXTRA_MAX_AGE_MILLISECS = "com.renvafen.ufmubash.PlaylistManager.extra.MAX_AGE_MILLISECS";
		 EXTRA_SAVE_AFTER_EXPANDING = "com.renvafen.ufmubash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		 EXTRA_STATUS = "com.renvafen.ufmubash.PlaylistManager.extra.STATUS";
	 }
	
	 public static String getActionPrefix()
	 {
		 return PLAYLIST_ACTIONS_PREFIX;
	 }
	
	 static Playlist getCurrentPlaylist()
	 {
		 return currentPlaylist;
	 }
	
	 static void setCurrentPlaylist(Playlist playlist)
	 {
		 currentPlaylist = playlist;
	 }
	
	 static Intent createLoadIntent(Context context, String filename)
	 {
		 Intent intent = new Intent(ACTION_LOAD, null, context, Audio469883_PlaylistManager.class);
		 intent.putExtra(EXTRA_FILENAME, filename);
		 // A maximum age of 0 turns off the staleness check in loadPlaylist; an intent lacking
		 // this extra would get one day instead.
		 intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 return intent;
	 }
	
	 static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	 {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 // Must match the name setStatus writes to; the regex strips only one final dot.
		 SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_ACTIONS_PREFIX.replaceAll("\\.$", ""), MODE_PRIVATE);
		 if ((prefs != null) && (prefs.contains("STATUS")))
			 status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		 return status;
	 }
	
	 /**
	  * These read the persisted status, not the instance field, so they work with no service
	  * running and reflect the last committed status.
	  */
	 static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	 {
		 PlaylistStatus status = readStatus(contextWrapper);
		 if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			 return true;
		 return false;
	 }
	
	 static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	 {
		 PlaylistStatus status = readStatus(contextWrapper);
		 if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			 return true;
		 return false;
	 }
	
	 static boolean isExpanding(ContextWrapper contextWrapper)
	 {
		 PlaylistStatus status = readStatus(contextWrapper);
		 if (status == PlaylistStatus.EXPANDING)
			 return true;
		 return false;
	 }
	
	 public Audio469883_PlaylistManager()
	 {
		 super("Audio469883_PlaylistManager");
		 this.status = PlaylistStatus.UNKNOWN;
	 }
	
	 private Playlist loadPlaylist(String filename, long maxAge)
	 {
		 // Stored in the field before loading so a cancel arriving meanwhile can mark this loader.
		 this.playlistLoader = new Playlist.PlaylistLoader();
		 Playlist playlist = null;
		 if (this.playlistLoader != null)
		 {
			 // Taken before loading, so age is measured from the start of the load.
			 long now = System.currentTimeMillis();
			 try
			 {
				 this.playlistLoader.load(this, filename);
				 if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED))
				 {
					 // Example: maxAge 86,400,000 (one day) and a timestamp 25 hours old give age
					 // 90,000,000, so the playlist is STALE; a timestamp in the future (negative
					 // age) is rejected too.
					 long age = now - this.playlistLoader.timestamp;
					 // A positive maximum age rejects playlists that are too old
					 if (maxAge > 0L)
					 {
						 if ((age < 0L) || (age > maxAge))
						 {
							 setStatus(PlaylistStatus.STALE);
							 return null;
						 }
					 }
					 playlist = new Playlist(this.playlistLoader, this);
					 setStatus(PlaylistStatus.FRESH);
					 AudioService.onPlaylistLoaded(playlist);
				 }
				 // A loader that failed without throwing is an error too.
				 else if (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)
					 setStatus(PlaylistStatus.ERROR_LOADING);
			 }
			 catch (FileNotFoundException exception)
			 {
				 // Caught before its superclass IOException so a missing file reports NOT_FOUND
				 // rather than ERROR_LOADING.
				 setStatus(PlaylistStatus.NOT_FOUND);
			 }
			 catch (IOException exception)
			 {
				 exception.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
			 }
		 }
		 // Null for stale, failed, cancelled, missing or unreadable files; the caller tells them
		 // apart through the status and the cancel flags.
		 return playlist;
	 }
	
	 private void savePlaylist(Playlist playlist, String filename)
	 {
		 // A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		 if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		 {
			 setStatus(PlaylistStatus.SAVING);
			 // A loader built from the playlist does the writing; while the status is SAVING,
			 // onDestroy leaves it running.
			 this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			 if (this.playlistLoader == null)
				 return;
			 try
			 {
				 this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
				 DataOutputStream outputStream = null;
				 try
				 {
					 // MODE_PRIVATE overwrites any existing file.
					 outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					 this.playlistLoader.write(outputStream);
					 this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
				 }
				 catch (IOException exception)
				 {
					 this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
					 throw exception;
				 }
				 finally
				 {
					 if (outputStream != null)
						 try
						 {
							 // An exception from flush or close reaches the outer catch even after
							 // a successful write, so the save then reports ERROR_SAVING.
							 outputStream.flush();
							 outputStream.close();
						 }
						 catch (IOException exception)
						 {
							 throw exception;
						 }
				 }
				 setStatus(PlaylistStatus.SAVED);
				 Intent intent = new Intent();
				 intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				 intent.addCategory(Intent.CATEGORY_DEFAULT);
				 intent.putExtra(EXTRA_FILENAME, filename);
				 this.localBroadcastManager.sendBroadcast(intent);
				 // Returning here skips the error tail; every IOException path falls through to
				 // it.
				 return;
			 }
			 catch (IOException exception)
			 {
				 exception.printStackTrace();
			 }
		 }
		 setStatus(PlaylistStatus.ERROR_SAVING);
		 broadcastError(filename, null);
	 }
	
	 private void setStatus(PlaylistStatus status)
	 {
		 // The field is set first because broadcastError reads it, and commit writes synchronously
		 // so readStatus sees the value at once.
		 this.status = status;
		 SharedPreferences prefs = getSharedPreferences(PLAYLIST_ACTIONS_PREFIX.replaceAll("\\.$", ""), MODE_PRIVATE);
		 if (prefs != null)
		 {
			 SharedPreferences.Editor editor = prefs.edit();
			 if (editor != null)
			 {
				 editor.putString("STATUS", status.name());
				 editor.commit();
			 }
		 }
	 }
	
	 private void broadcastError(String filename, String playlistId)
	 {
		 Intent intent = new Intent();
		 intent.setAction(ACTION_BROADCAST_ERROR);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 // Carries the current status name, so callers set the status before broadcasting.
		 intent.putExtra(EXTRA_STATUS, this.status.name());
		 if (filename != null)
			 intent.putExtra(EXTRA_FILENAME, filename);
		 if (playlistId != null)
			 intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		 this.localBroadcastManager.sendBroadcast(intent);
	 }
	
	 @Override
	 public void onCreate()
	 {
		 super.onCreate();
		 this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	 }
	
	 @Override
	 public void onDestroy()
	 {
		 // A load in progress is marked cancelled and an expander is cancelled, but a save is left
		 // to finish.
		 if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null))
			 if ((this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING) || (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
				 this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		 if (this.playlistExpander != null)
			 if ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
				 this.playlistExpander.cancel();
		 super.onDestroy();
	 }
	
	 @Override
	 protected void onHandleIntent(Intent intent)
	 {
		 if (intent != null)
		 {
			 String action = intent.getAction();
			 if (ACTION_LOAD.equals(action))
			 {
				 setStatus(PlaylistStatus.LOADING);
				 String filename = intent.getStringExtra(EXTRA_FILENAME);
				 // Defaults to one day when the extra is absent.
				 long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				 if ((filename == null) || ("".equals(filename)))
				 {
					 setStatus(PlaylistStatus.ERROR_LOADING);
					 broadcastError(filename, null);
					 return;
				 }
				 Playlist playlist = loadPlaylist(filename, maxAge);
				 // A cancel flag on the service, loader or expander wins over any result, even a
				 // loaded playlist.
				 if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
				 {
					 setStatus(PlaylistStatus.CANCELLED_LOADING);
					 broadcastError(filename, null);
					 return;
				 }
				 if (playlist != null)
				 {
					 if (playlist != null)
					 {
						 Intent loadedIntent = new Intent();
						 loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						 loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						 // Stored before broadcasting so receivers calling getCurrentPlaylist see
						 // the new playlist.
						 currentPlaylist = playlist;
						 loadedIntent.putExtra(EXTRA_FILENAME, filename);
						 loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						 this.localBroadcastManager.sendBroadcast(loadedIntent);
					 }
					 return;
				 }
				 Intent notLoadedIntent = new Intent();
				 notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				 notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				 // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
				 // ERROR_LOADING.
				 notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				 notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				 this.localBroadcastManager.sendBroadcast(notLoadedIntent);
				 return;
			 }
			 if (ACTION_EXPAND.equals(action))
			 {
				 setStatus(PlaylistStatus.EXPANDING);
				 Playlist playlist = getCurrentPlaylist();
				 if (playlist != null)
				 {
					 String playlistId = playlist.id;
					 // Each id must name a string-array resource; a missing extra gives 0, which
					 // getStringArray cannot resolve.
					 int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					 int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					 int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					 int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					 String filename = intent.getStringExtra(EXTRA_FILENAME);
					 boolean saveAfterExpanding = false;
					 // An empty filename disables saving whatever the flag says; a null one does
					 // not, and savePlaylist then reports ERROR_SAVING.
					 if (!"".equals(filename))
						 saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					 Playlist expanded = null;
					 if (this.cancelled)
					 {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, playlist.id);
						 return;
					 }
					 else if (playlist != null)
					 {
						 Resources resources = getResources();
						 if (resources != null)
						 {
							 // The expander reuses the current id and name, and the lines below
							 // copy base URL, album, artist and year, so the expanded playlist
							 // keeps that metadata.
							 this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							 if (this.playlistExpander != null)
							 {
								 String[] files = resources.getStringArray(filesResId);
								 String[] titles = resources.getStringArray(titlesResId);
								 String[] descriptions = resources.getStringArray(descriptionsResId);
								 String[] trackTypes = resources.getStringArray(trackTypesResId);
								 this.playlistExpander.baseUrl = playlist.baseUrl;
								 this.playlistExpander.album = playlist.album;
								 this.playlistExpander.artist = playlist.artist;
								 this.playlistExpander.year = playlist.year;
								 // addTracks returns the expander itself, and build produces the
								 // new playlist.
								 expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							 }
						 }
					 }
					 if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					 {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, playlistId);
						 return;
					 }
					 if (expanded != null)
					 {
						 setStatus(PlaylistStatus.EXPANDED);
						 // AudioService is notified before currentPlaylist is replaced and the
						 // broadcast goes out.
						 AudioService.onPlaylistExpanded(playlist);
						 if (expanded != null)
						 {
							 Intent expandedIntent = new Intent();
							 expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							 expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 currentPlaylist = expanded;
							 expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							 this.localBroadcastManager.sendBroadcast(expandedIntent);
						 }
						 if (saveAfterExpanding)
						 {
							 // Saving runs after the expanded broadcast, and its status replaces
							 // EXPANDED.
							 savePlaylist(expanded, filename);
							 return;
						 }
					 }
					 else
					 {
						 setStatus(PlaylistStatus.ERROR_EXPANDING);
						 broadcastError(null, playlistId);
					 }
					 return;
				 }
				 // No current playlist, so the error carries neither a filename nor an id.
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, null);
				 return;
			 }
			 if (ACTION_SAVE.equals(action))
			 {
				 setStatus(PlaylistStatus.SAVING);
				 savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				 return;
			 }
			 if (ACTION_CANCEL.equals(action));
		 }
	 }
	
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId)
	 {
		 // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		 // takes queued intents one by one, so the cancel here reaches the job already running;
		 // super still queues the cancel intent, where it does nothing.
		 if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		 {
			 this.cancelled = true;
			 if (this.playlistLoader != null)
				 this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			 if (this.playlistExpander != null)
				 this.playlistExpander.cancel();
			 // Stopping leads to onDestroy, which cancels again any loader or expander still
			 // pending or running.
			 stopSelf();
		 }
		 return super.onStartCommand(intent, flags, startId);
	 }
}
