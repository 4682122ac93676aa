/*
 * Shows the personal center: profile fields read from Me, win statistics fetched from NetClient,
 * and a way to replace the avatar from the camera or the gallery. Both network requests report to
 * this one RequestListener, and onSuccess tells them apart by the tag set on each RequestWrapper.
 * The avatar flow goes from a dialog button to startActivityForResult, then to onActivityResult,
 * which hands every result to CropHelper.handleResult with this activity as its CropHandler. After
 * that, onPhotoCropped re-encodes the file at mCropParams.uri and uploads it, and a successful
 * upload stores the new URL in Me. mCropParams is the state these steps share, from creation
 * through onDestroy.
 */
package com.torvator.offlinegambling.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.UploadAvatarBean;
import com.torvator.offlinegambling.model.bean.WinCoinBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;
import com.torvator.offlinegambling.util.crop.CropHandler;
import com.torvator.offlinegambling.util.crop.CropHelper;
import com.torvator.offlinegambling.util.crop.CropParams;
import com.torvator.offlinegambling.widget.HeaderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 个人中心
 */
public class MyCenterActivity extends BaseActivity implements View.OnClickListener, RequestWrapper.RequestListener, CropHandler {
    /**
     * The tags and REQUEST_EDIT share the value 1 without conflict, because tags are compared only
     * in onSuccess and request codes only in onActivityResult.
     */
    private static final int TAG_UPLOAD = 1;
    private static final int TAG_WIN_COIN = 2;
    private static final int REQUEST_EDIT = 1;

