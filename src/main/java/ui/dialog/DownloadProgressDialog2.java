/*
 * Non-cancelable floating dialog that shows download progress as a percentage, a read-only seek
 * bar and a downloaded/total size text. Callers set downloaded and total through the chained
 * setters. updateProgress redraws from those fields in onCreate and again on each show(), so new
 * values appear only when show() is called again.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sufn.android.marshmallow_home.R;

import app.device.config.SizeFormatter;

/**
 * 下载进度显示对话框
 */
public class DownloadProgressDialog2 extends Dialog {
    private SeekBar progressBar;
    private TextView detailText;
    private TextView percentText;
    /**
     * total starts at 1 so the percent division has a nonzero divisor before setTotal is called.
     */
    private long total = 1, downloaded = 0;

    public DownloadProgressDialog2(@NonNull Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public DownloadProgressDialog2 setDownloaded(long downloaded) {
        this.downloaded = downloaded;
        return this;
    }

    public DownloadProgressDialog2 setTotal(long total) {
        this.total = total;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
        updateProgress();
        initExtras();
    }

    @Override
    public void show() {
        super.show();
        updateProgress();
    }

    private void initExtras() {
    }

    private void initViews() {
        detailText = findViewById(R.id.tv_progress_detail);
        percentText = findViewById(R.id.tv_progress_percent);

        progressBar = findViewById(R.id.seekBar);
        // The seek bar is only a display: clicks, focus and enabling are turned off so the user
        // cannot drag it.
        progressBar.setClickable(false);
        progressBar.setEnabled(false);
        progressBar.setSelected(false);
        progressBar.setFocusable(false);
    }

    private void updateProgress() {
        // Multiplies before dividing in long arithmetic so the integer percent is not lost: 512 of
        // 2048 gives 51200 / 2048 = 25.
        int percent = (int) (downloaded * 100L / total);
        percentText.setText(percent + "%");
        progressBar.setProgress(percent);
        // Both sizes go through SizeFormatter with 2 as its second argument and are joined with a
        // slash.
        String downloadText = SizeFormatter.format(downloaded, 2);
        String totalText = SizeFormatter.format(total, 2);
        detailText.setText(downloadText + "/" + totalText);
    }
}
