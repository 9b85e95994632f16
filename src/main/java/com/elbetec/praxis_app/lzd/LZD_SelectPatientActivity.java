/*
 * Lets the user pick one patient for a new logbook of the type given in the launching intent, then
 * saves that logbook and schedules a logbook sync. onCreate first rejects any type not listed in
 * the lzd_allowed_types string. It then builds a toolbar Next button and a patient list filled
 * from the last ready account. The adapter's selected_patient is the shared selection: list taps
 * set it, Next reads it, and the save and restore callbacks carry its ID across recreation under
 * "patient_id". Result code 1 tells the caller that a logbook was created.
 */
package com.elbetec.praxis_app.lzd;

import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;
import com.elbetec.praxis_app.core.views.cell.PatientCell;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;

public class LZD_SelectPatientActivity extends ToolbarActivity {
	private static final String TAG = "Logbooks";
	/**
	 * Holds the account subscription made in onCreate.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();
	private PatientsAdapter adapter = new PatientsAdapter();

	/**
	 * Logbook type read from the intent extra "type"; onCreate finishes the activity unless it is
	 * one of the allowed types.
	 */
	private String type;

	/**
	 * Reapplies a saved selection by patient ID; it does nothing when there is no bundle or no
	 * saved ID, as on a first launch.
	 */
	private void restoreState (Bundle savedState) {
		if (savedState != null) {
			String selected_id = savedState.getString("patient_id");
			if (selected_id != null) {
				this.adapter.selectPatientById(selected_id);
				this.adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.type = this.getIntent().getStringExtra("type");

		String allowed_types = Strings.get("lzd_allowed_types");
		// The allowed list is whitespace separated, so "a b" gives ["a", "b"]; split never yields
		// null elements, so a missing type extra is never contained and the activity finishes.
		String[] t_elements = allowed_types.split("\\s+");
		if (!Arrays.asList(t_elements).contains(this.type)) {
			finish();
			return;
		}

		this.restoreState(savedInstanceState);
		this.toolbar.setTitle(Strings.get("lzd_service_name"));
		YToolbarTextButton next_button = new YToolbarTextButton(this);
		next_button.setCaption(Strings.get("next"));
		this.toolbar.addRightButton(next_button);
		next_button.setOnClickListener(o -> {
			// Without a selection, Next only shows an alert, and it is not shown on an activity
			// that is already finishing.
			if (this.adapter.selected_patient == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(Strings.get("lzd_error_patient_not_selected"));
				builder.setPositiveButton(2131887104, null);
				if (!isFinishing()) {
					builder.show();
				}
			}
			else {
				String identifier = Logbook.generateUniqueId();

				Logbook logbook = new Logbook();
				logbook.uid = identifier;
				logbook.type = this.type;
				logbook.patient_id = this.adapter.selected_patient.ID;
				// The display name is read from a string keyed by type, e.g. type "x" reads
				// "lzd_type_x"; metadata starts as an empty JSON object.
				logbook.name = Strings.get("lzd_type_" + logbook.type);
				logbook.metadata = "{}";
				logbook.saveLZD();

				// start sync
				LogbookSource logbooks = ServiceLocator.getInstance().get(LogbookSource.class);
				logbooks.scheduleSync(LogbookSource.Type.LOGBOOKS);

				// Result 1 is what LZD_SelectTypeActivity waits for to close itself as well.
				setResult(1);
				this.finish();
			}
		});

		ListView listView = new ListView(this);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new StateListDrawable());
		listView.setOnItemClickListener((view, s, position, id) -> {
			// Only taps on patient cells change the selection; other row views are ignored.
			if (s instanceof PatientCell) {
				PatientsAdapter.PatientListinfo info = (PatientsAdapter.PatientListinfo) this.adapter.getListItem(position);
				// Unchecking all rows first keeps at most one patient checked, and setting both
				// the row flag and selected_patient keeps the list and Next in agreement.
				this.adapter.uncheckAll();
				this.adapter.selected_patient = info.patient;
				Log.d(TAG, "click. selected patient: " + this.adapter.selected_patient.getFullName());
				info.checked = true;
				this.adapter.notifyDataSetChanged();
			}
		});

		YLayout list_layout = new YLayout(listView);
		list_layout.setFlex(1f);
		this.root.appendChild(list_layout);
		listView.setAdapter(this.adapter);

		// load account
		AccountSource accounts = ServiceLocator.getInstance().get(AccountSource.class);
		// Each account emission replaces the list with that account's patients; errors and
		// completion are ignored.
		Disposable pd = accounts.getLastReadyAccount().subscribe(data -> {
			this.adapter.reload(data.patients);
		}, throwable -> {

		}, () -> {

		});
		this.disposables.add(pd);
		this.attachLayoutListeners();
		this.addContentView(this.root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onFirstLayoutPass(int width, int height) {
		super.onFirstLayoutPass(width, height);
		// The root layout is computed for the measured size and then applied to the views.
		this.root.calculateLayout(width, height);
		this.root.apply();
	}

	@Override
	protected void onLayoutChange(int width, int height) {
		super.onLayoutChange(width, height);
		this.root.calculateLayout(width, height);
		this.root.apply();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		this.restoreState(savedState);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the patient ID is stored; restoreState looks the patient up in the adapter again.
		if (this.adapter.selected_patient != null) {
			savedInstanceState.putString("patient_id", this.adapter.selected_patient.ID);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

}
