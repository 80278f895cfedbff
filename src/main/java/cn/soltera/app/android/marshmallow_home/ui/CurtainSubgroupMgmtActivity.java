/*
 * Fills in the generic place-settings management screen for curtain subgroups. The overrides
 * supply the list, the name and icon, an edited copy, and the curtain icon catalog.
 * onDevicesLoaded receives the curtains and shows a chooser. The curtain picked then gets a
 * CurtainSubgroupDialog, and the subgroup chosen there is sent with sendSettings, whose seq the
 * base class follows through saveSeq and checkSaveSent.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import com.sufn.android.marshmallow_home.R;

import app.device.config.DeviceControl;
import app.device.config.IconCatalog;

import java.util.ArrayList;
import java.util.List;

import ui.dialog.ChoiceDialog;
import ui.dialog.CurtainSubgroupDialog;

/**
 * The curtain subgroups of the place: name and icon. The title-bar action lists the curtains; the
 * one picked is put into the subgroup chosen on CurtainSubgroupDialog.
 */
public class CurtainSubgroupMgmtActivity extends PlaceSettingsMgmtActivity<SubgroupBean> {

    public CurtainSubgroupMgmtActivity() {
        super(R.layout.activity_curtain_subgroup_mgmt, R.string.mgmt_curtain_subgroup, 3);
    }

    @Override
    public List<SubgroupBean> getItems() {
        return placeSettings.getCurtainsSubgroups();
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
        // The id is kept, so an edit changes only the icon and name of the same subgroup.
        return new SubgroupBean(item.getId(), icon, name);
    }

    @Override
    public List<IconCatalog.IconItem> getIcons() {
        return IconCatalog.getCurtainIcons();
    }

    @Override
    public int getIconRes(int icon) {
        return IconCatalog.getCurtainIcon(icon);
    }

    @Override
    public void onDevicesLoaded(List<DeviceBean> curtains) {
        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < curtains.size(); i++) {
            // Each item's value is the curtain's index in curtains, read back when one is chosen.
            // The label carries the curtain's current subgroup name.
            items.add(new ChoiceItem(i, deviceLabel(curtains.get(i), placeSettings.getCurtainsSubgroupName(curtains.get(i).getSubgroup())), false));
        }
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(getString(R.string.app_type_curtain))
                .setItems(items)
                .setOnChoiceSelected(selected -> {
                    dialog.dismiss();
                    showSubgroupPicker(curtains.get(selected.get(0).getValue()));
                })
                .show();
    }

    public final void showSubgroupPicker(DeviceBean curtain) {
        CurtainSubgroupDialog dialog = new CurtainSubgroupDialog(this, placeSettings.getCurtainsSubgroups());
        // The dialog opens with the curtain's current subgroup selected.
        dialog.setSelected(placeSettings.getCurtainsSubgroup(curtain.getSubgroup()))
                .setSelectListener(subgroup -> {
                    dialog.dismiss();
                    showLoading();
                    // The curtain keeps its room; only its subgroup id changes. checkSaveSent then
                    // follows up on the send through the base class.
                    saveSeq = DeviceControl.sendSettings(curtain.getSn(), curtain.getRoom(), subgroup.getId());
                    checkSaveSent();
                })
                .show();
    }
}
