/*
 * Activity that only defers to TextViewActivity's onCreate and adds no behaviour of its own.
 */
package com.elbetec.praxis_app.studies.controller;

import android.os.Bundle;

import com.elbetec.praxis_app.core.activities.TextViewActivity;

public class FormInfoController extends TextViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
