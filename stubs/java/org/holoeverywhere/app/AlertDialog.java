/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.AlertDialog (see Dialog): a dialog that
 * shows a title, a message, an optional view and up to two buttons. The views take the framework
 * ids android.R.id.title, message, custom (around the view), button1 (positive) and button2
 * (negative). A button calls its listener, then closes the dialog.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertDialog extends Dialog {

	private final LinearLayout content;

	protected AlertDialog(Context context, CharSequence title, CharSequence message) {
		super(context);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(32, 24, 32, 8);
		addText(android.R.id.title, title, 20);
		addText(android.R.id.message, message, 16);
		setContentView(content);
	}

	private void addText(int id, CharSequence text, int size) {
		if (text != null) {
			TextView view = new TextView(getContext());
			view.setId(id);
			view.setText(text);
			view.setTextSize(size);
			view.setPadding(0, 0, 0, 16);
			content.addView(view);
		}
	}

	protected void addView(View view) {
		if (view != null) {
			content.addView(view);
		}
	}

	private void addButton(LinearLayout bar, int id, final int which, CharSequence text,
			final DialogInterface.OnClickListener listener) {
		if (text != null) {
			Button button = new Button(getContext());
			button.setId(id);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(AlertDialog.this, which);
					}
					dismiss();
				}
			});
			bar.addView(button);
		}
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private CharSequence positiveText;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getText(messageId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context, title, message);
			if (view != null) {
				FrameLayout custom = new FrameLayout(context);
				custom.setId(android.R.id.custom);
				custom.addView(view);
				dialog.addView(custom);
			}
			LinearLayout bar = new LinearLayout(context);
			bar.setGravity(android.view.Gravity.END);
			dialog.addButton(bar, android.R.id.button2, DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
			dialog.addButton(bar, android.R.id.button1, DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
			dialog.addView(bar);
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
