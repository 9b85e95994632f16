package com.elbetec.praxis_app.lzd;

import common.ActionContext;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;

import de.elbetec.libs.layout.LayoutView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The start view of a logbook type inside LZD_LogbookActivity. It keeps the logbook and the screen,
 * reloads on refresh, keeps its state as a string, and exports the diary as a file that the user
 * shares.
 */
public class LZD_View extends LayoutView {

    /**
     * Weak references keep the view from holding the logbook and the activity alive, so the
     * getters return null once either has been collected.
     */
    protected WeakReference<Logbook> logbook;
    private final WeakReference<LZD_LogbookActivity> activity;

    public LZD_View(Logbook logbook, LZD_LogbookActivity activity) {
        super(activity);
        this.logbook = new WeakReference<>(logbook);
        this.activity = new WeakReference<>(activity);
    }

    public Logbook getLogbook() {
        return logbook.get();
    }

    public LZD_LogbookActivity getLogbookActivity() {
        return activity.get();
    }

    /** Reloads what the view shows. */
    public void refresh() {
    }

    public void restoreState(String state) {
    }

    public String saveState() {
        // Null means this view keeps no state. Subclasses that restore a state override both
        // methods.
        return null;
    }

    /** Writes the entries to a file; the result holds it as "csv_file". This type has no export. */
    protected ActionContext getCsvParcel(List<Event> data) {
        // With this default the export always fails, and exportDiaryToCsv only shows "no export".
        return new ActionContext("no export", ActionContext.ResultStatus.ERROR);
    }

    /** Exports the logbook's entries and offers the file to share, or shows why it failed. */
    public void exportDiaryToCsv() {
        // Entries marked as locally deleted are left out of the export.
        List<Event> events = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder()
                .where(EventDao.Properties.Logbook_id.eq(getLogbook().uid), EventDao.Properties.IsLocalDeleted.eq(false))
                .list();
        ActionContext result = getCsvParcel(events);
        // On any status but SUCCESS, the message is shown and no file is read or shared.
        if (result.status != ActionContext.ResultStatus.SUCCESS) {
            Toast.makeText(getContext(), result.message, Toast.LENGTH_LONG).show();
            return;
        }
        File file = result.get("csv_file");
        // The authority must match a FileProvider declared for the app, and the file must lie in
        // one of its paths. Otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getContext(), "com.elbetec.praxis_app.uin.fileprovider", file);
        // Without the grant flag, the receiving app cannot open the content URI.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getLogbookActivity().startActivity(Intent.createChooser(intent, file.getName()));
    }
}
