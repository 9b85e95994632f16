/*
 * Describes the list row for the add-logbook entry. createView builds an AddLogbookCell, and
 * setupView fills it with the localized string looked up by name and a fixed icon glyph.
 */
package com.elbetec.praxis_app.logbook.listinfos;

import common.Strings;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.ui.AddLogbookCell;

public class AddLogbookListInfo extends ListInfo {
  public AddLogbookListInfo() {
    type = "add_logbook";
  }

  @Override
  public View createView(ViewGroup parent) {
    return new AddLogbookCell(parent.getContext());
  }

  @Override
  public void setupView(View view) {
    // Views of any other class are left untouched, so a recycled view of the wrong kind simply
    // keeps its old content.
    if (view instanceof AddLogbookCell) {
      AddLogbookCell itemCellWithImage = (AddLogbookCell) view;
      itemCellWithImage.setText(Strings.get(name));
      itemCellWithImage.setIcon("\ue148");
    }
  }
}
