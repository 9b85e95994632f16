/*
 * Builds a horizontal toolbar row from Yoga layout nodes: a back icon, a flexible column holding
 * title and subtitle labels, a search block hidden at start, and an invisible focus target. Extra
 * buttons from addRightButton are appended after these at the end of the row. The caption column
 * and the search block each flex to fill the same space, and showCaptions and showSearchBar swap
 * which one is displayed. Clicks on the back icon and every edit of the search text are forwarded
 * to listeners. These listeners may be set at any time, because each callback reads its field and
 * checks for null when it fires.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.views.ShadowImage;

import de.elbetec.libs.layout.IconNode;
import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

/**
 * Toolbar with a back button, title/subtitle captions and a search field
 * that can be shown instead of the captions.
 */
public class YToolbar extends YLayout {
    private IconNode backButton;
    private TextLayout titleLbl;
    private TextLayout subtitleLbl;
    private YLayout searchBlock;
    private EditText searchField;
    private YLayout textBlock;
    /**
     * Holds the last value given to setTitle; getTitle returns this field, not the label's text.
     */
    private String title;
    private String subtitle;
    private String searchHint;
    /**
     * Null until setBackClickListener is called; a back click with no listener does nothing.
     */
    private BackClickListener backClickListener;
    private OnTextChangedListener textChangedListener;

