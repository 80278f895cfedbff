package json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * JSON to beans and back (Gson). Empty or malformed text gives null.
 */
public class JsonParser {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> cls) {
        return fromJson(json, (Type) cls);
    }

    public <T> T fromJson(String json, Type type) {
        try {
            // JsonSyntaxException is a JsonParseException, so malformed text lands in the catch.
            // Other exceptions still propagate.
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
