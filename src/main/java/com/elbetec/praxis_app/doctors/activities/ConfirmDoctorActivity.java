/*
 * Shows the doctor picked in an earlier step, taken from RegisterDispatcher's "selected_doctor"
 * value, as a list with headers for the doctor, colleagues and employees, and acts on the
 * toolbar's next button. While not logged in, next moves on to the next registration step. When
 * logged in, it saves the change through AccountSource and wipes local message, chat and therapy
 * data unless the new doctor belongs to the same non-empty practice as the previous one. The
 * activity finishes at once when no doctor was selected.
 */
package com.elbetec.praxis_app.doctors.activities;

import common.ActionContext;
import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.ListInfoColleague;
import com.elbetec.praxis_app.doctors.ListInfoDoctor;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ConfirmDoctorActivity extends ToolbarActivity
{
	/**
	 * Set from the login state in onCreate; chooses between continuing registration and saving a
	 * doctor change.
	 */
	boolean inUpdateMode = false;
	ProgressDialog dialog;
	DoctorShortInfo chosenDoctor;

	private ListView listView;
	private ListAdapter adapter;

	private static final String TAG = "doc:";
	/**
	 * Filled only in update mode when the account already has a doctor; left null otherwise, which
	 * makes next do a full change.
	 */
	Doctor previousDoctor;

	/**
	 * Forwarded unchanged to the next registration step's intent.
	 */
	String gruppe;

	/**
	 * Rebuilds all rows: a header, the doctor cell, then an optional colleague header and rows,
	 * then an optional employee header and rows.
	 */
	private void load()
	{
		List<ListInfo> items = new ArrayList<>();

		HeaderListinfo header = new HeaderListinfo();


		Log.d("employeeNumber", String.valueOf(chosenDoctor.employees.size()));

		// The header names the practice when employees exist. For example, a doctor with 1
		// colleague and 2 employees yields 7 items: header, doctor, colleague header, colleague,
		// employee header and two employees.
		if(chosenDoctor== null || chosenDoctor.employees.size()== 0){
			header.name = Strings.get("chosen_doctor_text");
		}else{
			header.name = Strings.get("chosen_practice_text");
		}

		items.add(header);


		if(this.chosenDoctor != null) {
			items.add(new ListInfoDoctor(this.chosenDoctor));

			if(this.chosenDoctor.colleagues.size() != 0) {

			HeaderListinfo header2= new HeaderListinfo();
				header2.name =  Strings.get("chosen_doctor_colleagues");
						items.add(header2);

					for(Colleague c : this.chosenDoctor.colleagues) {
						items.add(new ListInfoColleague(c));
					}
			}

			if(this.chosenDoctor.employees.size() != 0)
						{
						HeaderListinfo header3= new HeaderListinfo();
			header3.name =  Strings.get("chosen_practice_employees");
			items.add(header3);

			for(String e : this.chosenDoctor.employees) {
						// Employees are wrapped as Colleague objects holding only a name so they
						// reuse ColleagueCell.
						Colleague c = new Colleague();
							c.name = e;
							items.add(new ListInfoColleague((c)));
						}
				}
		}
		// Replaces the adapter's items and redraws the list.
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}


	/**
	 * Shows a progress dialog and runs the change request on the io scheduler. On the main thread,
	 * success dismisses the dialog, reloads the therapy feed, reports RESULT_OK and finishes; any
	 * other status shows the returned message in an alert whose OK button finishes the activity.
	 */
	void changeDoctor(final boolean hardMode){
		dialog= ProgressDialog.show(this, "", Strings.get("progress_dialog_save_doctor") );
		Disposable disposable = ServiceLocator.getInstance().get(AccountSource.class)
				.changeDoctor(chosenDoctor)
				.subscribeOn(Schedulers.io())
				.doOnNext(result -> {
					// Runs on the scheduler passed to subscribeOn, before results reach the handler below.
					// The crypto service is cleared and hardMode cleanup runs only on success.
					if(result.status == ActionContext.ResultStatus.SUCCESS) {

						ServiceLocator.getInstance().get(CryptoService.class).clear();

					}

					if(hardMode && result.status == ActionContext.ResultStatus.SUCCESS)
					{
						ServiceLocator.getInstance().get(MessageSource.class).clean();
						ServiceLocator.getInstance().get(ChatService.class).clean();
						ServiceLocator.getInstance().get(TherapyFeed.class).clean();
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(result -> {
					if(result.status == ActionContext.ResultStatus.SUCCESS) {

						if(dialog != null && dialog.isShowing())
						{
							dialog.dismiss();
						}

						// Runs after any hardMode cleanup in doOnNext, so the feed reloads after
						// its old data is cleaned.
						ServiceLocator.getInstance().get(TherapyFeed.class).reload();

						setResult(RESULT_OK);
						finish();

					}else{

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(result.message);
						builder.setPositiveButton(R.string.dialog_ok, (builderInterface, i) -> finish());

						builder.show();
					}

				});

		// The subscription is kept in the inherited disposables collection.
		disposables.add(disposable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		toolbar.setTitle(Strings.get("activity_chosen_doctor_label"));

		YToolbarTextButton nextBtn = new YToolbarTextButton(this);
		nextBtn.setCaption(Strings.get("next"));
		toolbar.addRightButton(nextBtn);

		nextBtn.setOnClickListener(v -> {

			// Set before branching, so a later finish reports success instead of the
			// RESULT_CANCELED set in onCreate.
			setResult(RESULT_OK);

			if(!inUpdateMode)
			{
				// The next screen is chosen from the "current_step" extra this activity was
				// started with.
				Intent nextStepIntent = RegisterDispatcher.getInstance().activityForNextStep(ConfirmDoctorActivity.this, getIntent().getStringExtra("current_step"));
				nextStepIntent.putExtra("GRUPPE", gruppe);
				ConfirmDoctorActivity.this.startActivity(nextStepIntent);
			} else
			{
				if(previousDoctor != null && previousDoctor.praxis_id != null)
				{
					Log.d(TAG, "got previous doctor");
					// Picking the doctor already on the account only shows a message; nothing is
					// saved.
					if(previousDoctor.ID.equals(chosenDoctor.id)) {
						new AlertDialog.Builder(ConfirmDoctorActivity.this)
								.setMessage(R.string.doctor_already_chosen)
								.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {

								})
								.show();
						return;
					}

					// A shared but empty praxis_id does not count as the same practice. For
					// example, previous "" and chosen "" take the confirm dialog and a full
					// change.
					if(previousDoctor.praxis_id.equals(chosenDoctor.praxis_id) && !previousDoctor.praxis_id.equals(""))
					{
						// don't clear the database, just change the doctor id
						changeDoctor(false);
					}
					else
					{
						// Abfrage anzeigen: Achtung, alle bestehenden Daten
						// werden gelöscht.
						new AlertDialog.Builder(ConfirmDoctorActivity.this)
								.setMessage(R.string.doctor_changed)
								.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
									changeDoctor(true);
								})
								.setNegativeButton(R.string.dialog_cancel, null)
								.show();
					}
				}
				else
				{
					// Without a known previous doctor or practice id, the full change runs without
					// asking.
					changeDoctor(true);
				}
			}
		});

		gruppe = getIntent().getStringExtra("GRUPPE");

		// Default result, so leaving without pressing next reports a cancel.
		setResult(RESULT_CANCELED);

		inUpdateMode = AccountInfo.getInstance().isLoggedIn();
		Log.d(TAG, "in update mode: " + inUpdateMode);
		Account lastKnownAccount = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;

		if(inUpdateMode && lastKnownAccount.doctor != null)
		{
			previousDoctor = lastKnownAccount.doctor;
		}

		if(!inUpdateMode)
		{
			ServiceLocator.getInstance().get(FirebaseService.class).logEvent("confirm_doctor");
		}

		// Set by an earlier step; when absent, the activity finishes before any views are built.
		chosenDoctor = (DoctorShortInfo) RegisterDispatcher.getInstance().getValue("selected_doctor");

		if(chosenDoctor == null){
			finish();
			return;
		}

		listView = new ListView(this);
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		// Dividers are removed and an empty selector is set, so rows show no press highlight.
		listView.setSelector(new StateListDrawable());

		YLayout contentContainer = new YLayout(listView);
		root.appendChild(contentContainer);
		// Flex 1 lets the list fill the root's remaining height.
		contentContainer.setFlex(1);

		adapter = new ListAdapter();
		listView.setAdapter(adapter);

		// Needs the adapter attached first, since load writes its items into it.
		load();

		attachLayoutListeners();

		addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onFirstLayoutPass(int width, int height)
	{
		super.onFirstLayoutPass(width, height);
		// Recomputes the root layout for the given size and applies it to the views, here and
		// again on every later size change.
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
}
