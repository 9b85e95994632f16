/*
 * Non-clickable subheader row whose name is shown through a SubheaderCell.
 */
package com.elbetec.praxis_app.core.lists;

import common.Strings;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ui.SubheaderCell;

public class ListInfoSubheader extends ListInfo {

    public ListInfoSubheader() {
        super();
        this.type = "subheader";
        isClickable = false;
    }

    @Override
    public View createView(ViewGroup root) {
        return new SubheaderCell(root.getContext());
    }


    @Override
    public void setupView(View view) {
        // Other view classes are left untouched.
        if (view instanceof SubheaderCell) {
            String title = Strings.get(this.name);
            // A lookup returning an empty string shows the raw name instead.
            if (title.isEmpty()) title = this.name;
            ((SubheaderCell)view).setText(title);
        }

    }

}
