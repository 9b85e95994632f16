/*
 * Shows a list of the current account's patients and its owner, and opens a per-person screen when
 * a row is tapped. The account source emits accounts; only ready ones pass through, on the main
 * thread, and each such emission rebuilds every row from scratch. Rows are CoronaPath entries
 * grouped under PABasicHeader sections, and a tap on a CoronaPath passes its id as the "patientId"
 * extra. Layout sizing is recomputed on the first layout pass and on every size change.
 */
package com.elbetec.praxis_app.corona.controller;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import common.ServiceLocator;
import common.Strings;

import listinfo.BaseListInfo;
import listinfo.ListInfoAdapter;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.PABasicHeader;
import com.elbetec.praxis_app.ui.PABasicCell;

import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class VaccertListContoller extends ToolbarActivity
{
    ListView listView;
    private ListInfoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Strings.get("app_name"));

        listView = new ListView(this);

        // Zero divider height plus a null divider removes row separators, and the empty
        // StateListDrawable selector draws no highlight on press.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new StateListDrawable());

        YLayout contentLayout = new YLayout(listView);
        root.appendChild(contentLayout);
        // Flex 1 lets the list take the space left in root below the toolbar.
        contentLayout.setFlex(1.0f);

        //region Setup: Adapter

        adapter = new ListInfoAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            BaseListInfo outInfo = adapter.getInfo(position);
            // Positions outside the adapter's infos yield null and are ignored.
            if(outInfo == null) return;

            // Header rows are not CoronaPath, so tapping them does nothing.
            if (outInfo instanceof CoronaPath)
            {
                Intent intent = new Intent(this, VaccertUserController.class);
                // The owner row carries an empty id, so its tap sends "" as patientId.
                intent.putExtra("patientId", ((CoronaPath) outInfo).id);
                startActivity(intent);

            }
        });
        //endregion

        AccountSource source = ServiceLocator.getInstance().get(AccountSource.class);

        // Rebuild the list whenever a ready account is emitted
        Disposable d = source.getSubject().filter((o) -> {
            Account account = (Account) o;
            return account.isReady;
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((o) -> {
                    Account account = (Account) o;
                    List<BaseListInfo> listInfos = new ArrayList<>();
                    // The empty list is handed to the adapter first and filled below; the refresh
                    // happens only after every row is added.
                    adapter.setInfos(listInfos);


                    // The patients header appears only when there is at least one patient; the
                    // owner header below is always added.
                    if(account.patients.size() != 0)
                    {
                        PABasicHeader header = new PABasicHeader(
                                Strings.get("corona_patients_header"),
                                Strings.get("corona_patients_header_desc")
                        );
                        listInfos.add(header);
                    }


                    for (Patient patient : account.patients)
                    {
                        // The label joins name and birthday with " *", e.g. "Name *birthDay".
                        CoronaPath path = new CoronaPath(patient.getFullName() + " *" + patient.birthDay, patient.ID);
                        listInfos.add(path);
                    }

                    {
                        // The account role is used as a string key, and its localized text fills
                        // both owner header strings.
                        final String role = Strings.get(account.role);
                        PABasicHeader header = new PABasicHeader(
                                Strings.format("corona_account_owner_header", new String[] {role}),
                                Strings.format("corona_account_owner_header_desc", new String[] {role})
                        );
                        listInfos.add(header);
                    }

                    {
                        CoronaPath path = new CoronaPath(account.getFullName(), "");
                        listInfos.add(path);
                    }



                    // Each emission ends here, replacing any rows from an earlier account.
                    adapter.notifyDataSetChanged();
                });

        disposables.add(d);

        attachLayoutListeners();

        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onFirstLayoutPass(int width, int height)
    {
        super.onFirstLayoutPass(width, height);

        // Both layout callbacks recompute root for the new size, then apply it to the views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height)
    {
        super.onLayoutChange(width, height);

        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * A selectable row holding its display text and the id sent on tap.
     */
    private static class CoronaPath extends BaseListInfo
    {
        public String name;
        public String id;

        public CoronaPath(String nameIn, String idIn)
        {
            this.name = nameIn;
            this.id = idIn;
        }

        @Override
        public View createView(ViewGroup parent)
        {
            return new PABasicCell(parent.getContext());
        }

        @Override
        public void setupView(View view)
        {
            // Views of other types are left untouched.
            if (view instanceof PABasicCell)
            {
                PABasicCell baseCell = (PABasicCell) view;
                baseCell.setText(name);
            }
        }
    }

}
