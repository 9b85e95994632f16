package com.elbetec.praxis_app.lzd.schlaf;

import com.elbetec.praxis_app.logbook.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries that touch one day of the sleep diary.
 */
public class DayGroup {
    /**
     * Entries stay in the order they were added. Nothing sorts them or drops duplicates.
     */
    public final List<Event> events = new ArrayList<>();

    public void addEvent(Event event) {
        events.add(event);
    }
}
