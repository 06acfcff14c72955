/*
 * A two-button dialog whose title and button listeners are fixed at construction, while the
 * message and button labels are set on each show.
 */
package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvolio.kbszqqg.R;

public class CustomDialog extends Dialog {
	public CustomDialog(Context context, String title,
			View.OnClickListener cancel, View.OnClickListener ok) {
		super(context);
		setContentView(R.layout.dialog_custom);
		setText(R.id.custom_title, title);
		// Without a cancel listener, the cancel button just dismisses the dialog.
		findViewById(R.id.custom_cancel).setOnClickListener(
				cancel != null ? cancel : v -> dismiss());
		findViewById(R.id.custom_ok).setOnClickListener(ok);
	}

	public void show(String msg, String cancelText, String okText) {
		setText(R.id.custom_msg, msg);
		setText(R.id.custom_cancel, cancelText);
		setText(R.id.custom_ok, okText);
		show();
	}

	/** Shows msg with the ok button alone. */
	public void show2(String msg) {
		setText(R.id.custom_msg, msg);
		// Nothing makes the cancel button visible again, so a later three-argument show on the
		// same instance still has a single button.
		findViewById(R.id.custom_cancel).setVisibility(View.GONE);
		show();
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
