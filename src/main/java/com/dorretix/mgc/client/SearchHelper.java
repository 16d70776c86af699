/*
 * Runs the name-search dialog: it builds a list dialog with an input field and a button, sends a
 * SEARCH_NAME request tagged with a fresh random UUID, and fills the shared result list when a
 * reply with that UUID arrives. The result list, adapter, dialogs and timeout timer are shared
 * fields, so showSearchDialog must run before any handler touches them. A 65-second timer shows an
 * error if no reply comes, and dismissing the progress dialog cancels that timer. getState and
 * loadState save the open dialog across a restart and rebuild it.
 */
package com.dorretix.mgc.client;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOBasic;
import com.dorretix.mgc.SLDOList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Helper class for All The Search.
 */
public class SearchHelper {

	/** The main activity */
	private MainActivity activity = null;
	/** The current search result */
	private ArrayList<AvatarInfo> result = new ArrayList<AvatarInfo>();
	/** Listadapter */
	private SearchResultListAdapter listAdapter = null;
	/** ListViewDialog */
	private ListViewDialog searchDialog = null;
	/** Displaying a progress dialog during the search */
	private ProgressDialog progressDialog = null;
	/** Title of the result */
	private TextView resultTitle = null;
	/** Last UUID of search */
	private UUID lastSearchId = null;
	/** Timer for wait long for a search */
	private Timer timeoutTimer = null;

	
	/**
	 * Constructor
	 * 
	 * @param activity The main activity object
	 */
	public SearchHelper(MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Saves the state.
	 * 
	 * @return The state, or null if the dialog isn't showing
	 */
	public synchronized Bundle getState(){
		// Stays null when no dialog is showing, so the caller has nothing to restore.
		Bundle result = null;
		if(searchDialog!=null && searchDialog.isShowing()){
			result = new Bundle();
			// These keys, including the spelling "vivibility", must match the ones loadState
			// reads.
			result.putString("search", ((EditText)searchDialog.findViewById(R.id.input)).getText().toString());
			result.putParcelableArrayList("result", this.result);
			result.putInt("position", ((ListView) searchDialog.getListView()).getFirstVisiblePosition());
			result.putInt("vivibility", searchDialog.getListView().getVisibility());
			result.putString("resultTitle", resultTitle.getText().toString());
		}
		return result;
	}
	
	/**
	 * Loads the state.
	 * 
	 * @param saveState The saved state
	 */
	public synchronized void loadState(Bundle saveState){
		if(saveState!=null){
			// Setting the app's class loader lets the bundle unparcel the stored AvatarInfo
			// objects.
			saveState.setClassLoader(this.getClass().getClassLoader());
			if(saveState.containsKey("search")){
				result.clear();
				// Reopening clears the result list and creates a fresh adapter on it, so the saved
				// entries are added only after this call.
				showSearchDialog();
				((EditText)searchDialog.findViewById(R.id.input)).setText(saveState.getString("search"));
				ArrayList<Parcelable> resultParcelables=saveState.getParcelableArrayList("result");
				// The entries were sorted before they were saved, so adding them in stored order
				// keeps that sort.
				for(Parcelable par : resultParcelables){
					result.add((AvatarInfo)par);
				}
				searchDialog.getListView().setVisibility(saveState.getInt("vivibility"));
				((ListView) searchDialog.getListView()).setSelectionFromTop(saveState.getInt("position"), 0);
				resultTitle.setText(saveState.getString("resultTitle"));
				// Also re-reads the friend list and own avatar, so name colours match the current
				// contacts.
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * OnPause
	 */
	public void onPause(){
		// Each step has its own try, so a timer or dialog that was never created does not stop the
		// later steps. Cancelling the timer keeps the timeout task from firing after pause.
		try{
			this.timeoutTimer.cancel();
		}catch(Exception e){}
		
		try{
			searchDialog.dismiss();
		}catch(Exception f){}
		
		try { progressDialog.dismiss(); } catch (Exception f) {}
	}
	
	/**
	 * Closes all dialogs
	 */
	public void closeAllDialogs(){
		// Does the same teardown as onPause.
		try{
			this.timeoutTimer.cancel();
		}catch(Exception e){}
		
		try{
			searchDialog.dismiss();
		}catch(Exception f){}
		
		try { progressDialog.dismiss(); } catch (Exception f) {}
	}
	
	/**
	 * Notify adapter that data set has changed
	 */
	public void notifyDataSetChanged() {
		if (listAdapter != null) {
			// Friends and own avatar are fetched again on each refresh, so the highlighting
			// follows contact changes.
			listAdapter.setFriendlist(activity.contactsController.getUuidsOfFriends());
			listAdapter.setMyAvatar(new AvatarInfo(activity.myUuid, activity.myName));
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Called when the result of a search name has arrived.
	 * 
	 * @param result The name search request
	 */
	public void onSearchNameResult(SLDOList result) {
		// Locks the list that the adapter also reads while entries are added and sorted.
		synchronized (this.result) {
			// Drops replies whose UUID differs from the newest request, and all replies before any
			// search has been sent.
			if (lastSearchId == null || !result.uuid.equals(lastSearchId)) {
				/* Error! we there waiting for an other search result */
				return;
			}

			/* Cancel the progress dialog */
			if (progressDialog != null && progressDialog.isShowing()) {
				// This dismissal triggers the dismiss listener set in the button handler, which
				// cancels the timeout timer.
				progressDialog.dismiss();
			}

			/* Put the results to the list */
			if (result.data == null || result.data.length <= 0
					|| result.data[0] == null || ((AvatarInfo) result.data[0]).uuid.equals(new UUID(0, 0))) {
				/* Object to store the result is invalid */
				result.data = new AvatarInfo[0];
			}
			// Missing or invalid data was replaced by an empty array above, so this loop may add
			// nothing and the "none found" branch runs. The button handler cleared the list before
			// sending, so entries come only from this reply.
			for (int i = 0; i < result.data.length; i++) {
				this.result.add((AvatarInfo) result.data[i]);
			}
			// Uses the natural ordering of AvatarInfo.
			Collections.sort(this.result);
			listAdapter.notifyDataSetChanged();
			searchDialog.getListView().setVisibility(View.VISIBLE);
			
			/* Update result title */
			String resultTitle;
			// Replies of 100 or more entries get the "too much" title. With 0 entries the list is
			// hidden again.
			if (this.result.size() >= 100) {
				resultTitle = activity.getString(R.string.search_dialogResultsTooMuch);
			} else if (this.result.size() == 0) {
				searchDialog.getListView().setVisibility(View.GONE);
				resultTitle = activity.getString(R.string.search_dialogNoneFound);
			} else {
				resultTitle = activity.getString(R.string.search_dialogResults);
			}
			// For example, 42 entries turn "$1" in the chosen string into "42".
			resultTitle = resultTitle.replace("$1", Integer.toString(this.result.size()));
			this.resultTitle.setText(resultTitle);
			// Scrolls back to the first row. Any failure is ignored.
			try {
				((ListView) searchDialog.getListView()).setSelectionFromTop(0, 0);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Returns if the dialog is openned.
	 * 
	 * @return Dialog is openned.
	 */
	public boolean isDialogShowing(){
		return (searchDialog!=null&&searchDialog.isShowing());
	}
	
	/**
	 * Creates a new dialog for searching.
	 */
	public void showSearchDialog() {
		// A progress dialog left over from an earlier search is closed before the new dialog is
		// built.
		if (progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }
		this.result.clear();
		// The adapter wraps this same list object, so later changes to result appear after a
		// notify call.
		this.listAdapter = new SearchResultListAdapter(activity, this.result);
		this.listAdapter.setFriendlist(activity.contactsController.getUuidsOfFriends());
		this.listAdapter.setMyAvatar(new AvatarInfo(activity.myUuid, activity.myName));
		this.searchDialog = new ListViewDialog(activity, false);
		this.searchDialog.setListAdapter(this.listAdapter);
		this.searchDialog.setTitle(activity.getText(R.string.main_menuSearch));
		this.searchDialog.setTitleIcon(activity.getResources().getDrawable(R.drawable.dialog_search));
		this.searchDialog.show();
		View contentView = View.inflate(activity, R.layout.search, null);
		// Inserts the search layout as the first child of the dialog's main layout.
		this.searchDialog.getMainLayout().addView(contentView, 0);
		
		/* Display some views */
		final Button searchButton = (Button) contentView.findViewById(R.id.searchButton);
		this.resultTitle = (TextView) contentView.findViewById(R.id.searchResultTitle);
		this.resultTitle.setText("");
		// The list stays hidden until a reply arrives.
		this.searchDialog.getListView().setVisibility(View.GONE);

		/* Set listeners to views */
		final EditText input = (EditText) contentView.findViewById(R.id.input);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Start long timeout */
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									resultTitle.setText(R.string.search_errorMessage);
									result.clear();
									notifyDataSetChanged();
									progressDialog.dismiss();
									searchDialog.getListView().setVisibility(View.GONE);
								} catch (Exception e) {}
							}
						});
					}
				}, 65000);
				
				/* Update the GUI */
				searchDialog.getListView().setVisibility(View.GONE);
				resultTitle.setText("");
				result.clear();
				listAdapter.notifyDataSetChanged();
				// The last two arguments make the dialog indeterminate and cancelable.
				progressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.search_loading), true, true);
				// Cancelling the progress dialog, for example with back, also closes the search
				// dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						searchDialog.dismiss();
					}
				});
				// Any dismissal of the progress dialog stops the timeout, including the one done
				// when the reply arrives.
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {timeoutTimer.cancel();} catch (Exception e) {}
					}
				});

				/* Filter letters and parse words from the text */
				String[] words = input.getText().toString().split("\\s+");
				// Keeps only words of two or more characters. For example, " ab c def" splits into
				// "", "ab", "c", "def" and becomes "ab def".
				String searchString = "";
				for (int i = 0; i < words.length; i++) {
					if (words[i].length() >= 2) {
						searchString += words[i] + " ";
					}
				}
				searchString = searchString.trim();
				SLDOBasic rawData = new SLDOBasic();
				// Writes the filtered text back into the field and moves the cursor to its end.
				input.setText(searchString);
				Selection.setSelection(input.getText(), searchString.length());

				/* Create a new UUID and generate the memory object */
				rawData.uuid = UUID.randomUUID();
				rawData.name = searchString;
				// The id is recorded before sending, so onSearchNameResult can accept the matching
				// reply.
				lastSearchId = rawData.uuid;

				/* Send all the search request */
				try { activity.service.sendDataObject(new SLDO(IOCommand.SEARCH_NAME, rawData));
				} catch (Exception e) {}
			}
		});
		
		/* Add the needed listener to views */
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The button is enabled only if some word has at least three characters. For
				// example, "ab cd" leaves it disabled and "ab cde" enables it.
				String[] words = s.toString().trim().split("\\s+");
				searchButton.setEnabled(false);
				for (int i = 0; i < words.length; i++) {
					if (words[i].length() >= 3) {
						searchButton.setEnabled(true);
						break;
					}
				}
			}
		});
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is consumed on both key down and key up, so the field never gets a
				// newline.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// The click waits 50 ms and only runs if the button is still enabled.
						searchButton.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (searchButton.isEnabled()) {
									searchButton.performClick();
								}
							}
						}, 50);
					}
					return true;
				}
				return false;
			}
		});
		
		/* Set up gui listeners */
		this.searchDialog.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// Maps the pressed row position to its avatar through the adapter.
				int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				AvatarInfo avatar = (AvatarInfo) SearchHelper.this.listAdapter.getItem(pos);
				activity.contextMenuHelper.createContextMenuAvatar(avatar, menu);
			}
		});
		searchDialog.setOnListViewDialogListener(new ListViewDialog.OnListViewDialogListener(){
			@Override
			public void onClose() {/* Nothing */}
			@Override
			public boolean onContextItemSelected(MenuItem item, ListViewDialog dialog) {
				// Item selection goes to the same handler used for nearby avatars.
				return activity.contextMenuHelper.onContextItemSelectedNearbyAvatars(item, dialog);
			}
			@Override
			public boolean onCreateOptionsMenu(Menu menu, ListViewDialog dialog) {
				return false;
			}
			@Override
			public boolean onOptionsItemSelected(MenuItem item, ListViewDialog dialog) {
				return false;
			}
		});
	}
}
