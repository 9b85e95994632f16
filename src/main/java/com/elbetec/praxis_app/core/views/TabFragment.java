package com.elbetec.praxis_app.core.views;

import androidx.fragment.app.Fragment;

/**
 * A page of TabActivity. The tag, set by each page, names the page in the fragment transactions
 * and gives its title key "tab_" + tag.
 */
public class TabFragment extends Fragment {

    /**
     * Must be set before the page is added. For the tag "news" the title key is "tab_news".
     */
    public String tag;
}
