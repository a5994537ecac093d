/*
 * Stand-in for the SDK's sample helper: shows, retitles and dismisses a real ProgressDialog.
 */
package com.test.sdk.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class ProgressUtil {

	private ProgressUtil() {
	}

	public static ProgressDialog show(Context context, int titleRes, int messageRes,
			DialogInterface.OnCancelListener onCancel) {
		ProgressDialog dialog = new ProgressDialog(context);
		setText(dialog, context.getString(titleRes), context.getString(messageRes), onCancel);
		dialog.show();
		return dialog;
	}

	public static void setText(ProgressDialog dialog, String title, String message,
			DialogInterface.OnCancelListener onCancel) {
		if (dialog == null) {
			return;
		}
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setOnCancelListener(onCancel);
	}

	public static void dismiss(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
