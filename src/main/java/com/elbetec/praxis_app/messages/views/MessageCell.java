/*
 * Builds a row with an icon label and a flexible column of date, names and title. setMessage then
 * binds one Message: the read state picks the icon and the title style, the two flags pick which
 * names appear, and the title goes through the chat keystore before it is shown. All labels are
 * marked dirty at the end of every bind.
 */
package com.elbetec.praxis_app.messages.views;

import android.content.Context;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.SecretKey;

/**
 * List row of a practice message: a mail icon (open once read), the date with the patient's and
 * the doctor's names, and the title, in bold while unread. A title stored encrypted with the
 * local chat key is shown decrypted.
 */
public class MessageCell extends CellWithMargin {

    private final TextLayout iconLbl;
    private final TextLayout dateLbl;
    private final TextLayout namesLbl;
    private final TextLayout titleLbl;

    public MessageCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        iconLbl = new TextLayout(context);
        iconLbl.applyStyles("label.icon.colored");
        iconLbl.setMargin(YogaEdge.RIGHT, LayoutDimens.dp(16));
        contLo.appendChild(iconLbl);

        YLayout textLo = new YLayout();
        contLo.appendChild(textLo);
        textLo.setFlex(1f);

        dateLbl = new TextLayout(context);
        dateLbl.applyStyles("label.date.small");
        textLo.appendChild(dateLbl);

        namesLbl = new TextLayout(context);
        namesLbl.applyStyles("label.smaller.gray");
        textLo.appendChild(namesLbl);

        titleLbl = new TextLayout(context);
        textLo.appendChild(titleLbl);
    }

    /**
     * Both flags are Boolean objects that the conditions below unbox, so neither may be null.
     */
    public void setMessage(Message message, Boolean usePatientNames, Boolean useDoctorName) {
        iconLbl.setText2(message.isRead ? "\ue151" : "\ue158");
        // Uses the German locale and the device's time zone, giving for example "03.05.2024
        // 14:30".
        dateLbl.setText2(DateHelper.format(message.date, "dd.MM.yyyy HH:mm", Locale.GERMANY, TimeZone.getDefault()));

        // Worked trace: with both flags true, patientName "Name" and a non-empty doctor_id "d7",
        // names becomes "Name, d7". With only the doctor flag it is "d7". With neither flag, or
        // with both values empty, it is "".
        String names = usePatientNames ? message.patientName : "";
        if (useDoctorName && !message.doctor_id.isEmpty()) {
            names = names.isEmpty() ? message.doctor_id : names + ", " + message.doctor_id;
        }
        // An empty names string hides the label with display NONE, so it takes no line in the
        // column instead of leaving a blank gap.
        namesLbl.setDisplay(names.isEmpty() ? YogaDisplay.NONE : YogaDisplay.FLEX);
        namesLbl.setText2(names);

        String title = message.name;
        // The KeyPermanentlyInvalidatedException handler must stay before the general Exception
        // one. Java rejects the reverse order, because the later handler could never run.
        try {
            // When there is no key, the title stays exactly as stored.
            SecretKey key = ChatAndroidKeystore.getKey();
            if (key != null) title = ChatAndroidKeystore.decrypt(title, key);
        } catch (KeyPermanentlyInvalidatedException e) {
            // the key is gone for good: the title can no longer be decrypted
            title = "";
        } catch (Exception e) {
            // stored unencrypted (or the key is gone): the title is shown as it is
        }
        // The style is set on every call, so the title is bold only while the bound message is
        // unread.
        titleLbl.applyStyles(message.isRead ? "label.black" : "label.black.bold");
        titleLbl.setText2(title);

        iconLbl.dirty();
        dateLbl.dirty();
        namesLbl.dirty();
        titleLbl.dirty();
    }
}
