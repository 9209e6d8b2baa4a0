/*
 * Sets a track as the ringtone, notification or alarm sound from the screen's context menu through
 * SetRingtoneService, then checks the media store default. Each test opens the screen with storage
 * mounted and registers a receiver that records the service's RINGTONE_SET and ERROR broadcasts by
 * their short names. It then picks items with choose, where groups 1, 2 and 3 are the kinds in
 * TYPES order. Success is read back through RingtoneManager's default URI as folder, title, kind
 * flags and bytes. Failure cases check the toast, dialog or permission request the screen makes,
 * and that nothing was heard.
 */
package com.renvafen.ufmubash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/**
	 * Action prefix of the SetRingtoneService broadcasts; the receiver strips it to keep
	 * RINGTONE_SET or ERROR.
	 */
	private static final String SERVICE = "com.renvafen.ufmubash.SetRingtoneService.";
	/**
	 * Ringtone manager types in the order of context groups 1, 2 and 3.
	 */
	private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private Audio469883 screen;

	// Opens the screen on a device with mounted storage, the storage permission granted or not.
	private void launch(boolean storage)
	{
		// Storage is mounted before launch so the storage check passes unless a test unmounts it
		// later.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if(storage)
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen = Host.launch(null).get();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent.getAction().substring(SERVICE.length()));
			}
		}, filter);
	}

	// Picks a track's context-menu item: the group is the action, the id the track.
	private String choose(int group, int index)
	{
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		Host.pump();
		// Returns the latest toast so that failure cases can compare its message.
		return ShadowToast.getTextOfLatestToast();
	}

	// The media store entry that is the default sound of the type: folder, title, kind flags, bytes.
	private String[] defaultSound(int type) throws Exception
	{
		try(Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
				new String[]{ "_data", "title", "is_ringtone", "is_notification", "is_alarm" }, null, null, null))
		{
			c.moveToFirst();
			File file = new File(c.getString(0));
			// Joins the three is_ flags, giving for example 100 for a ringtone. The bytes are read
			// as ISO-8859-1 so each byte maps to one char and can be compared as text.
			return new String[]{ file.getParentFile().getName(), c.getString(1), c.getString(2) + c.getString(3) + c.getString(4),
					Files.readString(file.toPath(), StandardCharsets.ISO_8859_1) };
		}
	}

	@Test
	public void contextMenuSetsAssetTrackAsEachKindOfSound() throws Exception
	{
		launch(true);
		// The asset is read with the same charset, so the stored copy must match it byte for byte.
		String asset = new String(app.getAssets().open("track1.wav").readAllBytes(), StandardCharsets.ISO_8859_1);
		String title = app.getResources().getStringArray(R.array.Audio469883_track_titles)[0];
		// Expected folder and flag string for each kind, in TYPES order.
		String[][] kinds = { { Environment.DIRECTORY_RINGTONES, "100" }, { Environment.DIRECTORY_NOTIFICATIONS, "010" }, { Environment.DIRECTORY_ALARMS, "001" } };
		for(int i = 0; i < 3; i++)
		{
			choose(i + 1, 0);
			assertArrayEquals(new String[]{ kinds[i][0], title, kinds[i][1], asset }, defaultSound(TYPES[i]));
		}
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), heard);
	}

	@Test
	public void settingsGrantComesFirstAndDeniedStorageSetsNothing()
	{
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE));
		// Settings writes are refused for this app before launch, so the screen must ask for that
		// grant before anything else.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		launch(false);
		choose(2, 0);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// The screen opens the manage-write-settings screen with request code 50 and has not yet
		// asked for storage.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " 50", settings.intent.getAction() + " " + settings.requestCode);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		// The user grants the settings write; the storage permission is asked next, and denied.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from settings with the grant in place makes the screen ask for storage with
		// request code 2.
		shadowOf(screen).receiveResult(settings.intent, 0, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		// Result -1 is PERMISSION_DENIED, so no notification default is set and no broadcast
		// arrives.
		screen.onRequestPermissionsResult(2, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ -1 });
		Host.pump();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(List.of(), heard);
	}

	@Test
	public void streamPhonelessDeviceAndMissingStorageEachToastAndSetNothing()
	{
		launch(true);
		// Track 3 is the stream, which cannot become a notification sound.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), choose(2, 3));
		// With no phone type, the device refuses the ringtone with its own message.
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), choose(1, 0));
		// Unmounted storage refuses the alarm sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), choose(3, 0));
		assertEquals(List.of(), heard);
	}

	@Test
	public void fileTrackIsDownloadedAndAMissingOneIsAnError() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ring.wav", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("RIFF".getBytes());
			exchange.close();
		});
		server.start();
		// The screen's saved playlist: a file track on the server, and one the server does not have.
		String item = "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/%s.wav\",\"title\":\"%s\",\"trackType\":\"FILE\"}";
		Files.writeString(app.getFileStreamPath("Audio469883_playlist.json").toPath(), "{\"timestamp\":" + System.currentTimeMillis()
				+ ",\"id\":\"Audio469883/playlist_898678_367906_469883\",\"items\":[" + String.format(item, "ring", "Ring") + "," + String.format(item, "gone", "Gone") + "]}");
		launch(true);
		// Track 1 is picked first and fails, then track 0 succeeds, so ERROR comes before
		// RINGTONE_SET.
		choose(3, 1);
		choose(3, 0);
		server.stop(0);
		assertEquals(List.of("ERROR", "RINGTONE_SET"), heard);
		// The alarm default holds the four bytes that the server sent.
		assertArrayEquals(new String[]{ Environment.DIRECTORY_ALARMS, "Ring", "001", "RIFF" }, defaultSound(RingtoneManager.TYPE_ALARM));
	}
}
