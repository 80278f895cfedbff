package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import com.blankj.utilcode.util.ConvertUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A serial bridge's extended config: an id (1..999), a name and its data, held as hex text. The
 * data is a list of parts [tag][length][payload]: tag 1 the wireless command, tag 2 the serial frame.
 * status 0 means the bridge has not yet confirmed the entry.
 */
public class ExtConfigBean {
    private int id;
    private String name;
    /**
     * Held as hex text, which is also what toJsonArray writes. getData and setData convert to and
     * from bytes.
     */
    private String data;
    private int status;

    public ExtConfigBean(int id, String name, String data, int status) {
        this.id = id;
        this.name = name;
        this.data = data;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        // Null data reads as no bytes.
        return ConvertUtils.hexString2Bytes(data == null ? "" : data);
    }

    public void setData(byte[] data) {
        this.data = ConvertUtils.bytes2HexString(data);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSynced() {
        return status != 0;
    }

    /**
     * An id, a name, and both parts (wireless command and serial frame) present and not empty.
     */
    public boolean isValid() {
        if (id <= 0 || TextUtils.isEmpty(name)) {
            return false;
        }
        byte[] bytes = getData();
        boolean wireless = false;
        boolean serial = false;
        // Each part takes 2 header bytes plus its length, read unsigned (0..255). Example: 01 02
        // AA BB 02 01 CC has parts at 0 and 4.
        for (int i = 0; i + 1 < bytes.length; i += 2 + (bytes[i + 1] & 0xFF)) {
            int length = bytes[i + 1] & 0xFF;
            // A part that is empty or runs past the end counts for neither tag. Tags other than 1
            // and 2 are skipped.
            if (length > 0 && i + 2 + length <= bytes.length) {
                wireless |= bytes[i] == 1;
                serial |= bytes[i] == 2;
            }
        }
        return wireless && serial;
    }

    public static boolean containsId(List<ExtConfigBean> configs, int id) {
        for (ExtConfigBean config : configs) {
            if (config.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the fields as stored, so data stays hex text. A JSONException ends the loop and
     * returns the entries put so far.
     */
    public static JSONArray toJsonArray(List<ExtConfigBean> configs) {
        JSONArray array = new JSONArray();
        try {
            for (ExtConfigBean config : configs) {
                JSONObject object = new JSONObject();
                object.put("id", config.id);
                object.put("name", config.name);
                object.put("data", config.data);
                object.put("status", config.status);
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }
}
