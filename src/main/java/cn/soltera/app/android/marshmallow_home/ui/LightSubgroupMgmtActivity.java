/*
 * Fills in the shared place-settings list screen for light subgroups by supplying the subgroup
 * list, names, icons and the light icon catalog. Device type 1 turns on the title-bar action that
 * loads the lights. The loaded lights appear in a multi-select dialog. The chosen lights are
 * passed on as JSON to ILightSettingsActivity, together with the current place settings.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import com.sufn.android.marshmallow_home.R;

import app.device.config.IconCatalog;

import java.util.ArrayList;
import java.util.List;

import json.JsonParser;

import ui.dialog.ChoiceDialog;

/**
 * The light subgroups of the place: name and icon. The title-bar action lists the lights; the
 * ones picked are put into a room and subgroup on ILightSettingsActivity.
 */
public class LightSubgroupMgmtActivity extends PlaceSettingsMgmtActivity<SubgroupBean> {

    public LightSubgroupMgmtActivity() {
        // Type 1 makes the base class show the light label and request devices of type 1.
        super(R.layout.activity_light_subgroup_mgmt, R.string.mgmt_light_subgroup, 1);
    }

    @Override
    public List<SubgroupBean> getItems() {
        return placeSettings.getLightsSubgroups();
    }

    @Override
    public String getName(SubgroupBean item) {
        return item.getName();
    }

    @Override
    public int getIcon(SubgroupBean item) {
        return item.getIcon();
    }

    @Override
    public SubgroupBean copy(SubgroupBean item, int icon, String name) {
        // The id is kept, so the edited entry still refers to the same subgroup.
        return new SubgroupBean(item.getId(), icon, name);
    }

    @Override
    public List<IconCatalog.IconItem> getIcons() {
        return IconCatalog.getLightIcons();
    }

    @Override
    public int getIconRes(int icon) {
        return IconCatalog.getLightIcon(icon);
    }

    @Override
    public void onDevicesLoaded(List<DeviceBean> lights) {
        List<ChoiceItem> items = new ArrayList<>();
        // Each row's value is its index in lights, so picked rows map straight back to devices.
        // The label adds the subgroup name looked up from the light's subgroup number.
        for (int i = 0; i < lights.size(); i++) {
            items.add(new ChoiceItem(i, deviceLabel(lights.get(i), placeSettings.getLightsSubgroupName(lights.get(i).getSubgroup())), false));
        }
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.app_type_light))
                .setItems(items)
                .setMultiSelect(true)
                .setOnChoiceSelected(selected -> {
                    dialog.dismiss();
                    List<DeviceBean> chosen = new ArrayList<>();
                    for (ChoiceItem item : selected) {
                        chosen.add(lights.get(item.getValue()));
                    }
                    // Confirming with nothing picked only closes the dialog.
                    if (!chosen.isEmpty()) {
                        Intent intent = new Intent(this, ILightSettingsActivity.class);
                        intent.putExtra("placeSettings", new JsonParser().toJson(placeSettings));
                        intent.putExtra("devices", new JsonParser().toJson(chosen));
                        startActivity(intent);
                    }
                })
                .show();
    }
}
