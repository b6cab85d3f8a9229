/*
 * showPhotoMenu offers camera or album. The camera path first checks the permission, and if it is
 * missing the activity must call openCamera itself after the grant. Results come back through
 * onActivityResult, which this object receives only because the constructor registered it with a
 * PageBaseActivity. When cropping is on, the first result starts a crop activity, and its result
 * comes back through onActivityResult a second time. mPhoto links openCamera to the camera result,
 * so only the most recent shot's file is read.
 */
package com.wellebex.miniapp.image.dao;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.widget.PageBaseActivity;

import java.io.File;

/**
 * Gets a picture for a page: a menu of camera or album, the camera writing into the app files
 * (lmaimages/, shared through ImageFileProvider), an optional crop, and the result as a Bitmap to
 * the activity (an AcquisitionInterface). The activity must be a PageBaseActivity to get the
 * results; a missing camera permission is asked for with request code 0, after which the activity
 * calls openCamera.
 */
public class ImageAcquisition implements PageBaseActivity.IActivityEvent {

    /** Gets the picture that was taken or chosen. */
    public interface AcquisitionInterface {
        void sendImageAcquisitionBitmapResult(Bitmap bitmap);
    }

    /**
     * Request codes for the three activities started here; onActivityResult tells the results
     * apart by them.
     */
    private static final int REQUEST_CAMERA = 0x4c01;
    private static final int REQUEST_ALBUM = 0x4c02;
    private static final int REQUEST_CROP = 0x4c03;
    /**
     * Passed as both size limits to ImageTool.decodeUriAsBitmap for pictures that are not cropped.
     */
    private static final int MAX_SIZE = 1280;

    private final Activity mActivity;
    private boolean mCrop;
    private File mPhoto;

    public ImageAcquisition(Activity activity) {
        mActivity = activity;
        // Only a PageBaseActivity is told to forward results here; with any other activity
        // onActivityResult is never reached through this registration.
        if (activity instanceof PageBaseActivity) {
            ((PageBaseActivity) activity).setIActivityEvent(this);
        }
    }

    /** Whether the picture is cropped before it is handed over. */
    public void setCropPhote(boolean crop) {
        mCrop = crop;
    }

    /** The menu "拍照" / "从相册选择" (title over it, may be null). */
    public void showPhotoMenu(Activity activity, String title) {
        // The sheet is shown on the activity passed in, while its actions start activities on
        // mActivity.
        final ActionSheet sheet = new ActionSheet(activity);
        sheet.setTitle(title);
        sheet.addActionItem(sheet.new ActionItem("拍照", 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // The permission answer goes to the activity with request code 0; nothing here
                    // opens the camera after the grant.
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 0);
                } else {
                    openCamera();
                }
            }
        }));
        sheet.addActionItem(sheet.new ActionItem("从相册选择", 2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                mActivity.startActivityForResult(pick, REQUEST_ALBUM);
            }
        }));
        sheet.show();
    }

    public void openCamera() {
        // mkdirs returns false when the folder already exists, which is harmless because the
        // result is not used.
        File dir = new File(mActivity.getFilesDir(), "lmaimages");
        dir.mkdirs();
        // The time-stamped name gives each shot its own file; mPhoto keeps it so the camera result
        // can be found.
        mPhoto = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        // FileProvider only accepts files under a path configured for this authority; any other
        // location makes getUriForFile throw.
        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".lma.imagefileprovider", mPhoto);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera app needs write access to store the picture at the content URI, because it
        // writes there instead of returning the image.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivityForResult(capture, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed activity delivers nothing, and mPhoto keeps the last camera file.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri picture = null;
        // The camera result is read from mPhoto, not from data, because with EXTRA_OUTPUT the
        // picture is in that file.
        if (requestCode == REQUEST_CAMERA && mPhoto != null) {
            picture = Uri.fromFile(mPhoto);
        } else if (requestCode == REQUEST_ALBUM && data != null) {
            picture = data.getData();
        }
        Bitmap bitmap = null;
        // The crop activity was asked for return-data, so the cropped picture arrives as a Bitmap
        // under "data".
        if (requestCode == REQUEST_CROP && data != null && data.getExtras() != null) {
            bitmap = (Bitmap) data.getExtras().get("data");
        } else if (picture != null && mCrop) {
            // Cropping ends this pass: the crop result comes back with REQUEST_CROP and is
            // delivered on that second pass.
            Intent crop = new Intent("com.android.camera.action.CROP");
            crop.setDataAndType(picture, "image/*");
            crop.putExtra("crop", "true");
            crop.putExtra("return-data", true);
            // The crop app needs read access to a picture behind a content URI.
            crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mActivity.startActivityForResult(crop, REQUEST_CROP);
            return;
        } else if (picture != null) {
            bitmap = ImageTool.decodeUriAsBitmap(mActivity, picture, MAX_SIZE, MAX_SIZE);
        }
        // Nothing is delivered when no bitmap was produced or when the activity does not implement
        // AcquisitionInterface.
        if (bitmap != null && mActivity instanceof AcquisitionInterface) {
            ((AcquisitionInterface) mActivity).sendImageAcquisitionBitmapResult(bitmap);
        }
    }
}
