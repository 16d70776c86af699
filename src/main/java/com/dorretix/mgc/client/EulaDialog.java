package com.dorretix.mgc.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.widget.TextView;

import com.dorretix.mgc.R;

// This class handles creation of the dialog displaying the EULA
public class EulaDialog {
	// This is the called function to display the EULA.
	// The listener is called depending on what the user chooses
	static AlertDialog show(Context context, String version, final String eula, final OnEulaListener listener) {
		// The builder is local to this call, so each call shows a new dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(version);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.common_accept, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				listener.onEulaAccepted(eula);
			}
		});
		builder.setNegativeButton(R.string.common_decline, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				listener.onEulaDeclined();
			}
		});
		// Cancelling is allowed by setCancelable(true) and counts as declining, the same as the
		// decline button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				listener.onEulaDeclined();
			}
		});
		// Setting a message, even an empty one, makes the dialog contain the message view that is
		// looked up after show().
		builder.setMessage("");
		AlertDialog dialog = null;
		// try to show the dialog; if this fails, no dialog is returned
		try {
			dialog = builder.show();
		} catch (Exception e) {}
		// When show() threw, null is returned and no listener callback will follow.
		if (dialog != null) {
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			// The mask must be set before setText, because links are detected when the text is
			// set.
			textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			textView.setLinksClickable(true);
			textView.setText(eula);
			textView.setTextColor(context.getResources().getColor(R.color.common_dialogText));
		}
		return dialog;
	}
	
	public interface OnEulaListener {
		
		void onEulaAccepted(String eula);
		void onEulaDeclined();
	}
}
