package com.elbetec.praxis_app.lzd.aie;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;

import org.json.JSONObject;

/**
 * The report diary (aie): its entries are forms, the screening once, then daily and monthly
 * reports; its start view lists them. Its entries are not sent to the LZD.
 */
public class LogbookFactory extends AbstractLogbookComponentFactory {

    @Override
    public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity activity) {
        return new ListView(logbook, activity);
    }

    @Override
    public JSONObject formatAsJSON(Event event) {
        // Null for every entry, which the interface reads as an entry that cannot be built. The
        // diary's entries are not sent to the LZD.
        return null;
    }
}
