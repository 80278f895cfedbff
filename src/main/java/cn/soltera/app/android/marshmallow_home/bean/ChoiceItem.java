package cn.soltera.app.android.marshmallow_home.bean;

/**
 * One entry of a choice list: the value handed back, the text shown, and whether it may be picked
 * and is ticked.
 */
public class ChoiceItem {
    private String tag;
    private String text;
    private int value;
    /**
     * Stays true unless the constructor with enabled says otherwise.
     */
    private boolean enabled = true;
    private boolean checked;

    /**
     * Mind the order: this constructor takes text before value, and the others take value before
     * text. Only this one sets tag; the others use "".
     */
    public ChoiceItem(String tag, String text, int value, boolean checked) {
        this.tag = tag;
        this.text = text;
        this.value = value;
        this.checked = checked;
    }

    public ChoiceItem(int value, String text, boolean checked) {
        this("", text, value, checked);
    }

    public ChoiceItem(int value, String text, boolean enabled, boolean checked) {
        this("", text, value, checked);
        this.enabled = enabled;
    }

    public String getText() {
        return text;
    }

    public int getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
