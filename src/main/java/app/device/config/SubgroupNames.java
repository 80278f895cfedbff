/*
 * Gives a subgroup's name for display, or an empty string when the subgroup is null.
 */
package app.device.config;

import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

public class SubgroupNames {

    public static String getSubgroupName(SubgroupBean subgroup) {
        if(subgroup == null) {
            return "";
        }
        return subgroup.getName();
    }
}
