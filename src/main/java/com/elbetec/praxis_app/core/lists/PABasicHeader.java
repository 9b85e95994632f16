/*
 * Header row built on BaseHeaderListInfo that renders with the app's own PABasicHeaderCell,
 * passing title and label to the base constructor.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

import headers.BaseHeaderListInfo;

import com.elbetec.praxis_app.ui.PABasicHeaderCell;

import de.elbetec.libs.common.list.views.BasicHeaderCell;

public class PABasicHeader extends BaseHeaderListInfo {

    public PABasicHeader(String title, String label) {
        super(title, label);
    }

    @Override
    public View createView(ViewGroup root) {
        BasicHeaderCell v = new PABasicHeaderCell(root.getContext());
        return v;
    }

    @Override
    public void setupView(View view) {
        // Binds the inherited centered flag, name and subtitle; other view classes are ignored.
        if (view instanceof PABasicHeaderCell) {
            PABasicHeaderCell el = ((PABasicHeaderCell) view);
            el.alignCenter(centered);
            el.setTexts(name, subtitle);
        }

    }
}
