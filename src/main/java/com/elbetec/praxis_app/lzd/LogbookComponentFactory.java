package com.elbetec.praxis_app.lzd;

import com.elbetec.praxis_app.logbook.model.Logbook;

import org.json.JSONObject;

/**
 * What differs between the logbook types; each type has one at lzd.<type>.LogbookFactory.
 */
public interface LogbookComponentFactory {

    /** The logbook with its entries as the LZD takes it, or null when it cannot be built. */
    JSONObject formatLogbookAsJSON(Logbook lb);
}
