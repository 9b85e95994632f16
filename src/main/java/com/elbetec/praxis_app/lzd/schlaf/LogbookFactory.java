/*
 * Supplies the list-and-graph view as this logbook's start view and converts an event into a JSON
 * object. The object holds a numeric activity, start and end times, the comment text, and the help
 * entries as indexes into `AddEventActivity.helpSource` under "calming". `reformatEventMetadata`
 * renames "calming" back to "help" in metadata text.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import android.util.Log;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.AbstractLogbookComponentFactory;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookFactory extends AbstractLogbookComponentFactory {
    private static String TAG = "lzd: schlaf";

    @Override
    public LZD_View createStartView(Logbook logbook, LZD_LogbookActivity activity) {
        return new ListView(logbook, activity);
    }

    @Override
    public JSONObject formatAsJSON(Event event) {
        JSONObject targetObj;

        try {
            targetObj = new JSONObject();
            JSONObject comment = new JSONObject(event.comment);
            // A type such as "schlaf_3" becomes "3". A bare "schlaf" stays unchanged and takes its
            // number from the comment's "phase". A non-numeric result throws
            // `NumberFormatException`, which the `JSONException` catch does not handle.
            String eType = event.typ.replace("schlaf_", "");

            if(eType.equals("schlaf")) eType = comment.getString("phase");

            targetObj.put("activity", Integer.parseInt(eType));
            targetObj.put("start", DateHelper.format(event.start, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            targetObj.put("end", DateHelper.format(event.finish, "yyyy-MM-dd'T'HH:mm:ssZZZ"));
            targetObj.put("text", comment.getString("comment"));

            // Each help entry is replaced by its position in `helpSource`. A missing or empty help
            // array gives an empty "calming" array.
            if (comment.has("help") && comment.getJSONArray("help").length()>0) {
                JSONArray ts = new JSONArray();
                JSONArray help = comment.getJSONArray("help");

                for (int s=0; s<help.length(); s++) {
                    ts.put(AddEventActivity.helpSource.indexOf(help.get(s)));
                }

                targetObj.put("calming", ts);
            } else {
                targetObj.put("calming", new JSONArray());
            }

            Log.d(TAG, "fertiges Objekt: " + targetObj);

            return targetObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String reformatEventMetadata(String metadata) {
        // A plain text replacement of the quoted word, so it also changes any string value that is
        // exactly "calming".
        return metadata.replace("\"calming\"", "\"help\"");
    }
}
