/*
 * Stand-in for the platform's media store (authority "media"), which Robolectric does not provide.
 * A small working ContentProvider: image rows live in SQLite, each row's file at its _data path.
 * It serves only what the app calls: insert, query (the table or one row), update, delete (row and
 * file), getType and openFile. Tests register it for "media" as the host's part.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
	private static final String TABLE = "images";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
						+ " description TEXT, mime_type TEXT, bucket_display_name TEXT, date_added INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** .../images/media/<id> names one row; .../images/media the whole table. */
	private static boolean isRow(Uri uri) {
		// In this stub, any Uri with four path segments is one image row and any other Uri is the
		// whole images table, whatever its volume or media type. The platform media store gives
		// audio, video and other files their own paths.
		return uri.getPathSegments().size() == 4;
	}

	private static String where(Uri uri, String selection) {
		return isRow(uri) ? DatabaseUtils.concatenateWhere("_id=?", selection) : selection;
	}

	private static String[] whereArgs(Uri uri, String[] args) {
		if (!isRow(uri)) {
			return args;
		}
		String[] id = { uri.getLastPathSegment() };
		return args == null ? id : DatabaseUtils.appendSelectionArgs(id, args);
	}

	/** The folder name of _data is the bucket the app selects on. */
	private static void putBucket(ContentValues values) {
		String data = values.getAsString("_data");
		if (data != null) {
			values.put("bucket_display_name", new File(data).getParentFile().getName());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(TABLE, projection, where(uri, selection), whereArgs(uri, args), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		putBucket(row);
		row.put("date_added", System.currentTimeMillis() / 1000);
		return ContentUris.withAppendedId(uri, db.insert(TABLE, null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		ContentValues row = new ContentValues(values);
		putBucket(row);
		return db.update(TABLE, row, where(uri, selection), whereArgs(uri, args));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		Cursor files = query(uri, new String[] { "_data" }, selection, args, null);
		while (files.moveToNext()) {
			new File(files.getString(0)).delete();
		}
		files.close();
		return db.delete(TABLE, where(uri, selection), whereArgs(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		if (!isRow(uri)) {
			return "vnd.android.cursor.dir/image";
		}
		return valueOf(uri, "mime_type");
	}

	/** One column of the row that the Uri names, or null when there is no such row. */
	private String valueOf(Uri uri, String column) {
		Cursor row = query(uri, new String[] { column }, null, null, null);
		String value = row.moveToFirst() ? row.getString(0) : null;
		row.close();
		return value;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = valueOf(uri, "_data");
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(path);
		if (mode.contains("w")) {
			file.getParentFile().mkdirs();
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
}
