package de.zalnoria.utils;

import android.content.Context;
import android.widget.Toast;

public class Util {

	/**
	 * Short toast of a string resource, used as the long-press help of the module buttons.
	 */
	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
