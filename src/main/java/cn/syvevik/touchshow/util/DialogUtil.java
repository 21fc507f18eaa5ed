/*
 * Both public factories go through createBuilder for the title, message and optional icon, then
 * add buttons and call create(). Showing the returned AlertDialog is left to the caller. In the
 * confirm dialog the first text and listener become the positive button and the second pair the
 * negative one. The message dialog has a positive button only.
 */
package cn.syvevik.touchshow.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds dialogs without showing them; an iconId of -1 means no icon.
 */
public class DialogUtil {

	public static AlertDialog createConfirmDialog(Context context, String title, String message,
			String firstText, String secondText, DialogInterface.OnClickListener firstListener,
			DialogInterface.OnClickListener secondListener, int iconId) {
		AlertDialog.Builder builder = createBuilder(context, title, message, iconId);
		builder.setPositiveButton(firstText, firstListener);
		builder.setNegativeButton(secondText, secondListener);
		return builder.create();
	}

	public static AlertDialog createMessageDialog(Context context, String title, String message,
			String buttonText, DialogInterface.OnClickListener listener, int iconId) {
		AlertDialog.Builder builder = createBuilder(context, title, message, iconId);
		builder.setPositiveButton(buttonText, listener);
		return builder.create();
	}

	private static AlertDialog.Builder createBuilder(Context context, String title, String message, int iconId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// Any other value, 0 included, is handed to setIcon as a resource id.
		if (iconId != -1) {
			builder.setIcon(iconId);
		}
		return builder;
	}
}
