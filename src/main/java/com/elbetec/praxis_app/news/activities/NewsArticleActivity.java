/*
 * Shows one stored news article full-screen in a WebView. onCreate reads the news_id extra, loads
 * the matching NewsItem and renders its template-filled HTML, while link taps go to external apps.
 * The WebView sits in a flexible YLayout appended to the root inherited from ToolbarActivity. Both
 * layout callbacks recompute and apply that tree whenever a size is reported. If the item cannot
 * be loaded or the WebView cannot be created, the activity finishes instead of showing an empty
 * page.
 */
package com.elbetec.praxis_app.news.activities;

import common.ServiceLocator;
import common.Strings;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.news.model.NewsItem;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.layout.YLayout;

public class NewsArticleActivity extends ToolbarActivity {

  private NewsItem entry = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    toolbar.setTitle(Strings.get("activity_news_label"));
    FirebaseService firebase = ServiceLocator.getInstance().get(FirebaseService.class);
    firebase.logEvent("Article_view");
    try {
      // A null extras Bundle throws here, and the null check below turns an unknown id into an
      // exception too, so every lookup failure ends in the same toast and finish().
      Long id = getIntent().getExtras().getLong("news_id");
      entry = DBHolder.getInstance().getDefSession().getNewsItemDao().load(id);
      if (entry == null) throw new IllegalStateException();
    } catch (Exception ex) {
      Toast.makeText(this, "Artikel ist momentan nicht verfügbar", Toast.LENGTH_LONG).show();
      finish();
      // finish() does not stop onCreate, so without this return the code below would run with a
      // null entry.
      return;
    }

    WebView webView;
    try {
      // Creating a WebView can throw when the system WebView component is unusable. The dialog
      // cannot be cancelled, so OK, which finishes the activity, is the only way out.
      webView = new WebView(this);
    } catch (Exception ex) {
      new AlertDialog.Builder(this)
          .setTitle("Fehler bei der Webansicht")
          .setMessage(
              "Bitte versuchen Sie es erneut. " +
                  "Möglicherweise müssen Sie Ihr Gerät/ Chrome/ Android System Webview aktualisieren, " +
                  "anschließend Ihr Gerät und die App neu starten."
          )
          .setPositiveButton(Strings.get("ok"), (dialogInterface, i) -> {
            finish();
          })
          .setCancelable(false)
      .show();
      return;
    }
    YLayout webViewYLayout = new YLayout(webView);
    webViewYLayout.setFlex(1.0F);
    root.appendChild(webViewYLayout);

    webView.loadDataWithBaseURL(null, entry.getFormattedText(), "text/html", "utf-8", null);
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A valid URL goes to the system ACTION_VIEW handler, and returning true keeps the WebView
        // from navigating itself. Anything else returns false and loads inside the WebView.
        if (URLUtil.isValidUrl(url)) {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(i);
          return true;
        }
        return false;
      }
    });

    // QUESTION: Why do I have to add the YLayout to the Activity?
    // Is this as expected?
    attachLayoutListeners();
    // root.view is added only after the tree is complete, at match-parent size, so the layout
    // passes report the full available width and height.
    addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Both callbacks rerun calculateLayout on the whole tree and then apply it, so the WebView's
   * size follows every reported width and height.
   */
  @Override protected void onFirstLayoutPass(int width, int height) {
    super.onFirstLayoutPass(width, height);
    root.calculateLayout(width, height);
    root.apply();
  }

  @Override protected void onLayoutChange(int width, int height) {
    super.onLayoutChange(width, height);
    root.calculateLayout(width, height);
    root.apply();
  }

}
