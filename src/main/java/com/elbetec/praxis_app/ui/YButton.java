package com.elbetec.praxis_app.ui;

import android.content.Context;

import d.a.a.c.h_2;
import d.a.a.c.n;

public class YButton extends n {

    public YButton(Context context) {
        // The layout and its button reference each other; getButton casts the stored view back to
        // h_2.
        h_2 btn = new h_2(context);
        view = btn;
        btn.layout = this;
    }

    public h_2 getButton() {
        return (h_2)this.view;
    }

    public YButton(h_2 button) {
        view = button;
        button.layout = this;
        // Unlike the context constructor, an existing button is told it was attached.
        button.onAttachToLayout();
    }
}
