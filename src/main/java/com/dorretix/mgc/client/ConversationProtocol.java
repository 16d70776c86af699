/*
 * Turns a message list into a plain-text transcript, one "[date time] name: text" line per
 * message. The transcript goes either to a send chooser with a fixed subject or to the clipboard
 * with a confirming toast. Each list overload builds the transcript and passes it to its String
 * twin.
 */
package com.dorretix.mgc.client;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.dorretix.mgc.R;

import java.util.List;

public class ConversationProtocol {

	public static String getConversationProtocol(Context context,List<Message> messages) {
		final String header = context.getString(R.string.ims_groupNoticeHeader);
		StringBuilder stringBuilder = new StringBuilder(1024);
		for (Message message : messages) {
	            // Skips messages without a name or text and those whose name starts with the group
	            // notice header. Example: dateTimeString "d", name "Name" and text "hi" add "[d]
	            // Name: hi" plus a newline.
	            if (message.name != null && message.name.length() > 0 && !message.name.startsWith(header) &&
	            	message.message != null && message.message.length() > 0) {
	            	stringBuilder.append("[");
	            	stringBuilder.append(message.dateTimeString);
	            	stringBuilder.append("] ");
	            	stringBuilder.append(message.name);
	            	stringBuilder.append(": ");
	            	stringBuilder.append(message.message);
	            	stringBuilder.append("\n");
	            }
        }
		return stringBuilder.toString();
	}
	
	public static void sendConversationProtocolViaEmail(Context context,List<Message> messages) {
		sendConversationProtocolViaEmail(context,getConversationProtocol(context,messages));
	}
	
	public static void sendConversationProtocolViaEmail(Context context,String conversationProtocol) {
		Intent intent = new Intent(Intent.ACTION_SEND);        
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_sendViaEmailSubject));
		intent.putExtra(Intent.EXTRA_TEXT, conversationProtocol);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_sendViaEmailChooserTitle)));			
	}
	
	public static void copyToClipboard(Context context,List<Message> messages) {
		copyToClipboard(context,getConversationProtocol(context,messages));
	}
	
	public static void copyToClipboard(Context context,String conversationProtocol) {
		// Uses the android.text ClipboardManager, whose setText stores the transcript as plain
		// text.
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(conversationProtocol);
		Toast.makeText(context, context.getString(R.string.chat_logCopiedToClipboard), Toast.LENGTH_LONG).show();
	}
}
