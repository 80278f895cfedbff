/*
 * Shows a bottom-sheet dialog for one wall switch: its up to eight buttons with their on state and
 * position, and up to four relays with names, on states and enable switches. The caller sets the
 * switch, optional room and listener through the chained setters, then calls show. The first show
 * runs onCreate, which picks a layout from the switch model, binds the views and then attaches the
 * touch and click handlers. Touches change the button state held in the shared switch object,
 * redraw the dialog and report to the listener. Relay switches only report to the listener.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;

import com.sufn.android.marshmallow_home.R;

import java.util.List;

public class RelayDialog extends Dialog {

    /**
     * Receives button presses, relay switch changes and dismissal; every call site checks it for
     * null, so the dialog works without one.
     */
    public RelayListener listener;
    public final Context context;
    public TextView nameText;
    /**
     * Indexed by button position 0 to 7, matching the tags set in bindListeners and the order of
     * the switch's button list.
     */
    public TextView[] buttonLabels, stateLabels, positionLabels;
    /**
     * The relay arrays hold four entries, one per relay, indexed 0 to 3 like the relay state and
     * name lists.
     */
    public Switch[] relaySwitches;
    public Button[] relayButtons;
    public View[] relayLayouts;
    public TextView[] relayNameTexts;
    public HomeRoomBean homeRoom;
    /**
     * Must be set before the dialog is created, because bindViews and refreshViews read it without
     * a null check.
     */
    public HomeRoomBean.Switch switchInfo;
    public Vibrator vibrator;

    public RelayDialog(Context context) {
        super(context, R.style.CommonDialog);

        this.context = context;
    }

    public HomeRoomBean getHomeRoom() {
        return homeRoom;
    }

    public HomeRoomBean.Switch getSwitch() {
        return switchInfo;
    }

    /**
     * Notifies the listener after the window is gone, so its handler runs once the dialog is
     * closed.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Reacts only to press and release; any other action, such as a move, returns true at once and
     * changes nothing.
     */
    private boolean onButtonTouch(View v, MotionEvent event) {
        // The tag is the button's index in buttonIds, so index 2 reads the third button of the
        // switch.
        HomeRoomBean.SwitchButton buttonInfo = switchInfo.getButton((Integer) v.getTag());

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                break;
            default:
                return true;
        }

        // Momentary buttons are on only while held; the others toggle on press
        if (action == MotionEvent.ACTION_DOWN) {
            if (buttonInfo.isMomentary()) {
                buttonInfo.setOn(true);
            } else {
                buttonInfo.setOn(!buttonInfo.isOn());
            }
        } else {
            if (buttonInfo.isMomentary()) {
                buttonInfo.setOn(false);
            }
        }

        // Gives a short haptic pulse only on press and only where the device reports a vibrator.
        if (action == MotionEvent.ACTION_DOWN &&
            vibrator.hasVibrator()) {
            vibrator.vibrate(120);
        }

        // Any button press collapses the relay panel, and its arrow turns back.
        findViewById(R.id.ll_relay).setVisibility(View.GONE);
        findViewById(R.id.view_expand).setRotation(90);

        refreshViews();

        // The reported state describes the touch itself, 1 for press and 0 for release, not the
        // button's stored on state.
        if (listener != null) {
            listener.onButtonPressed(switchInfo.getSn(),
                                     buttonInfo.getId(), 
                                     action == MotionEvent.ACTION_DOWN? 1 : 0);
        }

        // Returning false lets the view's own touch handling run as well, so its pressed look
        // still appears.
        return false;
    }

    private void onRelayClick(View view) {
        int id = view.getId();
        // The title row toggles the relay panel. The arrow points at 270 degrees while the panel
        // is open and at 90 while it is closed.
        if (id == R.id.cl_relay_title) {
            LinearLayout llRelay = findViewById(R.id.ll_relay);
            View viewExpand = findViewById(R.id.view_expand);

            if (llRelay.getVisibility() == View.VISIBLE) {
                llRelay.setVisibility(View.GONE);
                viewExpand.setRotation(90);
            } else {
                llRelay.setVisibility(View.VISIBLE);
                viewExpand.setRotation(270);
            }
        } else if (id == R.id.sw_relay1_enable ||
                   id == R.id.sw_relay2_enable ||
                   id == R.id.sw_relay3_enable ||
                   id == R.id.sw_relay4_enable) {
            // The tag is the relay's index 0 to 3, set by bindListeners from the order of
            // relayIds.
            int relayId = (int) view.getTag();

            if (listener != null) {
                listener.onRelaySwitched(switchInfo.getSn(),
                                         relayId, 
                                         ((Switch) view).isChecked()? 1 : 0);
            }
        }
    }

    /**
     * Needs the content view set first, so onCreate calls it after bindViews.
     */
    public final void bindListeners() {
        View.OnTouchListener listenerTouch =
            (View v, MotionEvent event) -> RelayDialog.this.onButtonTouch(v, event);

        int[] buttonIds = {
            R.id.btn1,
            R.id.btn2,
            R.id.btn3,
            R.id.btn4,
            R.id.btn5,
            R.id.btn6,
            R.id.btn7,
            R.id.btn8,
        };

        View viewButton;
        for (int i = 0; i < buttonIds.length; i++) {
            viewButton = findViewById(buttonIds[i]);
            // Layouts for smaller models leave out some buttons, so missing ones are skipped. The
            // index still equals the button's slot, which keeps tags lined up with the switch's
            // button list.
            if (viewButton == null) {
                continue;
            }

            viewButton.setOnTouchListener(listenerTouch);
            viewButton.setTag(i);
        }

        View.OnClickListener listenerClick =
            (view) -> RelayDialog.this.onRelayClick(view);

        int[] relayIds = {
            R.id.sw_relay1_enable,
            R.id.sw_relay2_enable,
            R.id.sw_relay3_enable,
            R.id.sw_relay4_enable,
            R.id.cl_relay_title,
        };

        View viewRelay;
        for (int i = 0; i < relayIds.length; i++) {
            viewRelay = findViewById(relayIds[i]);
            viewRelay.setOnClickListener(listenerClick);
            // The title row comes last, so it gets tag 4 and the four relay switches keep tags 0
            // to 3.
            viewRelay.setTag(i);
        }
    }

    public final void bindViews() {
        // Stretches the window to full width at the bottom of the screen and gives it the slide
        // animation.
        Window win = getWindow();
        WindowManager.LayoutParams param = win.getAttributes();
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(param);
        win.setGravity(Gravity.BOTTOM);

        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        win.setWindowAnimations(R.style.bottom_pop_anim);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        nameText = findViewById(R.id.tv_name);

        buttonLabels = new TextView[8];
        stateLabels = new TextView[8];
        positionLabels = new TextView[8];
        relaySwitches = new Switch[4];
        relayButtons = new Button[4];
        relayLayouts= new View[4];
        relayNameTexts = new TextView[4];

        buttonLabels[0] = findViewById(R.id.tv_btn1);
        buttonLabels[1] = findViewById(R.id.tv_btn2);
        buttonLabels[2] = findViewById(R.id.tv_btn3);
        buttonLabels[3] = findViewById(R.id.tv_btn4);
        buttonLabels[4] = findViewById(R.id.tv_btn5);
        buttonLabels[5] = findViewById(R.id.tv_btn6);
        buttonLabels[6] = findViewById(R.id.tv_btn7);
        buttonLabels[7] = findViewById(R.id.tv_btn8);

        stateLabels[0] = findViewById(R.id.tv_btn1_state);
        stateLabels[1] = findViewById(R.id.tv_btn2_state);
        stateLabels[2] = findViewById(R.id.tv_btn3_state);
        stateLabels[3] = findViewById(R.id.tv_btn4_state);
        stateLabels[4] = findViewById(R.id.tv_btn5_state);
        stateLabels[5] = findViewById(R.id.tv_btn6_state);
        stateLabels[6] = findViewById(R.id.tv_btn7_state);
        stateLabels[7] = findViewById(R.id.tv_btn8_state);

        positionLabels[0] = findViewById(R.id.tv_btn1_position);
        positionLabels[1] = findViewById(R.id.tv_btn2_position);
        positionLabels[2] = findViewById(R.id.tv_btn3_position);
        positionLabels[3] = findViewById(R.id.tv_btn4_position);
        positionLabels[4] = findViewById(R.id.tv_btn5_position);
        positionLabels[5] = findViewById(R.id.tv_btn6_position);
        positionLabels[6] = findViewById(R.id.tv_btn7_position);
        positionLabels[7] = findViewById(R.id.tv_btn8_position);

        relaySwitches[0] = findViewById(R.id.sw_relay1_enable);
        relaySwitches[1] = findViewById(R.id.sw_relay2_enable);
        relaySwitches[2] = findViewById(R.id.sw_relay3_enable);
        relaySwitches[3] = findViewById(R.id.sw_relay4_enable);

        relayButtons[0] = findViewById(R.id.btn_relay1_state);
        relayButtons[1] = findViewById(R.id.btn_relay2_state);
        relayButtons[2] = findViewById(R.id.btn_relay3_state);
        relayButtons[3] = findViewById(R.id.btn_relay4_state);

        relayLayouts[0] = findViewById(R.id.ll_relay1);
        relayLayouts[1] = findViewById(R.id.ll_relay2);
        relayLayouts[2] = findViewById(R.id.ll_relay3);
        relayLayouts[3] = findViewById(R.id.ll_relay4);

        relayNameTexts[0] = findViewById(R.id.tv_relay1_name);
        relayNameTexts[1] = findViewById(R.id.tv_relay2_name);
        relayNameTexts[2] = findViewById(R.id.tv_relay3_name);
        relayNameTexts[3] = findViewById(R.id.tv_relay4_name);

        // With no relay states at all, the whole relay section is hidden rather than shown empty.
        if (switchInfo.getRelayStates() == null ||
            switchInfo.getRelayStates().size() == 0) {
            findViewById(R.id.cl_relay_root).setVisibility(View.GONE);
        }
    }

    public void refreshViews() {
        // Example: room "Hall" and switch "Wall" give "Hall | Wall". If either name is empty, no
        // separator is added.
        String name = "";
        if (homeRoom != null) {
            name = homeRoom.getName();
        }
        if (!TextUtils.isEmpty(switchInfo.getName())) {
            if (!TextUtils.isEmpty(name)) {
                name += " | ";
            }

            name += switchInfo.getName();
        }
        nameText.setText(name);

        // Stops at whichever is shorter: the eight label slots or the switch's button list.
        for (int i = 0; i < buttonLabels.length &&
             i < switchInfo.getButtons().size(); i++) {
            if (buttonLabels[i] == null) {
                continue;
            }

            HomeRoomBean.SwitchButton button = switchInfo.getButtons().get(i);
            buttonLabels[i].setText(button.getName());

            // The state label's enabled flag carries the on state, so its look comes from the
            // layout's enabled and disabled styles.
            stateLabels[i].setEnabled(button.isOn());

            if (TextUtils.isEmpty(button.getPosition())) {
                positionLabels[i].setText("");
            } else {
                positionLabels[i].setText(button.getPosition());
            }
        }

        // A relay counts as on only when its state is 1. Example: states [1, 0] show relay 1 on
        // and relay 2 off, and hide relays 3 and 4.
        List<Integer> relayStates = switchInfo.getRelayStates();
        if (relayStates != null) {
            for (int i = 0; i < relayButtons.length; i++) {
                if (i < relayStates.size()) {
                    relayButtons[i].setEnabled(relayStates.get(i) == 1);
                    // setChecked does not fire the click listener, so redrawing never sends
                    // onRelaySwitched on its own.
                    relaySwitches[i].setChecked(relayStates.get(i) == 1);
                }
                else
                {
                    relayButtons[i].setVisibility(View.GONE);
                    relayLayouts[i].setVisibility(View.GONE);
                }

            }
        }

        List<String> relayNames = switchInfo.getRelayNames();
        if (relayNames != null) {
            // Names beyond the fourth are ignored, and relays without a name keep their layout
            // text.
            for (int i = 0; i < relayButtons.length; i++) {
                if (i < relayNames.size()) {
                    relayNameTexts[i].setText(relayNames.get(i));
                }
            }
        }
    }

    /**
     * The setters return this so they can be chained before show.
     */
    public RelayDialog setListener(RelayListener listener) {
        this.listener = listener;

        return this;
    }

    public RelayDialog setHomeRoom(HomeRoomBean homeRoom) {
        this.homeRoom = homeRoom;

        return this;
    }

    public RelayDialog setSwitch(HomeRoomBean.Switch switchInfo) {
        this.switchInfo = switchInfo;

        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置对话框布局
        String type = null;
        // With no switch or no model the default model is used. Any model not listed below also
        // falls through to the default layout.
        if (switchInfo != null && !TextUtils.isEmpty(switchInfo.getModel())) {
            type = switchInfo.getModel();
        } else {
            type = "IK3-4N";
        }

        if(type.equals("SF-KZA01"))
        {
            setContentView(R.layout.dialog_ik3_sf_kza01);
        }
        else if(type.equals("SF-KZA02"))
        {
            setContentView(R.layout.dialog_ik3_sf_kza02);
        }
        else if(type.equals("SF-KZA03"))
        {
            setContentView(R.layout.dialog_ik3_sf_kza03);
        }
        else if(type.equals("SF-KZA04"))
        {
            setContentView(R.layout.dialog_ik3_sf_kza04);
        }
        else if(type.equals("SF-KZA06"))
        {
            setContentView(R.layout.dialog_ik3_sf_kza06);
        }
        else if(type.equals("SF-KZA08"))
        {
            setContentView(R.layout.dialog_ik3_sf_kza08);
        }
        else {
            setContentView(R.layout.dialog_ik3_4n);
        }

        // Tapping outside the dialog or pressing back closes it, and the listener's onDismiss
        // still runs.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // The layout must be in place before binding, since both calls look up views by id.
        bindViews();
        bindListeners();
    }

    @Override
    public void show() {
        // The first super.show creates the dialog and runs onCreate, so the views exist before
        // refreshViews fills them from the current data.
        super.show();
        refreshViews();
    }

    /**
     * The state argument is 1 for on or pressed and 0 for off or released. The sn argument is the
     * switch's serial value.
     */
    public interface RelayListener {
        void onButtonPressed(String sn, int buttonId, int state);
        void onRelaySwitched(String sn, int relayId, int state);
        void onDismiss();
    }
}
