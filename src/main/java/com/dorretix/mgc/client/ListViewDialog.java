/*
 * Shows a dialog that hosts either a ListView or an ExpandableListView, chosen by a constructor
 * flag. The views are built only in onCreate. Until then, the adapter, title, icon and toolbar
 * choice are kept in fields, and onCreate applies them. After creation, setListAdapter hands the
 * adapter to the live view. Options-menu and context-menu selections and dialog closing go to an
 * optional OnListViewDialogListener. Flags can make the dialog dismiss itself after a selection.
 * The options menu is cleared and rebuilt each time it is prepared.
 */
package com.dorretix.mgc.client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorretix.mgc.R;

public class ListViewDialog extends Dialog {

    /**
     * Callback set for the host. The return values of the menu callbacks become the dialog's own
     * return values, and onClose runs on every dismiss.
     */
    public interface OnListViewDialogListener {
        /**
         * Called whenever an item in your options menu is selected.
         *
         */
        public boolean onOptionsItemSelected(MenuItem item,ListViewDialog dialog);
        /**
         * Called whenever an context item in your options menu is selected.
         *
         */
        public boolean onContextItemSelected(MenuItem item,ListViewDialog dialog);
        /**
         * Initialize the contents of the dialog's options menu.
         *
         */
        public boolean onCreateOptionsMenu(Menu menu,ListViewDialog dialog);
        /**
         * This hook is called whenever the dialog is closed. 
         *
         */
        public void onClose();
        
       
    }
    
    /**
     * Declared as Object because it holds either a ListAdapter or an ExpandableListAdapter. In
     * onCreate it is cast according to expandableListView, so its type must match that flag.
     */
    private Object listAdapter=null;
    private CharSequence dialogTitle="ListViewDialog";
    private Drawable dialogIcon=null;
    private Context context;
    /**
     * Stays null until onCreate runs. Methods that touch the list view skip that step while it is
     * null.
     */
    private View listView=null;
    private LinearLayout mainLayout=null;
    private OnListViewDialogListener onListViewDialogListener=null;
    private boolean dismissAfterOnContextItemSelected=false;
    private boolean dismissAfterOnOptionsItemSelected=false;
    /**
     * Read only in createMainLayout, so it must be set before the dialog is first created.
     */
    private boolean enableToolbar=false;
    
    

    private boolean expandableListView=false;

    public ListViewDialog(Context context,boolean expandableListView) {
        super(context);
        this.context=context;
        this.expandableListView=expandableListView;
        setTitle(dialogTitle);
    }

    public ListViewDialog(Context context,boolean expandableListView, int themeResId) {
        super(context,themeResId);
        this.context=context;
        this.expandableListView=expandableListView;
        setTitle(dialogTitle);
    }

    /**
     * The adapter is only stored here and is attached to the view in onCreate.
     */
    public ListViewDialog(Context context, boolean expandableListView,Adapter listAdapter) {
        this(context,expandableListView);
        this.listAdapter=listAdapter;
    }

    
    public void enableToolbar (boolean enable)
    {
    	enableToolbar=enable;
    }
    
    
    
    @Override
    public void dismiss() {
        // onClose runs after the base dismissal on every call, including the dismissals triggered
        // by the dismissAfter flags.
        super.dismiss();
        if (onListViewDialogListener!=null)onListViewDialogListener.onClose();
    }

