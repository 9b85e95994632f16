package com.elbetec.praxis_app.therapies;

import com.elbetec.praxis_app.core.lists.HeaderListinfo;

import common.Strings;

/** The practice's note on a therapy. */
public class TherapyNoteListInfo extends HeaderListinfo {

    public TherapyNoteListInfo(String note) {
        // The title is always the "therapy_note" string, and the note is the text.
        super(Strings.get("therapy_note"), note);
    }
}
