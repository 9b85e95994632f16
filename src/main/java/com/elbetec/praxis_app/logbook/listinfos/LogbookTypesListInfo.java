/*
 * Describes the list row for picking a logbook type. A LogbookTypeCell shows a localized label and
 * a check mark taken from checked, which starts false.
 */
package com.elbetec.praxis_app.logbook.listinfos;

import common.Strings;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.ui.LogbookTypeCell;

public class LogbookTypesListInfo extends ListInfo {

  public Boolean checked = false;

  {
    type = "logbook_type";
  }

  public LogbookTypesListInfo() {
  }

  @Override
  public View createView(ViewGroup parent) {
    return new LogbookTypeCell(parent.getContext());
  }

  @Override
  public void setupView(View view) {
    if (view instanceof LogbookTypeCell) {
      LogbookTypeCell itemCellWithImage = (LogbookTypeCell) view;
      // The lookup key is name plus a fixed suffix, so name "abc" is looked up as
      // "abc_logbook_type".
      itemCellWithImage.setText(Strings.get(name + "_logbook_type"));

      itemCellWithImage.setChecked(checked);
    }
  }

}
