/*
 * Edits the serial-port parameters of one device and sends them to that device. The device and the
 * place settings arrive as JSON intent extras. The device's Serial object is the shared state:
 * every picker changes it in place, and refreshViews reads it back into the rows. Nothing is sent
 * until submit. save then sends the whole Serial object and keeps the returned sequence number.
 * The loading state ends when a reply or an event code with that number arrives, or at once if
 * sending fails.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;

import com.sufn.android.marshmallow_home.R;

import app.device.config.DeviceControl;

import java.util.ArrayList;
import java.util.List;

import json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import ui.dialog.ChoiceDialog;
import ui.dialog.InputDialog;

/**
 * The serial port of an ISerial bridge (DeviceBean.Serial): baud rate, data bits, parity, stop
 * bits, flow control and address, saved to the device with sendSaveSettings.
 */
public class ISerialSettings3Activity extends BaseActivity {
    /**
     * Values offered by the baud, data-bit and stop-bit pickers. The row the user picks maps
     * straight back to the value at that index, so labels and values share one order.
     */
    private static final int[] BAUD_RATES = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200};
    private static final int[] DATA_BITS = {5, 6, 7, 8};
    private static final int[] STOP_BITS = {1, 2};

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;
    public DeviceBean.Serial serial;
    /**
     * Sequence number of the pending save. -1 means nothing is in flight, so replies carrying
     * other numbers are ignored.
     */
    public int saveSeq = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iserial_settings3);
        placeSettings = new JsonParser().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        device = new JsonParser().fromJson(getIntent().getStringExtra("device"), DeviceBean.class);
        // ISerialSettings1Activity fills in the default port before it opens this screen.
        serial = device.getSerial();
        initTitleBarViews();
        bindClickListeners();
        setTitle(DeviceBean.buildTargetLabel(placeSettings.findRoom(device.getRoom()), device));
        refreshViews();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        int[] ids = {R.id.tv_baud, R.id.tv_data_bits, R.id.tv_parity, R.id.tv_stop_bits, R.id.tv_flow, R.id.tv_address, R.id.btn_submit};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_baud) {
            // The checked row is the index of the current value. A value missing from the table
            // gives -1, and then no row is checked. Parity and flow control store the row index
            // itself, so the order of their string arrays defines the stored numbers.
            showChoice(R.string.serial_baud, labels(BAUD_RATES), indexOf(BAUD_RATES, serial.getBaudRate()),
                    i -> serial.setBaudRate(BAUD_RATES[i]));
        } else if (id == R.id.tv_data_bits) {
            showChoice(R.string.serial_data_bits, labels(DATA_BITS), indexOf(DATA_BITS, serial.getDataBits()),
                    i -> serial.setDataBits(DATA_BITS[i]));
        } else if (id == R.id.tv_parity) {
            showChoice(R.string.serial_parity, getResources().getStringArray(R.array.serial_parity_items), serial.getParity(),
                    i -> serial.setParity(i));
        } else if (id == R.id.tv_stop_bits) {
            showChoice(R.string.serial_stop_bits, labels(STOP_BITS), indexOf(STOP_BITS, serial.getStopBits()),
                    i -> serial.setStopBits(STOP_BITS[i]));
        } else if (id == R.id.tv_flow) {
            showChoice(R.string.serial_flow, getResources().getStringArray(R.array.serial_flow_items), serial.getFlowControl(),
                    i -> serial.setFlowControl(i));
        } else if (id == R.id.tv_address) {
            showAddressDialog();
        } else if (id == R.id.btn_submit) {
            save();
        }
    }

    /**
     * Receives the picked row index, which each caller turns into a setter call on serial.
     */
    private interface Choice {
        void apply(int index);
    }

    private static String[] labels(int[] values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = String.valueOf(values[i]);
        }
        return labels;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each row carries its own index as its value, so the first selected item's value indexes
     * labels. The rows are redrawn after the choice is applied so they show the new value.
     */
    private void showChoice(int titleId, String[] labels, int checked, Choice choice) {
        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            items.add(new ChoiceItem(i, labels[i], i == checked));
        }
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(titleId))
                .setItems(items)
                .setOnChoiceSelected(selected -> {
                    dialog.dismiss();
                    choice.apply(selected.get(0).getValue());
                    refreshViews();
                })
                .show();
    }

    private void showAddressDialog() {
        InputDialog dialog = new InputDialog(this);
        dialog.setTitle(getString(R.string.serial_address))
                .setHint(getString(R.string.serial_address_range))
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setMaxLength(5)
                .setMinLength(1)
                .setText(String.valueOf(serial.getAddress()))
                .setCallback(new InputDialog.InputDialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Five digits can reach 99999, so the range check is still needed. For
                        // example, 70000 shows the range toast and leaves the dialog open for
                        // another try.
                        int address = Integer.parseInt(dialog.getText());
                        if (address < 1 || address > 65535) {
                            showShortToast(R.string.serial_address_range);
                            return;
                        }
                        dialog.dismiss();
                        // DA is the bridge's address (getAddress); its setter is named setReadTimeout.
                        serial.setReadTimeout(address);
                        refreshViews();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void refreshViews() {
        // Parity and flow labels are indexed directly by the stored values, so those values must
        // be valid indices into these arrays.
        String[] parities = getResources().getStringArray(R.array.serial_parity_items);
        String[] flows = getResources().getStringArray(R.array.serial_flow_items);
        ((TextView) findViewById(R.id.tv_baud)).setText(String.valueOf(serial.getBaudRate()));
        ((TextView) findViewById(R.id.tv_data_bits)).setText(String.valueOf(serial.getDataBits()));
        ((TextView) findViewById(R.id.tv_parity)).setText(parities[serial.getParity()]);
        ((TextView) findViewById(R.id.tv_stop_bits)).setText(String.valueOf(serial.getStopBits()));
        ((TextView) findViewById(R.id.tv_flow)).setText(flows[serial.getFlowControl()]);
        ((TextView) findViewById(R.id.tv_address)).setText(String.valueOf(serial.getAddress()));
    }

    /**
     * Only the serial object is sent, wrapped as {"serial": ...}. The outcome arrives later
     * through onMessageReceived or onMqttEventCode, matched on saveSeq.
     */
    public final void save() {
        showLoading();
        try {
            saveSeq = DeviceControl.sendSaveSettings(device.getSn(),
                    new JSONObject().put("serial", new JSONObject(new JsonParser().toJson(serial))));
        } catch (JSONException e) {
            // A failure to build the JSON is treated the same as a send that could not go out.
            saveSeq = -1;
        }
        // -1 means no request is in flight, so the failure is reported now and the loading state
        // is cleared.
        if (saveSeq == -1) {
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        hideLoading();
        showLongToast(success ? R.string.save_success : R.string.save_fail);
    }

    @Override
    public void onMqttEventCode(int seq) {
        super.onMqttEventCode(seq);
        // An event code for the pending save counts as a failed save.
        if (seq == saveSeq) {
            onSaveResult(false);
        }
    }

    @Override
    public boolean onMessageReceived(int flag, String topic, JSONObject json) throws JSONException {
        // Messages the base class rejects are passed over untouched.
        if (!super.onMessageReceived(flag, topic, json))
            return false;
        if (json.getInt("seq") == saveSeq) {
            // A save succeeds only when ret is present and equals 0, so a reply without ret counts
            // as a failure.
            onSaveResult(json.has("ret") && json.getInt("ret") == 0);
        }
        return true;
    }
}
