// Stands in for the device's calendar (the content provider com.android.calendar), which Robolectric lacks: one calendar, its events in memory.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists its one calendar, inserts events, finds an event by its id, and lists as instances the
 * events that start in a time range and whose title holds the searched text.
 */
public class CalendarProvider extends ContentProvider {

    public static final String CALENDAR_NAME = "Privat";

    public final List<ContentValues> events = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor = new MatrixCursor(projection);
        if (path.get(0).equals("calendars")) {
            row(cursor, projection, 1L, CALENDAR_NAME, 0L, 0L, 0L);
        } else if (path.get(0).equals("instances")) { // instances/search/<begin>/<end>/<text>
            long begin = Long.parseLong(path.get(2)), end = Long.parseLong(path.get(3));
            for (ContentValues event : events) {
                long start = event.getAsLong(CalendarContract.Events.DTSTART);
                if (start >= begin && start <= end && event.getAsString(CalendarContract.Events.TITLE).contains(path.get(4))) {
                    row(cursor, projection, event.getAsLong("_id"), null, start, event.getAsLong(CalendarContract.Events.DTEND), event.getAsLong("_id"));
                }
            }
        } else { // events, selected by _id
            // The selection text is ignored and only the first argument is matched against _id,
            // whereas the device's calendar provider evaluates the selection it is given.
            for (ContentValues event : events) {
                if (event.getAsString("_id").equals(selectionArgs[0])) {
                    row(cursor, projection, event.getAsLong("_id"), null, 0L, 0L, 0L);
                }
            }
        }
        return cursor;
    }

    private static void row(MatrixCursor cursor, String[] projection, Long id, String name, Long begin, Long end, Long eventId) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            row.add(column.equals("calendar_displayName") ? name : column.equals(CalendarContract.Instances.BEGIN) ? begin
                    : column.equals(CalendarContract.Instances.END) ? end : column.equals(CalendarContract.Instances.EVENT_ID) ? eventId : id);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues event = new ContentValues(values);
        event.put("_id", (long) events.size() + 1);
        events.add(event);
        return ContentUris.withAppendedId(uri, events.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes nothing and answers 0, where the device's provider removes the selected rows and
     * returns how many it removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Changes nothing and answers 0, unlike the device's provider, which updates the selected
     * rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
