/*
 * List row for one DoctorShortInfo: createView builds a fresh DoctorCell from the parent's
 * context, and setupView passes the stored doctor only to DoctorCell views.
 */
package com.elbetec.praxis_app.doctors;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.doctors.views.DoctorCell;

public class ListInfoDoctor extends ListInfo {

	private DoctorShortInfo chosenDoctor;


	public ListInfoDoctor(DoctorShortInfo chosenDoctor)
	{
		super();
		this.chosenDoctor = chosenDoctor;
	}

	@Override
	public View createView(ViewGroup parent) {
		return new DoctorCell(parent.getContext());
	}

	@Override
	public void setupView(View view) {
		if(view instanceof DoctorCell) {
			((DoctorCell) view).setDoctor(chosenDoctor);
		}
	}
}
