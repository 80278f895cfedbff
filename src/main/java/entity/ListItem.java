package entity;

/**
 * One row of a grouped list: a header flag, the row's data and an optional extra value.
 */
public class ListItem {
    /**
     * Callers cast data and extra back to what they stored; nothing here checks the type.
     */
    private final boolean header;
    private final Object data;
    private final Object extra;

    public ListItem(boolean isHeader, Object data) {
        // Rows built this way have a null extra.
        this(isHeader, data, null);
    }

    public ListItem(boolean isHeader, Object data, Object extra) {
        this.header = isHeader;
        this.data = data;
        this.extra = extra;
    }

    public boolean isHeader() {
        return header;
    }

    public Object getData() {
        return data;
    }

    public Object getExtra() {
        return extra;
    }
}
