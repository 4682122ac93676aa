/*
 * Shows a new-version dialog and, once the user confirms, the progress of a download driven by the
 * settings screen. The version name, release notes and url come from the fragment arguments. Start
 * and stop go through the settings screen's IStartDownLoadApp callback. Progress arrives on
 * handler, which updates the bar and text and opens the package installer at 100 percent, and any
 * dismissal stops the download.
 */
package com.torvator.offlinegambling.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.SettingsActivity;
import com.torvator.offlinegambling.widget.SpringProgressView;

import java.io.File;

public class UpdateDialogFragment extends DialogFragment implements View.OnClickListener {

    private LinearLayout btn_cotainal_ll;
    private TextView cancel_btn;
    private TextView progress_data_tv, update_new_content_tv, find_new_version_tv;
    private TextView cancel_update_btn, sure_btn;
    private SpringProgressView spring_progress_view;
    /**
     * Set in onCreate and cleared in onDestroy, so other code can reach the live dialog, such as
     * its handler, only while that dialog exists.
     */
    public static UpdateDialogFragment instance;
    private String url;
    private String content;//新版本内容
    private String version;//新版本名字
    //接口
    private IStartDownLoadApp iStartDownLoadApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_update_layout, container);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.shape_background_update);
        // The fragment must be created with an arguments Bundle, and SettingsActivity.instance
        // must already be set, or these reads fail.
        Bundle bundle = getArguments();
        url = bundle.getString("url");
        version = bundle.getString("version");
        content = bundle.getString("content");
        iStartDownLoadApp = SettingsActivity.instance.iStartDownLoadApp;
        initView(view);
        setListener();
        initData();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every way the dialog closes, including both cancel buttons, so closing always
        // marks the download as stopped.
        cancelUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void initData() {
        String version_name = getResources().getString(R.string.find_new_version);
        find_new_version_tv.setText(version_name + version);
        update_new_content_tv.setText(content);
    }

    private void setListener() {
        cancel_btn.setOnClickListener(this);
        sure_btn.setOnClickListener(this);
        cancel_update_btn.setOnClickListener(this);
        // Progress values use a 0 to 100 scale to match this maximum.
        spring_progress_view.setMaxCount(100.0F);
    }

    private void initView(View view) {
        cancel_btn = (TextView) view.findViewById(R.id.cancel_btn);
        sure_btn = (TextView) view.findViewById(R.id.sure_btn);
        cancel_update_btn = (TextView) view.findViewById(R.id.cancel_update_btn);
        btn_cotainal_ll = (LinearLayout) view.findViewById(R.id.btn_cotainal_ll);
        find_new_version_tv = (TextView) view.findViewById(R.id.find_new_version_tv);
        update_new_content_tv = (TextView) view.findViewById(R.id.update_new_content_tv);
        progress_data_tv = (TextView) view.findViewById(R.id.progress_data_tv);
        spring_progress_view = (SpringProgressView) view.findViewById(R.id.spring_progress_view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;
            case R.id.sure_btn:
                update();
                break;
            case R.id.cancel_update_btn:
                dismiss();
                break;
            default:
                break;
        }
    }


    /*
    * 取消更新
    * */
    private void cancelUpdate() {
        // Sets the settings screen's stop flag before asking the callback to stop.
        SettingsActivity.instance.stop = true;
        iStartDownLoadApp.stopDownLoadApp();
    }

    /*
    * 开始更新
    * */
    private void update() {
        // Swaps the confirm and cancel pair for the progress bar and the cancel-update button, so
        // the download cannot be started twice from this dialog.
        cancel_btn.setVisibility(View.INVISIBLE);
        sure_btn.setVisibility(View.INVISIBLE);
        spring_progress_view.setVisibility(View.VISIBLE);
        cancel_update_btn.setVisibility(View.VISIBLE);
        iStartDownLoadApp.startDownLoadApp();
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The float progress is truncated for the text, so 99.6 shows 99%, while the bar gets
            // the exact value. The installer opens only when the truncated value is 100 and a file
            // path was sent.
            int progress = (int) msg.getData().getFloat("progress");
            String path = msg.getData().getString("path");
            progress_data_tv.setText(progress + "%");
            spring_progress_view.setCurrentCount(msg.getData().getFloat("progress"));
            if (progress == 100 && path != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the downloaded file with the APK MIME type so that the system package
                // installer handles it.
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                startActivity(intent);
            }
        }
    };

    /**
     * Implemented by the settings screen. This dialog calls startDownLoadApp when the user
     * confirms and stopDownLoadApp on any dismissal.
     */
    public interface IStartDownLoadApp {
        /*
        * 开始下载
        * */
        void startDownLoadApp();
        /*
        * 停止下载
        * */
        void stopDownLoadApp();
    }
}
