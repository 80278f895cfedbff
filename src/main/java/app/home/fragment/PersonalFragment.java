/*
 * Personal tab of the home screen, showing the user name and app version and offering avatar,
 * update, agreement, privacy, feedback, password and logout entries. onCreateView keeps the
 * inflated rootView, and each onStart lets BaseFragment set the activity, then refreshes the texts
 * and attaches this fragment as the click listener of the entries. onClick first forwards the view
 * to MainActivity, then dispatches by id to a helper that starts an activity, runs the update
 * check, counts avatar taps or shows the logout confirmation.
 */
package app.home.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.ui.AgreementActivity;
import cn.soltera.app.android.marshmallow_home.ui.DebugActivity;
import cn.soltera.app.android.marshmallow_home.ui.FeedbackActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.ui.ModifyPasswordActivity;

import com.blankj.utilcode.util.AppUtils;
import com.sufn.android.marshmallow_home.R;

import app.device.config.AppUpdateChecker;
import app.device.config.UserSession;

import ui.dialog.MessageDialog;

public class PersonalFragment extends BaseFragment {
    public View rootView;
    /**
     * Avatar tap counter kept for the life of this fragment instance; onHeadTapped resets it only
     * once it reaches three.
     */
    public int clickCount = 0;
    public TextView versionText;
    public TextView nameText;

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // Each id must be present in fragment_personal, as a missing view makes findViewById
        // return null and the listener call throw.
        int[] ids = {R.id.iv_head, R.id.tv_app_update, R.id.tv_agreement,
                R.id.tv_privacy, R.id.tv_feedback, R.id.tv_password, R.id.tv_logout};
        for (int id : ids) {
            rootView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        ImageView ivHead = rootView.findViewById(R.id.iv_head);
        nameText = rootView.findViewById(R.id.tv_name);
        versionText = rootView.findViewById(R.id.tv_version);
        // The name line below dereferences this result, so UserSession must hold user info
        // whenever the fragment starts.
        UserInfoBean userInfo = UserSession.getUserInfo();
        // The version text comes from AppUtils.getAppVersionName(); the name comes from whatever UserSession holds at
        // the moment, so a user change shows up on the next onStart.
        versionText.setText(AppUtils.getAppVersionName());
        nameText.setText(userInfo.getName());

    }

    @Override
    public void onStart() {
        super.onStart();
        refreshViews();
        bindClickListeners();
    }

    // Three taps on the avatar open the debug screen
    public final void onHeadTapped() {
        // Taps are not timed, so they add up across any delay: taps one and two do nothing, the
        // third brings the count to 3, starts DebugActivity and sets it back to 0.
        clickCount++;
        if (clickCount >= 3) {
            startActivity(new Intent(getActivity(), DebugActivity.class));
            clickCount = 0;
        }
    }

    public final void checkAppUpdate() {
        AppUpdateChecker.checkUpdate(activity,true);
    }

    public final void openAgreement(String type) {
        Intent intent = new Intent(getActivity(), AgreementActivity.class);
        // The target extra carries the string chosen in onClick, either agreement or privacy.
        intent.putExtra("target", (type));
        startActivity(intent);
    }

    public final void confirmLogout() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setMessage(getString(R.string.personal_logout_message))
                .setTitle(getString(R.string.personal_logout_title)).setListener(new MessageDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        // The dialog is dismissed before logout(0) so it is closed before
                        // MainActivity acts on the logout; the cast requires the host to be a
                        // MainActivity.
                        dialog.dismiss();
                        ((MainActivity)getActivity()).logout(0);
                    }
                }).show();
    }

    public final void openFeedback() {
        startActivity(new Intent(getActivity(), FeedbackActivity.class));
    }

    public final void openChangePassword() {
        startActivity(new Intent(getActivity(), ModifyPasswordActivity.class));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_head:
                onHeadTapped();
                break;
            case R.id.tv_app_update:
                checkAppUpdate();
                break;
            case R.id.tv_feedback:
                openFeedback();
                break;
            case R.id.tv_agreement:
                openAgreement("agreement");
                break;
            case R.id.tv_privacy:
                openAgreement("privacy");
                break;
            case R.id.tv_password:
                openChangePassword();
                break;
            case R.id.tv_logout:
                confirmLogout();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns and returns the same view so that later refreshViews and bindClickListeners
        // calls can look up child views in it.
        return rootView = inflater.inflate(R.layout.fragment_personal, container, false);
    }

}
