package cn.soltera.app.android.marshmallow_home.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A device in the firmware update list, with the state of each of its firmware parts
 * (0 idle, 1 waiting, 2 downloading, 3 download failed, 4 waiting retry, 5 updating, 6 success, 7 failed).
 */
public class UpdateInfoBean {
    private String sn;
    private String name;
    private String label;
    private List<Part> parts = new ArrayList<>();

    public static class Part {
        private String name;
        private int state;
        private int progress;
        private String version;
    }

    public String getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public int getStatusCount() {
        // A null list counts as zero parts.
        return parts == null ? 0 : parts.size();
    }

    /**
     * The getters by index don't check the index; it must be below getStatusCount().
     */
    public int getState(int index) {
        return parts.get(index).state;
    }

    public String getPartName(int index) {
        return parts.get(index).name;
    }

    public int getProgress(int index) {
        return parts.get(index).progress;
    }

    public String getVersion(int index) {
        return parts.get(index).version;
    }

    /**
     * By label, then serial number.
     */
    public static void sort(List<UpdateInfoBean> devices) {
        Collections.sort(devices, (a, b) -> {
            // String.valueOf turns a null label or serial number into the text "null", so nulls
            // sort as that word instead of throwing.
            int result = String.valueOf(a.label).compareTo(String.valueOf(b.label));
            return result != 0 ? result : String.valueOf(a.sn).compareTo(String.valueOf(b.sn));
        });
    }
}
