/*
 * A list cell that asks the user to confirm or review one kind of stored data, chosen by the type
 * of a ListInfoUpdateData item. The constructor builds a fixed tree once: a padded container, a
 * callout panel with title and description, and a row of two text buttons aligned to the right.
 * setViews then fills the texts from Strings keys built from item.type and wires the buttons. The
 * negative button stores today's date under a per-type preference key, shows a dialog and posts an
 * account message. The positive button opens a settings screen.
 */
package com.elbetec.praxis_app.home.views;

import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.home.ListInfoUpdateData;
import com.elbetec.praxis_app.settings.activities.SettingsPatientsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.layout.TextLayout;

import java.util.Date;

public class DataUpdateCell extends CellWithMargin {

    /**
     * The click handlers need this to reach preferences, dialogs and activities; it is the same
     * Context passed to the superclass.
     */
    private Context context;
    TextLayout label;
    TextLayout desc;
    TextLayout negativeBtn;
    TextLayout positiveBtn;

    public DataUpdateCell(Context context) {
        super(context);

        this.context = context;

        // Setup layout
        contLo.setPadding(YogaEdge.ALL, LayoutDimens.dp(12));

        YLayout panel = new YLayout(context);
        panel.applyStyles("callout");
        panel.setPadding(YogaEdge.ALL, LayoutDimens.dp(10));
        contLo.appendChild(panel);

        // Title label
        label = new TextLayout(context);
        label.applyStyles("label.black.bold");
        panel.appendChild(label);

        desc = new TextLayout(context);
        desc.applyStyles("label.smaller.black");
        panel.appendChild(desc);


        // FLEX_END packs both buttons against the right end of the panel.
        YLayout btnLo = new YLayout(context);
        btnLo.setFlexDirection(YogaFlexDirection.ROW);
        btnLo.setJustifyContent(YogaJustify.FLEX_END);
        panel.appendChild(btnLo);

        negativeBtn = new TextLayout(context);
        negativeBtn.setText2("STIMMT NOCH ALLES");
        negativeBtn.applyStyles("label.smaller.colored.bold");
        btnLo.appendChild(negativeBtn);

        positiveBtn = new TextLayout(context);
        // The horizontal margin separates the two buttons and keeps the positive one off the
        // panel's right edge.
        positiveBtn.setMargin(YogaEdge.HORIZONTAL,LayoutDimens.dp(20));
        positiveBtn.setText2("ÜBERPRÜFEN");
        positiveBtn.applyStyles("label.smaller.colored.bold");
        btnLo.appendChild(positiveBtn);
    }

    public void setViews(ListInfoUpdateData item) {

        String title;

        // Strings.get is compared as text, so only the exact value "true" selects the kid title
        // key; for example, type "insurance_data_update" then reads
        // "insurance_data_update_title_patient_kid" instead of "insurance_data_update_title".
        if(Strings.get("patient_kid_model").equals("true")) {
            title = Strings.get(item.type+"_title_patient_kid");
        } else {
            title = Strings.get(item.type+"_title");
        }
        label.setText2(title);
        desc.setText2(Strings.get(item.type + "_rational"));


        // For android_update the cell only informs: both buttons are hidden and no listeners are
        // set.
        if(item.type.equals("android_update")) {
            negativeBtn.setDisplay(YogaDisplay.NONE);
            positiveBtn.setDisplay(YogaDisplay.NONE);
        } else {

            // This is computed once per setViews call with a fixed POSIX locale in UTC, so the
            // stored text is always two-digit day and month plus a four-digit year, joined by
            // dots. The listener saves this captured value, not the date at click time.
            String today = DateHelper.format(new Date(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);

            negativeBtn.view.setOnClickListener(v -> {

                // Remember today's date as the last confirmation
                PreferenceStore.getSharedPreferences(context)
                        .edit()
                        .putString(item.type+"_last_mod", today)
                        .apply();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(Strings.get("data_update_reminder_cycle"));
                builder.setTitle("SUPER!");
                // The null listener means OK only dismisses the dialog.
                builder.setPositiveButton(R.string.dialog_ok, null);
                builder.show();

                // Report that the user confirmed the data
                ServiceLocator.getInstance().get(AppMessageService.class)
                        .post(new AppMessageEvent(item.type+"_from_user")
                                .type("account"));

            });

            positiveBtn.view.setOnClickListener(v -> {

                Intent intent = new Intent(context, SettingsPersonalDataActivity.class);
                // Only insurance_data_update opens the patients settings screen; every other type
                // opens the personal data settings.
                if(item.type.equals("insurance_data_update")) {
                    intent = new Intent(context, SettingsPatientsActivity.class);
                }
                context.startActivity(intent);

            });
        }
    }

}
