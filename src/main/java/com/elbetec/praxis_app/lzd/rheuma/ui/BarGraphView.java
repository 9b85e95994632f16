/*
 * Draws a one-week bar chart and makes each bar clickable. onDraw draws two axes and four grid
 * lines labelled from AddEventActivity.durationSource. It then draws seven day ticks from
 * start_day, and one filled rectangle per entry in dates, with height from the event's rvalue and
 * colour from ScalaField.colors by ivalue. Each drawn rectangle is also stored in paths with the
 * event uid and logbook id. onTouchEvent hit-tests those stored shapes to open AddEventActivity
 * for the touched event, so hits always reflect the most recent draw.
 */
package com.elbetec.praxis_app.lzd.rheuma.ui;

import graphics.HitTester;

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
import com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg.SVGPath;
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
    private static final String TAG="BarGraphView_Rheuma";

    private Paint paint = new Paint();
    private TextPaint textPaint = new TextPaint();

    private List<SVGPath> paths = new ArrayList<>();

    public BarGraphView(Context context) {
        super(context);

        textPaint.setTypeface(StyleManager.getInstance().getTypeface("Roboto-Regular"));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(LayoutDimens.dp(10));
        textPaint.setColor(Color.parseColor("#485465"));
        textPaint.setTextAlign(Paint.Align.LEFT);

        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    /**
     * First of the seven days shown. While it is null, neither day labels nor bars are drawn.
     */
    public Date start_day;
    /**
     * Bars to draw, keyed by day. Each key is placed by its whole-day distance from start_day.
     */
    public LinkedHashMap<Date, Event> dates;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int widthCanvas = canvas.getWidth();
        int heightCanvas = canvas.getHeight();

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);

        // The wide left margin leaves room for the grid labels drawn to the left of the axis. The
        // bottom margin holds the tick marks and date text.
        int leftMargin = LayoutDimens.dp(50);
        int rightMargin = LayoutDimens.dp(16);
        int topMargin = LayoutDimens.dp(20);
        int bottomMargin = LayoutDimens.dp(40);


        // Size of the plot area. For example, a 400x300 canvas at density 1 gives gWidth 334 and
        // gHeight 240.
        int gHeight = heightCanvas - (bottomMargin+topMargin);
        int gWidth = widthCanvas - (leftMargin+rightMargin);

        int leftColor = Color.parseColor("#979797");

        // draw axis
        paint.setColor(leftColor);
        paint.setStrokeWidth(LayoutDimens.strokeWidth() + 2);
        canvas.drawLine(
                leftMargin,
                topMargin,
                leftMargin,
                topMargin+gHeight,
                paint);

        canvas.drawLine(
                leftMargin,
                topMargin+gHeight,
                leftMargin+gWidth,
                topMargin+gHeight,
                paint);


        // draw grey-lines
        for (int i = 1; i <= 4; i++) {
            // Line i sits i quarters of gHeight above the bottom axis, so i=4 is the top of the
            // plot. With gHeight 240, i=1 gives an offset of 180, which is 60 above the axis.
            int height = (int)((double)gHeight-((double)i*0.25* (double)gHeight));
            paint.setColor(leftColor);
            paint.setStrokeWidth(LayoutDimens.strokeWidth());
            canvas.drawLine(
                    leftMargin,
                    height+topMargin,
                    leftMargin+gWidth,
                    height+topMargin,
                    paint);

            // Label i-1 belongs to the line at i quarters, so durationSource is read at indexes 0
            // to 3.
            String label = AddEventActivity.durationSource.get(i-1);

            float labelWidth = textPaint.measureText(label);

            // textPaint is left-aligned, so subtracting the measured width right-aligns each label
            // 5dp left of the vertical axis.
            canvas.drawText(
                    label,
                    leftMargin - labelWidth -LayoutDimens.dp(5),
                    height + topMargin + LayoutDimens.dp(4),
                    textPaint);

        }

        // draw days

        int totalBreadth = (int)(gWidth/13);
        int daySpace = totalBreadth*2;
        int bar_width = totalBreadth/2;

        // Without a start day no axis ticks are drawn, and the bar loop below is skipped.
        if (start_day!=null) {
            int space = leftMargin+bar_width;
            int dayStroke = LayoutDimens.dp(7);
            paint.setColor(leftColor);
            paint.setStrokeWidth(LayoutDimens.strokeWidth());
            for (int i = 0; i < 7; i++) {
                // The tick lies half a unit right of bar i's left edge, which is its centre. With
                // the numbers above, day 2 sits at leftMargin+12+100.
                int px = space + daySpace * i;
                int py = (topMargin + gHeight);
                canvas.drawLine(
                        px,
                        py,
                        px,
                        py + dayStroke,
                        paint);

                Date day = DateHelper.addDays(start_day, i);
                String day_read = DateHelper.format(day, "dd.MM.", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                float textWidth = textPaint.measureText(day_read);
                // The date text is centred under its tick by shifting it left by half its measured
                // width.
                canvas.drawText(
                        day_read,
                        px - textWidth/2,
                        py + dayStroke + LayoutDimens.dp(10),
                        textPaint);
            }

        }


        // draw bars
        paths.clear();
        if (dates == null || start_day == null) {
            return;
        }
        for (Date day : dates.keySet()) {
            Event pain = dates.get(day);
            // The day index is the whole-day difference from start_day. Index 3 with daySpace 50
            // puts the bar's left edge at leftMargin+150.
            int index = (int) DateHelper.getDateDiff(start_day, day, TimeUnit.DAYS);
            int singleHeight = (int)gHeight/4;
            // rvalue r gives r+1 quarters of the plot height, so r=3 reaches the top grid line.
            // With gHeight 240, r=2 gives 180.
            int height = singleHeight*(pain.rvalue+1);
            // bar_width is added and then subtracted, so the left edge is leftMargin +
            // daySpace*index. The bar spans totalBreadth and is centred on its tick.
            int left = leftMargin
                    + bar_width
                    + daySpace*index
                    - bar_width;
            int top = (topMargin + gHeight) - height;
            paint.setColor(ScalaField.colors.get(pain.ivalue));
            // The style stays FILL for the rest of this draw; the next onDraw resets it to STROKE
            // at the start.
            paint.setStyle(Paint.Style.FILL);

            SVGPath bar = new SVGPath();
            paths.add(bar);

            android.graphics.Path p = new android.graphics.Path();
            p.addRect(left,top,left+totalBreadth,top+height, android.graphics.Path.Direction.CW);

            bar.path = new RichPath(p);
            bar.properties = new HashMap<>();
            // Both are stored as strings. The uid is parsed back to a Long in onTouchEvent, and
            // the logbook id is passed on unchanged.
            bar.properties.put("uid", pain.uid.toString());
            bar.properties.put("lid", pain.logbook_id);
            canvas.drawPath(p, paint);

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift triggers a hit test. Returning true for every action keeps the
        // gesture's events coming until ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            float x = event.getX();
            float y = event.getY();

            // Bars are checked in drawing order, and the first hit wins, opening exactly one edit
            // screen.
            for (SVGPath bar : paths) {
                if (HitTester.contains(bar.path, x, y)) {
                    Intent intent = new Intent(getContext(), AddEventActivity.class);
                    intent.putExtra("event_id", Long.valueOf(bar.properties.get("uid")));
                    intent.putExtra("logbook_id", bar.properties.get("lid"));
                    getContext().startActivity(intent);
                    invalidate();
                    break;
                }
            }
        }
        return true;
    }

}
