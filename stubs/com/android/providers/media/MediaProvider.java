package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.URLConnection;

/**
 * Stand-in for the phone's media provider (authority "media"), which the Android host here lacks.
 * Each query scans the storage folder into an in-memory SQLite table and runs the caller's
 * projection, selection and sort order there; the images and audio URIs see only their MIME types.
 */
public class MediaProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE files (_data TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_modified INTEGER)");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		mDb.delete("files", null, null);
		scan(Environment.getExternalStorageDirectory());
		// Unlike Android's provider, video and other URIs here list every file.
		String kind = uri.getPathSegments().contains("images") ? "image/%"
				: uri.getPathSegments().contains("audio") ? "audio/%" : null;
		if (kind != null) {
			selection = "mime_type LIKE ?" + (selection == null ? "" : " AND (" + selection + ")");
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			args[0] = kind;
			if (selectionArgs != null) {
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
			selectionArgs = args;
		}
		Cursor cursor = mDb.query("files", projection, selection, selectionArgs, null, null, sortOrder);
		cursor.getCount(); // reads the rows now, before another query rescans the table
		return cursor;
	}

	/** Hidden files and folders are left out, as the phone's media scanner does. */
	private void scan(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				scan(f);
			} else {
				ContentValues values = new ContentValues();
				values.put("_data", f.getAbsolutePath());
				values.put("title", f.getName());
				values.put("mime_type", URLConnection.guessContentTypeFromName(f.getName()));
				values.put("_size", f.length());
				values.put("date_modified", f.lastModified() / 1000);
				mDb.insert("files", null, values);
			}
		}
	}

	/**
	 * Unlike Android's provider, this gives no type, and the writes below change no rows.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
