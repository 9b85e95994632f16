/*
 * Builds a scrolling emergency-contacts screen in code with Yoga layouts and keeps that layout in
 * step with the window size. onCreate picks one of two layouts by app variant: kinat gets three
 * header-and-call-button pairs read from string keys. Every other variant gets a fixed call
 * button, an optional region-specific title and number taken from the last known account, and link
 * and dial buttons below. The root view is attached only after the tree is built, and the two
 * layout hooks recompute and apply it.
 */
package com.elbetec.praxis_app.emergency;

import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YTextIconButton;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

public class EmergencyServiceActivity extends ToolbarActivity
{
    /**
     * ACTION_DIAL opens the dialer with the number prefilled, so the user still confirms the call;
     * the number is appended to "tel:" unchanged and must already be dialable.
     */
    private void call(String number)
    {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+number));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Strings.get("app_name"));

        // The ScrollView is wrapped as a Yoga node that grows to fill the remaining height (flex
        // 1) and scrolls content taller than that.
        ScrollView scroll = new ScrollView(this);
        YLayout scrollLo = new YLayout(scroll);
        scrollLo.setFlex(1.0f);
        scrollLo.setOverflow(YogaOverflow.SCROLL);
        root.appendChild(scrollLo);

        YLayout mainLo = new YLayout(this);
        mainLo.setFlex(1);
        mainLo.setPadding(YogaEdge.VERTICAL, LayoutDimens.dp(20));
        scrollLo.appendChild(mainLo);

        // kinat shows three identical header/button pairs whose texts and numbers come from string
        // keys with suffixes 1 to 3; each number is read when its button is tapped, not when it is
        // built.
        if(Strings.get("app_var").equals("kinat"))
        {
            mainLo.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
            mainLo.setAlignItems(YogaAlign.CENTER);

            TextLayout headerLbl1 = new TextLayout(this);
            headerLbl1.applyStyles("label.darkColored");
            headerLbl1.setText2(Strings.get("emergency_header_1_desc"));
            // Full width up to 360dp for text; buttons are capped at 320dp, and CENTER alignment
            // on mainLo keeps the capped items centred on wide screens.
            headerLbl1.setWidthPercent(100);
            headerLbl1.setMaxWidth(LayoutDimens.dp(360));
            headerLbl1.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(20));
            mainLo.appendChild(headerLbl1);

            GreenButton callLbl = new GreenButton(this);
            callLbl.setCaption(Strings.get("emergency_caption_1"));
            callLbl.setOnClickListener((v)->call(Strings.get("emergency_number_1")));

            YLayout btn = new YLayout(callLbl);
            btn.applyStyles(".darkBar.rounded");
            btn.setWidthPercent(100);
            btn.setMaxWidth(LayoutDimens.dp(320));
            mainLo.appendChild(btn);

            TextLayout headerLbl2 = new TextLayout(this);
            headerLbl2.applyStyles("label.darkColored");
            headerLbl2.setText2(Strings.get("emergency_header_2_desc"));
            headerLbl2.setWidthPercent(100);
            headerLbl2.setMaxWidth(LayoutDimens.dp(360));
            headerLbl2.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(20));
            // The 60dp top margin separates the second and third groups from the button above.
            headerLbl2.setMargin(YogaEdge.TOP, LayoutDimens.dp(60));
            mainLo.appendChild(headerLbl2);

            GreenButton callLbl2 = new GreenButton(this);
            callLbl2.setCaption(Strings.get("emergency_caption_2"));
            callLbl2.setOnClickListener((v)->call(Strings.get("emergency_number_2")));

            YLayout btn2 = new YLayout(callLbl2);
            btn2.applyStyles(".darkBar.rounded");
            btn2.setWidthPercent(100);
            btn2.setMaxWidth(LayoutDimens.dp(320));
            mainLo.appendChild(btn2);

            TextLayout headerLbl3 = new TextLayout(this);
            headerLbl3.applyStyles("label.darkColored");
            headerLbl3.setText2(Strings.get("emergency_header_3_desc"));
            headerLbl3.setWidthPercent(100);
            headerLbl3.setMaxWidth(LayoutDimens.dp(360));
            headerLbl3.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(20));
            headerLbl3.setMargin(YogaEdge.TOP, LayoutDimens.dp(60));
            mainLo.appendChild(headerLbl3);

            GreenButton callLbl3 = new GreenButton(this);
            callLbl3.setCaption(Strings.get("emergency_caption_3"));
            callLbl3.setOnClickListener((v)->call(Strings.get("emergency_number_3")));

            YLayout btn3 = new YLayout(callLbl3);
            btn3.applyStyles(".darkBar.rounded");
            btn3.setWidthPercent(100);
            btn3.setMaxWidth(LayoutDimens.dp(320));
            mainLo.appendChild(btn3);
        }
        else
        {
            // Other variants put the call buttons into a centred inner container with 16dp side
            // and 40dp bottom padding; the link buttons further down go straight into mainLo and
            // sit outside this padding.
            YLayout contLo = new YLayout();
            contLo.setAlignItems(YogaAlign.CENTER);
            contLo.setPadding(YogaEdge.HORIZONTAL, LayoutDimens.dp(16));
            contLo.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(40));
            mainLo.appendChild(contLo);

            TextLayout headerLbl = new TextLayout(this);
            headerLbl.applyStyles("label.darkColored");
            headerLbl.setText2(Strings.get("emergency_title"));
            headerLbl.setWidthPercent(100);
            headerLbl.setMaxWidth(LayoutDimens.dp(360));
            headerLbl.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(20));
            contLo.appendChild(headerLbl);

            GreenButton callLbl = new GreenButton(this);
            // The caption text is fixed in code while the dialled number comes from a string
            // resource, so the two must be kept matching by hand.
            callLbl.setCaption("116 117  "+Strings.get("call"));
            callLbl.setOnClickListener((v)-> {
                call(this.getString(R.string.service_emergency_phone_number));
            });

            YLayout callLo = new YLayout(callLbl);
            callLo.applyStyles(".darkBar.rounded");
            callLo.setWidthPercent(100);
            callLo.setMaxWidth(LayoutDimens.dp(320));
            contLo.appendChild(callLo);


            // lastKnownAccount can be null, and then this block is skipped and only the fixed
            // number is offered; the chained checks also skip it when the doctor or its lv value
            // is missing or empty.
            AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);
            Account account = accountSource.lastKnownAccount;

            if(account != null && account.doctor != null && account.doctor.lv != null && !account.doctor.lv.isEmpty())
            {
                // Keys are built from lv, e.g. lv "ab" gives "emergency_title_ab" and
                // "emergency_phone_number_ab"; each part appears only if its key exists, so title
                // and number are independent.
                String title = "emergency_title_" + account.doctor.lv;

                if(Strings.has(title))
                {
                    // A 1dp full-width white line with 20dp above and below separates the regional
                    // part from the fixed call button.
                    YLayout line = new YLayout(this);
                    line.setWidthPercent(100);
                    line.setHeight(LayoutDimens.dp(1));
                    line.view.setBackgroundColor(Color.WHITE);
                    line.setMargin(YogaEdge.VERTICAL, LayoutDimens.dp(20));
                    contLo.appendChild(line);

                    TextLayout tel2Lbl = new TextLayout(this);
                    tel2Lbl.applyStyles("label.darkColored");
                    tel2Lbl.setText2(Strings.get(title));
                    tel2Lbl.setWidthPercent(100);
                    tel2Lbl.setMaxWidth(LayoutDimens.dp(360));
                    tel2Lbl.setPadding(YogaEdge.BOTTOM, LayoutDimens.dp(20));
                    contLo.appendChild(tel2Lbl);
                }

                String phoneNrKey = "emergency_phone_number_" + account.doctor.lv;

                if(Strings.has(phoneNrKey))
                {
                    GreenButton call2Lbl = new GreenButton(this);
                    // The same string value serves as both the caption and the number dialled.
                    call2Lbl.setCaption(Strings.get(phoneNrKey)+"  "+Strings.get("call"));
                    call2Lbl.setOnClickListener((v) -> call(Strings.get(phoneNrKey)));

                    YLayout call2 = new YLayout(call2Lbl);
                    call2.applyStyles(".darkBar.rounded");
                    call2.setWidthPercent(100);
                    call2.setMaxWidth(LayoutDimens.dp(320));
                    contLo.appendChild(call2);
                }
            }

            // The two link buttons open web addresses from string resources with ACTION_VIEW.
            YTextIconButton caregiversBtn = new YTextIconButton(this);
            caregiversBtn.applyCaptionStyles("label.almostBlack");
            caregiversBtn.setCaption(Strings.get("emergency_service_oncall_practices"));
            caregiversBtn.setIcon("\uE8B6");
            caregiversBtn.applyIconStyles("label.icon.bigIcon.colored");

            caregiversBtn.setOnClickListener((v)->{
                String url = getString(R.string.emergency_service_oncall_practices_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            });

            YLayout caregiversLo = new YLayout(caregiversBtn);
            caregiversLo.setMargin(YogaEdge.BOTTOM, LayoutDimens.defaultMargin());
            mainLo.appendChild(caregiversLo);

            YTextIconButton poison = new YTextIconButton(this);
            poison.applyCaptionStyles("label.almostBlack");
            poison.applyIconStyles("label.icon.bigIcon.colored");
            poison.setIcon("\uE88F");
            poison.setCaption(Strings.get("emergency_service_poison"));

            poison.setOnClickListener((v)->{
                String url = getString(R.string.emergency_service_poison_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            });

            YLayout poisonLo = new YLayout(poison);
            poisonLo.setMargin(YogaEdge.BOTTOM, LayoutDimens.defaultMargin());

            // The poison entry is always built but added only when the variant is not hap.
            if(!Strings.get("app_var").equals("hap"))
                mainLo.appendChild(poisonLo);

            YTextIconButton emergencyBtn = new YTextIconButton(this);
            emergencyBtn.applyCaptionStyles("label.almostBlack");
            emergencyBtn.applyIconStyles("label.icon.bigIcon.colored");
            emergencyBtn.setIcon("\uE0b0");
            emergencyBtn.setCaption(Strings.get("emergency_service_112"));

            // This number is fixed in code rather than read from strings, so it is the same in
            // every non-kinat variant.
            emergencyBtn.setOnClickListener((v)-> {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + "112"));
                startActivity(intent);
            });

            YLayout emergencyBtnLo = new YLayout(emergencyBtn);

            mainLo.appendChild(emergencyBtnLo);
        }

        // Layout listeners are attached and the root view is added last, once the whole tree
        // exists; the Yoga layout itself is computed later in the layout hooks.
        this.attachLayoutListeners();
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The Yoga tree is recalculated for the width and height passed in, and only then is apply
     * called.
     */
    @Override
    protected void onFirstLayoutPass(int w, int h)
    {
        super.onFirstLayoutPass(w, h);
        root.calculateLayout(w, h);

        root.apply();
    }

    /**
     * Repeats the first-pass steps for each later size change reported by the base class.
     */
    @Override
    protected void onLayoutChange(int w, int h)
    {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }
}
