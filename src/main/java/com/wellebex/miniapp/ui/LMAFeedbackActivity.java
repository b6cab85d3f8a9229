/*
 * Builds a feedback page where the user types a comment (up to 200 characters shown on a counter),
 * adds up to four pictures, optionally gives a phone number and submits. Pictures come from the
 * photo menu of ImageAcquisition, which returns them through sendImageAcquisitionBitmapResult, or
 * from "imgPaths" in the page input. On submit, a delayed message on mHandler calls uploadPic,
 * which writes each bitmap to a JPEG file and starts one upload per file. Each returned picture id
 * arrives as a 273 message; when the pending count reaches zero, uploadFeedback sends the text and
 * comma-joined ids. The 274 reply then closes the page or re-enables submitting.
 */
package com.wellebex.miniapp.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.LMANavBarLayout;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.image.dao.ImageAcquisition;
import com.wellebex.miniapp.network.LMAUpdateManager;
import com.wellebex.miniapp.util.MonitorHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 小程序反馈页面
 */
public class LMAFeedbackActivity extends PageBaseActivity implements ImageAcquisition.AcquisitionInterface {
    private static final String TAG = LMAFeedbackActivity.class.getSimpleName();
    private LMANavBarLayout mHeader;       //自定义表头
    private ImageView mBackButton;         //返回按钮
    private EditText mEditComment;         //反馈信息输入框
    private TextView mCommentLength;        //输入框中输入文字的数量提示
    private TextView mImageLength;          //图片的数量提示
    private TextView mInsertBtn;            //插入相片按钮
    private EditText mUserTel;              //用户电话输入框
    private Button  mCommitBtn;             //提交按钮
    private FrameLayout mDeleteImageViewLayout; //删除的ImageView所在的layout
    private ImageView mPreviewImg;           //图片预览
    private ImageView mPreviewDelBtn;        //预览的删除图片按钮
    private LinearLayout mImageLineArea;    //用于存放图片的容器，LinearLayout

    /**
     * Bitmaps in the order they were added; index i matches child i of mImageLineArea, which
     * getIdx relies on.
     */
    private ArrayList<Bitmap> mImageItems;  //所有已加入的图片
    /**
     * Filled by 273 messages during one submit and cleared at the start of each uploadPic run.
     */
    private ArrayList<String> mPicUrlsId;   //记录图片上传到服务器之后返回的PicId
    /**
     * Appended to the external storage root below Android Q, or to the app's external files
     * directory from Q on.
     */
    private String cache = "/wellebex/lmafeedback";   //保存图像目录
    /**
     * Caps addImage and decides when the insert button is hidden; it also divides the screen width
     * in getImageWidth.
     */
    private int maxImgNum = 4;          //最多可以加入图片数量
    private int maxCommentLength = 200; //输入框中最多可输入文字数量
    private int mImgMargin;             //图片之间间隔
    private int mImgWidth;              //图片的宽度
    /**
     * Number of picture uploads still awaited; the feedback text is only sent when a 273 message
     * brings it back to zero.
     */
    private int mUploadPicNum = 0;      //上传图片数量
    private String mAppKey;
    /**
     * Blocks repeated submits while an upload is in flight; reset only when the server reports
     * failure, since success closes the page.
     */
    private boolean isPressed = false;
    /**
     * Private message code for the delayed submit, kept apart from the 273 and 274 codes used for
     * upload replies.
     */
    private final int touchEventId = -98757573;

    /**
     * Created by the insert button click and later used by onRequestPermissionsResult to open the
     * camera.
     */
    private ImageAcquisition imageAcquisition = null;

    @Override
    protected void onSetContentView(Context context, ViewGroup contentView) {
        // Both -1 values mean MATCH_PARENT, so the inflated layout fills the content area.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        mLayout.getContent().addView(View.inflate(context, R.layout.hlma_activity_feedback_layout, null), layoutParams);

        // The "lma_key" extra becomes mAppKey, which every picture and feedback upload is keyed
        // by.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mAppKey = bundle.getString("lma_key");
        }
        initHead(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPerMonitor();
    }

