/*
 * Builds a selectable logbook row: a stacked type and name column on the left, then an optional
 * sync indicator and a check icon on the right. setTexts fills the column, setChecked swaps the
 * check icon's glyph and colour style, and setConnected shows or hides the sync indicator.
 */
package com.elbetec.praxis_app.logbook.ui;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

public class LogbookSelectCell extends CellWithMargin {

    private TextLayout typeLbl;
    private TextLayout nameLbl;
    private TextLayout iconLbl;

    private TextLayout syncLbl;


    public LogbookSelectCell(Context context) {
        super(context);

		contLo.setFlexDirection(YogaFlexDirection.ROW);
		contLo.setAlignItems(YogaAlign.CENTER);


		YLayout textLo = new YLayout();
		contLo.appendChild(textLo);
        textLo.setFlexDirection(YogaFlexDirection.COLUMN);
        // Flex 1 makes the text column absorb the free width, so the two 32dp icons stay at the
        // right edge.
        textLo.setFlex(1);
        textLo.setAlignItems(YogaAlign.STRETCH);
        // Negative vertical margins pull the two stacked lines slightly past the row's inner
        // edges, which tightens the column.
        textLo.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(-2));

		typeLbl = new TextLayout(context);
		textLo.appendChild(typeLbl);
		typeLbl.applyStyles("label.black");

        nameLbl = new TextLayout(context);
        textLo.appendChild(nameLbl);
        nameLbl.applyStyles("label.gray");

		syncLbl = new TextLayout(context);
        contLo.appendChild(syncLbl);
        syncLbl.setWidth(LayoutDimens.dp(32));
        syncLbl.setHeight(LayoutDimens.dp(32));
        syncLbl.applyStyles("label.bigIcon.grayColored.iconMaterial");
        syncLbl.setText2("");
		syncLbl.setDisplay(YogaDisplay.NONE); // wird nur angeschaltet, wenn verbunden

        iconLbl = new TextLayout(context);
        contLo.appendChild(iconLbl);
        iconLbl.setWidth(LayoutDimens.dp(32));
        // The negative vertical and right margins let the icon overhang the cell's padding, while
        // the 10dp left margin keeps a gap from the text.
        iconLbl.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(-5));
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(-10));
        iconLbl.setMargin(YogaEdge.LEFT, LayoutDimens.dp(10));
        iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
        iconLbl.setText2("");
    }


	/**
	 * The if unboxes the Boolean, so null throws a NullPointerException; each branch sets both
	 * glyph and style, so repeated calls fully switch the look.
	 */
	public void setChecked(Boolean check) {
        if(check){
			iconLbl.setText2("");
        	iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");
		}
		else{
			iconLbl.setText2("");
        	iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
		}

    }

	/**
	 * Switching display between FLEX and NONE adds the indicator to the layout or removes it, so
	 * the text column widens while it is hidden.
	 */
	public void setConnected(Boolean con) {
        if(con){
			syncLbl.setDisplay(YogaDisplay.FLEX);
		}
		else{
			syncLbl.setDisplay(YogaDisplay.NONE);
		}
    }
	


    public void setTexts(String logType, String logName) {
        typeLbl.setText2(logType);
		typeLbl.dirty();
        nameLbl.setText2(logName);
        nameLbl.dirty();
    }

}
