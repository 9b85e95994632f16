/*
 * Lays out a card of labels and icon buttons in contLo, with a details box of hours and links that
 * the opener hides or shows. setPraxis binds a ListInfoPraxis, registers the cell once with the
 * item's fragment through a weak reference, applies the open state and fills the card.
 * reloadDoctor rebuilds the texts and the details box from the account known last. toggle flips
 * the state, turns the opener, stores the state on the fragment and notifies the adapter.
 */
package com.elbetec.praxis_app.home.views;

import common.ServiceLocator;

import android.content.Context;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.DoctorAddress;
import com.elbetec.praxis_app.account.model.DoctorLink;
import com.elbetec.praxis_app.account.model.DoctorSchedule;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.home.ListInfoPraxis;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;
import de.elbetec.libs.layout.YLayout;

import java.lang.ref.WeakReference;

/**
 * The practice card of the home page: the doctor's name and position, address and phone (a tap
 * dials), and, opened by "more", the opening hours and the practice's links. The card registers
 * with its fragment, which asks it to reload the doctor after each account reload, and keeps the
 * fragment's open state.
 */
public class PraxisCell extends CellWithMargin {

    private final TextLayout nameLbl, positionLbl;
    private final DoctorIconButton addressBtn, phoneBtn;
    private final YLayout detailsLo;
    private final DoctorOpenerButton opener;
    /**
     * The bound item; toggle reads and changes its open state.
     */
    private ListInfoPraxis item;

    public PraxisCell(Context context) {
        super(context);

        nameLbl = new TextLayout(context);
        nameLbl.applyStyles("label.header2.black");
        contLo.appendChild(nameLbl);

        positionLbl = new TextLayout(context);
        positionLbl.applyStyles("label.grayLabel");
        positionLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        contLo.appendChild(positionLbl);

        addressBtn = new DoctorIconButton(context);
        addressBtn.setIcon("\ue55f");
        contLo.appendChild(addressBtn.getLayout());

        phoneBtn = new DoctorIconButton(context);
        phoneBtn.setIcon("\ue0b0");
        // The phone is read at tap time, so it is that of the doctor at that moment, not at
        // construction.
        phoneBtn.setOnClickListener(v -> Doctor.call(getContext(), doctor().phone));
        phoneBtn.getLayout().setMargin(YogaEdge.TOP, LayoutDimens.dp(6));
        contLo.appendChild(phoneBtn.getLayout());

        detailsLo = new YLayout(context);
        detailsLo.setMargin(YogaEdge.TOP, LayoutDimens.dp(10));
        contLo.appendChild(detailsLo);

        opener = new DoctorOpenerButton(context);
        opener.setIcon("\ue313");
        opener.setOnClickListener(v -> toggle());
        opener.getLayout().setAlignSelf(YogaAlign.FLEX_END);
        contLo.appendChild(opener.getLayout());
    }

    /** Shows the card's item: its open state, and the doctor of the account. */
    public void setPraxis(ListInfoPraxis item) {
        this.item = item;
        PraxisFragment fragment = item.wFragment == null ? null : item.wFragment.get();
        // A recycled cell may be bound again, so it is added only if no weak reference already
        // points to it; being weak, these references let the fragment drop cells the list
        // discards.
        if (fragment != null && fragment.wCells.stream().noneMatch(w -> w.get() == this)) {
            fragment.wCells.add(new WeakReference<>(this));
        }
        // Binding sets the opener directly; only toggle uses the rotate calls.
        if (item.isOpen) {
            opener.setUp();
        } else {
            opener.setDown();
        }
        detailsLo.setDisplay(item.isOpen ? YogaDisplay.FLEX : YogaDisplay.NONE);
        reloadDoctor();
    }

    /** Fills the card from the doctor of the account known last. */
    public void reloadDoctor() {
        Doctor doctor = doctor();
        // Without a known account the card keeps whatever it showed before.
        if (doctor == null) {
            return;
        }
        nameLbl.setText2(doctor.name);
        positionLbl.setText2(doctor.position);
        // Only the first address is shown, and none gives an empty caption; street S, zip Z and
        // city C give "S, Z C".
        DoctorAddress address = doctor.addresses.isEmpty() ? null : doctor.addresses.get(0);
        addressBtn.setCaption(address == null ? "" : address.street + ", " + address.zip + " " + address.city);
        phoneBtn.setCaption(doctor.phone);

        // Emptied first, so a reload replaces the hours and links rather than adding a second
        // copy.
        detailsLo.removeChildren();
        for (DoctorSchedule opening : doctor.schedule) {
            TextLayout openingLbl = new TextLayout(getContext());
            openingLbl.applyStyles("label.IBLabel");
            openingLbl.setText2(opening.day + "\n" + opening.text);
            openingLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(6));
            detailsLo.appendChild(openingLbl);
        }
        for (DoctorLink link : doctor.links) {
            DoctorLinkButton linkBtn = new DoctorLinkButton(getContext(), true);
            linkBtn.url = link.url;
            linkBtn.setCaption(link.title);
            detailsLo.appendChild(linkBtn);
        }
        // Marked dirty so the layout measures the new texts again.
        nameLbl.dirty();
        positionLbl.dirty();
    }

    private Doctor doctor() {
        Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        // Null while no account is known.
        return account == null ? null : account.doctor;
    }

    /** "More" opens the hours and links, "less" closes them; the fragment keeps the state for its next rebuild. */
    private void toggle() {
        // The item changes first; the fragment and the views below follow its new value.
        item.setOpen(!item.isOpen);
        PraxisFragment fragment = item.wFragment == null ? null : item.wFragment.get();
        if (fragment != null) {
            fragment.praxisCellOpen = item.isOpen;
        }
        if (item.isOpen) {
            opener.rotateUp();
        } else {
            opener.rotateDown();
        }
        detailsLo.setDisplay(item.isOpen ? YogaDisplay.FLEX : YogaDisplay.NONE);
        // Told so the list lays the row out again, since its height changed with the details box.
        if (item.adapter != null) {
            item.adapter.notifyDataSetChanged();
        }
    }
}
