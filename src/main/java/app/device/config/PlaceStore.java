package app.device.config;

import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import java.util.ArrayList;
import java.util.List;

import json.JsonParser;
import com.google.gson.reflect.TypeToken;
import util.SpHelper;

/**
 * The account's places as the cloud last listed them, and the current one, kept in the app's
 * preferences.
 */
public class PlaceStore {
    /**
     * Keys in the "place" preferences file. The current place is kept only as an id, not as a copy
     * of the bean.
     */
    private static final String KEY_PLACES = "places";
    private static final String KEY_CURRENT = "current";
    private static final PlaceStore instance = new PlaceStore();

    public static PlaceStore getInstance() {
        return instance;
    }

    private static SpHelper sp() {
        return SpHelper.getInstance("place");
    }

    /**
     * Empty, never null, when the parser gives nothing for the stored text.
     */
    private static List<PlaceInfoBean> getPlaces() {
        List<PlaceInfoBean> places = new JsonParser().fromJson(sp().getString(KEY_PLACES),
                new TypeToken<List<PlaceInfoBean>>() {}.getType());
        return places == null ? new ArrayList<>() : places;
    }

    /**
     * The current place stays current while the list holds it; else the first place becomes current.
     */
    public static void savePlaces(List<PlaceInfoBean> places) {
        sp().putString(KEY_PLACES, new JsonParser().toJson(places));
        // The lookup runs against the list just written. A current id that the new list lacks
        // reads as null, so the first place takes over. With an empty list nothing becomes
        // current.
        PlaceInfoBean current = getCurrentPlace();
        if (current == null && !places.isEmpty()) {
            setCurrentPlace(places.get(0));
        }
    }

    /**
     * Reads back only while a place with this id is in the saved list.
     */
    public static void setCurrentPlace(PlaceInfoBean place) {
        sp().putString(KEY_CURRENT, place.getId());
    }

    /**
     * Null when no listed place is current.
     */
    public static PlaceInfoBean getCurrentPlace() {
        // Each call parses the whole stored list again.
        String id = sp().getString(KEY_CURRENT);
        for (PlaceInfoBean place : getPlaces()) {
            if (id.equals(place.getId())) {
                return place;
            }
        }
        return null;
    }

    public static void clear() {
        sp().remove(KEY_PLACES);
        sp().remove(KEY_CURRENT);
    }
}
