/*
 * A news list row: on the left, a column with a date line above a title; on the right, a fixed 60
 * dp square thumbnail. setNews fills the row from a ListInfoNews item. Each time it sets the image
 * and date to shown or hidden, so a reused cell does not keep the previous item's layout, and it
 * picks the title style from the item's uid.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.home.ListInfoNews;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

import java.util.Locale;

public class NewsCell extends CellWithMargin {

    private YLayout imageLo;
    private ImageView image;

    private TextLayout captionLabel;
    private TextLayout dateLabel;

    public NewsCell(Context context) {
        super(context);

        // A row aligned at the top, so the text column and the square image share a top edge.
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.FLEX_START);

        // Create labels layout
        YLayout labelLo = new YLayout();
        contLo.appendChild(labelLo);
        // Flex 1 lets the text column take all the width the image leaves.
        labelLo.setFlex(1f);
        labelLo.setFlexDirection(YogaFlexDirection.COLUMN);
        labelLo.setAlignItems(YogaAlign.STRETCH);

        dateLabel = new TextLayout(context);
        labelLo.appendChild(dateLabel);
        // The negative top margin pulls the date line up by 4 dp.
        dateLabel.setMargin(YogaEdge.TOP, LayoutDimens.dp(-4));
        dateLabel.applyStyles("label.date.small");

        captionLabel = new TextLayout(context);
        labelLo.appendChild(captionLabel);
        captionLabel.applyStyles("label.header2.black");

        // Create image layout
        image = new ImageView(context);
        imageLo = new YLayout(image);
        contLo.appendChild(imageLo);
        imageLo.setWidth(LayoutDimens.dp(60));
        imageLo.setHeight(LayoutDimens.dp(60));
        imageLo.setMargin(YogaEdge.LEFT, LayoutDimens.dp(10));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

    }

    public void setNews(ListInfoNews news) {

        // Both a null and an empty image string hide the image; each branch sets both the display
        // and the visibility.
        if(news.image != null && !news.image.isEmpty()) {

            imageLo.setDisplay(YogaDisplay.FLEX);
            imageLo.show();

            // The placeholder is shown when loading fails (error) or when the loaded value
            // resolves to null (fallback).
            Drawable placeHolder = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_news_placeholder, null);
            try {
                Glide.with(MyApplication.getAppContext())
                        .load("" + news.image)
                        .error(placeHolder)
                        .fallback(placeHolder)
                        .apply(new RequestOptions().override(200, 200).fitCenter().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .into(image);
            } catch(Exception e) {
                // Image loading errors are ignored
            }

        } else {
            imageLo.setDisplay(YogaDisplay.NONE);
            imageLo.hide();
        }

        if (news.date != null) {
            // Shows the date as day.month.year; a missing date hides the line instead of leaving
            // an empty row.
            dateLabel.setText2(DateHelper.format(news.date, "dd.MM.yyyy", Locale.GERMANY, null));
            dateLabel.setDisplay(YogaDisplay.FLEX);
        } else {
            dateLabel.setDisplay(YogaDisplay.NONE);
        }

        // The title may contain HTML; fromHtml removes tags and decodes entities, leaving plain
        // text for the label.
        captionLabel.setText2(Html.fromHtml(news.title).toString());

        // uid 0 gets a centered, bold style and any other uid gets the left-aligned header style;
        // dirty() then re-measures the label after the text and style change.
        if (news.uid == 0) {
            captionLabel.applyStyles("label.darkColored.bold.centered");
        } else {
            captionLabel.applyStyles("label.header2.black.alignLeft");
        }
        captionLabel.dirty();

    }
}
