package com.welvalia.unite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContentPublisher extends ContentProvider {
	private static final String TAG = "ContentPublisher";
	/**
	 * Codes returned by the UriMatcher built in onCreate; getFile switches on them.
	 */
	private static final int MATCH_CODE_CACHE = 1;
	private static final int MATCH_CODE_PREREGISTERED = 2;
	/**
	 * The cap is counted in pairs, so the stored list holds at most 200 strings.
	 */
	private static final int MAX_PREREGISTERED = 100;
	
	private UriMatcher uriMatcher;
	
	/**
	 * URIs built here and the patterns registered in onCreate both use this authority, so they
	 * always agree.
	 */
	private static String getAuthority(Context ctx) {
		return ctx.getPackageName() + ".provider";
	}
	
	private static SharedPreferences getPref(Context ctx) {
		String name = ContentPublisher.class.getCanonicalName();
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads pathreg_0, pathreg_1 and so on until the first missing index. Even indexes hold keys
	 * and odd ones hold the paths they map to, e.g. pathreg_0 holds a key and pathreg_1 holds its
	 * path. A gap in the numbering hides every later entry.
	 */
	private static ArrayList<String> getPathRegistrations(SharedPreferences pref) {
		ArrayList<String> result = new ArrayList<String>();
		int ix = 0;
		while(true) {
			String reg = pref.getString("pathreg_" + ix, null);
			if(reg == null)
				break;
			result.add(reg);
			ix++;
		}
		return result;
	}
	
	private static void setPathRegistrations(ArrayList<String> pathRegistrations, SharedPreferences pref) {
		// Drops the oldest pair until at most MAX_PREREGISTERED pairs remain: adding the 101st
		// pair gives 202 strings, and removing the first two leaves 200.
		while(pathRegistrations.size() > (MAX_PREREGISTERED * 2)) {
			pathRegistrations.remove(0);
			pathRegistrations.remove(0);
		}

		SharedPreferences.Editor ed = pref.edit();
		// Rewrites every index from 0, so entries shifted down by the trim overwrite the old ones;
		// commit writes synchronously before returning.
		for(int ix=0; ix<pathRegistrations.size(); ix++)
			ed.putString("pathreg_" + ix, pathRegistrations.get(ix));
		ed.commit();
	}
	
	/**
	 * The name is appended without checks; when the file is served, getFile checks the resolved
	 * path with isInsideDir.
	 */
	public static String getPathForName(Context ctx, String name) {
		return ctx.getCacheDir().getAbsolutePath() + File.separator + name;
	}
	
	public static Uri getUriForName(Context ctx, String name) {
		String authority = getAuthority(ctx);
		return Uri.parse("content://" + authority + "/c/" + name);
	}
	
	/**
	 * Writes the bytes to a cache file, replacing any existing file of that name, then registers
	 * that path. downloadFileName becomes the URI's last segment, and so its display name and
	 * type. With no file name, a hex time stamp plus ".tmp" is used.
	 */
	public static Uri dropAndRegister(Context ctx, byte[] data, String fileName, String downloadFileName) throws IOException {
    	if((fileName == null) || (fileName.length() == 0))
    		fileName = Long.toHexString(System.currentTimeMillis()) + ".tmp";

    	String filePath = getPathForName(ctx, fileName);
    	File f = new File(filePath);
    	if(f.exists())
    		f.delete();
        // The stream is closed in finally, so a failed write still releases the file before the
        // IOException propagates.
        FileOutputStream outputStream = new FileOutputStream(filePath);
        try {
            outputStream.write(data);
        } finally {
            outputStream.close();
        }
        
        return getUriAndRegisterPath(ctx, filePath, downloadFileName);
	}
	
	public static Uri getUriAndRegisterPath(Context ctx, String filePath, String fileName) {
		// The last URI segment should carry a real extension so a MIME type can be
		// derived; without a given name, fall back to the file name from the path.
		if((fileName == null) || (fileName.length() <= 0))
			fileName = Uri.parse(filePath).getLastPathSegment();

		// Path hash and time stamp are combined into a single path segment
		String name = Integer.toHexString(filePath.hashCode()) + Long.toHexString(System.currentTimeMillis());

		// The new pair is appended at the end, so it is the last one to be trimmed.
		SharedPreferences pref = getPref(ctx);
		ArrayList<String> pathRegistrations = getPathRegistrations(pref);	
		pathRegistrations.add(name);
		pathRegistrations.add(filePath);
		setPathRegistrations(pathRegistrations, pref);
		
		String authority = getAuthority(ctx);
		// Only the key segment is used for lookup. The trailing file name is not compared with
		// anything; it gives the display name and the type.
		return Uri.parse("content://" + authority + "/pre/" + name + "/" + fileName);
	}

	@Override
	public boolean onCreate() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(getAuthority(getContext()), "pre/*/*", MATCH_CODE_PREREGISTERED);
		uriMatcher.addURI(getAuthority(getContext()), "c/*", MATCH_CODE_CACHE);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.v(TAG, "query() URI: " + uri);
		// SIZE is reported as -1 whenever the file cannot be resolved. Lookup failures are
		// swallowed, so the query still returns a row.
		long fileLen = -1;
		File theFile = null;
		try {
			theFile = getFile(uri, "");
			if((theFile != null) && theFile.exists())
				fileLen = theFile.length();
		} catch (FileNotFoundException e) {
		}
			
		if(projection == null) {
			projection = new String[] {
	                OpenableColumns.DISPLAY_NAME,
	                OpenableColumns.SIZE
	          };			
		}

		// Unknown column names get null, so the cursor has exactly the requested columns and one
		// row.
		Object[] objs = new Object[projection.length];
		for(int ix=0; ix<projection.length; ix++) {
			objs[ix] = null;
			String s = projection[ix];
			if(s != null) {
				if(s.equals(OpenableColumns.DISPLAY_NAME)) {
					// For a pre URI the last segment is the file name given at registration, so it
					// becomes the display name.
					String dsplNm = theFile == null ? null : uri.getLastPathSegment();
					if((dsplNm == null) || (dsplNm.length() == 0)) {
						List<String> pathSegs = uri.getPathSegments();
						if((pathSegs != null) && (pathSegs.size() > 0))
							dsplNm = pathSegs.get(pathSegs.size()-1);
					}
					objs[ix] = dsplNm;
				} else if(s.equals(OpenableColumns.SIZE))
					objs[ix] = fileLen;
				else if (s.equals(MediaStore.MediaColumns.DATA))
					objs[ix] = theFile == null ? null : theFile.getAbsolutePath();
			}
		}

		MatrixCursor retv = new MatrixCursor(projection);
		retv.addRow(objs);
		
		return retv;
	}

	@Override
	public String getType(Uri uri) {
		// The type comes from the extension of the name in the URI's last segment, once the file
		// is found. Any failure leaves octet-stream.
		String type = "application/octet-stream";
		try {
			File f = getFile(uri, "");
			if((f != null) && f.exists()) {
				String fName = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
				String extension = MimeTypeMap.getFileExtensionFromUrl(fName);
				if((extension != null ) && (extension.length() > 0)) {
					String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					if(t != null)
						type = t;
				}
			}
		} catch(Exception x) {
		}
		return type;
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

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Log.v(TAG, "openFile() URI: " + uri);
		// The file is opened read-only whatever mode is asked for.
		File f = getFile(uri, mode);
		if(f == null)
			throw new FileNotFoundException();

        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}
		
	private File getFile(Uri uri, String mode) throws FileNotFoundException {
		Log.v(TAG, "getFile() URI: " + uri);
		String filePath = null;
		switch(uriMatcher.match(uri)) {
		
		case MATCH_CODE_CACHE:
			// Uri decodes the segment, so an encoded "../" can reach the path; the canonical check
			// below decides whether the path stays in the cache directory.
			filePath = getPathForName(getContext(), uri.getLastPathSegment());
			if(!isInsideDir(getContext().getCacheDir(), filePath)) {
				Log.v(getClass().getCanonicalName(), "Unsupported uri");
				throw new FileNotFoundException("Unsupported uri: " + uri);
			}
			break;

		case MATCH_CODE_PREREGISTERED:
			List<String> pathSegs = uri.getPathSegments();
			// The key is the middle segment; the pattern guarantees three segments, so size-2 is a
			// valid index.
			String name = pathSegs.get(pathSegs.size()-2);
			ArrayList<String> pathRegistrations = getPathRegistrations(getPref(getContext()));
			// Only keys at even indexes are compared, and with duplicate keys the oldest pair
			// wins.
			for(int ix=0; ix<pathRegistrations.size(); ix+=2) {
				if(name.equals(pathRegistrations.get(ix))) {
					filePath = pathRegistrations.get(ix+1);
					break;
				}
			}
			if(filePath == null) {
				Log.v(getClass().getCanonicalName(), "File not found");
				throw new FileNotFoundException("No such file: " + uri.getLastPathSegment());
			}
			break;

		default:
			Log.v(getClass().getCanonicalName(), "Unsupported uri");
			throw new FileNotFoundException("Unsupported uri: " + uri);
		}

		File f = new File(filePath);
		
		// A registered path whose file has since been deleted also fails here.
		if (!f.exists()) {
			Log.v(getClass().getCanonicalName(), "File not found");
			throw new FileNotFoundException("No such file: " + uri.getLastPathSegment());
		}
		
		return f;
	}

	private static boolean isInsideDir(File dir, String path) {
		try {
			// Canonical paths resolve ".." and symbolic links. The trailing separator keeps a
			// sibling such as cache2 from matching cache, and the directory itself does not count
			// as inside. Any IOException counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
