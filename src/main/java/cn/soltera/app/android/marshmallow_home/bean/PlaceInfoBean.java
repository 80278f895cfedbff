package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

/**
 * A place ("env") of the account, as the cloud's place list gives it.
 */
public class PlaceInfoBean {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The same id means the same place even when the names differ. A null argument never matches,
     * but two null ids do.
     */
    public boolean isSamePlace(PlaceInfoBean place) {
        return place != null && TextUtils.equals(id, place.getId());
    }
}
