/*
 * Shows the details of one therapy whose id arrives in the THERAPY_ID_KEY intent extra. onCreate
 * subscribes to TherapyFeed.getTherapy, builds a ListView inside the inherited root layout and
 * registers layout listeners. The result is delivered on the main thread: a successful load stores
 * the therapy and calls onLoaded to fill the adapter, while any other status closes the screen.
 * The layout callbacks recompute and apply the root layout whenever the size is first known or
 * changes.
 */
package com.elbetec.praxis_app.therapies.activities;

import common.ActionContext;
import common.ServiceLocator;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.TherapyHeaderListInfo;
import com.elbetec.praxis_app.therapies.TherapyNoteListInfo;
import com.elbetec.praxis_app.therapies.TherapyPhaseListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.therapies.models.TherapyPhase;

import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class TherapyInfoActivity extends ToolbarActivity {
    public static final String THERAPY_ID_KEY = "therapy_id";

    String therapyId;
    Therapy therapy;
    TherapyFeed feed;

    private ListView listView;
    private ListAdapter adapter = new ListAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.therapyId = this.getIntent().getStringExtra(THERAPY_ID_KEY);
        TherapyFeed therapyFeed = ServiceLocator.getInstance().get(TherapyFeed.class);
        Disposable disposable = therapyFeed
                .getTherapy(this.therapyId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Results come as ActionContext, and only SUCCESS is read for a "therapy"
                    // entry; any other status finishes the activity instead of showing an empty
                    // list.
                    ActionContext actionContext = (ActionContext) result;

                    if(actionContext.status == ActionContext.ResultStatus.SUCCESS) {
                        this.therapy = actionContext.get("therapy");
                        this.onLoaded();
                    }
                    else {
                        this.finish();
                    }
                });
        this.disposables.add(disposable);

        // list setup
        this.listView = new ListView(this);
        // Zero divider height, no divider, a transparent cache hint and an empty StateListDrawable
        // selector remove the default separators and press highlight, leaving the row cells to
        // draw everything.
        this.listView.setDividerHeight(0);
        this.listView.setDivider(null);
        this.listView.setCacheColorHint(Color.TRANSPARENT);
        this.listView.setSelector(new StateListDrawable());
        this.listView.setAdapter(this.adapter);

        YLayout _listLayout = new YLayout(listView);
        _listLayout.setFlex(1);
        root.appendChild(_listLayout);

        this.attachLayoutListeners();

        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The root tree is laid out against the size reported by the base class and then applied
        // to the real views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    public void onLoaded() {
        List<ListInfo> infos = new ArrayList<>();

        this.toolbar.setTitle(therapy.getName());

        TherapyHeaderListInfo info = new TherapyHeaderListInfo(therapy);
        // Icon and arrow are turned off; unlike the notification screens, this list has no item
        // click listener.
        info.hasIcon = false;
        info.hasArrow = false;
        infos.add(info);

        // note
        TherapyNoteListInfo noteListInfo = new TherapyNoteListInfo(therapy.note);
        infos.add(noteListInfo);

        // phases
        for (TherapyPhase phase : therapy.phases) {
            TherapyPhaseListInfo phaseListInfo = new TherapyPhaseListInfo(phase);
            infos.add(phaseListInfo);
        }

        // Replacing the items and notifying the adapter redraws the whole list in one pass.
        this.adapter.setItems(infos);
        this.adapter.notifyDataSetChanged();
    }
}