    public void setListAdapter(ListAdapter adapter) {

        listAdapter=adapter;
        // Before onCreate, the adapter is only stored, and onCreate attaches it later.
        if (listView!=null)((ListView)listView).setAdapter(adapter);
    }
    public Object getListAdapter() {

        return listAdapter;
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        listAdapter=adapter;
        if (listView!=null)((ExpandableListView)listView).setAdapter(adapter);
        
    }
    
    
    @Override
    public void setTitle(CharSequence title) {
        // The title is stored so that onCreate can apply it again when it builds the window.
        dialogTitle=title;
        super.setTitle(dialogTitle);
    }
    public void setTitleIcon(Drawable icon) {
        // The icon is applied only in onCreate through the left-icon feature, so it should be set
        // before the dialog is first shown.
        dialogIcon=icon;
        
    }
    /**
     * Does nothing before onCreate because listView is still null. Once the view exists, a plain
     * tap on an item, or on a child in the expandable case, calls performLongClick on that item's
     * view. This opens the context menu without a long press.
     */
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener onCreateContextMenuListener)
    {
        if (listView!=null){
            ((ListView)listView).setOnCreateContextMenuListener(onCreateContextMenuListener);
            if (expandableListView){
                ((ExpandableListView)listView).setClickable(true);
                ((ExpandableListView)listView).setOnItemClickListener(new AdapterView.OnItemClickListener(){

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   
                        try{
                            if (view!=null)view.performLongClick();
                        }catch(Exception e){}
                    }
                    
                });
        	((ExpandableListView)listView).setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
        		public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id){
        		      try{
                          if (view!=null)view.performLongClick();
                      }catch(Exception e){}
        		      // Returning true consumes the child click, so no other click handling runs
        		      // for it.
        		      return true;
        		}
        	});
        	
        	
            }
            else ((ListView)listView).setOnItemClickListener(new AdapterView.OnItemClickListener(){

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try{
                            if (view!=null)view.performLongClick();
                        }catch(Exception e){}
                    }
                    
                });
                
            }
        
    }
    public void setOnListViewDialogListener(OnListViewDialogListener listener)
    {
        onListViewDialogListener=listener;
    }
    public void dismissAfterOnContextItemSelected (boolean dismiss)
    {
        dismissAfterOnContextItemSelected=dismiss;
    }
    public void dismissAfterOnOptionsItemSelected (boolean dismiss)
    {
        dismissAfterOnOptionsItemSelected=dismiss;
    }
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // The listener's answer replaces the base handling. The dismissal below happens whenever
        // its flag is set, whatever the result.
        boolean ret=false;
        if (onListViewDialogListener!=null)ret=onListViewDialogListener.onContextItemSelected(item,this);
        else ret=super.onContextItemSelected(item);
        if (dismissAfterOnContextItemSelected)dismiss();
        return ret;
    }
    @Override
    public boolean onMenuItemSelected (int featureId, MenuItem item) {
        // Routes menu selections by panel type. For example, FEATURE_CONTEXT_MENU goes to
        // onContextItemSelected, and any other feature id returns false.
        switch (featureId) {
        case Window.FEATURE_OPTIONS_PANEL:
            return onOptionsItemSelected(item);

        case Window.FEATURE_CONTEXT_MENU:
            return onContextItemSelected(item);

        default:
            return false;
        }
    }
    private LinearLayout createMainLayout()
    {
    	
        // The inflated layout must have a LinearLayout as its root, because it is cast to one. The
        // list view is appended to it in onCreate.
        if (enableToolbar){
        	return (LinearLayout)View.inflate(context,R.layout.list_view_diadlog_with_toolbar, null);
        }
        
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation((LinearLayout.VERTICAL));
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
        return ll;
    }
    public LinearLayout getMainLayout() {

        return mainLayout;
    }
    public View getListView() {

        return listView;
    }
    private ListView createListView()
    {
        ListView ll = new ListView(context);
        ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.FILL_PARENT));
        // Draws a one-pixel divider in the common divider color between rows.
        ColorDrawable divider = new ColorDrawable (context.getResources().getColor(R.color.common_listViewDivider)); 
        ll.setDivider(divider);
        ll.setDividerHeight(1);
        // The cache color hint matches the background color so that the cached drawing used while
        // scrolling blends with the list background.
        ll.setCacheColorHint(context.getResources().getColor(R.color.common_listViewBackground));
        ll.setBackgroundColor(context.getResources().getColor(R.color.common_listViewBackground));
        return ll;
    }
    private ExpandableListView createExpandableListView()
    {
        ExpandableListView ll = new ExpandableListView(context);
        ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.FILL_PARENT));
        ColorDrawable divider = new ColorDrawable (context.getResources().getColor(R.color.common_listViewDivider)); 
        ll.setDivider(divider);
        // Child rows get the same divider as group rows.
        ll.setChildDivider(divider);
        ll.setDividerHeight(1);
        ll.setCacheColorHint(context.getResources().getColor(R.color.common_listViewBackground));
        ll.setBackgroundColor(context.getResources().getColor(R.color.common_listViewBackground));
        return ll;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = super.getWindow();
        // The window feature has to be requested before setContentView, so this call comes before
        // the layout is built.
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        
        mainLayout=createMainLayout();
        if (expandableListView ){
            listView = createExpandableListView();
            // The cast follows the constructor flag. A null adapter passes the cast and simply
            // leaves the list empty.
            setListAdapter((ExpandableListAdapter)listAdapter);
        }    
        else
        {
            listView = createListView();
            setListAdapter((ListAdapter)listAdapter);
        }    
            

        mainLayout.addView(listView);
        super.setContentView(mainLayout);
        // Applies the title and icon that were stored before creation. The icon needs the
        // left-icon feature requested above.
        super.setTitle(dialogTitle);
        window.setFeatureDrawable(Window.FEATURE_LEFT_ICON,dialogIcon);
    }

    
  

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

    	
        if (onListViewDialogListener!=null)
        {
            return onListViewDialogListener.onCreateOptionsMenu(menu,this);
        }
        // Without a listener, the base menu handling is used.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The listener's onCreateOptionsMenu runs every time the menu is prepared, not only once,
        // on a cleared menu.
        menu.clear();
        return onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean ret=false;
        // Same flow as onContextItemSelected, but governed by dismissAfterOnOptionsItemSelected.
        if (onListViewDialogListener!=null)ret=onListViewDialogListener.onOptionsItemSelected(item,this);
        else ret=super.onOptionsItemSelected(item);
        if (dismissAfterOnOptionsItemSelected)dismiss();
        return ret;
    }
    @Override
    public boolean onSearchRequested() {
        // Returning false means a search request from this dialog does nothing.
        return false;
    }
}
