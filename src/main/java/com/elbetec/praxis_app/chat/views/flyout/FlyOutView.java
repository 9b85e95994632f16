/*
 * Builds an overlay that covers its parent and stacks a tappable empty area above a panel of media
 * and export actions. The constructor calls createUI, which lays out a full-size column: a
 * flexible spacer that takes the leftover height, then a wrapper holding a colored header with a
 * close button and a white content column with five labeled icon buttons. Tapping the spacer or
 * the close button calls hide(). getSubject turns clicks on the five action buttons into one
 * stream of action names; the button fields it reads are set in createUI, so it works on any
 * constructed instance.
 */
package com.elbetec.praxis_app.chat.views.flyout;

import common.Strings;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.ui.GreenButtonNew;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;
import de.elbetec.libs.layout.YLayout;

import io.reactivex.rxjava3.core.Observable;

public class FlyOutView extends YLayout {

    private Y42Button buttonExport;
    private Y42Button takePhoto;
    private Y42Button takeVideo;
    private Y42Button pickFromGallery;
    private Y42Button pickFile;
    public YLayout contentView;
    public GreenButtonNew leftButton;

    public FlyOutView(Context context) {
        super(context);

        createUI(context);
    }

    protected void createUI(Context context) {
        configure(yLayout -> {
            // Zero offsets on every edge with absolute positioning stretch the fly-out over the
            // whole parent regardless of its siblings.
            yLayout.setPosition(YogaEdge.ALL, LayoutDimens.dp(0));
            yLayout.setPositionType(YogaPositionType.ABSOLUTE);
            yLayout.setFlexDirection(YogaFlexDirection.COLUMN);
            yLayout.setAlignItems(YogaAlign.STRETCH);
        });

        var spacer = new YLayout(context);
        // Flex 1 makes the spacer absorb all height the wrapper does not need, which pushes the
        // wrapper to the bottom of the column; the spacer also serves as a tap-outside-to-close
        // area.
        spacer.setFlex( 1.0f);
        appendChild( spacer);

        spacer.view.setOnClickListener(view -> {
            Log.d("fo:", "click on spacer");
            hide();
        });

        var wrapper = new YLayout(context);
        wrapper.applyStyles( "flyout.rounded");
        wrapper.configure(yLayout -> {
            yLayout.setFlexDirection(YogaFlexDirection.COLUMN);
            yLayout.setAlignItems(YogaAlign.STRETCH);
        });
        appendChild( wrapper);

        // header bar holding the close button
        var parent = new YLayout( context);
        // The header color comes from the style manager's ".colored" rule instead of a fixed
        // value.
        parent.view.setBackgroundColor( StyleManager.getInstance().getIntValue( ".colored", "color"));
        parent.applyStyles( "flyout.rounded");
        parent.configure(yLayout -> {
            yLayout.setMinHeight( LayoutDimens.dp(30));
            yLayout.setFlexDirection(YogaFlexDirection.ROW);
            yLayout.setAlignItems(YogaAlign.CENTER);
            yLayout.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(18));
            yLayout.setPadding(YogaEdge.TOP, LayoutDimens.dp(5));
            // The 15dp bottom padding is partly covered by contentView, whose top margin is -10dp,
            // so only 5dp of header color shows below the close button row.
            yLayout.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(15));
        });
        wrapper.appendChild( parent);

        leftButton = new GreenButtonNew(context, "button.colored");
        leftButton.setMinWidth( LayoutDimens.dp(50));
        leftButton.setCaption( Strings.get("close"));
        // onClick() is an observable; forEach subscribes and calls hide() on every click emission.
        leftButton.onClick().forEach(o -> {
            hide();
        });
        parent.appendChild( leftButton);

        contentView = new YLayout(context);
        contentView.setFlexDirection(YogaFlexDirection.COLUMN);
        contentView.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(17));
        contentView.setMargin(YogaEdge.TOP, LayoutDimens.dp(-10));
        contentView.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(12));
        contentView.setMinHeight(LayoutDimens.dp(36));
        contentView.view.setBackgroundColor(Color.WHITE);

        takePhoto = new Y42Button(context);
        takePhoto.setCaption("\ue3b0");
        takePhoto.setButtonText(Strings.get("take_photo"));
        // Each button is placed by appending its layout node, not the button itself; size and
        // margin are set on that node.
        var layout = takePhoto.getLayout();
        layout.setWidth(LayoutDimens.dp(30));
        layout.setHeight(LayoutDimens.dp(30));
        layout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        contentView.appendChild(layout);

        takeVideo = new Y42Button(context);
        takeVideo.setCaption("\ue04b");
        takeVideo.setButtonText(Strings.get("take_video"));
        layout = takeVideo.getLayout();
        layout.setWidth(LayoutDimens.dp(30));
        layout.setHeight(LayoutDimens.dp(30));
        layout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        contentView.appendChild(layout);

        pickFromGallery = new Y42Button(context);
        pickFromGallery.setCaption("\ue3f4");
        pickFromGallery.setButtonText(Strings.get("take_from_gallery"));
        layout = pickFromGallery.getLayout();
        layout.setWidth(LayoutDimens.dp(30));
        // This one is 40dp tall, unlike the 30dp of the others.
        layout.setHeight(LayoutDimens.dp(40));
        layout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        contentView.appendChild(layout);

        pickFile = new Y42Button(context);
        pickFile.setCaption("\ue226");
        pickFile.setButtonText(Strings.get("take_from_files"));
        layout = pickFile.getLayout();
        layout.setWidth(LayoutDimens.dp(30));
        layout.setHeight(LayoutDimens.dp(30));
        layout.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        contentView.appendChild(layout);

        buttonExport = new Y42Button( getContext());
        buttonExport.setCaption("\ue8d7");
        buttonExport.setButtonText( Strings.get("export_chat_to_pdf"));
        layout = buttonExport.getLayout();
        layout.setWidth( LayoutDimens.dp(30));
        layout.setHeight( LayoutDimens.dp(30));
        layout.setMargin( YogaEdge.RIGHT, LayoutDimens.dp(10));
        contentView.appendChild(layout);

        wrapper.appendChild( contentView);
    }

    /**
     * Merges the five click streams, mapping each to a fixed name (photo, gallery, file, video or
     * export); names arrive in click order, and every call builds a new merged observable over the
     * same buttons.
     */
    public Observable<String> getSubject() {
        return takePhoto.onClick().map(view -> "photo")
                .mergeWith(pickFromGallery.onClick().map(view -> "gallery"))
                .mergeWith(pickFile.onClick().map(view -> "file"))
                .mergeWith(takeVideo.onClick().map(view -> "video"))
                .mergeWith(buttonExport.onClick().map(view -> "export"));
    }
}
