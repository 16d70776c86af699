/*
 * A boolean preference shown as a dialog with OK and Cancel buttons, using the preference's title
 * and summary as the dialog's title and message. Pressing OK sets a flag, and closing the dialog
 * stores that flag as the preference value.
 */
package android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.dorretix.mgc.R;

public class OkCancelDialogPreference extends DialogPreference {
	
	private boolean ok_pressed = false;
	
	public OkCancelDialogPreference(Context context, AttributeSet set, int defStyle)
	{
		super(context, set, defStyle);
		initialize();
	}
	
	public OkCancelDialogPreference(Context context, AttributeSet set)
	{
		super(context, set);
		initialize(); 		
	}
	
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
		builder.setTitle(getTitle());
		builder.setMessage(getSummary());
		builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				ok_pressed = true;
			}
		});
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// nothing to do here
			}
		});
	}
	
	protected void onDialogClosed(boolean positiveResult)
	{
	    // Stores the flag set by the OK listener, and positiveResult is not read.
	    persistBoolean(ok_pressed);
	}
	
	private void initialize()
	{
		// Called by both constructors so that persistBoolean writes the value to storage.
		setPersistent(true);
	}
}