    /**
     * Runs on the main thread so upload replies can touch views and show toasts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // One picture upload finished; a null id means that upload failed, but the count
                // still drops so the text is sent with the ids that did arrive.
                case 273:
                    String headPhotoId = (String)msg.obj;
                    LogUtils.d("zhumytest", "headPhotoId=" + headPhotoId);
                    if (null != headPhotoId) {
                        mPicUrlsId.add(headPhotoId);
                    } else {
                        Toast.makeText(LMAFeedbackActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
                    }

                    mUploadPicNum--;
                    if (mUploadPicNum == 0) {
                        uploadFeedback();
                    }
                    break;
                // The delayed submit: with no pictures uploadPic returns true and the text goes
                // out at once, otherwise the 273 replies trigger it later.
                case touchEventId:
                    if (uploadPic()) {
                        uploadFeedback();
                    }
                    break;
                // Final reply for the feedback upload, carrying a Boolean success flag.
                case 274:
                    Boolean isSuccess = (Boolean)msg.obj;
                    if (isSuccess) {
                        Toast.makeText(LMAFeedbackActivity.this, "反馈成功", Toast.LENGTH_SHORT).show();
                        onBackButtonClicked(null);
                    } else {
                        Toast.makeText(LMAFeedbackActivity.this, "反馈失败", Toast.LENGTH_SHORT).show();
                        isPressed = false;
                    }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 初始化控件
     **/
    @Override
    protected void onInitPage() {
        /** 反馈信息输入框 */
        mEditComment     =  findViewById(R.id.feedback_comment);
        /** 输入框中输入文字的数量提示 */
        mCommentLength   =  findViewById(R.id.feedback_comment_length);
        // Shows the starting count, for example "0/200" for an empty box.
        mCommentLength.setText((mEditComment.getText().length()) + "/" + maxCommentLength);
        /** 插入相片按钮 */
        mImageLineArea   = (LinearLayout) findViewById(R.id.feedback_img_line);
        mInsertBtn       = (TextView) findViewById(R.id.feedback_insert_btn);
        mInsertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 6.0 版本以上才需要动态获取权限
                int checkPermission = 0;
                // Runtime checks apply only above API 22; below that checkPermission stays 0,
                // which equals PERMISSION_GRANTED, so the photo menu opens directly.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    checkPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // Only WRITE is checked, but both READ and WRITE are requested; the photo
                        // menu opens only after the helper reports success.
                        PermissionsHelper.checkPermission(LMAFeedbackActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallBack() {
                            @Override
                            public void onSucessed(Bundle bundle) {
                                imageAcquisition = new ImageAcquisition(LMAFeedbackActivity.this);
                                imageAcquisition.setCropPhote(false);
                                imageAcquisition.showPhotoMenu(LMAFeedbackActivity.this, null);
                            }

                            @Override
                            public void onFailed(Bundle bundle) {
                                Toast.makeText(LMAFeedbackActivity.this, "缺少必要权限", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } else {
                    imageAcquisition = new ImageAcquisition(LMAFeedbackActivity.this);
                    imageAcquisition.setCropPhote(false);
                    imageAcquisition.showPhotoMenu(LMAFeedbackActivity.this, null);
                }
            }
        });
        // The insert button gets the same square size and left margin as each picture tile so it
        // lines up after them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.getImageWidth(), this.getImageWidth());
        layoutParams.setMargins(this.getImageMargin(), 0, 0, 0);
        mInsertBtn.setLayoutParams(layoutParams);
        // Both lists must exist before the imgPaths loop below, because addImage reads mImageItems
        // and updateImgNum reads mImageLength.
        mPicUrlsId = new ArrayList<>();
        mImageItems = new ArrayList<>();
        /** 图片的数量提示 */
        mImageLength     =  findViewById(R.id.feedback_image_length);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Pictures passed in by the caller are preloaded; addImage silently drops any beyond the
        // fourth.
        if (mInputParam != null && mInputParam.has("imgPaths")) {
            try {
                JSONArray imgPaths = mInputParam.getJSONArray("imgPaths");
                if (imgPaths != null && imgPaths.length() > 0) {
                    for (int i = 0; i < imgPaths.length(); i++) {
                        String path = imgPaths.getString(i);
                        Uri uri = Uri.fromFile(new File(path));
                        // Each file is decoded with 768 and 1280 as the size bounds passed to
                        // ImageTool.
                        Bitmap bitmap = ImageTool.decodeUriAsBitmap(this, uri,768, 1280);
                        addImage(bitmap);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /** 用户电话输入框 */
        mUserTel         =  findViewById(R.id.feedback_tel);
        /** 提交按钮 */
        mCommitBtn       =  findViewById(R.id.feedback_commit_btn);
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text must be non-empty, so a comment of only spaces never starts a
                // submit.
                if (!isPressed) {
                    String content = mEditComment.getText().toString().trim();
                    if(TextUtils.isEmpty(content)){
                        return;
                    }
                    isPressed = true;
                    Toast.makeText(LMAFeedbackActivity.this, "数据上传中...",Toast.LENGTH_SHORT).show();
                    // The 200 ms delay lets the "uploading" toast appear before the upload work
                    // runs on the main thread.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(touchEventId), 200);
                }
            }
        });
        // Starts unclickable; the text watcher below enables it once the comment has any
        // character.
        mCommitBtn.setClickable(false);
        mEditComment.addTextChangedListener(new TextWatcher() {//添加对EditText内容变化的监听器
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }

            @Override
            //EditText内容变化后调运
            public void afterTextChanged(Editable s) {
                // Swaps the background, clickability and text color together so the button looks
                // disabled exactly when it is.
                if (s.length() > 0) {
                    mCommitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.hlma_feedback_commit_btn_clickable));
                    mCommitBtn.setClickable(true);
                    mCommitBtn.setTextColor(getResources().getColor(R.color.hlma_white));
                } else {
                    mCommitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.hlma_feedback_commit_btn));
                    mCommitBtn.setClickable(false);
                    mCommitBtn.setTextColor(getResources().getColor(R.color.hlma_btn_text));
                }
                mCommentLength.setText(String.valueOf(s.length()) + "/" + maxCommentLength);
            }
        });

    }

    private static final int REQUEST_CODE_CAMERA = 0;

    /**
     * Asks for the camera permission only if it is missing; the answer comes back to
     * onRequestPermissionsResult with request code 0.
     */
    public void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults means the request was interrupted; nothing is decided.
        if (requestCode == REQUEST_CODE_CAMERA && grantResults.length > 0) {
            // 0 is PERMISSION_GRANTED.
            if (grantResults[0] != 0) {
                Toast.makeText(this, "缺少相机权限!", Toast.LENGTH_SHORT).show();
            } else {
                imageAcquisition.openCamera();
            }
        }
    }
    /**
     * 显示预览图片
     */
    private void showPreviewDialog() {
        File appDir = null;
        // Ensures the same directory that uploadPic writes to exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            appDir = new File(Environment.getExternalStorageDirectory() + cache);
        } else {
            appDir = new File(HybridCore.getInstance().getContext().getExternalFilesDir(null) + cache);
        }
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        View convertView = getLayoutInflater().inflate(R.layout.hlma_photo_preview_dialog, null);
        final Dialog dialog = new Dialog(this, R.style.hlma_transparentFrameWindowStyle);
        dialog.setContentView(convertView, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.x = 0;
        // Setting y to the full display height pushes the dialog to the bottom of the screen.
        params.y = (int) LMAFeedbackActivity.this.getWindowManager().getDefaultDisplay().getHeight();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
        mPreviewImg = (ImageView) convertView.findViewById(R.id.photo_preview_img);
        mPreviewDelBtn = (ImageView) convertView.findViewById(R.id.photo_preview_del_btn);

        // mDeleteImageViewLayout was set by the tapped picture, so its child position gives the
        // bitmap to preview.
        int idx = this.getIdx(mDeleteImageViewLayout);
        mPreviewImg.setImageBitmap(mImageItems.get(idx));
        dialog.show();

        mPreviewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        mPreviewDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // The dialog's delete button removes the same picture that is being previewed.
                deleteImage(mDeleteImageViewLayout);
            }
        });

    }

    /**
     * Computed once and cached; zero means not yet computed.
     */
    private int getImageWidth() {
        if (mImgWidth == 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            // Example: if the screen is 1080 px and dip2px gives 60 for 20 and 30 for 10, width is
            // (1080 - 60) / 4 - 30 = 225 px.
            mImgWidth = (screenWidth - GmuUtils.dip2px(LMAFeedbackActivity.this, 20))
                    / maxImgNum - getImageMargin();
        }
        return mImgWidth;
    }

    /**
     * Cached the same way as the width; 10 dp converted to pixels.
     */
    private int getImageMargin() {
        if (mImgMargin == 0) {
            mImgMargin = GmuUtils.dip2px(LMAFeedbackActivity.this, 10);
        }
        return mImgMargin;
    }

    /**
     * 添加图片
     *
     * @param thumbnailImage
     */
    private void addImage(Bitmap thumbnailImage) {
        // Adding a fifth picture is ignored with no message.
        if (mImageItems.size() < maxImgNum) {
            int idx = mImageItems.size();
            final int imgWidth = this.getImageWidth();
            final FrameLayout imgLayout = (FrameLayout)getLayoutInflater().inflate(R.layout.hlma_feedback_img_layout, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgWidth, imgWidth);
            lp.setMargins(this.getImageMargin(), 0, 0, 0);
            imgLayout.setLayoutParams(lp);
            // The tag records the starting index, but removal looks up the live position with
            // getIdx, because indices shift after a delete.
            imgLayout.setTag(idx);
            ImageView image = (ImageView) imgLayout.findViewById(R.id.feedback_img);
            image.setImageBitmap(thumbnailImage);
            Button delBtn = (Button) imgLayout.findViewById(R.id.feedback_del_btn);
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons store their tile in mDeleteImageViewLayout so deleteImage and
                    // showPreviewDialog know which picture is meant.
                    mDeleteImageViewLayout = imgLayout;
                    deleteImage(mDeleteImageViewLayout);

                }
            });
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteImageViewLayout = imgLayout;
                    showPreviewDialog();//显示预览图片Dialog
                }
            });

            mImageItems.add(thumbnailImage);
            // Inserting at position idx keeps picture tiles in the first children of
            // mImageLineArea, in the same order as mImageItems.
            mImageLineArea.addView(imgLayout, idx);
            updateImgNum();
        }
    }

    /**
     * 删除图片
     *
     * @param deleteImglLayout
     */
    private void deleteImage(FrameLayout deleteImglLayout) {
        // Removes the bitmap and its tile at the same position, then refreshes the counter and
        // insert button.
        if (deleteImglLayout != null) {
            int idx = this.getIdx(deleteImglLayout);
            mImageItems.remove(idx);
            mImageLineArea.removeView(deleteImglLayout);
            updateImgNum();
        }
    }

    /**
     * 通过传入的图片视图，获取当前图片视图的索引
     *
     * @param imgLayout
     * @return
     */
    private int getIdx(FrameLayout imgLayout) {
        // Returns -1 when the tile is not found or the container has one child or none.
        int idx = -1;
        int count = mImageLineArea.getChildCount();
        if (count > 1) {
            for (int j = 0; j < count; j++) {
                if (mImageLineArea.getChildAt(j) == imgLayout) {
                    idx = j;
                    break;
                }
            }
        }
        return idx;
    }


    /**
     * 更新当前图片文字数量
     */
    private void updateImgNum() {
        // At four pictures the insert button is hidden; the counter reads, for example, "4/4".
        if (mImageItems.size() < maxImgNum) {
            mInsertBtn.setVisibility(View.VISIBLE);
        } else {
            mInsertBtn.setVisibility(View.GONE);
        }
        mImageLength.setText(mImageItems.size() + "/" + maxImgNum);
    }

    /**
     * 判断文件是否存在
     *
     * @param strFile
     */
    public boolean isFileExit(String strFile) {
        // Reports whether the path exists; uploadPic uses this to decide if a picture file was
        // written.
        boolean exit;
        File fileCache = new File(strFile);
        if (fileCache.exists()) {
            exit = true;
        } else {
            exit = false;
            if (!fileCache.exists()) {
                fileCache.mkdirs();
            }
        }
        return exit;
    }
    // 返回mPicUrlsId中图片链接的服务key
    private String getPicUrls() {
        // Joins ids with commas, for example ["a", "b"] gives "a,b"; an empty list gives "".
        StringBuilder sb = new StringBuilder();
        String strPic = "";
        if (!mPicUrlsId.isEmpty()) {
            for (int i = 0; i < mPicUrlsId.size(); i++) {
                if (i < mPicUrlsId.size() - 1) {
                    sb.append(mPicUrlsId.get(i) + ",");
                }else{
                    sb.append(mPicUrlsId.get(i));
                }
            }
            strPic = sb.toString();
        }
        return strPic;
    }
    // 得到要上传的内容
    private String mergeContent() {
        // Returns null for empty text, which makes uploadFeedback send nothing.
        String content = mEditComment.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入内容！", Toast.LENGTH_SHORT).show();
            return null;
        } else {
            // A non-empty phone number is appended in full-width parentheses after the comment.
            if (mUserTel.getText() != null && mUserTel.getText().length()>0) {
                content += ("（联系电话：" + mUserTel.getText().toString() + "）");
            }
        }
        return content;
    }
    // 上传图片，如果有图片需要上传，则返回false，否则返回true
    private Boolean uploadPic() {
        // Returning true tells the caller that no upload is pending and the text can be sent now.
        if (mImageItems.isEmpty()) {
            return true;
        }
        // Resets the counter and ids so a retry after a failed submit starts fresh.
        mUploadPicNum = 0;
        mPicUrlsId.clear();
        File appDir = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            appDir = new File(Environment.getExternalStorageDirectory() + cache);
        } else {
            appDir = new File(HybridCore.getInstance().getContext().getExternalFilesDir(null) + cache);
        }
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        String token = "";
        for (int i = 0; i < mImageItems.size(); i++) {
            Bitmap bp = mImageItems.get(i);
            String fileName = "";
            // Files are named feedbackPic0.png to feedbackPic3.png by list index, and any old file
            // with that name is deleted first.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                fileName = Environment.getExternalStorageDirectory() + cache + "/feedbackPic"+ i + ".png";
            } else {
                fileName = HybridCore.getInstance().getContext().getExternalFilesDir(null) + cache + "/feedbackPic"+ i + ".png";
            }
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
            try {

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Only pictures larger than 1080x1920 in some dimension are shrunk, and only when
                // their shorter side exceeds 1080; all are stored as JPEG at quality 70.
                if (bp.getWidth() > 1080 || bp.getHeight() > 1920) {
                    if (bp.getWidth() >= bp.getHeight() && bp.getHeight() > 1080) {
                        bp = getResizeBmp(bp, 1080, 1920);
                        bp.compress(Bitmap.CompressFormat.JPEG, 70, output);
                    } else if (bp.getWidth() <= bp.getHeight() && bp.getWidth() > 1080) {
                        bp = getResizeBmp(bp, 1080, 1920);
                        bp.compress(Bitmap.CompressFormat.JPEG, 70, output);
                    } else {
                        bp.compress(Bitmap.CompressFormat.JPEG, 70, output);
                    }
                }else {
                    bp.compress(Bitmap.CompressFormat.JPEG, 70, output);
                }

                // The compressed bytes are copied into the file 1444 bytes at a time.
                InputStream fileInputStream = new ByteArrayInputStream(output.toByteArray());
                //以下代码为保存图片到本地
                int len = 0;
                int bufferSize = 1444;
                File parentDir = new File(file.getPath().replace(file.getName(), ""));
                if(!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                // The parent directory is created just before this so the stream can open the
                // file.
                FileOutputStream fos = new FileOutputStream(fileName);
                byte[] buffer = new byte[bufferSize];
                while ((len = fileInputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fileInputStream.close();
                fos.close();
                output.close();

            } catch (Exception e) {
                LogUtils.e(TAG, "保存图片失败", e);
            }
            // Exceptions while writing are only logged; a picture whose file exists is counted and
            // uploaded with code 273 and mHandler, matching the handler case that collects ids.
            if (isFileExit(fileName)) {
                mUploadPicNum++;
                LMAUpdateManager.getInstance().uploadMiniImgForMPKey(this, mAppKey, 273,mHandler, token, fileName);
            }

        }

        // Signals that the feedback text must wait for the 273 replies.
        return false;
    }
    //上传反馈信息
    private void  uploadFeedback() {
        // Combines the comment and phone number, then sends them with the comma-joined picture
        // ids; the reply comes back as the 274 case.
        String content = mergeContent();
        if (content != null) {
            String pictureIds = "";
            pictureIds += getPicUrls();
            LMAUpdateManager.getInstance().uploadFeedbackForMPKey(mAppKey, pictureIds, content,mHandler);
        }
    }

    /**
     * 等比例缩放图片
     *
     * @param bitmap
     * @param fixedWidth
     *            要缩放到的宽度
     * @param fixedHeight
     *            要缩放到的最大高度
     * @return
     */
    private static Bitmap getResizeBmp(Bitmap bitmap, int fixedWidth, int fixedHeight) {
        // Scales to fit inside the given bounds, keeping the aspect ratio; a null bitmap is
        // returned unchanged.
        if (bitmap != null) {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // Landscape images swap the bounds so the long side is matched to the larger limit.
            if (bmpWidth > bmpHeight) {
                int t = fixedWidth;
                fixedWidth = fixedHeight;
                fixedHeight = t;
            }
            float ratioWidth = fixedWidth/(bmpWidth*1.0f);
            float ratioHeight = fixedHeight/(bmpHeight*1.0f);
            // Example: 4000x3000 gets bounds 1920x1080, ratios 0.48 and 0.36, so ratio 0.36 gives
            // 1440x1080.
            float ratio = Math.min(ratioWidth, ratioHeight);
            if(ratio != 1) {
                int newWidth = (int) (bmpWidth*ratio);
                int newHeight = (int) (bmpHeight*ratio);
                // Very thin images could round to zero pixels, which createScaledBitmap cannot
                // take, so each side is at least 1.
                if (newWidth <= 0) {
                    newWidth = 1;
                }
                if (newHeight <= 0) {
                    newHeight = 1;
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            }
        }
        return bitmap;
    }

    @Override
    public void sendImageAcquisitionBitmapResult(Bitmap bitmap) {
        // Pictures chosen from the photo menu join the same list and tiles as preloaded ones.
        addImage(bitmap);
    }

    private void initHead(Context context){
        mHeader = new LMANavBarLayout(context);
        mBackButton = mHeader.getBackButton();

        // The base header is hidden and replaced by a white nav bar with a close icon, the title
        // "反馈" and a matching status bar.
        getBaseLayout().getHeader().setVisibility(View.GONE);
        getBaseLayout().setCustomHeader(mHeader);

        mHeader.setTextStyle("black");
        mBackButton.setImageDrawable(getResources().getDrawable(R.drawable.hlma_close_icon));
        mBackButton.setVisibility(View.VISIBLE);
        mHeader.setBackgroundColor(Color.parseColor("#ffffff"));
        mHeader.setTitle("反馈");
        mHeader.getBackButton().setVisibility(View.VISIBLE);
        setStausBarColor(Color.parseColor("#ffffff"));//白色
        setStausBarTextColor(Color.parseColor("#000000"));//黑色
        setStatusBarHidden(false);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button is disabled for 300 ms so quick repeated taps do not trigger the
                // back action twice.
                v.setEnabled(false);
                Object currentPage = HybridCore.getInstance().getPageManager().getCurrentPage();
                if (currentPage instanceof IHybridPage) {
                    ((IHybridPage)currentPage).onBackButtonClicked(v);
                }

                // The back action goes to the page manager's current page, not necessarily to this
                // activity.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 300);
            }
        });
    }


    private void showPerMonitor(){
        /**APM监控接口**/
        MonitorHelper.showMonitor(this);
    }

    /**
     * Fixed name "feedback" used to identify this page.
     */
    public static String getGMUName(){
        return "feedback";
    }


}
