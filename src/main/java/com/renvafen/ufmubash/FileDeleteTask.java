package com.renvafen.ufmubash;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread. The callback gets true only when
 * every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onResult(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		// The &= keeps deleting the remaining files after one fails. With no paths the result
		// stays true.
		for (String path : paths)
			result &= new File(path).delete();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// With no callback the result is dropped. AsyncTask runs this on the main thread.
		if (callback != null)
			callback.onResult(result);
	}
}
