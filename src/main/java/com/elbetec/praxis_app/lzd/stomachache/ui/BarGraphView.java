/*
 * Draws a seven-day bar chart of events on a 0 to 10 scale and opens an event when one of its bars
 * is tapped. onDraw lays out a grid inside fixed margins, labels the y steps 1 to 10 and the seven
 * days from start_day, then draws one filled bar per entry in dates. Each drawn bar's rectangle is
 * kept in paths together with the event's uid and logbook id. onTouchEvent hit-tests a finished
 * tap against those rectangles and starts AddEventActivity for the first match, so taps always use
 * the geometry of the most recent draw.
 */
package com.elbetec.praxis_app.lzd.stomachache.ui;

import touch.PathHitTester;

import core.Strings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.elbetec.praxis_app.form.field.ScalaField;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
import com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.richpath.RichPath;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.StyleManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BarGraphView extends View {

    private static final String TAG = "BarGraphView_Stomachache";
    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();

    /**
     * Events keyed by date; each entry becomes one bar, placed by its date's day offset from
     * start_day. Null draws the axes and labels only.
     */
    public LinkedHashMap<Date, Event> dates;
    /**
     * Hit areas rebuilt on every draw; onTouchEvent reads them.
     */
    private List<SVGPath> paths = new ArrayList<>();
    /**
     * First of the seven days shown; null suppresses the day labels and all bars.
     */
    public Date start_day;

    //=== Initializer ===//
    public BarGraphView(Context context) {
        super(context);

        textPaint.setTypeface(StyleManager.getInstance().getTypeface("Roboto-Regular"));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(LayoutDimens.dp(10));
        textPaint.setColor(Color.parseColor("#485465"));
        textPaint.setTextAlign(Paint.Align.LEFT);

        // Renders this view in a software layer.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    //=== Draw ===//
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width  = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);

        int left_margin   = LayoutDimens.dp(30);
        int right_margin  = LayoutDimens.dp(16);
        int top_margin    = LayoutDimens.dp(20);
        int bottom_margin = LayoutDimens.dp(40);

        // From here on, width and height describe the plot area inside the margins, not the whole
        // canvas.
        height -= top_margin + bottom_margin;
        width  -= left_margin + right_margin;

        // draw the axis
        paint.setColor( Color.parseColor("#979797") );
        paint.setStrokeWidth(LayoutDimens.lineWidth() + 2);
        canvas.drawLine( left_margin         , top_margin, left_margin        , top_margin + height, paint); // y axis
        canvas.drawLine( left_margin         , top_margin + height, left_margin + width, top_margin + height, paint); // x axis

        // draw the labeled y axis spacing
        for( int y = 1; y <= 10; y++ ) {
            // Grid line y sits y tenths of the plot height above the x axis, e.g. with a 400 px
            // plot, y = 1 is 40 px above the axis and y = 10 is the top edge.
            int y_value = top_margin + (int) (height - y * 0.1 * height);
            paint.setColor( Color.parseColor("#979797") );
            paint.setStrokeWidth(LayoutDimens.lineWidth());
            canvas.drawLine(left_margin, y_value, left_margin + width, y_value, paint);

            String label = Strings.format("lzd_stomachache_vas", new String[]{String.valueOf(y)});

            // Right-aligns the label so it ends 5dp left of the y axis.
            float x_delta = left_margin - textPaint.measureText(label) - LayoutDimens.dp(5);

            // The baseline is pushed 4dp below the grid line.
            canvas.drawText(label, x_delta, y_value + LayoutDimens.dp(4), textPaint);
        }

        // draw the labeled x axis spacing
        int x_step = (int)(width / 13);
        int bar_width = x_step * 2;
        int bar_margin = x_step / 2;

        int y_offset = top_margin + height;

        if( start_day != null ) {

            // the x axis is split into 13 divisions; each day spans two of them
            int max_division = 13;
            int division_width = width / max_division;

            int label_margin = LayoutDimens.dp(7);

            int x_offset = left_margin + bar_margin;

            paint.setColor(Color.parseColor("#979797"));
            paint.setStrokeWidth(LayoutDimens.lineWidth());

            for (int i = 0; i < 7; i++) {
                // Ticks fall at left_margin + x_step/2 + 2·i·x_step, the horizontal centre of the
                // bar drawn for day i.
                int x_value = x_offset + i * division_width * 2;
                canvas.drawLine(x_value, y_offset, x_value, y_offset + label_margin, paint);

                // show all 7 days
                Date day = DateHelper.addDays(start_day, i);
                String label = DateHelper.format(day,"dd.MM.", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                float labelWidth = textPaint.measureText(label);

                // Centres the date label under its tick.
                float label_offset_left = (float) (labelWidth / 2.0);
                canvas.drawText(label, x_value - label_offset_left, y_offset + label_margin + LayoutDimens.dp(10), textPaint);
            }
        }

        // Cleared before the early return so a chart without data leaves no stale hit areas.
        paths.clear();

        // draw the bars
        if( start_day == null || dates == null ) return;
        for( Date date : dates.keySet() ) {
            Event event = dates.get(date);

            // Day offset selects the bar slot; offset 0 is the start_day column.
            int delta_days = (int)DateHelper.getDateDiff(start_day, date, TimeUnit.DAYS);

            int division_step = height / 10;

            // A value of 10 reaches the top grid line, since each value step is one tenth of the
            // plot height.
            int bar_height = event.ivalue * division_step;
            // The two bar_margin terms cancel, so a bar spans [left_margin + 2·d·x_step,
            // left_margin + (2·d + 1)·x_step]; with x_step 20 and d = 2 that is 80 to 100 px right
            // of the axis.
            int bar_left = left_margin + bar_margin + (delta_days * bar_width) - bar_margin;
            int bar_top = y_offset - bar_height;

            // The bar colour is looked up by the event's value.
            paint.setColor(ScalaField.colors.get(event.ivalue));
            paint.setStyle(Paint.Style.FILL);

            SVGPath svg_path = new SVGPath();

            paths.add(svg_path);

            Path path = new Path();
            path.addRect(bar_left, bar_top, bar_left + x_step, bar_top + bar_height, Path.Direction.CW);

            svg_path.path = new RichPath(path);
            svg_path.properties = new HashMap<>();
            // Stored as text here; onTouchEvent parses it back with Long.valueOf.
            svg_path.properties.put("uid", event.uid.toString());
            svg_path.properties.put("lid", event.logbook_id);

            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event returns true, so the view keeps receiving the gesture up to ACTION_UP.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                performClick();
                for (SVGPath p : paths) {
                    // Only the first bar hit opens an event; break stops the search there.
                    if (PathHitTester.hits(p.path, event.getX(), event.getY())) {
                        Intent intent = new Intent(this.getContext(), AddEventActivity.class);
                        intent.putExtra("event_id", Long.valueOf(p.properties.get("uid")));
                        intent.putExtra("logbook_id", p.properties.get("lid"));
                        this.getContext().startActivity(intent);
                        this.invalidate();
                        break;
                    }
                }
                return true;
        }

        return true;
    }
}
