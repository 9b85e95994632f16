package headers;

import listinfo.BaseListInfo;

/**
 * A header row of a list: a title and a label below it, centered or not.
 */
public abstract class BaseHeaderListInfo extends BaseListInfo {

    public String name;
    public String subtitle;
    public Boolean centered = false;

    /**
     * title is stored as name, label as subtitle.
     */
    public BaseHeaderListInfo(String title, String label) {
        this.name = title;
        this.subtitle = label;
    }
}
