/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric lacks.
 * Tests and the start register it with Robolectric. It keeps the events inserted into it and answers
 * instance queries (instances/when/<begin>/<end>) with the events that overlap that time.
 */
package devicecalendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps inserted rows as events and answers each query with the events overlapping the begin and
 * end taken from the URI path; unlike Android's calendar provider, query ignores selection and
 * sortOrder, returning insertion order, and delete and update change nothing and return 0.
 */
public class CalendarStandInProvider extends ContentProvider {
    private final List<ContentValues> events = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues event = new ContentValues(values);
        event.put(Events._ID, events.size() + 1);
        events.add(event);
        return ContentUris.withAppendedId(uri, events.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        long begin = Long.parseLong(path.get(2));
        long end = Long.parseLong(path.get(3));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues event : events) {
            if (event.getAsLong(Events.DTSTART) >= end || event.getAsLong(Events.DTEND) <= begin) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                row[i] = event.get(Instances.EVENT_ID.equals(column) ? Events._ID
                        : Instances.BEGIN.equals(column) ? Events.DTSTART
                        : Instances.END.equals(column) ? Events.DTEND : column);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
