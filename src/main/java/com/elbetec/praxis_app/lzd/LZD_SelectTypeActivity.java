/*
 * Runs the first step of creating a logbook, where the user picks a type listed in the
 * lzd_allowed_manually_types string. When the last known account is ready, Next either creates the
 * logbook directly or opens LZD_SelectPatientActivity. It creates directly only for an account
 * with exactly one patient whose role is not "myself". When the patient step returns result 1,
 * this activity also returns 1 and finishes. selected_type is the shared selection: list taps set
 * it, the adapter checks the matching row on reload, and it survives recreation under
 * "selected_type".
 */
package com.elbetec.praxis_app.lzd;

import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.logbook.ui.LogbookTypeCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

public class LZD_SelectTypeActivity extends ToolbarActivity {

	/**
	 * Name of the chosen type, null until a row is tapped or saved state restores it.
	 */
	private String selected_type;

	/**
	 * One selectable type row, where name holds the type key and checked drives the cell's checked
	 * state.
	 */
	class LogbookTypeListinfo extends ListInfo {
		public Boolean checked = false;

		public LogbookTypeListinfo () {
			super();
			this.type = "logbook_type";
			this.icon = "\ue5ca";
		}

		@Override
		public View createView(ViewGroup parent) {
			return new LogbookTypeCell(parent.getContext());
		}

		@Override
		public void setupView(View view) {
			if (view instanceof LogbookTypeCell) {
				LogbookTypeCell cell = (LogbookTypeCell)view;
				// The label key is "lzd_type_" plus the type name, the same key used for a created
				// logbook's name.
				cell.setText(Strings.get("lzd_type_" + this.name));
				cell.setChecked(this.checked);
			}
		}
	}

	class LogbookTypesAdapter extends ListAdapter {

		/**
		 * Rebuilds all rows as a non-clickable header followed by one row per allowed type in
		 * string order. For example, types "a b" with selection "b" give header, a, and b checked.
		 */
		public void reload () {
			List<Item> items = new ArrayList<Item>();

			// header
			Item item = new Item();
			item.type = "header";
			item.name = "lzd_logbook_add_select_type";
			ListInfo info = new ListInfo();
			item.element = info;
			info.type = item.type;
			info.name = item.name;
			info.isClickable = false;
			items.add(item);

			String allowed_types = Strings.get("lzd_allowed_manually_types");
			String[] t_elements = allowed_types.split("\\s+");
			for (String type: t_elements) {
				LogbookTypeListinfo logbook = new LogbookTypeListinfo();
				logbook.name = type;
				if (LZD_SelectTypeActivity.this.getSelectedType() != null && LZD_SelectTypeActivity.this.getSelectedType().equals(type)) {
					logbook.checked = true;
				}
				items.add(new Item(logbook));
			}

			// Replacing flattenedItems and notifying makes the list redraw from the new rows.
			this.flattenedItems = items;
			this.notifyDataSetChanged();
		}

		/**
		 * Clears the flag on type rows only and does not notify, so callers notify after checking
		 * the new row.
		 */
		public void uncheckAll () {
			List<Item> items = this.flattenedItems;

			for (Item item: items) {
				if (item.element instanceof LogbookTypeListinfo) {
					((LogbookTypeListinfo)item.element).checked = false;
				}
			}
		}
	}

	private String getSelectedType () {
		return this.selected_type;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ToolbarActivity", "onresult in select type: " + requestCode + "::" + resultCode);
		// 31033 is the request code used to start LZD_SelectPatientActivity, and 1 is its result
		// after saving, so a created logbook closes this step with the same result.
		if (requestCode == 31033 && resultCode == 1) {
			this.setResult(1);
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restoring before the adapter's reload at the end of onCreate lets that reload check the
		// saved type.
		if (savedInstanceState != null) {
			String selected_type = savedInstanceState.getString("selected_type");
			if (selected_type != null) {
				this.selected_type = selected_type;
			}
		}

		this.toolbar.setTitle(Strings.get("lzd_service_name"));

		YToolbarTextButton next_button = new YToolbarTextButton(this);
		next_button.setCaption(Strings.get("next"));
		next_button.setOnClickListener(o -> {
			Log.d("ToolbarActivity", "next clicked");
			if (this.selected_type == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(Strings.get("lzd_error_type_not_selected"));
				builder.setPositiveButton(2131887104, null);
				if (!isFinishing()) {
					builder.show();
				}
			}
			else {
				AccountSource source = ServiceLocator.getInstance().get(AccountSource.class);
				Account account = source.lastKnownAccount;
				if (account.isReady) {
					// A single patient with a role other than "myself" skips the patient step. The
					// logbook is then built for that patient with the same name, metadata and sync
					// as the patient step would use.
					if (account.patients.size() == 1 && !account.role.equals("myself")) {
						String identifier = Logbook.generateUniqueId();

						Logbook logbook = new Logbook();
						logbook.uid = identifier;
						logbook.type = getSelectedType();
						logbook.setPatient(account.patients.get(0));
						logbook.name = Strings.get("lzd_type_" + logbook.type);
						logbook.metadata = "{}";
						logbook.saveLZD();

						// start sync
						LogbookSource logbooks = ServiceLocator.getInstance().get(LogbookSource.class);
						logbooks.scheduleSync(LogbookSource.Type.LOGBOOKS);

						setResult(1);
						this.finish();
					}
					else {
						// The patient activity checks this type against its own allowed list, and
						// its result returns through onActivityResult.
						Intent intent = new Intent(this, LZD_SelectPatientActivity.class);
						intent.putExtra("type", getSelectedType());
						this.startActivityForResult(intent, 31033);
					}
				}
			}
		});
		this.toolbar.addRightButton(next_button);

		LogbookTypesAdapter adapter = new LogbookTypesAdapter();

		ListView listView = new ListView(this);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new StateListDrawable());
		// A tap stores the type name and moves the check to that row; taps on other views, such as
		// the header, are ignored.
		listView.setOnItemClickListener((view, s, position, id) -> {
			if (s instanceof LogbookTypeCell) {
				LogbookTypeListinfo info = (LogbookTypeListinfo) adapter.getListItem(position);
				Log.d("ToolbarActivity", "got logbook type: " + info.name);
				this.selected_type = info.name;
				adapter.uncheckAll();
				info.checked = true;
				adapter.notifyDataSetChanged();
			}
		});

		YLayout list_layout = new YLayout(listView);
		list_layout.setFlex(1f);
		this.root.appendChild(list_layout);
		listView.setAdapter(adapter);
		// Reload runs after the adapter is attached and after selected_type is restored, so the
		// saved row shows as checked.
		adapter.reload();

		this.attachLayoutListeners();
		this.addContentView(this.root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onFirstLayoutPass(int width, int height) {
		super.onFirstLayoutPass(width, height);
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
		// Only the field is restored here, and the rows read it on their next reload.
		if (savedState != null) {
			String selected_type = savedState.getString("selected_type");
			if (selected_type != null) {
				this.selected_type = selected_type;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Only a non-null selection is written, which matches the null checks on restore.
		if (this.selected_type != null) {
			savedInstanceState.putString("selected_type", this.selected_type);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

}
