package ui.dialog;

import android.content.Context;

import app.device.config.LevelActions;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean.Light;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean.LightsSubgroup;

/**
 * The light panel of the home screen: LightControlDialog2 aimed at one light, one light subgroup
 * or a whole room, with the level as a fraction 0..1 as the home data holds it. Each change is
 * reported with its target; values that did not change are -1.
 */
public class LightControlDialog extends LightControlDialog2 {
    private Light target;
    private LightsSubgroup subgroup;
    private HomeRoomBean room;

    public LightControlDialog(Context context) {
        super(context);
    }

    public interface ControlListener {
        void onControl(Light light, LightsSubgroup subgroup, HomeRoomBean room, int kelvin, double level, int rgb);
    }

    public LightControlDialog setControlListener(ControlListener listener) {
        // target, subgroup and room are read at each change, so setting them after the listener
        // still applies. Raw levels become fractions: half of RAW_MAX gives 0.5, and -1 stays -1.
        // The first argument is dropped.
        setLightListener((value, kelvin, level, color) -> listener.onControl(target, subgroup, room, kelvin,
                level == -1 ? -1 : level / (double) LevelActions.RAW_MAX, color));
        return this;
    }

    public LightControlDialog setRoom(HomeRoomBean room) {
        this.room = room;
        return this;
    }

    public LightControlDialog setSubgroup(LightsSubgroup subgroup) {
        this.subgroup = subgroup;
        return this;
    }

    public LightControlDialog setLight(Light light) {
        this.target = light;
        return this;
    }

    @Override
    public LightControlDialog setKelvin(int kelvin) {
        super.setKelvin(kelvin);
        return this;
    }

    public LightControlDialog setRgb(int rgb) {
        setColor(rgb);
        return this;
    }

    public LightControlDialog setLevel(double level) {
        // This is the reverse of the listener: 0.5 becomes round(0.5 * RAW_MAX), and any negative
        // fraction becomes -1.
        setLevel(level < 0 ? -1 : (int) Math.round(level * LevelActions.RAW_MAX));
        return this;
    }

    public Light getLight() {
        return target;
    }

    public LightsSubgroup getSubgroup() {
        return subgroup;
    }

    public HomeRoomBean getRoom() {
        return room;
    }

    public void refresh() {
        refreshViews();
    }
}
