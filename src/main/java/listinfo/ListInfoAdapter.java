package listinfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of BaseListInfo rows. The adapter keeps the list it is given, so rows added to it
 * later show after notifyDataSetChanged. A view is reused only for a row of the class that made it.
 */
public class ListInfoAdapter extends BaseAdapter {

    private List<BaseListInfo> infos = new ArrayList<>();

    public void setInfos(List<BaseListInfo> infos) {
        this.infos = infos;
    }

    /** The row at the position, or null when there is none. */
    public BaseListInfo getInfo(int position) {
        return position >= 0 && position < infos.size() ? infos.get(position) : null;
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public Object getItem(int position) {
        return getInfo(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Unlike getInfo, a position out of range throws here.
        BaseListInfo info = infos.get(position);
        // The tag holds the row class that made the view; a view from another class is not reused,
        // because its setupView expects its own view.
        View view = convertView != null && convertView.getTag() == info.getClass() ? convertView : info.createView(parent);
        view.setTag(info.getClass());
        info.setupView(view);
        return view;
    }
}
