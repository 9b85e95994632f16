package com.elbetec.praxis_app.lzd.schlaf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.LayoutDimens;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The week of the sleep diary from start_day (a Monday): one column per day, from 0 to 24 o'clock
 * top down, with each entry as a bar over its time in its phase's colour; an entry without a span
 * (put to bed, eating) is a short mark at its time.
 */
public class BarsGraphView extends View {
    private static final String[] DAYS = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

    public Date start_day = new Date();
    public List<Event> events = new ArrayList<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarsGraphView(Context context) {
        super(context);
        paint.setTextSize(LayoutDimens.dp(11));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Worked example: with top 6 px and bottom 480 px, hour is 474 / 24 = 19.75 px; with width
        // 330 and left 30, column is 300 / 7 ≈ 42.9 px.
        float left = LayoutDimens.dp(30), bottom = getHeight() - LayoutDimens.dp(20), top = LayoutDimens.dp(6);
        float column = (getWidth() - left) / 7f, hour = (bottom - top) / 24f;

        paint.setColor(Color.LTGRAY);
        // Grid lines at 0, 6, 12, 18 and 24 o'clock, each labelled in the left margin.
        for (int h = 0; h <= 24; h += 6) {
            canvas.drawLine(left, top + h * hour, getWidth(), top + h * hour, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(h + "", 0, top + h * hour + LayoutDimens.dp(4), paint);
            paint.setColor(Color.LTGRAY);
        }
        paint.setColor(Color.DKGRAY);
        for (int d = 0; d < 7; d++) {
            canvas.drawText(DAYS[d], left + d * column + column / 3, getHeight() - LayoutDimens.dp(4), paint);
        }

        for (Event event : events) {
            int phase = phase(event);
            // A phase outside 0..4 takes phase 0's colour.
            paint.setColor(PhaseControl.colors.get(phase >= 0 && phase < 5 ? phase : 0));
            for (int d = 0; d < 7; d++) {
                long day = DateHelper.addDays(start_day, d).getTime(), next = DateHelper.addDays(start_day, d + 1).getTime();
                // The entry is clipped to this day's span. from > to means it lies wholly before
                // the day; from >= next means it starts at or after midnight of the next day.
                long from = Math.max(event.start.getTime(), day), to = Math.min(event.finish.getTime(), next);
                if (from > to || from >= next) {
                    continue;
                }
                // Milliseconds since midnight / 3,600,000 give hours: 07:30 lies 7.5 hours down.
                // Every bar is at least 3dp tall, so an entry with start equal to finish still
                // shows.
                float y1 = top + (from - day) / 3600000f * hour, y2 = Math.max(top + (to - day) / 3600000f * hour, y1 + LayoutDimens.dp(3));
                // The bar keeps 20% of the column free on each side.
                canvas.drawRect(left + d * column + column * 0.2f, y1, left + (d + 1) * column - column * 0.2f, y2, paint);
            }
        }
    }

    /** The phase of an entry, as the day list reads it. */
    private static int phase(Event event) {
        try {
            // "schlaf" carries the phase in value; other types carry it after the prefix, so
            // "schlaf_3" gives 3.
            return Integer.parseInt(event.typ.equals("schlaf") ? event.value : event.typ.replace("schlaf_", ""));
        } catch (NumberFormatException e) {
            // A phase that cannot be parsed counts as 0.
            return 0;
        }
    }
}
