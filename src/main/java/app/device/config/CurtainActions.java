/*
 * Maps the code a curtain key stores to stop, open or close, each with a label read from string
 * resources when asked.
 */
package app.device.config;

import com.blankj.utilcode.util.StringUtils;
import com.sufn.android.marshmallow_home.R;

/**
 * The actions of a curtain key (IK3 key type 6), coded as the curtain control's: 0 stop, 1 open, 2 close.
 */
public class CurtainActions {
    public enum CurtainAction {
        STOP(0, R.string.key_action_curtain_stop),
        OPEN(1, R.string.key_action_curtain_open),
        CLOSE(2, R.string.key_action_curtain_close);

        private final int code;
        private final int labelRes;

        CurtainAction(int code, int labelRes) {
            this.code = code;
            this.labelRes = labelRes;
        }

        /**
         * The label is resolved from resources on every call rather than stored.
         */
        public String getLabel() {
            return StringUtils.getString(labelRes);
        }
    }

    /**
     * Searches the three actions by code; any other code, such as 3, gives null.
     */
    public static CurtainAction find(int code) {
        for (CurtainAction action : CurtainAction.values()) {
            if (action.code == code) {
                return action;
            }
        }
        return null;
    }
}
