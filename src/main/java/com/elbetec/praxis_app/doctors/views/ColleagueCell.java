/*
 * Shows one colleague's name as a single styled text line inside the inherited cell container. The
 * constructor builds the label once and setDoctor only replaces its text, so a cell can be reused
 * for different entries.
 */
package com.elbetec.praxis_app.doctors.views;

import android.content.Context;
import android.widget.TextView;

import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.YLayout;

public class ColleagueCell extends CellWithMargin
{
    private TextView colleaugeLbl;

    public ColleagueCell(Context ctx)
    {
        super(ctx);

        colleaugeLbl = new TextView(ctx);
        StyleManager.getInstance().applyStyles(colleaugeLbl, ".colleague.black");
        colleaugeLbl.setText(".");

        YLayout colleagueLo = new YLayout(colleaugeLbl);
        contLo.appendChild(colleagueLo);
    }


    public void setDoctor(Colleague entry)
    {
        colleaugeLbl.setText(entry.name);
    }
}
