package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;

import com.sufn.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import json.JsonParser;
import ui.dialog.ChoiceDialog;

/**
 * The place's scenes, edited in SceneAddActivity: add one (title bar), or a tap to edit one or to
 * copy it as a new scene (editMode 2). The list is read again on return.
 */
public class SceneMgmt2Activity extends SceneMgmtActivity {

    @Override
    public int getLayoutRes() {
        return R.layout.activity_scene_mgmt2;
    }

    @Override
    public int getTitleRes() {
        return R.string.mgmt_scene_v2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null scene opens the editor for a new scene.
        setActionText(R.string.add).setOnClickListener(v -> openSceneAdd(null, 0));
    }

    @Override
    public void onSceneClick(SceneBean scene) {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(1, getString(R.string.modify), false));
        items.add(new ChoiceItem(2, getString(R.string.copy), false));
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(scene.getName()).setItems(items).setOnChoiceSelected(selected -> {
            dialog.dismiss();
            // Only the copy choice gives editMode 2; any other choice opens the scene in editMode
            // 0. Assumes the dialog passes at least one selected item.
            openSceneAdd(scene, selected.get(0).getValue() == 2 ? 2 : 0);
        }).show();
    }

    /** A null scene adds a new one; editMode 2 saves a copy of the scene as new. */
    public final void openSceneAdd(SceneBean scene, int editMode) {
        // Settings are null until the first reply arrives or after a failed read, so the editor is
        // not opened without them.
        if (placeSettings == null) {
            showLongToast(R.string.err_scene_mgmt_get);
            return;
        }
        JsonParser parser = new JsonParser();
        Intent intent = new Intent(this, SceneAddActivity.class);
        intent.putExtra("placeSettings", parser.toJson(placeSettings));
        // The editor also gets the whole scene list, as JSON text like the settings.
        intent.putExtra("scenes", parser.toJson(scenes));
        if (scene != null) {
            intent.putExtra("scene", parser.toJson(scene));
            // editMode goes only with a scene; a new scene carries neither extra.
            intent.putExtra("editMode", editMode);
        }
        // No result is awaited; onResume in the base screen reads the list again on return.
        startActivity(intent);
    }
}
