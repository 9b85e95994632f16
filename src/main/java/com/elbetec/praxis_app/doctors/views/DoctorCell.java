/*
 * Fills a list cell for one practice: a white block with name, first address and an optional
 * bullet list of employees, plus, only in the kin variant, a second block with a right-aligned
 * "U0" marker. The constructor builds every view once, and setDoctor fills or hides them by
 * switching the Yoga display between FLEX and NONE. A reused cell must therefore get setDoctor for
 * each entry to drop the previous entry's content.
 */
package com.elbetec.praxis_app.doctors.views;

import common.Strings;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.yoga.YogaDisplay;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;

import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

import java.util.List;
import java.util.stream.Collectors;

public class DoctorCell extends CellWithMargin
{
    private TextView nameLbl;
    private TextView streetLbl;
    private TextView doctorList;
    private YLayout doctorListLo;
    private TextLayout urgencyLbl;
    private YLayout additionalServicesLo;

    public void setDoctor(DoctorShortInfo entry, boolean showDoctors)
    {
        nameLbl.setText(entry.name);
        streetLbl.setText(entry.getFirstAddress());

        // The list is shown only when requested and when there are at least two employees; with
        // one or none it stays hidden. Because showDoctors is checked first, employees is not read
        // when it is false.
        if(showDoctors && entry.employees.size() > 1)
        {
            // Each name gets a bullet and a space in front, e.g. ["A", "B"] becomes "• A" and "•
            // B", which are then joined by newlines.
            List<String> bulletPointList = entry.employees.stream().map(s -> "\u2022" + " "  + s).collect(Collectors.toList());

            this.doctorList.setText(String.join("\n", bulletPointList));
            this.doctorList.setVisibility(View.VISIBLE);
            this.doctorListLo.setDisplay(YogaDisplay.FLEX);
        }
        else
            this.doctorListLo.setDisplay(YogaDisplay.NONE);

        if(Strings.get("app_var").equals("kin"))
        {
            // urgencyLbl exists only in the kin variant, so this is guarded by the same check as
            // in the constructor; both branches set text and display so a reused cell never keeps
            // the previous marker.
            if(entry.u0)
            {
                urgencyLbl.setText2("U0");
                additionalServicesLo.setDisplay(YogaDisplay.FLEX);
            }
            else
            {
                urgencyLbl.setText2("");
                additionalServicesLo.setDisplay(YogaDisplay.NONE);
            }
        }
    }


    public void setDoctor(DoctorShortInfo entry)
    {
        this.setDoctor(entry, false);
    }

    public DoctorCell(Context ctx)
    {
        super(ctx);

        YLayout mainLo = new YLayout(ctx);
        contLo.appendChild(mainLo);
        mainLo.view.setBackgroundColor(Color.WHITE);

        // Created for every variant but attached to contLo, after mainLo, and filled only in the
        // kin variant.
        additionalServicesLo = new YLayout(ctx);

        if(Strings.get("app_var").equals("kin"))
        {
            contLo.appendChild(additionalServicesLo);
            additionalServicesLo.view.setBackgroundColor(Color.WHITE);

            urgencyLbl = new TextLayout(ctx);
            urgencyLbl.setText2("");
            urgencyLbl.applyStyles("label.darkColored");
            urgencyLbl.getTextView().setGravity(Gravity.RIGHT);
            additionalServicesLo.appendChild(new YLayout(urgencyLbl.view));
        }

        nameLbl = new TextView(ctx);
        StyleManager.getInstance().applyStyles(nameLbl, "label.header2.black");
        nameLbl.setText(".");
        mainLo.appendChild(new YLayout(nameLbl));

        streetLbl = new TextView(ctx);
        StyleManager.getInstance().applyStyles(streetLbl, "label.grayLabel");
        streetLbl.setText(".");
        mainLo.appendChild(new YLayout(streetLbl));

        doctorList = new TextView(ctx);
        StyleManager.getInstance().applyStyles(doctorList, "label.grayLabel");
        doctorListLo = new YLayout(doctorList);
        mainLo.appendChild(doctorListLo);
    }
}
