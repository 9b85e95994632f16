/*
 * A list row that shows only a banner image loaded from a bundled asset path, inside a row
 * container with a fixed solid background color.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.ui.Image;

import de.elbetec.libs.layout.LayoutDimens;

public class PodcastCell extends CellWithMargin {

    public PodcastCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        // The container is a row with items centered, so the banner sits vertically centered
        // within it.
        contLo.setAlignItems(YogaAlign.CENTER);
        // The negative left margin shifts the container 4 dp left of where the inherited margin
        // would place it.
        contLo.setMargin(YogaEdge.LEFT, LayoutDimens.dp(-4));

        contLo.view.setBackgroundColor(Color.parseColor("#168B34"));

        // Append podcast banner image
        Image banner = new Image(context, "data/images/kinderdocs-podcast_banner.png");
        contLo.appendChild(banner);

    }

}
