/*
 * Lets the user edit the stored configuration of one lighting device and send it back through
 * DeviceControl. The device and place settings arrive as JSON intent extras and are decoded into
 * beans. Each editor dialog either writes straight into the device bean or stages values in a
 * popup's views until that popup's OK copies them across. refreshView then redraws the summary
 * rows from the bean. Two request sequence numbers, one for the scene list and one for the save,
 * match asynchronous replies and error events to their request, and nothing is sent for the device
 * until submit serialises the bean in saveSettings.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sufn.android.marshmallow_home.R;

import app.device.config.DeviceControl;
import app.device.config.ErrorMessages;
import app.device.config.LevelActions;

import ui.dialog.ColorPickerDialog;
import ui.dialog.InputDialog;
import ui.dialog.ChoiceDialog;
import ui.dialog.SceneChoiceDialog;

import util.KeyboardUtil;

import popup.PopupDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in public fields: the device bean is the single working copy that every
 * dialog edits, and scenes is filled once the scene list reply arrives.
 */
public class ILightSettings2Activity extends BaseActivity {
    //region 属性
    // UI控件
    public Button submitButton;
    /**
     * Summary views that refreshView fills from the bean; the clickable ones open the matching
     * editor through onClick.
     */
    public TextView currentMaxText;
    public TextView lightModelText;
    public ConstraintLayout pwmLayout;
    public TextView pwmChannelsText;
    public TextView pwmFreqText;
    public ConstraintLayout pwrUpLayout;
    public TextView pwrUpValueText;
    public TextView pwrUpValue1Text;
    public TextView pwrUpValue2Text;
    public TextView onTransTimeText;
    public TextView offTransTimeText;
    public TextView levelMinText;
    public TextView levelMaxText;

    // 用户数据
    public PlaceSettingsBean placeSettings;
    /**
     * Decoded from the "device" extra in onTitleBarReady; edits made on this screen stay in this
     * bean until saveSettings encodes and sends it.
     */
    public DeviceBean device;

    // servers
    public int saveSeq = -1;

    /**
     * Like saveSeq, this holds the sequence number DeviceControl returned for the request, or -1
     * when sending failed; replies and error events are matched against these two values.
     */
    public int sceneSeq = -1;
    /**
     * Refilled in place by the scene reply, so it starts empty and any lookup made before that
     * reply sees an empty list.
     */
    public List<SceneBean> scenes = new ArrayList<>();
    //endregion

    //region override
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: onTitleBarReady decodes placeSettings and device, which
        // initTitleBarViews needs for the title, and the views must be found before
        // bindClickListeners and refreshView touch them. requestScenes runs before the first
        // refreshView, so the first draw sees an empty scene list and refreshOnSceneMode redraws
        // once scenes arrive.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ilight_settings2);

