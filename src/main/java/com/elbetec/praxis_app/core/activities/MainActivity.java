/*
 * Acts as a routing entry point. onCreate builds a centred title and description with no toolbar,
 * and onResume immediately starts either LaunchActivityII or TabActivity, depending on whether
 * AccountInfo reports a logged-in user, then finishes. Because onResume follows onCreate, the
 * built screen is visible at most briefly before the target replaces it.
 */
package com.elbetec.praxis_app.core.activities;

import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.account.AccountInfo;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

public class MainActivity extends ToolbarActivity {

  @Override
  protected void handleErrorCodes() {
    Log.d(TAG, "Do nothing");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // The toolbar is removed from the Yoga layout by setting its display to NONE, so it takes up
    // no space.
    toolbar.setDisplay(YogaDisplay.NONE);

    YLayout vlayout = new YLayout();
    // flex 1 lets the column fill root, and JustifyContent CENTER centres the texts vertically.
    // The 90dp bottom margin on the description lifts the block above the exact centre.
    vlayout.setFlex(1f);
    vlayout.setFlexDirection(YogaFlexDirection.COLUMN);
    vlayout.setAlignItems(YogaAlign.CENTER);
    vlayout.setJustifyContent(YogaJustify.CENTER);
    vlayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
    vlayout.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));
    root.appendChild(vlayout);

    TextLayout textLayout1 = new TextLayout(this);
    textLayout1.applyStyles("label.appTitle");
    textLayout1.setText2(Strings.get("app_name"));
    vlayout.appendChild(textLayout1);

    TextLayout textLayout2 = new TextLayout(this);
    textLayout2.applyStyles("label.darkColored.centered");
    textLayout2.setText2(Strings.get("start_title_description"));
    textLayout2.setMargin(YogaEdge.TOP, LayoutDimens.dp(10));
    textLayout2.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(90));
    vlayout.appendChild(textLayout2);

    attachLayoutListeners();
    addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }


  @Override
  protected void onFirstLayoutPass(int w, int h) {
    super.onFirstLayoutPass(w, h);
    root.calculateLayout(w, h);
    root.apply();
  }

  @Override
  protected void onLayoutChange(int w, int h) {
    super.onLayoutChange(w, h);
    root.calculateLayout(w, h);
    root.apply();
  }

  @Override
  public void onResume() {
    super.onResume();

    Intent tabActivityIntent;
    // Logged-out users go to the launch screen, and everyone else goes to the tab screen.
    if (!AccountInfo.getInstance().isLoggedIn()) {
      tabActivityIntent = new Intent(MainActivity.this, LaunchActivityII.class);
    } else {
      tabActivityIntent = new Intent(MainActivity.this, TabActivity.class);
    }
    // CLEAR_TOP removes activities stacked above an existing instance of the target in the task,
    // and SINGLE_TOP reuses that instance when it is already on top instead of creating a new one.
    tabActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(tabActivityIntent);
    // Finishing removes this router from the back stack, so Back from the target does not land
    // here and route again.
    finish();
  }

}
