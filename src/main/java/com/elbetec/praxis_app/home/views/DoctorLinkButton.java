/*
 * A toggleable row with an optional icon glyph and a one-line caption; tapping it opens the public
 * url field in a browser. The click subscription is made in the constructor and added to the
 * inherited disposables. setOn and setOff dim and restore only the caption.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.ToggleLayout;
import io.reactivex.rxjava3.disposables.Disposable;

public class DoctorLinkButton extends ToggleLayout {

    /**
     * This is read at click time, so it can be set after construction; with the empty default, a
     * tap does nothing.
     */
    public String url = "";

    private TextLayout captionLbl;

    public DoctorLinkButton(Context context, boolean showIcon) {
        super(context);

        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);

        TextLayout iconLbl = new TextLayout(getContext());
        iconLbl.applyStyles("label.icon.IBIcon");
        iconLbl.setText2("\uE894");
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(10));
        if(!showIcon) {
            iconLbl.setDisplay(YogaDisplay.NONE);
            // When the glyph is hidden, this left padding keeps the caption indented by 34 dp.
            setPadding(YogaEdge.LEFT, LayoutDimens.dp(34));
        }
        appendChild(iconLbl);

        captionLbl = new TextLayout(context);
        captionLbl.applyStyles("label.colored");
        // The caption is capped to one line and cut with an ellipsis at the end.
        captionLbl.getTextView().setMaxLines(1);
        captionLbl.getTextView().setEllipsize(TextUtils.TruncateAt.END);
        appendChild(captionLbl);

        Disposable b = onClick().subscribe(v -> {

            String strUrl = url;
            if(strUrl.startsWith("www.")) {
                strUrl = "http://" + strUrl;
            }

            if(strUrl.startsWith("http://") || strUrl.startsWith("https://")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                getContext().startActivity(browserIntent);
            }

        });
        disposables.add(b);
    }

    public void setCaption(String c) {
        captionLbl.setText2(c);
        captionLbl.dirty();
    }

    @Override
    public void setOn() {
        captionLbl.view.setAlpha(0.5f);
    }

    @Override
    public void setOff() {
        captionLbl.view.setAlpha(1.0f);
    }
}
