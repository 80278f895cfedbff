// Stand-in for the colour picker library's top.defaults.colorpicker.ColorObserver, which no
// registry serves; written from the calls in ColorPickerDialog and LightControlDialog2.
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
