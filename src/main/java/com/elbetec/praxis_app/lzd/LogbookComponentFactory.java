package com.elbetec.praxis_app.lzd;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;

import org.json.JSONObject;

/**
 * What differs between the logbook types; each type has one at lzd.<type>.LogbookFactory.
 */
public interface LogbookComponentFactory {

    /** The row of a logbook of this type in a list of logbooks. */
    LZD_ListInfo getListInfo();

    /** Work a logbook of this type does on each sync. */
    void doPeriodicLZDWork(Logbook lb);

    /** An entry's stored JSON, in the form its screens read. */
    String reformatEventMetadata(String eventmetadata);

    /** The logbook with its entries as the LZD takes it, or null when it cannot be built. */
    JSONObject formatLogbookAsJSON(Logbook lb);

    /** One entry as the LZD takes it, or null when it cannot be built. */
    JSONObject formatAsJSON(Event event);

    /** The view that the logbook screen shows for a logbook of this type. */
    LZD_View createStartView(Logbook logbook, LZD_LogbookActivity activity);
}
