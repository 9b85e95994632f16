/*
 * Lays out a list of page layouts as swipeable pages, each wrapped once in its own ScrollView and
 * served by a fixed adapter that adds and removes those same views. The pager keeps a
 * back-reference to its PagedView, set in the constructor, and on every size change posts
 * layoutPages, which measures each page at the pager's current width.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.elbetec.libs.layout.YLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages side by side in a ViewPager, each page scrolling on its own; a page is laid out at the
 * pager's width and its content's height whenever the pager's size changes or layoutPages is
 * called.
 */
public class PagedView extends YLayout {
    private final List<YLayout> pages;
    private final List<ScrollView> scrolls = new ArrayList<>();

    public PagedView(Context context, List<YLayout> pages) {
        // The Pager becomes the inherited view field, which getViewPager casts back.
        super(new Pager(context));
        this.pages = pages;
        ((Pager) view).owner = this;
        setFlex(1f);
        for (YLayout page : pages) {
            ScrollView scroll = new ScrollView(context);
            // Full width but content height, so a page taller than the pager scrolls inside its
            // ScrollView.
            scroll.addView(page.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrolls.add(scroll);
        }
        getViewPager().setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return scrolls.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // The prebuilt ScrollView is added as is and doubles as the page key, so
                // isViewFromObject below is an identity check.
                container.addView(scrolls.get(position));
                return scrolls.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // The ScrollView stays in scrolls and is added again when the page returns; it is
                // never rebuilt.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View v, @NonNull Object object) {
                return v == object;
            }
        });
    }

    /** The pager, which lays its pages out again when its size changes. */
    private static class Pager extends ViewPager {
        PagedView owner;

        Pager(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Posted so the pages are laid out after the current layout pass, reading the new
            // width.
            post(owner::layoutPages);
        }
    }

    public ViewPager getViewPager() {
        return (ViewPager) view;
    }

    public void layoutPages() {
        int width = view.getWidth();
        // Zero until the pager has been sized; onSizeChanged calls again once it has.
        if (width == 0) {
            return;
        }
        for (YLayout page : pages) {
            // NaN height leaves the height to the content; for a 1080 px wide pager each page is
            // computed at width 1080.
            page.calculateLayout(width, Float.NaN);
            page.apply();
        }
    }
}
