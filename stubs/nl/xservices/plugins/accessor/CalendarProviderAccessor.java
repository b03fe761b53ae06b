/*
 * Stand-in for the calendar accessor that the fetch plugin uses (no served package takes a Context):
 * it reads the event instances of the device's calendar through the ContentResolver.
 */
package nl.xservices.plugins.accessor;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Instances;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarProviderAccessor {
    private static final String[] PROJECTION = {
            Instances.EVENT_ID, Instances.CALENDAR_ID, Instances.TITLE, Instances.EVENT_LOCATION,
            Instances.DESCRIPTION, Instances.ALL_DAY, Instances.BEGIN, Instances.END
    };

    private final Context context;

    public CalendarProviderAccessor(Context context) {
        this.context = context;
    }

    /**
     * The instances between startFrom and startTo (epoch ms); a non-null eventId, title, location, notes or
     * calendarId keeps only the instances that match it. Dates are "yyyy-MM-dd HH:mm:ss" in local time.
     */
    public JSONArray findEvents(String eventId, String title, String location, String notes,
                                long startFrom, long startTo, String calendarId) throws JSONException {
        Uri.Builder uri = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(uri, startFrom);
        ContentUris.appendId(uri, startTo);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONArray result = new JSONArray();
        try (Cursor c = context.getContentResolver().query(uri.build(), PROJECTION, null, null, Instances.BEGIN)) {
            while (c != null && c.moveToNext()) {
                if (!matches(eventId, c.getString(0)) || !matches(calendarId, c.getString(1)) || !matches(title, c.getString(2))
                        || !matches(location, c.getString(3)) || !matches(notes, c.getString(4))) {
                    continue;
                }
                JSONObject event = new JSONObject();
                event.put("id", c.getString(0));
                event.put("calendarId", c.getString(1));
                event.put("title", c.getString(2));
                event.put("allday", c.getInt(5) != 0);
                event.put("startDate", format.format(new Date(c.getLong(6))));
                event.put("endDate", format.format(new Date(c.getLong(7))));
                result.put(event);
            }
        }
        return result;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }
}
