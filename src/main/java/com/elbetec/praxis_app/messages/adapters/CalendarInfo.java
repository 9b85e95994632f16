/*
 * Reads the device's calendars through the Android calendar content provider and turns each row
 * into a CalendarInfo holding its id, display name and an unchecked flag.
 */
package com.elbetec.praxis_app.messages.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CalendarInfo {

    public String id;
    public String name;
    /**
     * Starts false for every entry built here.
     */
    public Boolean checked;

    public CalendarInfo(String id, String name) {
        this.id = id;
        this.name = name;
        checked = false;
    }

    /**
     * Asks for only the _id and display name columns; the result keeps the cursor's order.
     */
    public static List<CalendarInfo> getAllAvailable(Context ctx) {
        String[] projection = new String[]{"_id", "calendar_displayName"};
        Uri calendars = Uri.parse("content://com.android.calendar/calendars");

        ContentResolver contentResolver = ctx.getContentResolver();
        Cursor managedCursor = contentResolver.query(calendars, projection, null, null, null);
        List<CalendarInfo> allCalendars = new ArrayList<>();

        // An empty cursor skips the loop and returns an empty list.
        if (managedCursor.moveToFirst()) {
            // Column indices are looked up once, from the same projection array used in the query.
            int nameCol = managedCursor.getColumnIndex(projection[1]);
            int idCol = managedCursor.getColumnIndex(projection[0]);
            do {
                String calendarName = managedCursor.getString(nameCol);
                String calendarId = managedCursor.getString(idCol);

                allCalendars.add(new CalendarInfo(calendarId, calendarName));
            } while (managedCursor.moveToNext());
        }
        // Closed after reading, on both the empty and the non-empty path.
        managedCursor.close();

        return allCalendars;
    }

}
