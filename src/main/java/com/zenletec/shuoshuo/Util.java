/*
 * Small helpers: Base64 text to a bitmap, and short toasts.
 */
package com.zenletec.shuoshuo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

public class Util {
	// Base64的图片
	public static Bitmap stringToBitmap(String string) {
		try {
			// Malformed Base64 throws and yields null. BitmapFactory also returns null for bytes
			// that are not an image, so null always means no usable picture.
			byte[] bytes = Base64.decode(string, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static void toastMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
