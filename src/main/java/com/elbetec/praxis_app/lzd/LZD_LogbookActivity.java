/*
 * Portrait-only screen that shows one logbook. It loads the logbook by the id from the intent on a
 * background thread, then on the UI thread builds a start view from a factory chosen by the
 * logbook's type and mounts it in the Yoga root layout. The main view's state string is carried
 * across instance-state saves, resumes and rebuilds, and result 1 for request 2345 triggers a
 * reload.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbar;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.YLayout;

public class LZD_LogbookActivity extends ToolbarActivity {
    private static final String TAG = "lb: mainactivity";

    protected Logbook lb;
    private String lb_uid;


    private LZD_View mainView;
    private YLayout mainViewLayout;
    private String mainviewState;

    private void load() {
        // The database load runs off the UI thread, and refreshUI touches views, so it is posted
        // back with runOnUiThread; with no id nothing loads and the screen stays empty.
        AsyncTask.execute(()->{
            if(lb_uid != null) {
                lb = Logbook.loadLZDLogbook(lb_uid);
                runOnUiThread(() -> {
                    refreshUI();
                });
            }
        });
    }

    protected LZD_View createStartView(){
        try{
            // The factory class is looked up by a name built from the logbook type, e.g. type foo
            // gives lzd.foo.LogbookFactory; any failure, including an unknown type, yields null
            // and no main view.
            LogbookComponentFactory f = (LogbookComponentFactory)Utils.newInstance("lzd." + lb.type + ".LogbookFactory");
            return f.createStartView(lb, this);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }


    public YToolbar getToolbar() {
        return toolbar;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult "+requestCode+" :: "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 2345 returning 1 reloads the logbook; every other result is ignored here.
        if(requestCode == 2345 && resultCode == 1){
            load();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent i = getIntent();
        lb_uid = i.getStringExtra("logbook_id");
        load();

        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    @Override
    protected void onFirstLayoutPass(int w, int h){
        super.onFirstLayoutPass(w, h);

        // calculateLayout computes positions for the whole Yoga tree at this size, and apply then
        // pushes them onto the Android views.
        root.calculateLayout(w,h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);

        root.calculateLayout(w,h);
        root.apply(); // apply layout for all components
    }

    @Override
    protected void onRestoreInstanceState(Bundle state){
        super.onRestoreInstanceState(state);
        // The state is also kept in the field because the main view is usually built later, after
        // the asynchronous load, and refreshUI restores it then.
        mainviewState = state.getString("mainview_state");
        if(mainView != null){
            mainView.restoreState(mainviewState);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(mainView != null){
            mainView.restoreState(mainviewState);
            mainView.refresh();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state){
        if(mainView != null){
            mainviewState = mainView.saveState();
            state.putString("mainview_state", mainviewState);
        }

        super.onSaveInstanceState(state);
    }


    public void redraw(){
        // Re-runs layout at the root's current size, used after the view tree has changed.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }


    public void refreshUI(){
        Log.d(TAG, "lzd: refreshing UI");
        if(lb == null){ return; }

        toolbar.setTitle(lb.name);

        // UI aufbauen
        // hauptView erzeugen und anzeigen
        if(mainViewLayout != null){
            root.removeChild(mainViewLayout);
            mainViewLayout = null;
            mainView = null;
        }

        mainView = createStartView();
        if(mainView != null) {

            mainViewLayout = new YLayout(mainView);
            root.appendChild(mainViewLayout);

            invalidateOptionsMenu(); // to update the menu buttons!
            mainView.restoreState(mainviewState);
            mainView.refresh();
            redraw();

        }
    }
}
