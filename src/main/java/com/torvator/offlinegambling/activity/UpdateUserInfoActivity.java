/*
 * Lets the signed-in user change their avatar, nickname and sex, keeping the Me singleton and the
 * on-screen views in step. For the avatar, a dialog starts a camera or gallery intent built by
 * CropHelper. Every activity result passes through CropHelper.handleResult. onPhotoCropped
 * re-encodes the cropped file and uploads it, and onSuccess under TAG_UPLOAD stores the returned
 * URL. For sex, a dialog sends code "0" or "1" tagged SET_USER_SEX, and isSelectMan carries the
 * pick to onSuccess. The nickname comes back from UserInfoEditActivity, and the back button
 * returns the current nick, sex and photo URL to the caller.
 */
package com.torvator.offlinegambling.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.UploadAvatarBean;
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
 * 用户详情页 修改用户信息
 *
 */
public class UpdateUserInfoActivity extends BaseActivity implements View.OnClickListener,
		RequestWrapper.RequestListener, CropHandler {

    /**
     * Request tags are set on each RequestWrapper and read back in onSuccess to pick how the reply
     * is parsed; this one marks the avatar upload.
     */
    private static final int TAG_UPLOAD = 1;
    /* 设置用户性别 */
    private static final int SET_USER_SEX = 2;
    /**
     * Request code for the nickname editor, matched in onActivityResult after
     * CropHelper.handleResult has also seen the same result.
     */
    private static final int REQUEST_EDIT_NickName = 3;
    private HeaderView hv_header;
    private ImageView iv_avatar;
    private RelativeLayout user_head_container_rl, user_name_container_rl,
            user_sex_container_rl;
    private TextView username_tv, user_sex_tv;
    /**
     * Built in initData. Its uri is the camera output, the file onPhotoCropped rewrites and
     * uploads, and the file onDestroy hands to CropHelper for clearing.
     */
    private CropParams mCropParams;
    /**
     * Created on first use and reused by all three showProcessDialog overloads.
     */
    private ProgressDialog mProcessDialog;
    /**
     * Each dialog is built on its first click and reshown on later clicks.
     */
    private Dialog mAvatarDialog, mSexDialog;
    /**
     * Check marks inside the sex dialog, assigned only when that dialog is first built.
     */
    private ImageView select_woman_iv, select_man_iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_user_info_layout);
        // initView must run before setListener and initData, because both use the views it looks
        // up.
        initView();
        setListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the crop file's uri to CropHelper to clear the cached file when the screen goes
        // away.
        if (getCropParams() != null) {
            CropHelper.clearCachedCropFile(getCropParams().uri);
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The drawable given to ViewHelper is the default avatar resource; the stored photo URL is
        // then displayed into the avatar view.
        BitmapUtils bitmapUtils = ViewHelper
                .getBitmapUtils(R.drawable.default_avatar);
        bitmapUtils.display(iv_avatar, Me.getInstance().getPhotoUrl());
        username_tv.setText(Me.getInstance().getNick());
        // Sex may be stored as the server code "0"/"1" or as the text "男"/"女", which onSuccess
        // writes. For example, "1" shows 女 and sets ismanselect false. Any other value is shown as
        // is and leaves ismanselect unchanged, false by default.
        String mySex = Me.getInstance().getSex();
        if (mySex.equals("0")) {
            user_sex_tv.setText("男");
            ismanselect = true;
        } else if (mySex.equals("1")) {
            user_sex_tv.setText("女");
            ismanselect = false;
        } else {
            user_sex_tv.setText(Me.getInstance().getSex());
            if (mySex.equals("男")) {
                ismanselect = true;
            } else if (mySex.equals("女")) {
                ismanselect = false;
            }

        }

        // Crop output is 200x200 PNG, but onPhotoCropped later re-encodes the same file as JPEG at
        // quality 90 before uploading.
        mCropParams = new CropParams();
        mCropParams.outputX = 200;
        mCropParams.outputY = 200;
        mCropParams.outputFormat = Bitmap.CompressFormat.PNG.toString();
    }

    /**
     * 设置事件监听
     */
    private void setListener() {
        // The activity is the single click listener for the header and rows, and later for the
        // dialog buttons; onClick dispatches them all by view id.
        hv_header.setOnHeaderClickListener(this);
        user_head_container_rl.setOnClickListener(this);
        user_name_container_rl.setOnClickListener(this);
        user_sex_container_rl.setOnClickListener(this);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        hv_header = (HeaderView) findViewById(R.id.hv_header);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        username_tv = (TextView) findViewById(R.id.username_tv);
        user_sex_tv = (TextView) findViewById(R.id.user_sex_tv);
        user_head_container_rl = (RelativeLayout) findViewById(R.id.user_head_container_rl);
        user_name_container_rl = (RelativeLayout) findViewById(R.id.user_name_container_rl);
        user_sex_container_rl = (RelativeLayout) findViewById(R.id.user_sex_container_rl);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_header_left: {
                // Back button: returns the current profile values with RESULT_OK, even when
                // nothing changed, then closes.
                Intent myintent = new Intent();
                myintent.putExtra("nick", Me.getInstance().getNick());
                myintent.putExtra("sex", Me.getInstance().getSex());
                myintent.putExtra("photoUrl", Me.getInstance().getPhotoUrl());
                setResult(RESULT_OK, myintent);
                finish();
                break;
            }
            case R.id.user_head_container_rl:// 修改头像
                if (mAvatarDialog == null) {
                    mAvatarDialog = new Dialog(UpdateUserInfoActivity.this);
                    mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mAvatarDialog.getWindow().setGravity(Gravity.CENTER);
                    mAvatarDialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT)); // 不设置，会有白色边框
                    mAvatarDialog.setCanceledOnTouchOutside(true);
                    mAvatarDialog
                            .setContentView(R.layout.layout_dialog_avatar_selector);
                    mAvatarDialog.findViewById(R.id.btn_self_timer)
                            .setOnClickListener(this);
                    mAvatarDialog.findViewById(R.id.btn_select_from_photo)
                            .setOnClickListener(this);

                }
                mAvatarDialog.show();
                break;
            case R.id.user_name_container_rl: {// 修改昵称
                // The new nickname comes back to onActivityResult under REQUEST_EDIT_NickName.
                Intent intent = new Intent(UpdateUserInfoActivity.this, UserInfoEditActivity.class);
                startActivityForResult(intent, REQUEST_EDIT_NickName);
                break;
            }
            case R.id.user_sex_container_rl:// 修改性别
                if (mSexDialog == null) {
                    mSexDialog = new Dialog(UpdateUserInfoActivity.this);
                    mSexDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mSexDialog.getWindow().setGravity(Gravity.CENTER);
                    mSexDialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT)); // 不设置，会有白色边框
                    mSexDialog.setCanceledOnTouchOutside(true);
                    mSexDialog.setContentView(R.layout.layout_dialog_sex_selector);
                    mSexDialog.findViewById(R.id.btn_man).setOnClickListener(this);

                    mSexDialog.findViewById(R.id.select_woman_rl).setOnClickListener(this);
                    mSexDialog.findViewById(R.id.select_man_rl).setOnClickListener(this);

                    select_woman_iv = (ImageView) mSexDialog.findViewById(R.id.select_woman_iv);
                    select_man_iv = (ImageView) mSexDialog.findViewById(R.id.select_man_iv);
                    // Seeds the check mark from the stored sex. This runs only when the dialog is
                    // built, so afterwards the mark follows isSelectMan, the last pick.
                    isSelectMan = ismanselect;
                    showselectPic();

                }
                mSexDialog.show();
                break;
            case R.id.btn_cancel:
                mSexDialog.dismiss();
                break;
            case R.id.btn_self_timer:// 拍照
                // 用户点击了从照相机获取
                if (Utils.hasSdCard()) {
                    // The camera writes to mCropParams.uri, and its REQUEST_CAMERA result goes to
                    // CropHelper.handleResult.
                    Intent intent = CropHelper.buildCaptureIntent(mCropParams.uri);
                    startActivityForResult(intent, CropHelper.REQUEST_CAMERA);


                } else {
                    Utils.toast("SD卡不存在!");
                }
                // The avatar dialog is closed whether or not the camera could start.
                mAvatarDialog.dismiss();
                break;
            case R.id.btn_select_from_photo: {// 从相册中选择头像
                // The gallery pick and crop use the full crop params; the result is handled
                // through CropHelper.handleResult.
                Intent intent = CropHelper.buildCropFromGalleryIntent(mCropParams);
                startActivityForResult(intent, CropHelper.REQUEST_CROP);
                mAvatarDialog.dismiss();
                break;
            }
            case R.id.select_man_rl:// 选择男
                // isSelectMan is set before the request, because onSuccess reads it to choose the
                // text to store. "0" is the man code, matching the mapping in initData.
                isSelectMan = true;
                showselectPic();
                mSexDialog.dismiss();
                showProcessDialog("正在上传数据,请稍候...");
                // The sex code is the only non-null value sent; the tag routes the reply to the
                // SET_USER_SEX branch.
                NetClient.getInstance().editUserInfo(null, "0", null, null, new RequestWrapper(this).setTag(SET_USER_SEX));


                break;
            case R.id.select_woman_rl:// 选择女
                isSelectMan = false;
                showselectPic();
                mSexDialog.dismiss();
                showProcessDialog("正在上传数据，请稍候...");
                // Same flow as the man case, with code "1".
                NetClient.getInstance().editUserInfo(null, "1", null, null, new RequestWrapper(this).setTag(SET_USER_SEX));
                break;
            default:
                break;
        }
    }

    /**
     * isSelectMan holds the pick in the dialog and of the request in flight; ismanselect holds the
     * sex read from Me at start.
     */
    private boolean isSelectMan = false;
    private boolean ismanselect = false;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Every result, the nickname one included, goes to CropHelper with this activity as its
        // CropHandler; the switch below acts only on the nickname request.
        CropHelper.handleResult(this, requestCode, resultCode, data);

        L.e("onActivityResult:resultCode=" + resultCode + ",data=" + data + ",requestCode=" + requestCode);


        //修改昵称返回数据
        switch (requestCode) {
            case REQUEST_EDIT_NickName:
                if (resultCode == RESULT_OK) {
                    // The editor returns the new value under "nick". It is saved to Me and shown
                    // at once.
                    String nick = data.getStringExtra("nick");
                    Me.getInstance().setNick(nick);
                    Me.getInstance().save();
                    username_tv.setText(nick);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 上传头像
     */
    private void uploadHeader(File file) {
        // TAG_UPLOAD makes onSuccess parse the reply as an UploadAvatarBean.
        showProcessDialog("正在上传头像,请稍候...");
        NetClient.getInstance().uploadHeader(file,
                new RequestWrapper(this).setTag(TAG_UPLOAD));
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        // Reads from mCropParams.uri rather than the callback's uri. It decodes the image, deletes
        // the file and rewrites the same path as JPEG 90, then uploads it. Any IOException goes to
        // onCropFailed, so nothing is uploaded.
        File f = new File(mCropParams.uri.getPath());
        try {
            Bitmap mBitmap = MediaStore.Images.Media.getBitmap(
                    getContentResolver(), Uri.fromFile(f));
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream fos = new FileOutputStream(f);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            // The bitmap is freed after writing; onSuccess decodes the file again to show it.
            mBitmap.recycle();

            uploadHeader(f);
        } catch (IOException e) {
            e.printStackTrace();
            onCropFailed(e.getMessage());
        }

    }

    @Override
    public void onCropCancel() {
        // A cancelled crop only shows a toast; no request is sent.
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

    @Override
    public void onSuccess(RequestWrapper requestWrapper, ResponseInfo<String> responseInfo) {
        // The progress dialog is hidden first for every tag, including unknown ones.
        hideProcessDialog();
        switch (requestWrapper.getTag()) {
            case TAG_UPLOAD:
                // A null parse result does nothing more. A reply that is not a success shows its
                // result code; a success stores the returned URL in Me.
                Gson gson = new Gson();
                UploadAvatarBean response = gson.fromJson(
                        responseInfo.result, UploadAvatarBean.class);
                if (response != null) {
                    if (response.isSuccess()) {
                        Me.getInstance().setPhotoUrl(response.getUrl());
                        Me.getInstance().save();
                        Utils.toast("上传成功!");

                        // Shows the local file that was uploaded instead of loading the new URL.
                        // If decoding fails, the view keeps the old image while Me already holds
                        // the new URL.
                        File f = new File(mCropParams.uri.getPath());
                        Bitmap mBitmap = null;
                        try {
                            mBitmap = MediaStore.Images.Media.getBitmap(
                                    getContentResolver(), Uri.fromFile(f));
                            iv_avatar.setImageBitmap(mBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Utils.toast(response.getResultCode());
                    }
                }
                break;

            case SET_USER_SEX:
                Gson gson1 = new Gson();
                // A TypeToken carries the generic Response<String> type to Gson.
                Response<String> sexresponse = gson1.fromJson(responseInfo.result, new TypeToken<Response<String>>() {
                }.getType());
                if (sexresponse != null) {

                    if (sexresponse.isSuccess()) {
                        // The text form is stored, which initData maps back to the check mark on
                        // the next start.
                        if (isSelectMan) {
                            Me.getInstance().setSex("男");
                            user_sex_tv.setText("男");
                        } else {
                            Me.getInstance().setSex("女");
                            user_sex_tv.setText("女");
                        }
                        Me.getInstance().save();

                        Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();

                    } else {
                        Utils.toast(sexresponse.getResultCode());
                    }

                }

                break;
            default:
                break;
        }

    }

    @Override
    public void onFailure(RequestWrapper requestWrapper, HttpException error,
                          String errorMsg) {
        // Failure for either tag only shows a toast. Me and the views stay unchanged, though
        // isSelectMan keeps the unsent pick.
        hideProcessDialog();
        Utils.toast("数据更新失败:" + errorMsg);

    }

    @Override
    protected void showProcessDialog() {
        // Default title and message for callers that pass none.
        showProcessDialog("提示", "正在加载中,请稍候...");
    }

    @Override
    protected void showProcessDialog(String message) {
        showProcessDialog("提示", message);
    }

    @Override
    protected void showProcessDialog(String title, String message) {
        // One dialog is reused; its title and message are reset on each call.
        if (mProcessDialog == null) {
            mProcessDialog = new ProgressDialog(this);
        }
        mProcessDialog.setTitle(title);
        mProcessDialog.setMessage(message);
        mProcessDialog.show();
    }

    @Override
    protected void hideProcessDialog() {
        // Does nothing if no dialog has been created yet.
        if (mProcessDialog != null) {
            mProcessDialog.dismiss();
        }

    }

    /**
     * Shows only the check mark matching isSelectMan. It uses the sex dialog's image views, so it
     * is called only after that dialog exists.
     */
    public void showselectPic() {
        if (isSelectMan) {

            select_woman_iv.setVisibility(View.INVISIBLE);
            select_man_iv.setVisibility(View.VISIBLE);
        } else {

            select_man_iv.setVisibility(View.INVISIBLE);
            select_woman_iv.setVisibility(View.VISIBLE);
        }

    }

}
