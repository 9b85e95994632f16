/*
 * Shows HTML in a WebView, from one of two sources. With VIEW_URL, it assembles the page from the
 * stored mainTemplate.html and the content file named by the key. With VIEW_TEXT, it shows the
 * passed HTML directly. Without either extra, or with a null VIEW_TEXT value, it shows a toast and
 * finishes. A WebViewClient sends http and https links to an external viewer, logging each one
 * through FirebaseService, and turns mailto links into an email chooser; every other URL loads
 * inside the WebView. If the WebView cannot be constructed, a non-cancelable dialog appears whose
 * button finishes the activity.
 */
package com.elbetec.praxis_app.core.activities;

import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.YLayout;

public class TextViewActivity extends ToolbarActivity {

  static final String TAG = "TextViewActivity";
  /**
   * When an intent carries both extras, VIEW_URL wins because it is checked first.
   */
  public static final String VIEW_TEXT = "view_text";
  public static final String VIEW_URL = "view_url";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    toolbar.setTitle(Strings.get("app_name"));

    // An optional "title" extra replaces the app_name title that was set just before.
    String title = getIntent().getStringExtra("title");
    if (title != null) {  toolbar.setTitle(title); }

    final WebView wv;
    // Any exception from the WebView constructor leads to the dialog. The early return skips
    // building the layout and adding the content view, so only the dialog is shown, and its only
    // button finishes the activity.
    try{
      wv = new WebView(this);
    } catch (Exception e){
      new AlertDialog.Builder(this)
        .setTitle("Fehler bei der Webansicht")
        .setMessage("Bitte versuchen Sie es erneut. Möglicherweise müssen Sie Ihr Gerät/ Chrome/ Android System Webview aktualisieren, anschließend Ihr Gerät und die App neu starten.")
        .setPositiveButton(Strings.get("ok"), (DialogInterface dialog, int which) -> finish())
        .setCancelable(false)
        .show();
      return;
    }

    YLayout layout = new YLayout(wv);
    layout.setFlex(1f);
    root.appendChild(layout);

    wv.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Returning true tells the WebView the app handled the URL, so the page stays where it is.
        // The false at the end lets the WebView load the URL itself.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
          Log.d(TAG, "got url: " + url);
          ServiceLocator.getInstance().get(FirebaseService.class).logEvent("external_link", "message", url);
          view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          return true;

        } else if (url != null && url.startsWith("mailto:")) {
          // Only the first "mailto:" prefix is stripped. The rest is used both as the
          // scheme-specific part of the sendto URI and as the EXTRA_EMAIL recipient.
          String email = url.replaceFirst("mailto:", "");
          Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
          emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
          startActivity(Intent.createChooser(emailIntent, Strings.get("send_email")));
          return true;

        }
        return false;
      }
    });

    Bundle extras = getIntent().getExtras();
    if ( extras != null && extras.containsKey(VIEW_URL) ) {
      String view_url = getIntent().getExtras().getString(VIEW_URL);
      String globalTemplate = PreferenceStore.readText("mainTemplate.html");
      String contentTemplate = PreferenceStore.readText(view_url + ".html");
      // If the content file is missing, the template is still shown, with its #text# placeholder
      // left as it is.
      if (globalTemplate != null && contentTemplate != null) {
        globalTemplate = globalTemplate.replace("#text#", contentTemplate);
      }
      if (globalTemplate != null) {
        // String.replace swaps every occurrence of each placeholder. If reading the version name
        // throws NameNotFoundException, only #app_var# has been replaced, and #version#, #date#
        // and #ostype# stay in the page as literal text.
        try {
          globalTemplate = globalTemplate.replace("#app_var#", Strings.get("app_var"));
          globalTemplate = globalTemplate.replace("#version#", Utils.getAppVersionName(this.getApplicationContext()));
          globalTemplate = globalTemplate.replace("#date#", Strings.get("last_update_date"));
          globalTemplate = globalTemplate.replace("#ostype#", "android");

        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // With a null base URL the HTML is loaded from data, so relative resource paths in the
        // template have no origin to resolve against.
        wv.loadDataWithBaseURL(null, globalTemplate, "text/html", "UTF-8", null);
      } else {

        // Without the global template nothing is loaded, and the activity stays open with an empty
        // view rather than finishing.
        Log.d(TAG, "Global text template not found");
      }

    } else if ( extras != null && extras.containsKey(VIEW_TEXT) ) {
      // Plain Text
      String textToDisplay = extras.getString(VIEW_TEXT);
      // A VIEW_TEXT extra that is present but null ends the activity with a toast, the same way as
      // having no extras at all.
      if ( textToDisplay != null ) {
        wv.loadDataWithBaseURL(null, textToDisplay, "text/html", "UTF-8", null);
      } else {
        Toast.makeText(this, "Versuchen Sie es später erneut", Toast.LENGTH_LONG).show();
        finish();
      }
    } else {
      Log.d(TAG, "No extras provided.");
      Toast.makeText(this, "Versuchen Sie es später erneut", Toast.LENGTH_LONG).show();
      finish();
    }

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
}