        onTitleBarReady();
        initTitleBarViews();
        bindClickListeners();
        requestScenes(); // 请求情景模式列表
        refreshView(); // 刷新组件显示
    }

    @Override
    public void onTitleBarReady() {
        // Both extras must be present and valid JSON, because every later step reads device and
        // placeSettings without a null check.
        super.onTitleBarReady();

        // get intent extras
        placeSettings = new Gson().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        device = new Gson().fromJson(getIntent().getStringExtra("device"), DeviceBean.class);
    }

    @Override
    public void initTitleBarViews() {
        // The title comes from the device's room looked up in placeSettings, so onTitleBarReady
        // must already have run; the views found here are the ones refreshView writes into.
        super.initTitleBarViews();

        // title
        setTitle(DeviceBean.buildTargetLabel(placeSettings.findRoom(device.getRoom()), device));

        // match controls
        submitButton = findViewById(R.id.btn_submit);
        currentMaxText = findViewById(R.id.tv_currentMax);
        lightModelText = findViewById(R.id.tv_lightModel);
        pwmLayout = findViewById(R.id.cl_pwm);
        pwmChannelsText = findViewById(R.id.tv_pwmChannels);
        pwmFreqText = findViewById(R.id.tv_pwmFreq);
        pwrUpLayout = findViewById(R.id.cl_pwrUp);
        pwrUpValueText = findViewById(R.id.tv_pwrUpValue);
        pwrUpValue1Text = findViewById(R.id.tv_pwrUpValue1);
        pwrUpValue2Text = findViewById(R.id.tv_pwrUpValue2);
        onTransTimeText = findViewById(R.id.tv_onTransTime);
        offTransTimeText = findViewById(R.id.tv_offTransTime);
        levelMinText = findViewById(R.id.tv_levelMin);
        levelMaxText = findViewById(R.id.tv_levelMax);
    }

    @Override
    public void bindClickListeners() {
        // Every clickable summary row and the submit button route to this activity's onClick,
        // which dispatches by view id.
        super.bindClickListeners();
        submitButton.setOnClickListener(this);
        currentMaxText.setOnClickListener(this);
        lightModelText.setOnClickListener(this);
        pwmLayout.setOnClickListener(this);
        pwrUpLayout.setOnClickListener(this);
        onTransTimeText.setOnClickListener(this);
        offTransTimeText.setOnClickListener(this);
        levelMinText.setOnClickListener(this);
        levelMaxText.setOnClickListener(this);
    }

    @Override
    public void onMqttEventCode(int seq) {
        // An event code carrying a request's sequence number is treated as that request failing:
        // the save reports failure and the scene request shows its error toast. Any other sequence
        // number is left to the base class.
        super.onMqttEventCode(seq);

        if (seq == saveSeq) {
            onSaveResult(false);
        } else if (seq == sceneSeq) {
            showSceneError();
        }
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject respObject) throws JSONException {
        // Replies the base class rejects are not handled here, and false is passed back to the
        // caller.
        if (!super.onMessageReceived(flag, topic, respObject)) return false;

        int seq = respObject.getInt("seq");
        // A reply without a ret field counts as ret 1, so only an explicit ret of 0 is success;
        // for example {"seq":12,"ret":0} with saveSeq 12 reports a successful save.
        int ret = respObject.has("ret") ? respObject.getInt("ret") : 1;

        if (seq == saveSeq) {
            onSaveResult(ret == 0);
        } else if (seq == sceneSeq) {
            // 情景列表
            if (ret == 0) {
                // Gson decodes the data array into SceneBean objects; getJSONArray throws
                // JSONException, which propagates to the caller, when data is missing or is not an
                // array.
                JSONArray data = respObject.getJSONArray("data");
                List<SceneBean> sceneList = new Gson().fromJson(data.toString(), new TypeToken<List<SceneBean>>() {
                }.getType());

                if (sceneList != null) {
                    // The existing list object is refilled rather than replaced, so anything
                    // holding the scenes reference sees the new entries; only a screen showing
                    // scene power-up mode then needs a redraw.
                    scenes.clear();
                    scenes.addAll(sceneList);

                    // 刷新当前上电模式下的情景名称显示
                    refreshOnSceneMode();
                } else {
                    showSceneError();
                    return false;
                }
            } else {
                showSceneError();
                return false;
            }
        }

        // Returns true both for handled replies and for sequence numbers that match neither
        // pending request.
        return true;
    }
    //endregion

    // region 事件处理
    @Override
    public void onClick(View v) {
        // Dispatches on view id: submit sends the bean, and each other id opens the editor dialog
        // for one setting.
        super.onClick(v);
        switch (v.getId()) {
            // 保存
            case R.id.btn_submit:
                saveSettings();
                break;
            // 最大电流设置
            case R.id.tv_currentMax:
                showCurrentMaxDialog();
                break;
            // 灯型号设置
            case R.id.tv_lightModel:
                showLightModelDialog();
                break;
            // PWM设置
            case R.id.cl_pwm:
                showPwmDialog();
                break;
            // 默认启动状态设置对话框
            case R.id.cl_pwrUp:
                showPwrUpDialog();
                break;
            // 开灯渐变时间设置
            case R.id.tv_onTransTime:
                showOnTransTimeDialog();
                break;
            // 关灯渐变时间设置
            case R.id.tv_offTransTime:
                showOffTransTimeDialog();
                break;
            // 最小亮度设置
            case R.id.tv_levelMin:
                showLevelMinDialog();
                break;
            // 最大亮度设置
            case R.id.tv_levelMax:
                showLevelMaxDialog();
                break;
        }
    }

    /**
     * Stores the chosen scene's id as the row's tag, which applyPwrUpDialog later reads as an
     * Integer, and its name as the visible text. The device bean is not touched until the power-up
     * popup's OK.
     */
    public static void onSceneSelected(TextView tvScene, SceneChoiceDialog dialog, SceneBean scene) {
        new StringBuilder().append("choiceScene:onPositive:scene=").append(scene.getName());
        tvScene.setTag(scene.getId());
        tvScene.setText(scene.getName());
        dialog.dismiss();
    }

    /**
     * Unlike the PWM and power-up popups, the light model choice goes into the device bean at
     * once. The item value is the index into the lightModel string array, which refreshView uses
     * to pick the label, and only the first selected item is used.
     */
    private void onLightModelSelected(ChoiceDialog dialog, List<ChoiceItem> selected) {
        device.setLightModel(selected.get(0).getValue());
        dialog.dismiss();
        refreshView();
    }

    /**
     * Stores the sequence so onMessageReceived and onMqttEventCode can match the reply; -1 means
     * the request could not be sent, so the error is shown at once.
     */
    public final void requestScenes() {
        sceneSeq = DeviceControl.getScenes();
        if (sceneSeq == -1) showSceneError();
    }

    /**
     * @param v   确定对话框根视图组件
     * @param dlg 对话框对象
     * @param vb  被点击的组件
     */
    private void onPwmDialogClick(View v, PopupDialog dlg, View vb) {
        // Channel and frequency rows change only the popup's own views. The bean changes only on
        // OK, where applyPwmDialog copies every staged value before the popup closes and the
        // summary is redrawn. Cancel just dismisses, so staged edits are dropped; v is the popup
        // root used to find the staged views.
        switch (vb.getId()) {
            case R.id.tv_pwmCh1:
                showPwmChannelDialog((TextView) vb, getString(R.string.ILight_settings2_pwmCh1));
                break;
            case R.id.tv_pwmCh2:
                showPwmChannelDialog((TextView) vb, getString(R.string.ILight_settings2_pwmCh2));
                break;
            case R.id.tv_pwmCh3:
                showPwmChannelDialog((TextView) vb, getString(R.string.ILight_settings2_pwmCh3));
                break;
            case R.id.tv_pwmCh4:
                showPwmChannelDialog((TextView) vb, getString(R.string.ILight_settings2_pwmCh4));
                break;
            case R.id.tv_pwmCh5:
                showPwmChannelDialog((TextView) vb, getString(R.string.ILight_settings2_pwmCh5));
                break;
            case R.id.tv_pwmFreqMax:
                showPwmFreqMaxDialog((TextView) vb);
                break;
            case R.id.tv_pwmFreqMin:
                showPwmFreqMinDialog((TextView) vb);
                break;
            case R.id.tv_ok:
                applyPwmDialog(v);

                // 关闭PWM设置对话框
                dlg.dismiss();

                // 刷新设置界面数据
                refreshView();
                break;
            case R.id.tv_cancel:
                dlg.dismiss();
                break;
        }
    }

    /**
     * @param v1     确定对话框根视图组件
     * @param dlg    上电模式选择对话框
     * @param tvMode 上电模式显示组件
     */
    private void onPwrUpModeSelected(TextView tvMode, View v1, ChoiceDialog dlg, List<ChoiceItem> selected) {
        // The item value is the index into the pwrUpMode string array, which is also the mode
        // number stored in the bean. The tag set here is what applyPwrUpDialog reads, and
        // rebinding with the new mode shows only the rows that mode uses.
        int mode = selected.get(0).getValue();
        tvMode.setText(selected.get(0).getText());
        tvMode.setTag(mode);
        // 显示上电状态设置对话框
        bindPwrUpDialog(mode, v1);
        // 关闭上电模式选择对话框
        dlg.dismiss();
    }

    /**
     * Same staging pattern as the PWM popup: field dialogs write text and tags into the popup's
     * views, and only OK copies them into the bean through applyPwrUpDialog before closing and
     * redrawing.
     */
    private void onPwrUpDialogClick(View v, PopupDialog dlg, View vb) {
        switch (vb.getId()) {
            case R.id.tv_ok:
                // 获取并设置上电状态
                applyPwrUpDialog(v);

                // 关闭配置对话框
                dlg.dismiss();

                // 刷新设置界面
                refreshView();
                break;
            case R.id.tv_cancel:
                // 关闭配置对话框
                dlg.dismiss();
                break;
            case R.id.tv_pwrUpMode:
                // 显示上电模式选择选择器对话框
                showPwrUpModeDialog(v, (TextView) vb);
                break;
            case R.id.tv_pwrUpLevel:
                // 显示亮度输入对话框
                showPwrUpLevelDialog((TextView) vb);
                break;
            case R.id.tv_pwrUpKelvin:
                // 开始色温选择对话框
                showPwrUpKelvinDialog((TextView) vb);
                break;
            case R.id.tv_pwrUpRgb:
                // 开始RGB颜色选择对话框
                showPwrUpRgbDialog((TextView) vb);
                break;
            case R.id.tv_pwrUpScene:
                // 显示情景选择对话框
                showPwrUpSceneDialog((TextView) vb);
                break;
        }
    }

    /**
     * Runs from the popup's dismiss listener, so it executes on every close path, including an
     * outside touch.
     */
    public static void dismissPwmDialog(PopupDialog dlg) {
        dlg.dismiss();
    }

    public static void dismissPwrUpDialog(PopupDialog dlg) {
        dlg.dismiss();
    }
    //endregion

    // region 对话框
    public final int[] channelCodes = new int[]{
            0, 87, 67, 82, 71, 66
    };

    /**
     * Prefills the stored value and allows only digits, at most five, so parseInt cannot overflow.
     * A value outside 1 to 65535 keeps the dialog open with a toast; a valid one goes straight
     * into the bean and the summary is redrawn.
     */
    public final void showOffTransTimeDialog() {
        // 关灯渐变时长设置对话框
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(getString(R.string.ILight_settings2_offTransTime))
                .setHint(getString(R.string.ILight_settings2_onTransTime_range))
                .setMaxLength(5)
                .setDigits("0123456789")
                .setText(Integer.toString(device.getOffTransTime()))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = dlg.getText();
                        // isEmpty is checked first, so parseInt never sees an empty string; for
                        // example 0 or 70000 is rejected, while 250 is stored.
                        if (TextUtils.isEmpty(text) || Integer.parseInt(text) < 1 || Integer.parseInt(text) > 65535) {
                            showLongToast(getString(R.string.ILight_settings2_onTransTime_range));
                        } else {
                            device.setOffTransTime(Integer.parseInt(text));
                            dlg.dismiss();
                            KeyboardUtil.hideKeyboard(getWindow());
                            // 刷新设置页面
                            refreshSettingsView(ILightSettings2Activity.this);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * Item values are positions in the pwmChannels string array, not channel codes;
     * onPwmChannelSelected converts the chosen position through channelCodes before storing it in
     * the row's tag.
     */
    public final void showPwmChannelDialog(TextView ch, String title) {
        String[] channels = getResources().getStringArray(R.array.ILight_settings2_pwmChannels);

        // 组装选择列表数据
        List<ChoiceItem> selected = new ArrayList<>();
        for (int idx = 0; idx < channels.length; idx++) {
            selected.add(new ChoiceItem(idx, channels[idx], true, false));
        }
        ChoiceDialog dlg = new ChoiceDialog(this);
        dlg.setTitle(title)
                .setItems(selected)
                .setOnChoiceSelected((items) -> onPwmChannelSelected(ch, dlg, items))
                .show();
    }

    /**
     * Edits only the frequency text in the PWM popup, which applyPwmDialog parses into the bean on
     * OK. Six digits allow up to 999999, so the 100 to 65535 check bounds the value, not the
     * length limit; for example 50 is rejected and 20000 accepted.
     */
    public final void showPwmFreqMaxDialog(TextView txt) {
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(getString(R.string.ILight_settings2_pwmFreqMax))
                .setHint(getString(R.string.ILight_settings2_pwmFreqRange))
                .setMaxLength(6)
                .setDigits("0123456789")
                .setText(txt.getText().toString())
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = dlg.getText();
                        if (TextUtils.isEmpty(text) || Integer.parseInt(text) < 100 || Integer.parseInt(text) > 65535) {
                            showLongToast(getString(R.string.ILight_settings2_pwmFreqRange));
                        } else {
                            txt.setText(text);
                            dlg.dismiss();
                            KeyboardUtil.hideKeyboard(getWindow());
                            // 刷新设置页面
                            refreshSettingsView(ILightSettings2Activity.this);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * Same rules as the maximum-frequency dialog, applied to the minimum field of the PWM popup.
     */
    public final void showPwmFreqMinDialog(TextView txt) {
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(getString(R.string.ILight_settings2_pwmFreqMin))
                .setHint(getString(R.string.ILight_settings2_pwmFreqRange))
                .setMaxLength(6)
                .setDigits("0123456789")
                .setText(txt.getText().toString())
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = dlg.getText();
                        if (TextUtils.isEmpty(text) || Integer.parseInt(text) < 100 || Integer.parseInt(text) > 65535) {
                            showLongToast(getString(R.string.ILight_settings2_pwmFreqRange));
                        } else {
                            txt.setText(text);
                            dlg.dismiss();
                            KeyboardUtil.hideKeyboard(getWindow());
                            // 刷新设置页面
                            refreshSettingsView(ILightSettings2Activity.this);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    // 将PWM对话框中的设置写回设备
    public final void applyPwmDialog(View view) {
        // The frequency fields only ever hold digit strings, set from the bean in showPwmDialog or
        // by the validated input dialogs, so these parses succeed. Each channel write is guarded
        // by the array length, so the channel count follows the device's array and hidden rows,
        // which never received a tag, are never cast.
        device.setPwmFreqMin(Integer.parseInt(((TextView) view.findViewById(R.id.tv_pwmFreqMin)).getText().toString()));
        device.setPwmFreqMax(Integer.parseInt(((TextView) view.findViewById(R.id.tv_pwmFreqMax)).getText().toString()));

        if (device.getPwmChannels().length > 0)
            device.getPwmChannels()[0] = (int) view.findViewById(R.id.tv_pwmCh1).getTag(); // pwm通道1
        if (device.getPwmChannels().length > 1)
            device.getPwmChannels()[1] = (int) view.findViewById(R.id.tv_pwmCh2).getTag(); // pwm通道2
        if (device.getPwmChannels().length > 2)
            device.getPwmChannels()[2] = (int) view.findViewById(R.id.tv_pwmCh3).getTag(); // pwm通道3
        if (device.getPwmChannels().length > 3)
            device.getPwmChannels()[3] = (int) view.findViewById(R.id.tv_pwmCh4).getTag(); // pwm通道4
        if (device.getPwmChannels().length > 4)
            device.getPwmChannels()[4] = (int) view.findViewById(R.id.tv_pwmCh5).getTag(); // pwm通道5
    }

    /**
     * Reads the mode tag, which bindPwrUpDialog or onPwrUpModeSelected always sets, and then only
     * the tags that mode uses: the level for modes 3 and 4, kelvin for 3, colour for 4 and scene
     * for 5. Modes 0 to 2 store just the mode, and the casts rely on the tag types written
     * elsewhere.
     */
    public final void applyPwrUpDialog(View v) {
        // 获取上电模式
        int mode = (int) v.findViewById(R.id.tv_pwrUpMode).getTag();
        device.setPwrUpMode(mode);

        // 获取上电至默认亮度
        if (mode == 3 || mode == 4) {
            // The level tag is a Double fraction, not a percent: an input of 45 is stored as 0.45
            // by showPwrUpLevelDialog, and the initial tag comes straight from the bean.
            double level = (double) v.findViewById(R.id.tv_pwrUpLevel).getTag();
            device.setPwrUpLevel(level);
        }

        // 获取色温值
        if (mode == 3) {
            int kelvin = (int) v.findViewById(R.id.tv_pwrUpKelvin).getTag();
            device.setPwrUpKelvin(kelvin);
        }
        // 获取RGB颜色值
        if (mode == 4) {
            int rgb = (int) v.findViewById(R.id.tv_pwrUpRgb).getTag();
            device.setPwrUpRgb(rgb);
        }
        // 获取情景ID
        if (mode == 5) {
            // In mode 5 the tag is null if the stored scene was not in the list and the user
            // picked none; the device then keeps its stored scene.
            Integer scene = (Integer) v.findViewById(R.id.tv_pwrUpScene).getTag();
            if (scene != null) device.setPwrUpScene(scene);
            new StringBuilder().append("scene:").append(scene);
        }
    }

    /**
     * Starts empty rather than prefilled and accepts 2700 to 6500. It stores the int in the row's
     * tag and the value with a K suffix as text, so 4000 becomes tag 4000 and text 4000K, and the
     * bean changes only on the popup's OK.
     */
    public final void showPwrUpKelvinDialog(TextView kelvinText) {
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(getString(R.string.ILight_kelvin))
                .setHint(getString(R.string.ILight_settings2_kelvin_range))
                .setMaxLength(6)
                .setDigits("0123456789")
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = dlg.getText();
                        if (TextUtils.isEmpty(text) || Integer.parseInt(text) < 2700 || Integer.parseInt(text) > 6500) {
                            showLongToast(getString(R.string.ILight_settings2_kelvin_range));
                        } else {
                            int k = Integer.parseInt(text);
                            kelvinText.setTag(k);
                            kelvinText.setText(k + "K");
                            dlg.dismiss();
                            KeyboardUtil.hideKeyboard(getWindow());
                        }
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * Input is a percentage checked by LevelActions.isValidPercent and kept as a fraction, so 37.5
     * becomes 0.375, shown through formatLevel.
     */
    public final void showPwrUpLevelDialog(TextView levelText) {
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(getString(R.string.ILight_level))
                .setHint(getString(R.string.ILight_settings2_level_range))
                .setMaxLength(6)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = dlg.getText();
                        if (!LevelActions.isValidPercent(text)) {
                            showLongToast(getString(R.string.ILight_settings2_level_range));
                        } else {
                            // Division by 100 yields a double, so the tag is boxed as a Double,
                            // which matches the cast in applyPwrUpDialog.
                            double k = Double.parseDouble(text) / 100;
                            levelText.setTag(k);
                            levelText.setText(LevelActions.formatLevel(k));
                            dlg.dismiss();
                            KeyboardUtil.hideKeyboard(getWindow());
                        }
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * The mode list comes from the same string array that pwrUpModeName reads, so a mode's number
     * and its label share one index.
     */
    public final void showPwrUpModeDialog(View v, TextView mode) {
        String[] modes = getResources().getStringArray(R.array.ILight_settings2_pwrUpMode);

        // 组装选择列表数据
        List<ChoiceItem> selected = new ArrayList<>();
        for (int idx = 0; idx < modes.length; idx++) {
            selected.add(new ChoiceItem(idx, modes[idx], true, false));
        }
        ChoiceDialog dlg = new ChoiceDialog(this);
        dlg.setTitle(getString(R.string.ILight_settings2_pwrUpMode))
                .setItems(selected)
                .setOnChoiceSelected((items) -> onPwrUpModeSelected(mode, v, dlg, items))
                .show();
    }

    /**
     * Only hex digits can be typed, six at most, so the largest value FFFFFF is 16777215 and
     * parseInt with radix 16 fits in an int; FF8000 gives 16744448. Shorter input is taken as it
     * is, so FF gives 255, and the text shows the value back through ColorPickerDialog.toHex with
     * a # prefix.
     */
    public final void showPwrUpRgbDialog(TextView rgbText) {
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(getString(R.string.ILight_color))
                .setHint(getString(R.string.ILight_settings2_rgb_hint))
                .setMaxLength(6)
                .setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                .setDigits("0123456789ABCDEFabcdef")
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = dlg.getText();
                        if (TextUtils.isEmpty(text)) {
                            showLongToast(getString(R.string.ILight_settings2_rgb_null));
                        } else {
                            int rgb = Integer.parseInt(text, 16);
                            rgbText.setTag(rgb);
                            rgbText.setText("#" + ColorPickerDialog.toHex(rgb));
                            dlg.dismiss();
                            KeyboardUtil.hideKeyboard(getWindow());
                        }
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * Needs the list loaded by requestScenes; until that reply arrives, or if the list is empty,
     * only a toast is shown. The chosen scene's id reaches the row's tag through onSceneSelected.
     */
    public final void showPwrUpSceneDialog(TextView scene) {
        if (scenes == null || scenes.size() == 0) {
            showLongToast(R.string.ILight_settings2_scene_null);
        } else {
            SceneChoiceDialog dlg = new SceneChoiceDialog(this, scenes, placeSettings);
            dlg.setSelectListener((s) -> {
                onSceneSelected(scene, dlg, s);
            }).show();
        }
    }

    /**
     * Redraws every summary row from the bean and is called after each edit that writes to it. A
     * light model index at or past the end of the label array falls back to the first label.
     */
    public final void refreshView() {
        // current max
        currentMaxText.setText(Integer.toString(device.getCurrentMax()));

        // light model
        String[] lightModels = getResources().getStringArray(R.array.ILight_settings2_lightModel);
        int currentLightModel = device.getLightModel() >= lightModels.length ? 0 : device.getLightModel();
        lightModelText.setText(lightModels[currentLightModel]);

        // pwm
        int[] pwmChannels = device.getPwmChannels();
        // The PWM row appears only when the device reports channels. Codes are shown through
        // channelName and joined with " | ", and the frequency reads 1000Hz when min and max
        // match, or 100 - 2000Hz when they differ.
        if (pwmChannels != null && pwmChannels.length > 0) {
            pwmLayout.setVisibility(View.VISIBLE);
            String channels = pwmChannels.length > 0 ? channelName(pwmChannels[0]) : "";
            for (int idx = 1; idx < pwmChannels.length; idx++) {
                channels += " | " + channelName(pwmChannels[idx]);
            }
            pwmChannelsText.setText(channels);

            String pwmFreq = Integer.toString(device.getPwmFreqMin());
            if (device.getPwmFreqMin() != device.getPwmFreqMax())
                pwmFreq += " - " + device.getPwmFreqMax();
            pwmFreq += "Hz";
            pwmFreqText.setText(pwmFreq);
        } else {
            pwmLayout.setVisibility(View.GONE);
        }

        // pwr up
        int pwrUpMode = device.getPwrUpMode();
        // Modes 0, 1, 2 and 5 use a single line: the mode name, or for mode 5 the scene name
        // looked up in scenes, which may still be empty before the scene reply. Other modes show
        // the level on one line and, on a second line, mode 3's colour temperature or mode 4's
        // colour.
        if (pwrUpMode == 0 || pwrUpMode == 1 || pwrUpMode == 2 || pwrUpMode == 5) {
            pwrUpValueText.setVisibility(View.VISIBLE);
            pwrUpValue1Text.setVisibility(View.GONE);
            pwrUpValue2Text.setVisibility(View.GONE);
            if (pwrUpMode == 5) {
                pwrUpValueText.setText(getString(R.string.ILight_settings2_pwrUpMode_scene, SceneBean.getSceneName(scenes, device.getPwrUpScene())));
            } else {
                pwrUpValueText.setText(pwrUpModeName(pwrUpMode));
            }
        } else {
            pwrUpValueText.setVisibility(View.GONE);
            pwrUpValue1Text.setVisibility(View.VISIBLE);
            pwrUpValue2Text.setVisibility(View.VISIBLE);
            pwrUpValue1Text.setText(getString(R.string.ILight_settings2_pwrUpMode_level, LevelActions.formatLevel(device.getPwrUpLevel())));
            if (pwrUpMode == 3) {
                pwrUpValue2Text.setText(device.getPwrUpKelvin() + "K");
                pwrUpValue2Text.setText(getString(R.string.ILight_settings2_pwrUpMode_kelvin, device.getPwrUpKelvin()));
            } else if (pwrUpMode == 4) {
                pwrUpValue2Text.setText(getString(R.string.ILight_settings2_pwrUpMode_color, ColorPickerDialog.toHex(device.getPwrUpRgb())));
            }
        }

        // trans
        onTransTimeText.setText(Integer.toString(device.getOnTransTime()));
        // Transition times are shown as the raw stored integers.
        offTransTimeText.setText(Integer.toString(device.getOffTransTime()));

        // level
        levelMinText.setText(LevelActions.formatLevel(device.getLevelMin()));
        // Levels are stored as fractions, the entered percent divided by 100, and LevelActions
        // formats them for display.
        levelMaxText.setText(LevelActions.formatLevel(device.getLevelMax()));
    }

    /**
     * A negative or out-of-range mode number is shown as the bare number instead of indexing past
     * the label array.
     */
    public final String pwrUpModeName(int pwrUpMode) {
        String[] names = getResources().getStringArray(R.array.ILight_settings2_pwrUpMode);
        if (pwrUpMode >= names.length || pwrUpMode < 0) return Integer.toString(pwrUpMode);
        return names[pwrUpMode];
    }

    /**
     * channelCodes maps positions in the pwmChannels string array to the codes stored on the
     * device: the label at position i names code channelCodes[i]. A linear search turns a code
     * back into its label, so code 67 sits at position 2 and shows the third label. A code not in
     * the table is shown as its number, and the label array needs at least as many entries as
     * channelCodes.
     */
    public final String channelName(int channel) {
        String[] channelNames = getResources().getStringArray(R.array.ILight_settings2_pwmChannels);
        for (int i = 0; i < channelCodes.length; i++) {
            if (channelCodes[i] == channel)
                return channelNames[i];
        }
        return Integer.toString(channel);
    }

    /**
     * Converts the chosen label position into a device code through channelCodes and keeps it in
     * the row's tag for applyPwmDialog, so position 2 stores 67. This indexing needs the label
     * array to be no longer than channelCodes, so the two must have the same length.
     */
    private void onPwmChannelSelected(TextView ch, ChoiceDialog dlg, List<ChoiceItem> items) {
        ch.setText(items.get(0).getText());
        ch.setTag(channelCodes[items.get(0).getValue()]);
        dlg.dismiss();
    }

    /**
     * Only reachable from the PWM summary row, which refreshView shows only when the channel array
     * is non-null and non-empty, so getPwmChannels below is safe to index by length. A freshly
     * inflated layout is used on each open, so no staged value survives an earlier cancel.
     */
    public final void showPwmDialog() {
        // PWM设置对话框
        View pwmConfigUi = LayoutInflater.from(this).inflate(R.layout.dialog_pwm_config, null);
        PopupDialog dlg = new PopupDialog.PopupBuilder(this)
                .setContentView(pwmConfigUi)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.bottom_pop_anim)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAtLocation(pwmConfigUi, Gravity.BOTTOM, 0, 0);
        dlg.getPopupWindow().setOnDismissListener(() -> dismissPwmDialog(dlg));

        // One listener serves every clickable view in the popup and forwards the popup root, which
        // is how OK later finds the staged views.
        View.OnClickListener l = (vb) -> onPwmDialogClick(pwmConfigUi, dlg, vb);
        pwmConfigUi.findViewById(R.id.tv_cancel).setOnClickListener(l);
        pwmConfigUi.findViewById(R.id.tv_ok).setOnClickListener(l);

        // pwm freq
        TextView pwmFreqMinText = pwmConfigUi.findViewById(R.id.tv_pwmFreqMin);
        pwmFreqMinText.setOnClickListener(l);
        pwmFreqMinText.setText(Integer.toString(device.getPwmFreqMin()));
        TextView pwmFreqMaxText = pwmConfigUi.findViewById(R.id.tv_pwmFreqMax);
        pwmFreqMaxText.setOnClickListener(l);
        pwmFreqMaxText.setText(Integer.toString(device.getPwmFreqMax()));

        // pwm channels
        TextView pwmCh1Text = pwmConfigUi.findViewById(R.id.tv_pwmCh1);
        pwmCh1Text.setOnClickListener(l);
        TextView pwmCh2Text = pwmConfigUi.findViewById(R.id.tv_pwmCh2);
        pwmCh2Text.setOnClickListener(l);
        TextView pwmCh3Text = pwmConfigUi.findViewById(R.id.tv_pwmCh3);
        pwmCh3Text.setOnClickListener(l);
        TextView pwmCh4Text = pwmConfigUi.findViewById(R.id.tv_pwmCh4);
        pwmCh4Text.setOnClickListener(l);
        TextView pwmCh5Text = pwmConfigUi.findViewById(R.id.tv_pwmCh5);
        pwmCh5Text.setOnClickListener(l);
        int[] pwmChannels = device.getPwmChannels();
        // Rows are shown only for existing channels, one per array element up to five, and each
        // visible row gets both the label and the raw code as tag. Hidden rows keep no tag, which
        // is why applyPwmDialog guards by length; an array longer than five still shows five rows.
        if (pwmChannels.length >= 5) {
            pwmConfigUi.findViewById(R.id.cl_pwmCh5).setVisibility(View.VISIBLE);
            pwmCh5Text.setText(channelName(pwmChannels[4]));
            pwmCh5Text.setTag(pwmChannels[4]);
        } else
            pwmConfigUi.findViewById(R.id.cl_pwmCh5).setVisibility(View.GONE);
        if (pwmChannels.length >= 4) {
            pwmConfigUi.findViewById(R.id.cl_pwmCh4).setVisibility(View.VISIBLE);
            pwmCh4Text.setText(channelName(pwmChannels[3]));
            pwmCh4Text.setTag(pwmChannels[3]);
        } else
            pwmConfigUi.findViewById(R.id.cl_pwmCh4).setVisibility(View.GONE);
        if (pwmChannels.length >= 3) {
            pwmConfigUi.findViewById(R.id.cl_pwmCh3).setVisibility(View.VISIBLE);
            pwmCh3Text.setText(channelName(pwmChannels[2]));
            pwmCh3Text.setTag(pwmChannels[2]);
        } else
            pwmConfigUi.findViewById(R.id.cl_pwmCh3).setVisibility(View.GONE);
        if (pwmChannels.length >= 2) {
            pwmConfigUi.findViewById(R.id.cl_pwmCh2).setVisibility(View.VISIBLE);
            pwmCh2Text.setText(channelName(pwmChannels[1]));
            pwmCh2Text.setTag(pwmChannels[1]);
        } else
            pwmConfigUi.findViewById(R.id.cl_pwmCh2).setVisibility(View.GONE);
        if (pwmChannels.length >= 1) {
            pwmConfigUi.findViewById(R.id.cl_pwmCh1).setVisibility(View.VISIBLE);
            pwmCh1Text.setText(channelName(pwmChannels[0]));
            pwmCh1Text.setTag(pwmChannels[0]);
        } else
            pwmConfigUi.findViewById(R.id.cl_pwmCh1).setVisibility(View.GONE);
    }

    /**
     * Builds a fresh power-up popup each time, so its rows start with empty text and null tags.
     * bindPwrUpDialog relies on that to fill them from the bean on the first bind.
     */
    public final void showPwrUpDialog() {
        View pwrUpConfigUi = LayoutInflater.from(this).inflate(R.layout.dialog_pwrup_config, null);
        PopupDialog dlg = new PopupDialog.PopupBuilder(this)
                .setContentView(pwrUpConfigUi)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.bottom_pop_anim)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .build()
                .showAtLocation(pwrUpConfigUi, Gravity.BOTTOM, 0, 0);
        dlg.getPopupWindow().setOnDismissListener(() -> dismissPwrUpDialog(dlg));

        View.OnClickListener l = (vb) -> onPwrUpDialogClick(pwrUpConfigUi, dlg, vb);
        int[] pwrUpResIds = new int[]{
                R.id.tv_cancel, R.id.tv_ok, R.id.tv_pwrUpMode, R.id.tv_pwrUpLevel,
                R.id.tv_pwrUpKelvin, R.id.tv_pwrUpRgb, R.id.tv_pwrUpScene
        };
        // All seven ids route to onPwrUpDialogClick along with the popup root.
        for (int resId : pwrUpResIds) pwrUpConfigUi.findViewById(resId).setOnClickListener(l);

        // bind data
        bindPwrUpDialog(device.getPwrUpMode(), pwrUpConfigUi);
    }

    /**
     * Called on open with the bean's mode, and again whenever another mode is picked. It always
     * rewrites the mode row and toggles which value rows are visible, but fills a value row from
     * the bean only while it is still empty, so a value typed in this popup survives switching
     * modes back and forth.
     */
    public final void bindPwrUpDialog(int pwrUpMode, View v) {
        // 显示当前上电模式
        TextView pwrUpModeText = v.findViewById(R.id.tv_pwrUpMode);
        pwrUpModeText.setText(pwrUpModeName(pwrUpMode));
        pwrUpModeText.setTag(pwrUpMode);

        // 显示上电至指定亮度
        TextView pwrUpLevelText = v.findViewById(R.id.tv_pwrUpLevel);
        if (pwrUpMode == 3 || pwrUpMode == 4) {
            v.findViewById(R.id.cl_pwrUpLevel).setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(pwrUpLevelText.getText())) {
                pwrUpLevelText.setText(LevelActions.formatLevel(device.getPwrUpLevel()));
                pwrUpLevelText.setTag(device.getPwrUpLevel());
            }
        }
        else v.findViewById(R.id.cl_pwrUpLevel).setVisibility(View.GONE);

        // 显示指定色温值
        TextView pwrUpKelvinText = v.findViewById(R.id.tv_pwrUpKelvin);
        if (pwrUpMode == 3) {
            v.findViewById(R.id.cl_pwrUpKelvin).setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(pwrUpKelvinText.getText())) {
                pwrUpKelvinText.setText(device.getPwrUpKelvin() + "K");
                pwrUpKelvinText.setTag(device.getPwrUpKelvin());
            }
        }
        else v.findViewById(R.id.cl_pwrUpKelvin).setVisibility(View.GONE);

        // 显示指定颜色值
        TextView pwrUpRgbText = v.findViewById(R.id.tv_pwrUpRgb);
        if (pwrUpMode == 4) {
            v.findViewById(R.id.cl_pwrUpRgb).setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(pwrUpRgbText.getText())) {
                pwrUpRgbText.setText("#" + ColorPickerDialog.toHex(device.getPwrUpRgb()));
                pwrUpRgbText.setTag(device.getPwrUpRgb());
            }
        }
        else v.findViewById(R.id.cl_pwrUpRgb).setVisibility(View.GONE);

        // 显示指定的情景
        TextView pwrUpSceneText = v.findViewById(R.id.tv_pwrUpScene);
        if (pwrUpMode == 5) {
            v.findViewById(R.id.cl_pwrUpScene).setVisibility(View.VISIBLE);
            // The scene row is tested by tag rather than by text. When the bean's scene is not in
            // the loaded list, neither text nor tag is set.
            if (pwrUpSceneText.getTag() == null) {
                SceneBean scene = SceneBean.findById(scenes, device.getPwrUpScene());
                if (scene != null) {
                    pwrUpSceneText.setText(scene.getName());
                    pwrUpSceneText.setTag(device.getPwrUpScene());
                }
            }
        }
        else v.findViewById(R.id.cl_pwrUpScene).setVisibility(View.GONE);
    }

    /**
     * Same rules as the off transition dialog: up to five digits, valid from 1 to 65535, written
     * straight into the bean, followed by a redraw.
     */
    public final void showOnTransTimeDialog() {
        // 开灯渐变时长设置对话框
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(getString(R.string.ILight_settings2_onTransTime))
                .setHint(getString(R.string.ILight_settings2_onTransTime_range))
                .setMaxLength(5)
                .setDigits("0123456789")
                .setText(Integer.toString(device.getOnTransTime()))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = dlg.getText();
                        if (TextUtils.isEmpty(text) || Integer.parseInt(text) < 1 || Integer.parseInt(text) > 65535) {
                            showLongToast(getString(R.string.ILight_settings2_onTransTime_range));
                        } else {
                            device.setOnTransTime(Integer.parseInt(text));
                            dlg.dismiss();
                            KeyboardUtil.hideKeyboard(getWindow());
                            // 刷新设置页面
                            refreshSettingsView(ILightSettings2Activity.this);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * Prefilled from the stored fraction through LevelActions.formatLevelValue. A valid percent is
     * divided by 100 before storing, so 20 becomes 0.2, and the summary is redrawn.
     */
    public final void showLevelMinDialog() {
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(getString(R.string.ILight_settings2_levelMin))
                .setHint(getString(R.string.ILight_settings2_level_range))
                .setMaxLength(6)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setText(LevelActions.formatLevelValue(device.getLevelMin()))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = dlg.getText();
                        if (!LevelActions.isValidPercent(text)) {
                            showLongToast(getString(R.string.ILight_settings2_level_range));
                        } else {
                            device.setLevelMin(Double.parseDouble(text) / 100);
                            dlg.dismiss();
                            KeyboardUtil.hideKeyboard(getWindow());
                            // 刷新设置页面
                            refreshSettingsView(ILightSettings2Activity.this);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * Same flow as the minimum level dialog, written to levelMax.
     */
    public final void showLevelMaxDialog() {
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(getString(R.string.ILight_settings2_levelMax))
                .setHint(getString(R.string.ILight_settings2_level_range))
                .setMaxLength(6)
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .setText(LevelActions.formatLevelValue(device.getLevelMax()))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = dlg.getText();
                        if (!LevelActions.isValidPercent(text)) {
                            showLongToast(getString(R.string.ILight_settings2_level_range));
                        } else {
                            device.setLevelMax(Double.parseDouble(text) / 100);
                            dlg.dismiss();
                            KeyboardUtil.hideKeyboard(getWindow());
                            // 刷新设置页面
                            refreshSettingsView(ILightSettings2Activity.this);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * The upper bound is the device's physical maximum, read again on each confirm; with a
     * physical maximum of 1500, the accepted range is 1 to 1500. A valid value goes straight into
     * the bean.
     */
    public final void showCurrentMaxDialog() {
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(getString(R.string.ILight_settings2_currentMax))
                .setHint(getString(R.string.ILight_settings2_currentMax_range, device.getCurrentPhyMax()))
                .setMaxLength(5)
                .setDigits("0123456789")
                .setText(Integer.toString(device.getCurrentMax()))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        String text = dlg.getText();
                        if (TextUtils.isEmpty(text) || Integer.parseInt(text) < 1 || Integer.parseInt(text) > device.getCurrentPhyMax()) {
                            showLongToast(getString(R.string.ILight_settings2_currentMax_range, device.getCurrentPhyMax()));
                        } else {
                            dlg.dismiss();
                            KeyboardUtil.hideKeyboard(getWindow());
                            device.setCurrentMax(Integer.parseInt(text));
                            // 刷新设置页面
                            refreshSettingsView(ILightSettings2Activity.this);
                        }
                    }

                    @Override
                    public void onCancel() {
                        dlg.dismiss();
                    }
                });
        dlg.show();
    }

    /**
     * Item values are positions in the lightModel string array; onLightModelSelected stores the
     * chosen position as the model.
     */
    public final void showLightModelDialog() {
        String[] models = getResources().getStringArray(R.array.ILight_settings2_lightModel);

        // 组装选择列表数据
        List<ChoiceItem> selected = new ArrayList<>();
        for (int idx = 0; idx < models.length; idx++) {
            selected.add(new ChoiceItem(idx, models[idx], true, false));
        }
        ChoiceDialog dlg = new ChoiceDialog(this);
        dlg.setTitle(getString(R.string.ILight_settings2_lightModel))
                .setItems(selected)
                .setOnChoiceSelected((items) -> onLightModelSelected(dlg, items))
                .show();
    }

    /**
     * Shared by every scene failure path: a failed send, an error event, and a reply with a
     * non-zero or missing ret.
     */
    public final void showSceneError() {
        showLongToast(ErrorMessages.getStringOrError(this, R.string.err_get_scene));
    }

    /**
     * Only mode 5 shows a scene name, so other modes need no redraw when the list arrives.
     */
    public final void refreshOnSceneMode() {
        if (device.getPwrUpMode() == 5) {
            // 上电模式当前为情景模式，刷新显示
            refreshView();
        }
    }
    //endregion

    // region 其他
    public final void saveSettings() {
        // 编码JSON
        JSONObject settings = new JSONObject();
        // Only the fields the current settings use are encoded: the PWM fields when channels
        // exist, and per mode the level (3 and 4), kelvin (3), colour (4) or scene (5). A
        // JSONException is only logged, and the request is still sent with the fields put so far.
        try {
            settings.put("currentMax", device.getCurrentMax());
            settings.put("lightModel", device.getLightModel());
            if (device.getPwmChannels() != null && device.getPwmChannels().length > 0) {
                settings.put("pwmChannels", new JSONArray(device.getPwmChannels()));
                settings.put("pwmFreqMin", device.getPwmFreqMin());
                settings.put("pwmFreqMax", device.getPwmFreqMax());
            }
            settings.put("pwrUpMode", device.getPwrUpMode());
            if (device.getPwrUpMode() == 3 || device.getPwrUpMode() == 4) {
                settings.put("pwrUpLevel", device.getPwrUpLevel());
            }
            if (device.getPwrUpMode() == 3) {
                settings.put("pwrUpKelvin", device.getPwrUpKelvin());
            }
            if (device.getPwrUpMode() == 4) {
                settings.put("pwrUpRgb", device.getPwrUpRgb());
            }
            if (device.getPwrUpMode() == 5) {
                settings.put("pwrUpScene", device.getPwrUpScene());
            }
            settings.put("onTransTime", device.getOnTransTime());
            settings.put("offTransTime", device.getOffTransTime());
            settings.put("levelMin", device.getLevelMin());
            settings.put("levelMax", device.getLevelMax());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The loading indicator stays up until onSaveResult runs, either from a reply or error
        // event carrying saveSeq, or right below when sending fails.
        showLoading();

        // 发起保存请求
        saveSeq = DeviceControl.sendSaveSettings(device.getSn(), settings);
        if (saveSeq == -1) {
            onSaveResult(false);
        }
    }

    /**
     * Ends every save attempt: it hides the loading indicator and shows either success or the
     * save_fail message resolved through ErrorMessages.
     */
    public final void onSaveResult(boolean successful) {
        hideLoading();
        if (successful) {
            showShortToast(R.string.save_success);
        } else {
            showLongToast(ErrorMessages.getStringOrError(this, R.string.save_fail));
        }
    }
    //endregion

    //region 通用
    public static DeviceBean getDevice(ILightSettings2Activity a) {
        return a.device;
    }

    /**
     * Used by the anonymous dialog callbacks, which pass ILightSettings2Activity.this, to redraw
     * the summary after writing to the bean.
     */
    public static void refreshSettingsView(ILightSettings2Activity a) {
        a.refreshView();
    }
    //endregion

}
