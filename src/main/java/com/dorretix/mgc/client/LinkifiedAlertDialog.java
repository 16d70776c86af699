/*
 * Builds alert dialogs that have a title, a message, an optional icon and one neutral button.
 * Every create overload resolves resource ids with context.getText and ends in the five-argument
 * create, which uses R.string.common_close when no button label is given. The show methods that
 * take a CharSequence title and message create and display the dialog. They then reset the message
 * text so that web URLs and email addresses become clickable links in the common dialog text
 * color. Each remaining show overload forwards to one of those two.
 */
package com.dorretix.mgc.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.widget.TextView;

import com.dorretix.mgc.R;

public class LinkifiedAlertDialog {

    	/**
    	 * Defaults to no icon (0) and the close label; this shows the dialog with linked text,
    	 * unlike the matching create overload.
    	 */
    	public static AlertDialog show(final Context context, final CharSequence title, final CharSequence msg) {
    		return show(context, title, msg,0);
    	}
        public static AlertDialog show(final Context context,final int titleId, final CharSequence msg) {
            return show(context, context.getText(titleId), msg,0);
        }
        /**
         * Unlike most overloads here, this one lets the caller choose the button label.
         */
        public static AlertDialog show(final Context context,final int titleId, final CharSequence msg,int icon,int buttonMsgId) {
            return show(context,context.getText(titleId),msg,icon, buttonMsgId);
        }
        public static AlertDialog show(final Context context,final CharSequence title,final int msgId) {
            return show(context, title, context.getText(msgId),0);
        }
        public static AlertDialog show(final Context context,final int titleId, final CharSequence msg, int icon) {
            return show(context, context.getText(titleId), msg,icon);
        }
        public static AlertDialog show(final Context context,final int titleId, final int msgId) {
            return show(context, context.getText(titleId), context.getText(msgId),0);
        }

        /**
         * Returns a dialog that has not been shown and whose message is not linkified; the caller
         * must call show().
         */
        public static AlertDialog create(final Context context, final CharSequence title, final CharSequence msg) {
    		return create(context, title, msg,0);
    	}
        public static AlertDialog create(final Context context,final int titleId, final CharSequence msg) {
            return create(context, context.getText(titleId), msg,0);
        }
        public static AlertDialog create(final Context context,final int titleId, final CharSequence msg, int icon) {
            return create(context, context.getText(titleId), msg, icon);
        }
        public static AlertDialog create(final Context context,final int titleId, final int msgId) {
            return create(context, context.getText(titleId), context.getText(msgId),0);
        }
        public static AlertDialog create(final Context context,final int titleId, final int msgId, int icon,int buttonMsgId) {
            return create(context, context.getText(titleId), context.getText(msgId),icon,buttonMsgId);
        }


        /**
         * The message view is looked up only after show(), once the dialog's layout has been
         * built.
         */
        public static AlertDialog show(final Context context, final CharSequence title, final CharSequence msg, int icon) {
            final AlertDialog dialog = create(context, title, msg, icon);
            dialog.show();
            if(dialog != null) {
            	TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                // The auto-link mask is applied when text is set, so msg is set again below;
                // without that, the already displayed text would stay unlinked.
                messageText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                messageText.setLinksClickable(true);
                messageText.setText(msg);
		        messageText.setTextColor(context.getResources().getColor(R.color.common_dialogText));
            }
            return dialog;
        }
        /**
         * Same steps as the four-argument show, with a custom label on the single button.
         */
        public static AlertDialog show(final Context context, final CharSequence title, final CharSequence msg, int icon,int buttonMsgId) {
            final AlertDialog dialog = create(context, title, msg, icon, buttonMsgId);
            dialog.show();
            if(dialog != null) {
            	TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                messageText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                messageText.setLinksClickable(true);
                messageText.setText(msg);
		        messageText.setTextColor(context.getResources().getColor(R.color.common_dialogText));
            }
            return dialog;
        }

        public static AlertDialog create(final Context context,final CharSequence title, final CharSequence msg, int icon) {
            return create(context, title, msg, icon,R.string.common_close);
        }
        public static AlertDialog create(final Context context,final CharSequence title, final CharSequence msg, int icon,int buttonMsgId) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            
            // Only a positive resource id sets an icon, so 0 (the default used by the shorter
            // overloads) or a negative value gives a dialog without an icon.
            if (icon >0) builder.setIcon(icon);
            builder.setMessage(msg);
            // The listener is empty, so pressing the button only closes the dialog.
            builder.setNeutralButton(buttonMsgId, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                }
            });
            final AlertDialog alert = builder.create();
            return alert;
        }
    }
