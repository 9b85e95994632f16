/*
 * List row for one Colleague: createView builds a fresh ColleagueCell from the parent's context,
 * and setupView hands it the stored colleague, leaving views of any other type untouched.
 */
package com.elbetec.praxis_app.doctors;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.doctors.views.ColleagueCell;

public class ListInfoColleague extends ListInfo {

	private Colleague colleague;

	public ListInfoColleague(Colleague colleague)
	{
		super();
		this.colleague = colleague;
	}

	@Override
	public View createView(ViewGroup parent) {
		return new ColleagueCell(parent.getContext());
	}

	@Override
	public void setupView(View view) {
		if(view instanceof ColleagueCell) {
			((ColleagueCell) view).setDoctor(colleague);
		}
	}
}
