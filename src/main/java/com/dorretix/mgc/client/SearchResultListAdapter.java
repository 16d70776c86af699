package com.dorretix.mgc.client;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.R;

import java.util.ArrayList;
import java.util.UUID;

public class SearchResultListAdapter implements ListAdapter {

	private Context context;
	private ArrayList<AvatarInfo> list;
	private ArrayList<DataSetObserver> adapterObservers = new ArrayList<DataSetObserver>();
	
	/** My avatar */
	private AvatarInfo myAvatar = null;
	/** Friendlist */
	private ArrayList<UUID> friends = new ArrayList<UUID>();
	/** Color used for you */
	private int colorSelf; 
	/** Color used for friends */
	private int colorFriend; 
	
	
	/**
	 * Constructor
	 * 
	 * @param context The application context
	 * @param list The result list
	 */
	public SearchResultListAdapter(Context context, ArrayList<AvatarInfo> list) {
		this.context = context;
		// The list is held by reference, not copied. SearchHelper fills it and then calls
		// notifyDataSetChanged.
		this.list = list;
		this.colorSelf = this.context.getResources().getColor(R.color.chat_entryNameSelf);
		this.colorFriend = this.context.getResources().getColor(R.color.chat_entryNameFriends);
	}
	
	/**
	 * Sets my avatar
	 */
	public void setMyAvatar(AvatarInfo avatar){
		myAvatar=avatar;
	}
	
	/**
	 * Sets the friendlist
	 * 
	 * @param friends New friendlist
	 */
	public void setFriendlist(ArrayList<UUID> friends){
		// Stores the reference. Null is allowed because getView checks for it.
		this.friends = friends;
	}
	
	/**
	 * Notifies all registered observers that the data has changed
	 */
	public void notifyDataSetChanged() {
		for (DataSetObserver o : this.adapterObservers)
			o.onChanged();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is re-sorted; hasStableIds returns false
		// to match.
		return position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View localEntryView;
		AvatarListViewHolder viewHolder;
		
		if(convertView==null){
			localEntryView = View.inflate(context, R.layout.ims_channel_entry, null);
			
			viewHolder = new AvatarListViewHolder();
			viewHolder.name = (TextView) localEntryView
					.findViewById(R.id.label);
			viewHolder.name
					.setTextSize(ClientPreferencesHolder.listFontSizeNormal);
			
			// This row layout's count view is hidden.
			localEntryView.findViewById(R.id.count).setVisibility(View.GONE);

			localEntryView.setTag(viewHolder);
		}else{
			localEntryView= convertView;
			viewHolder = (AvatarListViewHolder) convertView.getTag();
		}
		
		// For an empty list getCount reports one row, and this placeholder row shows the
		// none-found text.
		if(list==null || list.size()==0){
			viewHolder.name.setText(context.getText(R.string.search_dialogNoneFound));
		}else{
			AvatarInfo avatar = list.get(position);
			
			viewHolder.name.setText(avatar.getName());
			
			// Own avatar is checked first, so it gets the self colour even if it is also in the
			// friend list.
			if(myAvatar!=null && avatar.uuid.equals(myAvatar.uuid)){
				viewHolder.name.setTextColor(colorSelf);
			}else if(friends!=null && friends.indexOf(avatar.uuid)!=-1){
				viewHolder.name.setTextColor(colorFriend);
			}
		}

		return localEntryView;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#registerDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		this.adapterObservers.add(observer);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#unregisterDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		this.adapterObservers.remove(observer);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		// Rows are enabled only when real results exist, so the placeholder row cannot be
		// selected.
		return list!=null && list.size()>0;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		return list!=null && list.size()>0;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Never returns 0: an empty or null list still yields the placeholder row.
		if(list!=null&&list.size()>0)return list.size(); else return 1;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Returns null for the placeholder row.
		if(list!=null&&list.size()>0)return list.get(position); else return null;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		// The list does not pass these rows back as convertView for reuse.
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}
	
	public class AvatarListViewHolder {
		public TextView name;
	}
}
