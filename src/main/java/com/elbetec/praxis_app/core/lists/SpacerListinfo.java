/*
 * Blank spacer row whose height is passed to a SpacerCell when its view is created.
 */
package com.elbetec.praxis_app.core.lists;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ui.SpacerCell;

public class SpacerListinfo extends ListInfo {

    /**
     * Default height when the no-arg constructor is used.
     */
    public float height = 10;

    public SpacerListinfo() {
       super();
    }

    public SpacerListinfo(float height) {
        this();
        this.height = height;
    }

    @Override
    public View createView(ViewGroup root) {
        return new SpacerCell(root.getContext(), height);
    }

    @Override
    public void setupView(View view) {
        // Nothing to bind after creation.
        return;
    }

}