    private TextView tv_playing_count;
    private TextView tv_highest_winnings;
    private TextView tv_win_rate;
    private TextView tv_status;
    private LinearLayout ll_status;
    private LinearLayout ll_settings;
    private ImageView iv_avatar;
    private TextView tv_name;
    private TextView tv_userName;
    private TextView tv_register_date;
    private ImageView wo_myinfoedit;
    private RelativeLayout rl_info;
    private Dialog mAvatarDialog;
    /**
     * Created in onCreate. Its uri is passed to the capture intent, read in onPhotoCropped and
     * after a successful upload, and cleared in onDestroy.
     */
    private CropParams mCropParams;
    private HeaderView hv_header;
    private TextView tv_safe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_center);
        initViews();
        initHeader();
        ll_settings.setOnClickListener(this);
        rl_info.setOnClickListener(this);
        iv_avatar.setOnClickListener(this);
        ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(iv_avatar, Me.getInstance().getPhotoUrl());
        tv_name.setText(Me.getInstance().getNick());
        String registerTime = Me.getInstance().getRegisterTime();
        // Keeps only the first 10 characters: a 19-character value is cut to characters 0–9.
        // Shorter values and null are left as they are.
        if (registerTime != null && registerTime.length() > 10) {
            registerTime = registerTime.substring(0, 10);
        }
        tv_register_date.setText("" + registerTime);
        // The result arrives in onSuccess under TAG_WIN_COIN and fills the three statistics views.
        NetClient.getInstance().requestWinCoin(new RequestWrapper(this).setTag(TAG_WIN_COIN));
        tv_userName.setText(Me.getInstance().getUsername());
        //初始化裁剪参数对象
        mCropParams = new CropParams();
        mCropParams.outputX = 200;
        mCropParams.outputY = 200;
        // Bitmap.CompressFormat.PNG.toString() gives the enum name. The file that is uploaded is
        // still rewritten as JPEG in onPhotoCropped.
        mCropParams.outputFormat = Bitmap.CompressFormat.PNG.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a phone number added from the settings screen updates the
        // label when the user comes back.
        if (!TextUtils.isEmpty(Me.getInstance().getTelphone())) {
            tv_safe.setText("账号已保护");
        } else {
            tv_safe.setText("账号未保护");
        }
    }

    private void initViews() {
        hv_header = (HeaderView) findViewById(R.id.hv_header);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_userName = (TextView) findViewById(R.id.tv_user_name);
        wo_myinfoedit = (ImageView) findViewById(R.id.wo_myinfoedit);
        tv_register_date = (TextView) findViewById(R.id.tv_register_date);
        tv_playing_count = (TextView) findViewById(R.id.tv_playing_count);
        tv_highest_winnings = (TextView) findViewById(R.id.tv_highest_winnings);
        tv_win_rate = (TextView) findViewById(R.id.tv_win_rate);
        tv_status = (TextView) findViewById(R.id.tv_status);
        ll_status = (LinearLayout) findViewById(R.id.ll_status);
        tv_safe = (TextView) findViewById(R.id.tv_safe);
        ll_settings = (LinearLayout) findViewById(R.id.ll_settings);
        rl_info = (RelativeLayout) findViewById(R.id.rl_info);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_info:
                Intent intent = new Intent(this, UpdateUserInfoActivity.class);
                // The result comes back to onActivityResult with REQUEST_EDIT, where nick and
                // photoUrl are read.
                startActivityForResult(intent, REQUEST_EDIT);
                break;

            case R.id.iv_avatar:
                // The dialog is built once and reused. Its two buttons send their clicks back to
                // this onClick.
                if (mAvatarDialog == null) {
                    mAvatarDialog = new Dialog(this);
                    mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mAvatarDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mAvatarDialog.getWindow().setGravity(Gravity.BOTTOM);
                    mAvatarDialog.getWindow().setWindowAnimations(R.style.Animation_Invite_Dialog);
                    mAvatarDialog.setCanceledOnTouchOutside(true);
                    mAvatarDialog.setContentView(R.layout.layout_dialog_avatar_selector);
                    mAvatarDialog.findViewById(R.id.btn_self_timer).setOnClickListener(this);
                    mAvatarDialog.findViewById(R.id.btn_select_from_photo).setOnClickListener(this);
                }
                mAvatarDialog.show();
                break;

            case R.id.ll_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.btn_cancel:
                mAvatarDialog.dismiss();
                break;

            case R.id.btn_self_timer:
                // The camera opens only when an SD card is present. The dialog closes in both
                // cases.
                if (Utils.hasSdCard()) {
                    Intent takePicture = CropHelper.buildCaptureIntent(mCropParams.uri);
                    startActivityForResult(takePicture, CropHelper.REQUEST_CAMERA);
                } else {
                    Utils.toast("SD卡不存在!");
                }
                mAvatarDialog.dismiss();
                break;

            case R.id.btn_select_from_photo:
                Intent cropIntent = CropHelper.buildCropFromGalleryIntent(mCropParams);
                startActivityForResult(cropIntent, CropHelper.REQUEST_CROP);
                mAvatarDialog.dismiss();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to CropHelper first, including the edit screen's result handled below.
        CropHelper.handleResult(this, requestCode, resultCode, data);

        L.e("onActivityResult:resultCode=" + resultCode + ",data=" + data + ",requestCode=" + requestCode);

        // Only an OK result from the edit screen updates the views, so data is read only in that
        // case.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            String nick = data.getStringExtra("nick");
            data.getStringExtra("sex");
            String photoUrl = data.getStringExtra("photoUrl");
            tv_name.setText(nick);
            tv_userName.setText(Me.getInstance().getUsername());
            ViewHelper.getBitmapUtils(R.drawable.default_avatar).display(iv_avatar, photoUrl);
        }
    }

    private void uploadHeader(File imgFile) {
        showProcessDialog("正在上传头像,请稍候...");
        NetClient.getInstance().uploadHeader(imgFile, new RequestWrapper(this).setTag(TAG_UPLOAD));
    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
        hideProcessDialog();
        L.e("MyCenterActivity:" + responseInfo.result);
        switch (wrapper.getTag()) {
            case TAG_UPLOAD:
                // On success the new URL is saved to Me and persisted, which is where
                // MessageActivity's onResume reads the avatar from.
                UploadAvatarBean response = new Gson().fromJson(responseInfo.result, UploadAvatarBean.class);
                if (response != null) {
                    if (response.isSuccess()) {
                        Me.getInstance().setPhotoUrl(response.getUrl());
                        Me.getInstance().save();
                        Utils.toast("上传成功!");
                        //将Uri图片转换为Bitmap

                        File fileImg = new File(mCropParams.uri.getPath());
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(fileImg));
                            iv_avatar.setImageBitmap(bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Utils.toast(response.getResultCode());
                    }
                }
                break;
            case TAG_WIN_COIN:
                // The TypeToken keeps the generic type Response<WinCoinBean>, which erasure would
                // lose, so Gson can build the record as a WinCoinBean.
                Response<WinCoinBean> winCoinResponse = new Gson().fromJson(responseInfo.result, new TypeToken<Response<WinCoinBean>>() {
                }.getType());
                if (winCoinResponse != null) {
                    if (winCoinResponse.isSuccess()) {
                        // The statistics views are set only when the response holds a record.
                        // Otherwise they keep what the layout shows.
                        if (winCoinResponse.hasRecord()) {
                            WinCoinBean winCoin = winCoinResponse.getRecord();
                            tv_playing_count.setText("" + winCoin.getRecordcount());
                            tv_highest_winnings.setText("" + winCoin.getMaxwin());
                            tv_win_rate.setText("" + winCoin.getRate());
                        }
                    } else {
                        Utils.toast(winCoinResponse.getResultCode());
                    }
                }
                break;
        }
    }

    @Override
    public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
        // Runs for both tags, hides the progress dialog and shows msg.
        hideProcessDialog();
        Utils.toast("上传头像失败:" + msg);
    }

    @Override
    protected void onDestroy() {
        // The cached crop file is removed before super.onDestroy, while mCropParams is still set.
        if (getCropParams() != null) {
            CropHelper.clearCachedCropFile(getCropParams().uri);
        }
        super.onDestroy();
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        //将Uri图片转换为Bitmap
        File fileImg = new File(mCropParams.uri.getPath());
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(fileImg));
            //判断是否存在当前文件
            if (fileImg.exists()) {
                fileImg.delete();
            }

            FileOutputStream out = new FileOutputStream(fileImg);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // The bitmap is recycled only after compress has written it out.
            bitmap.recycle();
            uploadHeader(fileImg);
        } catch (IOException e) {
            // An IOException goes to onCropFailed, so the user sees its message in a toast.
            e.printStackTrace();
            onCropFailed(e.getMessage());
        }
    }

    @Override
    public void onCropCancel() {
        Utils.toast("取消");
    }

    @Override
    public void onCropFailed(String message) {
        Utils.toast("剪切失败:" + message);
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public Activity getContext() {
        return this;
    }

}
