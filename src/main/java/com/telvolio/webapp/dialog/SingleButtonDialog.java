/*
 * A one-button notice with title, message, site and sign lines; the listener and a first message
 * are set at construction, and the five-argument show fills every field.
 */
package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvolio.kbszqqg.R;

public class SingleButtonDialog extends Dialog {
	public SingleButtonDialog(Context context, String msg,
			View.OnClickListener listener) {
		super(context);
		setContentView(R.layout.dialog_single_button);
		// The five-argument show replaces this message.
		setText(R.id.single_msg, msg);
		findViewById(R.id.single_button).setOnClickListener(listener);
	}

	public void show(String title, String msg, String site, String sign,
			String buttonText) {
		setText(R.id.single_title, title);
		setText(R.id.single_msg, msg);
		setText(R.id.single_site, site);
		setText(R.id.single_sign, sign);
		setText(R.id.single_button, buttonText);
		show();
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
