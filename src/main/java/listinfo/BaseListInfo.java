package listinfo;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of a ListInfoAdapter: it makes the view that shows it and fills a view it made.
 */
public abstract class BaseListInfo {

    public abstract View createView(ViewGroup parent);

    /**
     * The view given was made by this class's createView and may already have shown another row.
     */
    public abstract void setupView(View view);
}