    public YToolbar(Context context) {
        super(context);
        setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(10));
        setPadding(YogaEdge.LEFT, LayoutDimens.dp(16));
        setPadding(YogaEdge.RIGHT, LayoutDimens.dp(11));
        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);
        applyStyles(".darkBar");
        // Raises the toolbar by 4dp so it casts a shadow over the content below it.
        view.setElevation(LayoutDimens.dp(4));

        // Add back button
        backButton = new IconNode(context);
        backButton.applyCaptionStyles(".whiteColored");
        // The listener field is read at click time, so calling setBackClickListener later still
        // takes effect.
        backButton.setOnClickListener(v -> {
            if (backClickListener != null) {
                backClickListener.onBackClick();
            }
        });
        backButton.setCaption("\ue5c4");
        backButton.getLayout().setMargin(YogaEdge.RIGHT, LayoutDimens.dp(10));
        // The negative left margin pulls the icon 8dp into the row's 16dp left padding.
        backButton.getLayout().setMargin(YogaEdge.LEFT, LayoutDimens.dp(-8));
        appendChild(backButton.getLayout());

        textBlock = new YLayout();
        // Flex 1 lets the caption column take all the width left over by the back icon and any
        // right buttons.
        textBlock.setFlex(1);
        textBlock.setFlexDirection(YogaFlexDirection.COLUMN);
        textBlock.setAlignItems(YogaAlign.STRETCH);
        appendChild(textBlock);

        // add title and subtitle TextViews
        titleLbl = new TextLayout(context);
        titleLbl.applyStyles("toolbar");
        textBlock.appendChild(titleLbl);

        subtitleLbl = new TextLayout(context);
        subtitleLbl.applyStyles("label.whiteColored");
        subtitleLbl.setMargin(YogaEdge.TOP, LayoutDimens.dp(2));
        // The subtitle starts hidden; setSubtitle shows it only for a non-null, non-empty string.
        subtitleLbl.setDisplay(YogaDisplay.NONE);
        textBlock.appendChild(subtitleLbl);

        // add searchfield (hidden)
        searchBlock = new YLayout(context);
        ShadowImage si = new ShadowImage();
        si.backgroundColor = Color.WHITE;
        si.borderRadius = LayoutDimens.dp(4);
        searchBlock.view.setBackground(si);
        searchBlock.view.setElevation(2);
        // Uses the same flex as the caption column, so when the two are swapped the search block
        // takes the same width.
        searchBlock.setFlex(1);
        searchBlock.setFlexDirection(YogaFlexDirection.ROW);
        searchBlock.setAlignItems(YogaAlign.CENTER);
        searchBlock.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(5));
        searchBlock.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(15));
        // Hidden until showSearchBar is called.
        searchBlock.setDisplay(YogaDisplay.NONE);
        appendChild(searchBlock);

        // search icon
        TextLayout searchIcon = new TextLayout(context);
        searchIcon.applyStyles("label.icon.darkGray");
        searchIcon.setText2("\ue8b6");
        searchIcon.setWidth(LayoutDimens.dp(24));
        searchIcon.setHeight(LayoutDimens.dp(24));
        searchIcon.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(7));
        searchBlock.appendChild(searchIcon);

        // add the searchfield
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent, so its root layout params are not applied;
        // sizing comes from the YLayout wrapper below.
        searchField = (EditText) vi.inflate(R.layout.v_searchfield, null);
        // This fixed id is what the next-focus rules below point to.
        searchField.setId(R.id.sv_search_field);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setFocusableInTouchMode(true);
        searchField.setFocusable(true);
        // Up and left focus navigation both resolve to the field itself, so focus stays on the
        // field in those directions.
        searchField.setNextFocusUpId(R.id.sv_search_field);
        searchField.setNextFocusLeftId(R.id.sv_search_field);
        searchField.setGravity(Gravity.CENTER_VERTICAL);
        searchField.setCursorVisible(true);
        // Clears any padding from the inflated layout so the text sits flush inside its wrapper
        // node.
        searchField.setPadding(0, 0, 0, 0);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* not used */ }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /* not used */ }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangedListener != null) {
                    String str = s.toString();
                    textChangedListener.onChange(str);
                }
            }
        });

        // Wraps the inflated EditText in a layout node so Yoga can size it; flex 1 makes it fill
        // the search block after the 24dp icon.
        YLayout searchFieldLayout = new YLayout(searchField);
        searchFieldLayout.applyStyles("text-field.searchField");
        searchFieldLayout.setMinHeight(LayoutDimens.dp(30));
        searchFieldLayout.setFlex(1);
        searchBlock.appendChild(searchFieldLayout);

        // add a dummy focus catcher
        YLayout focusTarget = new YLayout(context);
        appendChild(focusTarget);
        focusTarget.view.setFocusable(true);
        focusTarget.view.setFocusableInTouchMode(true);
        focusTarget.view.requestFocus();
    }

    /**
     * Buttons are appended after the focus catcher, so they appear at the row's end in call order;
     * the 5dp left margin spaces them apart.
     */
    public void addRightButton(YLayout button) {
        button.setMargin(YogaEdge.LEFT, LayoutDimens.dp(5));
        appendChild(button);
    }

    /**
     * Drops focus from the search field and hides the soft keyboard for the field's window;
     * nothing is hidden if the input service is unavailable.
     */
    public void clearFocus() {
        searchField.clearFocus();

        InputMethodManager imm = (InputMethodManager) searchField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setBackClickListener(BackClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

    /**
     * NONE removes the back icon from layout entirely, so the caption column widens into its
     * space.
     */
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        if (enabled) {
            backButton.getLayout().setDisplay(YogaDisplay.FLEX);
        } else {
            backButton.getLayout().setDisplay(YogaDisplay.NONE);
        }
    }

    public void setOnTextChangedListener(OnTextChangedListener textChangedListener) {
        this.textChangedListener = textChangedListener;
    }

    public void setSearchHint(String hint) {
        searchHint = hint;
        searchField.setHint(searchHint);
    }

    /**
     * Null and empty strings both hide the label, but they are still stored and passed to the
     * label.
     */
    public void setSubtitle(String sub) {
        subtitle = sub;
        if (sub != null && !sub.isEmpty()) {
            subtitleLbl.setDisplay(YogaDisplay.FLEX);
        } else {
            subtitleLbl.setDisplay(YogaDisplay.NONE);
        }
        subtitleLbl.setText2(subtitle);
        // Marks the label's node for re-measurement, since new text can change its size.
        subtitleLbl.dirty();
    }

    public void setTitle(String t) {
        title = t;
        titleLbl.setText2(t);
        // Without dirty the label would keep its old measured size after the text changes.
        titleLbl.dirty();
    }

    /**
     * Only toggles display; the search text and focus are left as they were, and clearFocus hides
     * the keyboard separately.
     */
    public void showCaptions() {
        searchBlock.setDisplay(YogaDisplay.NONE);
        textBlock.setDisplay(YogaDisplay.FLEX);
    }

    /**
     * Does not focus the field or open the keyboard.
     */
    public void showSearchBar() {
        searchBlock.setDisplay(YogaDisplay.FLEX);
        textBlock.setDisplay(YogaDisplay.NONE);
    }

    public interface BackClickListener {
        void onBackClick();
    }

    /**
     * Receives the full search text after each edit, including an empty string when the field is
     * cleared.
     */
    public interface OnTextChangedListener {
        void onChange(String newVal);
    }
}
