package com.renvafen.ufmubash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists off the main thread, and reports each result by local
 * broadcast. Status is mirrored to shared preferences so other components can read it.
 */
public class Audio469883_PlaylistManager extends IntentService {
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
	 private volatile Playlist.PlaylistLoader playlistLoader;
	 private volatile Playlist.PlaylistExpander playlistExpander;
	 private volatile boolean cancelled;
	 private volatile PlaylistStatus status;
	 /**
	  * Static, so it is shared by every service instance and by the callers of the accessors.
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
		 Intent localIntent = new Intent(ACTION_LOAD, null, context, Audio469883_PlaylistManager.class);
		 localIntent.putExtra(EXTRA_FILENAME, filename);
		 // 0 disables the age check in loadPlaylist. Without this extra, the handler defaults to
		 // one day.
		 localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 return localIntent;
	 }
	
	 static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	 {
		 PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		 // The preference file name is the prefix without its trailing dot. It must match the name
		 // setStatus writes to.
		 SharedPreferences localSharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_ACTIONS_PREFIX.replaceAll("\\.$", ""), 0);
		 if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
			 localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		 return localPlaylistStatus;
	 }
	
	 static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	 {
		 PlaylistStatus statuss = readStatus(contextWrapper);
		 if ((statuss == PlaylistStatus.LOADING) || (statuss == PlaylistStatus.EXPANDING))
			 return true;
		 return false;
	 }
	
	 static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	 {
		 PlaylistStatus statuss = readStatus(contextWrapper);
		 if ((statuss == PlaylistStatus.SAVING) || (statuss == PlaylistStatus.EXPANDING))
			 return true;
		 return false;
	 }
	
	 static boolean isExpanding(ContextWrapper contextWrapper)
	 {
		 PlaylistStatus statuss = readStatus(contextWrapper);
		 if (statuss == PlaylistStatus.EXPANDING)
			 return true;
		 return false;
	 }
	
	 public Audio469883_PlaylistManager()
	 {
		 super("Audio469883_PlaylistManager");
		 this.status = PlaylistStatus.UNKNOWN;
	 }
	
	 /**
	  * Returns null if loading is cancelled, fails, or the file is stale, not found or unreadable;
	  * the status records which.
	  */
	 private Playlist loadPlaylist(String paramString, long paramLong)
	 {
		 this.playlistLoader = new Playlist.PlaylistLoader();
		 Object localObject = null;
		 if (this.playlistLoader != null)
		 {
			 long l1 = System.currentTimeMillis();
			 try
			 {
				 this.playlistLoader.load(this, paramString);
				 if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED))
				 {
					 // A timestamp in the future gives a negative age, which also counts as stale.
					 long l2 = l1 - this.playlistLoader.timestamp;
					 // A positive maximum age rejects playlists that are too old
					 if (paramLong > 0L)
					 {
						 if ((l2 < 0L) || (l2 > paramLong))
						 {
							 setStatus(PlaylistStatus.STALE);
							 return null;
						 }
					 }
					 // The playlist is built only after the age check passes, so a stale file is
					 // never registered with AudioService.
					 localObject = new Playlist(this.playlistLoader, this, (byte) 0);
					 setStatus(PlaylistStatus.FRESH);
					 AudioService.onPlaylistLoaded((Playlist)localObject);
				 }
				 // A loader that failed without throwing is an error too.
				 else if (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)
					 setStatus(PlaylistStatus.ERROR_LOADING);
			 }
			 catch (FileNotFoundException localFileNotFoundException)
			 {
				 setStatus(PlaylistStatus.NOT_FOUND);
			 }
			 catch (IOException localIOException)
			 {
				 localIOException.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
			 }
		 }
		 return (Playlist) localObject;
	 }
	
	 private void savePlaylist(Playlist paramPlaylist, String paramString)
	 {
		 // A null playlist or a null or empty filename skips the write and goes straight to
		 // ERROR_SAVING.
		 if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
		 {
			 setStatus(PlaylistStatus.SAVING);
			 this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
			 if (this.playlistLoader == null)
				 return;
			 try
			 {
				 this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
				 DataOutputStream localDataOutputStream = null;
				 try
				 {
					 // Mode 0 is MODE_PRIVATE and overwrites any existing file.
					 localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, 0)));
					 this.playlistLoader.write(localDataOutputStream);
					 this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
				 }
				 catch (IOException localIOException2)
				 {
					 this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
					 throw localIOException2;
				 }
				 finally
				 {
					 // The stream is flushed and closed even when the write fails. A failure while
					 // closing also ends in ERROR_SAVING.
					 if (localDataOutputStream != null)
						 try
						 {
							 localDataOutputStream.flush();
							 localDataOutputStream.close();
						 }
						 catch (IOException localIOException3)
						 {
							 throw localIOException3;
						 }
				 }
				 // SAVED is set only after the stream has closed without error.
				 setStatus(PlaylistStatus.SAVED);
				 Intent localIntent = new Intent();
				 localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				 localIntent.addCategory("android.intent.category.DEFAULT");
				 localIntent.putExtra(EXTRA_FILENAME, paramString);
				 this.localBroadcastManager.sendBroadcast(localIntent);
				 return;
			 }
			 catch (IOException localIOException1)
			 {
				 localIOException1.printStackTrace();
			 }
		 }
		 setStatus(PlaylistStatus.ERROR_SAVING);
		 broadcastError(paramString, null);
	 }
	
	 /**
	  * Writes with commit rather than apply, so the status is on disk before the next step reads
	  * it.
	  */
	 private void setStatus(PlaylistStatus paramPlaylistStatus)
	 {
		 this.status = paramPlaylistStatus;
		 SharedPreferences localSharedPreferences = getSharedPreferences(PLAYLIST_ACTIONS_PREFIX.replaceAll("\\.$", ""), 0);
		 if (localSharedPreferences != null)
		 {
			 SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			 if (localEditor != null)
			 {
				 localEditor.putString("STATUS", paramPlaylistStatus.name());
				 localEditor.commit();
			 }
		 }
	 }
	
	 /**
	  * Every error broadcast carries the current status; the filename and playlist id are added
	  * only when not null.
	  */
	 private void broadcastError(String paramString1, String paramString2)
	 {
		 Intent localIntent = new Intent();
		 localIntent.setAction(ACTION_BROADCAST_ERROR);
		 localIntent.addCategory("android.intent.category.DEFAULT");
		 localIntent.putExtra(EXTRA_STATUS, this.status.name());
		 if (paramString1 != null)
			 localIntent.putExtra(EXTRA_FILENAME, paramString1);
		 if (paramString2 != null)
			 localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
		 this.localBroadcastManager.sendBroadcast(localIntent);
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
		 // A save in progress is left to finish. Only a pending or running load or expand is
		 // cancelled.
		 if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null))
			 if ((this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING) || (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
				 this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		 if (this.playlistExpander != null)
			 if ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
				 this.playlistExpander.cancel();
		 super.onDestroy();
	 }
	
	 @Override
	 protected void onHandleIntent(Intent paramIntent)
	 {
		 if (paramIntent != null)
		 {
			 String str1 = paramIntent.getAction();
			 if (ACTION_LOAD.equals(str1))
			 {
				 // LOADING is stored first, so isLoadingOrExpanding is true for the whole attempt.
				 setStatus(PlaylistStatus.LOADING);
				 String str7 = paramIntent.getStringExtra(EXTRA_FILENAME);
				 long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				 if ((str7 == null) || ("".equals(str7)))
				 {
					 setStatus(PlaylistStatus.ERROR_LOADING);
					 broadcastError(str7, null);
					 return;
				 }
				 Playlist localPlaylist = loadPlaylist(str7, l);
				 // A cancel from onStartCommand is reported as CANCELLED_LOADING, even if the load
				 // produced a playlist.
				 if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
				 {
					 setStatus(PlaylistStatus.CANCELLED_LOADING);
					 broadcastError(str7, null);
					 return;
				 }
				 if (localPlaylist != null)
				 {
					 if (localPlaylist != null)
					 {
						 Intent localIntent4 = new Intent();
						 localIntent4.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						 localIntent4.addCategory("android.intent.category.DEFAULT");
						 // The current playlist is replaced only on success; a failed load keeps
						 // the previous one.
						 currentPlaylist = localPlaylist;
						 localIntent4.putExtra(EXTRA_FILENAME, str7);
						 localIntent4.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
						 this.localBroadcastManager.sendBroadcast(localIntent4);
					 }
					 return;
				 }
				 Intent localIntent3 = new Intent();
				 localIntent3.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				 localIntent3.addCategory("android.intent.category.DEFAULT");
				 localIntent3.putExtra(EXTRA_STATUS, this.status.name());
				 localIntent3.putExtra(EXTRA_FILENAME, str7);
				 this.localBroadcastManager.sendBroadcast(localIntent3);
				 return;
			 }
			 if (ACTION_EXPAND.equals(str1))
			 {
				 setStatus(PlaylistStatus.EXPANDING);
				 Playlist localPlaylist1 = getCurrentPlaylist();
				 if (localPlaylist1 != null)
				 {
					 String str2 = localPlaylist1.id;
					 int i = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					 int j = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					 int k = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					 int m = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					 String str3 = paramIntent.getStringExtra(EXTRA_FILENAME);
					 boolean bool = false;
					 // A null filename passes this check, so saving can still be asked for and
					 // then fail in savePlaylist.
					 if (!"".equals(str3))
						 bool = paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					 Object localObject = null;
					 if (this.cancelled)
					 {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, localPlaylist1.id);
						 return;
					 }
					 else if (localPlaylist1 != null)
					 {
						 Resources localResources = getResources();
						 if (localResources != null)
						 {
							 this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
							 if (this.playlistExpander != null)
							 {
								 // Each resource id defaults to 0. getStringArray throws for an id
								 // that does not exist.
								 String[] arrayOfString1 = localResources.getStringArray(i);
								 String[] arrayOfString2 = localResources.getStringArray(j);
								 String[] arrayOfString3 = localResources.getStringArray(k);
								 String[] arrayOfString4 = localResources.getStringArray(m);
								 this.playlistExpander.baseUrl = localPlaylist1.baseUrl;
								 this.playlistExpander.album = localPlaylist1.album;
								 this.playlistExpander.artist = localPlaylist1.artist;
								 this.playlistExpander.year = localPlaylist1.year;
								 localObject = this.playlistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
							 }
						 }
					 }
					 // An expander cancelled during build wins over any result it returned.
					 if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					 {
						 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 broadcastError(null, str2);
						 return;
					 }
					 if (localObject != null)
					 {
						 setStatus(PlaylistStatus.EXPANDED);
						 // AudioService is notified with the playlist as it was before expanding;
						 // the broadcast carries the expanded one's id.
						 AudioService.onPlaylistExpanded(localPlaylist1);
						 if (localObject != null)
						 {
							 Intent localIntent2 = new Intent();
							 localIntent2.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							 localIntent2.addCategory("android.intent.category.DEFAULT");
							 currentPlaylist = (Playlist)localObject;
							 localIntent2.putExtra(EXTRA_PLAYLIST_ID, ((Playlist)localObject).id);
							 this.localBroadcastManager.sendBroadcast(localIntent2);
						 }
						 if (bool)
						 {
							 // A save after expanding changes the status from EXPANDED to SAVING
							 // and then SAVED or ERROR_SAVING.
							 savePlaylist((Playlist)localObject, str3);
							 return;
						 }
					 }
					 else
					 {
						 setStatus(PlaylistStatus.ERROR_EXPANDING);
						 broadcastError(null, str2);
					 }
					 return;
				 }
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, null);
				 return;
			 }
			 if (ACTION_SAVE.equals(str1))
			 {
				 setStatus(PlaylistStatus.SAVING);
				 savePlaylist(getCurrentPlaylist(), paramIntent.getStringExtra(EXTRA_FILENAME));
				 return;
			 }
			 if (ACTION_CANCEL.equals(str1));
		 }
	 }
	
	 @Override
	 public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
	 {
		 // Cancel is handled here, before queueing, because onHandleIntent runs requests one at a
		 // time and would only see it after the current work ends.
		 if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
		 {
			 // The flag is never cleared, so it holds for the rest of this service instance.
			 this.cancelled = true;
			 if (this.playlistLoader != null)
				 this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			 if (this.playlistExpander != null)
				 this.playlistExpander.cancel();
			 stopSelf();
		 }
		 return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	 }
}
