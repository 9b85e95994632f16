/*
 * Builds a flexible content area on ToolbarActivity's root, with a bottom row of one button per
 * tag, and recomputes and applies root's layout whenever the base class reports a size. TAGS,
 * ICONS, iconLbls and captionLbls are matched by index, so entry i of each belongs to the same
 * tab. Every switch, from a button or from onCreate, goes through showPage. showPage swaps the
 * fragment only for a new tag but restyles all buttons and the title each time. The keystore
 * subscription sits in disposables and lasts until the screen is destroyed.
 */
package com.elbetec.praxis_app.core.activities;

import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.elbetec.praxis_app.messages.fragments.MyMessagesFragment;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.utils.KeystoreService;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen after login: the pages home, messages and services, switched by the buttons of the
 * bottom bar. A switch replaces the shown page by a new one under its tag, and the toolbar shows
 * the page's title "tab_" + tag. The screen opens on the home page, or on the page it showed
 * before it was recreated. A security key just created, or missing, opens its popup.
 */
public class TabActivity extends ToolbarActivity {

    /**
     * The order sets the button order, and TAGS[0] is the start page. Each tag is also the
     * fragment tag, the suffix of its text key and a case that newPage matches.
     */
    private static final String[] TAGS = {"home", "messages", "services"};
    /**
     * Needs at least as many entries as TAGS; index i is the icon of TAGS[i].
     */
    private static final String[] ICONS = {"\ue88a", "\ue158", "\ue5c3"};

    private final List<TextLayout> iconLbls = new ArrayList<>();
    private final List<TextLayout> captionLbls = new ArrayList<>();
    /**
     * Tag of the page now in the content area, null until the first showPage.
     */
    private String page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setDisplayHomeAsUpEnabled(false);

        YLayout content = new YLayout(this);
        // This id marks the container that showPage replaces into and that findFragmentById
        // searches after a recreation.
        content.view.setId(R.id.tab_content);
        // Flex 1 fills the height the toolbar and the bar leave free, which pushes the bar to the
        // bottom.
        content.setFlex(1);
        root.appendChild(content);

        YLayout bar = new YLayout(this);
        bar.applyStyles("navigation-bar");
        bar.setFlexDirection(YogaFlexDirection.ROW);
        root.appendChild(bar);

        for (int i = 0; i < TAGS.length; i++) {
            String tag = TAGS[i];
            YLayout button = new YLayout(this);
            button.setFlex(1);
            button.setAlignItems(YogaAlign.CENTER);
            button.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(6));
            // Each iteration captures its own tag, so each button opens its own page.
            button.view.setOnClickListener(v -> showPage(tag));
            bar.appendChild(button);

            TextLayout iconLbl = new TextLayout(this);
            iconLbl.setText2(ICONS[i]);
            button.appendChild(iconLbl);
            iconLbls.add(iconLbl);

            TextLayout captionLbl = new TextLayout(this);
            captionLbl.setText2(Strings.get("tab_" + tag));
            button.appendChild(captionLbl);
            captionLbls.add(captionLbl);
        }

        // The layout listener is attached before the view is added, so the first layout pass
        // reaches onFirstLayoutPass.
        attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // the security key: a key just made is shown to be saved, a missing one is asked for
        disposables.add(ServiceLocator.getInstance().get(KeystoreService.class).getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // Marking the event shown keeps a second delivery of the same event object
                    // from opening the popup again.
                    if (event.justCreated && !event.shown) {
                        event.shown = true;
                        startActivity(new Intent(this, KeyCreatedPopupActivity.class));
                    } else if (event.state == KeystoreService.State.SECRETKEYMISSING) {
                        startActivity(new Intent(this, KeyMissingPopupActivity.class));
                    }
                }));

        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.tab_content);
        // After a recreation the restored fragment keeps its tag, so page takes it and showPage
        // only restyles. For example, a restored "messages" page gives page "messages", and no new
        // fragment is made.
        page = shown == null ? null : shown.getTag();
        showPage(page == null ? TAGS[0] : page);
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

    private void showPage(String tag) {
        // Tapping the page already shown keeps its fragment and only refreshes the title and the
        // styles.
        if (!tag.equals(page)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, newPage(tag), tag).commit();
            page = tag;
        }
        toolbar.setTitle(Strings.get("tab_" + tag));
        for (int i = 0; i < TAGS.length; i++) {
            // The selected tab's labels get, for example, "label.icon.tab.selected", and the
            // others get "label.icon.tab".
            String style = TAGS[i].equals(tag) ? ".tab.selected" : ".tab";
            iconLbls.get(i).applyStyles("label.icon" + style);
            captionLbls.get(i).applyStyles("label.verysmall" + style);
            // Marks the labels dirty so the next layout measures them again with the new styles.
            iconLbls.get(i).dirty();
            captionLbls.get(i).dirty();
        }
    }

    private TabFragment newPage(String tag) {
        switch (tag) {
            case "messages":
                return new MyMessagesFragment();
            case "services":
                return new ServicesFragment();
            // Any tag other than the two above, "home" included, gets the home page.
            default:
                return new PraxisFragment();
        }
    }
}
