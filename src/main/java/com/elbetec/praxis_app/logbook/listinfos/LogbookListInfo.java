/*
 * Describes the list row for one logbook. The instance initializer sets the row type and marks it
 * long-clickable. setupView fills an ItemCell with name as text, patient_name in the date slot, a
 * trailing arrow and the icon.
 */
package com.elbetec.praxis_app.logbook.listinfos;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ItemCell;

public class LogbookListInfo extends ListInfo {

  public String patient_name;

  {
    type = "logbook";
    isLongClickable = true;
  }

  public LogbookListInfo() {
  }

  @Override
  public View createView(ViewGroup parent) {
    return new ItemCell(parent.getContext());
  }

  @Override
  public void setupView(View view) {
    if (view instanceof ItemCell) {
      ItemCell itemCellWithImage = (ItemCell) view;
      itemCellWithImage.setText(name);
      // patient_name has no default and goes to setDate exactly as the caller set it.
      itemCellWithImage.setDate(patient_name);
      itemCellWithImage.setArrow(true);
      itemCellWithImage.setIcon(icon);
    }
  }

}
