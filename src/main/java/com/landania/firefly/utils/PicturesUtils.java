/*
 * Shows a dialog offering camera or gallery as the image source, then starts the matching activity
 * for a result on the caller's Activity. The caller's onActivityResult receives the request code,
 * and for the camera the picture lands at a fixed path.
 */
package com.landania.firefly.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class PicturesUtils {

	/**
	 * Static, and overwritten on each camera choice with a path relative to external storage.
	 */
	private static String pictureName = null;
	
	/**
	 * The request codes equal the item indexes in the dialog, so which maps straight to a case and
	 * onActivityResult can tell the two sources apart.
	 */
	private static final  int TAKE_PICTURE = 0;
    private static final  int CHOOSE_PICTURE = 1;
    public static void showPicturePicker(final Activity act) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("图片来源");
		// Cancel only closes the dialog; no activity is started.
		builder.setNegativeButton("取消", null);
		builder.setItems(new String[] { "拍照", "相册" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case TAKE_PICTURE: {
							// 拍照的图片固定保存为 Pictures/1.jpg
							Intent openCameraIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							File f = new File(Environment.getExternalStorageDirectory(), "Pictures"); 
							if (!f.exists()) { 
								f.mkdir(); 
							} 
							pictureName = "/Pictures/1.jpg";
							Uri imageUri = Uri.fromFile(new File(
									Environment.getExternalStorageDirectory(),
									pictureName));
							openCameraIntent.putExtra(
									MediaStore.EXTRA_OUTPUT, imageUri);
							openCameraIntent.putExtra("pictureName",pictureName);
							act.startActivityForResult(openCameraIntent, TAKE_PICTURE);
							break;
						}
						case CHOOSE_PICTURE:
							Intent openAlbumIntent = new Intent(
									Intent.ACTION_GET_CONTENT);
							// Limits the picker to images of any subtype.
							openAlbumIntent.setType("image/*");
							act.startActivityForResult(openAlbumIntent,
									CHOOSE_PICTURE);
							break;
						}
					}
				});
		builder.create().show();
	}
	
}
