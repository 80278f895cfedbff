/*
 * Immutable per-row listener: the constructor stores its seven arguments in final fields, and each
 * click passes them to the activity's confirmInstruct in a different order, with the clicked view
 * last.
 */
package app.home.fragment;

import android.view.View;

import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.ui.SceneAddActivity;

import popup.PopupDialog;

/**
 * Holds the arguments for one instruct row so that a click can pass them all to
 * SceneAddActivity.confirmInstruct along with the clicked view.
 */
public final class SceneInstructClickListener implements View.OnClickListener {
    public final PopupDialog source;
    public final int sourceType;
    public final SceneAddActivity activity;
    public final SceneBean.Instruct instruct;
    public final int groupIndex;
    public final SceneBean.Executer executer;
    public final int childIndex;

    public SceneInstructClickListener(SceneAddActivity activity, SceneBean.Instruct instruct, int groupIndex, SceneBean.Executer executer, int childIndex, PopupDialog source, int sourceType) {
        this.activity = activity;
        this.instruct = instruct;
        this.groupIndex = groupIndex;
        this.executer = executer;
        this.childIndex = childIndex;
        this.source = source;
        this.sourceType = sourceType;
    }

    @Override
    public final void onClick(View v) {
        // The argument order differs from the constructor: source and sourceType move after
        // childIndex, and the clicked view is appended at the end.
        this.activity.confirmInstruct(this.instruct, this.groupIndex, this.executer, this.childIndex, this.source, this.sourceType, v);
    }
}
