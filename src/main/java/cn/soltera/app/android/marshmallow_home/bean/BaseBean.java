package cn.soltera.app.android.marshmallow_home.bean;

import com.google.gson.JsonElement;

/**
 * The envelope of every cloud reply: code (200 success, 401 logged out), msg and data.
 */
public class BaseBean {
    public int code;
    public String msg;
    /**
     * Left as raw JSON so that each caller parses data into its own type.
     */
    public JsonElement data;
}
