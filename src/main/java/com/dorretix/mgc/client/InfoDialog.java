/*
 * An alert dialog with a single Close button whose message can be spanned text with clickable
 * links, set before or after the dialog is built. Dismissal and context-menu events are forwarded
 * to an optional listener, which receives the dialog itself when a menu item is chosen.
 */
package com.dorretix.mgc.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dorretix.mgc.R;

public class InfoDialog extends AlertDialog {
	
	private TextView messageView = null;
	private CharSequence message = null;
	private DialogListener dialogListener;
	
	protected InfoDialog(Context context, DialogListener dialogListener, DialogInterface.OnClickListener buttonClickListener) {
		super(context);
		this.dialogListener = dialogListener;
		// A placeholder message makes the alert lay out its message view, which onCreate then
		// looks up and overwrites.
		super.setMessage(".");
		setButton(BUTTON_NEUTRAL, context.getText(R.string.common_close), buttonClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The message view exists only once the dialog is created; a message set earlier is held
		// in the field and applied here.
		if ((messageView = (TextView) super.findViewById(android.R.id.message)) != null) {
			if (message != null) refreshMessage();
		}
	}
	
    private void refreshMessage() {
    	messageView.setLinksClickable(true);
    	messageView.setTextColor(super.getContext().getResources().getColor(R.color.common_dialogText));
    	// Auto-link is turned off so the spans already in the message are kept, and
    	// LinkMovementMethod makes those spans respond to taps.
    	messageView.setAutoLinkMask(0);
    	messageView.setMovementMethod(LinkMovementMethod.getInstance());
    	messageView.setText(message, TextView.BufferType.SPANNABLE);
    }
	
	public void setSpannedMessage(CharSequence message) {
		this.message = message;
		if (messageView != null) refreshMessage();
	}
	
	public void dismiss() {
		// The listener is told only after the dialog has closed.
		super.dismiss();
		if (dialogListener != null) dialogListener.onClose();
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (dialogListener != null) dialogListener.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		if (dialogListener != null) return dialogListener.onContextItemSelected(item, this);
		else return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		// Only context-menu selections are routed to the listener; other menu items report not
		// handled.
		if (featureId == Window.FEATURE_CONTEXT_MENU) return onContextItemSelected(item);
		else return false;
	}
	
	public interface DialogListener {
		
		public boolean onContextItemSelected(MenuItem item, InfoDialog dialog);
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
		public void onClose();
	}
}
