/*
 * Shows the recent call log in a tab, loads it the first time the tab is shown and refreshes it on
 * later visits, and lets the user select entries and delete them. The data lives in the shared
 * ApplicationData instance. The first visit reads from the database; when that is empty and the
 * last call log id still has its default value, it reads the phone's call log, inserts it into the
 * database and then builds the recent list. Later visits run a check for new logs instead. Each
 * load or delete runs in an AsyncTask whose onPostExecute re-fetches callLogs from
 * appData.getRecentCallLogs() and refreshes the list, while ApplicationData reports progress back
 * through setProgressBar.
 */
package com.ellario.ui.calllog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.customview.ContactImageView;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.CallLog;
import com.ellario.interfaces.ActivityInterface;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is itself the listener for row clicks, the multi-choice contextual action bar and
 * the delete confirmation buttons, and is passed to ApplicationData as the ActivityInterface that
 * receives progress updates.
 */
public class CallLogFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,
													DialogInterface.OnClickListener,ActivityInterface,
													AbsListView.MultiChoiceModeListener
{
	/**
	 * The inflated layout is kept for the fragment's lifetime, so inflation and initialize() run
	 * once even when onCreateView is called again.
	 */
	private View view=null;
	
	private ListView listView;
	/**
	 * Re-fetched from appData after every load or delete; the adapter reads this field rather than
	 * its own list, so reassigning it changes what the rows show at the next notifyDataSetChanged.
	 */
	private ArrayList<CallLog> callLogs;
	private ListAdapter adapter;
	private LayoutInflater inflater;
	private ApplicationData appData;
	private MainActivity mainActivity;
	private ProgressDialog pdialog;
	private ProgressDialog mProgressDialog;
	/**
	 * Filled when the delete action is chosen, cleared when the user answers No, and walked by
	 * DeleteCallLogsTask when the user answers Yes.
	 */
	private ArrayList<CallLog> selectedCallLogs;
	private AlertDialog deleteDialog;
	
	/**
	 * Passed to ReadPhoneCallLogsTask, which returns it unchanged so that onPostExecute knows
	 * which source was read.
	 */
	private final int FLAG_READ_FROM_PHONEBOOK=0;
	private final int FLAG_READ_FROM_DB=1;
	
	public CallLogFragment() {
		
	}

	/**
	 * A null adapter means no load has reached setList yet, so the tab reads from the database;
	 * once the list exists, only new entries are fetched.
	 */
	public void tabChanged()
	{
		AppDebugLog.println("In tabChanged of CallLogsFragment : "+adapter);
		
		if(adapter==null)
		{
			readCallLogs(FLAG_READ_FROM_DB);
		}else
		{
			checkForNewCallLogs();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(view==null)
		{
			AppDebugLog.println("In onCreateView of CallLogsFragment : ");
			
			view = inflater.inflate(R.layout.fragment_call_log, container, false);
			
			listView = (ListView)view.findViewById(R.id.listView);
			
			initialize();
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adapter!=null)
			adapter.notifyDataSetChanged();
	}
	
	private void initialize()
	{
		appData = ApplicationData.getSharedInstance();
		mainActivity = (MainActivity)getActivity();
		inflater = LayoutInflater.from(mainActivity);
		// callLogs starts as the shared recent list, and the empty view shows the message until
		// rows exist.
		callLogs=appData.getRecentCallLogs();
		selectedCallLogs=new ArrayList<>();
		
		listView.setEmptyView(view.findViewById(R.id.msg));
		
		setListeners();
	}
	
	private void setListeners()
	{
		listView.setMultiChoiceModeListener(this);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * The adapter and the multiple-modal choice mode are set up only on the first call, so row
	 * selection becomes possible only after a load has finished.
	 */
	private void setList()
	{
		if(adapter==null)
		{
			adapter = new ListAdapter(mainActivity,R.layout.cell_call_logs, callLogs);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			listView.setAdapter(adapter);
		}
		callLogs=appData.getRecentCallLogs();
		
		AppDebugLog.println("calllogs Size : "+callLogs.size());
		adapter.notifyDataSetChanged();
	}
	
	private void readCallLogs(int flag)
	{
		ReadPhoneCallLogsTask readPhoneCallLogsTask = new ReadPhoneCallLogsTask();
		readPhoneCallLogsTask.execute(flag);
	}
	
	public void checkForNewCallLogs()
	{
		CheckForNewCallLogsTask checkForNewCallLogsTask = new CheckForNewCallLogsTask();
		checkForNewCallLogsTask.execute();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The position indexes callLogs directly, matching the adapter's getItem; the details
		// screen receives the entry's id under AppConstant.KEY_ID.
		CallLog callLog = callLogs.get(position);

		Intent intent = new Intent(mainActivity,CallLogDetailsActivity.class);
		intent.putExtra(AppConstant.KEY_ID, callLog.getID());
		mainActivity.startActivity(intent);
	}


	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		switch (viewID) {
		
		default:
			break;
		}
	}
	private void showDialog(String title,String msg)
	{
		// The dialog is created only when none is held, so repeated calls do not stack dialogs.
		if(!mainActivity.isFinishing() && pdialog==null)
			pdialog=ProgressDialog.show(mainActivity, title, msg);
	}
	
	private void cancelDialog()
	{
		if(pdialog!=null && pdialog.isShowing())
		{
			pdialog.dismiss();
			pdialog=null;
		}
	}
	
	/**
	 * The dialog is reused if present, but every call resets it to a non-cancelable horizontal bar
	 * at 0 of 100, so callers needing another maximum must set it afterwards.
	 */
	private void showProgressDialog(String msg)
    {
          if(mProgressDialog==null)
          {
                mProgressDialog=new ProgressDialog(mainActivity);
          }
                mProgressDialog.setMessage(msg);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                
                   mProgressDialog.setProgress(0);
                   mProgressDialog.setMax(100);
          
          if(!mainActivity.isFinishing())
                mProgressDialog.show();
    }
    
    private void cancelProgressDialog()
    {
          // Nulling the field after cancelling makes the next showProgressDialog build a fresh
          // dialog.
          if(!mainActivity.isFinishing() && mProgressDialog!=null && mProgressDialog.isShowing())
          {
                mProgressDialog.cancel();
                mProgressDialog=null;
          }
    }
    
	/**
	 * ApplicationData reports progress through this callback; for example maxCount 200 with
	 * progressCount 50 fills a quarter of the bar.
	 */
	@Override
	public void setProgressBar(String msg,int maxCount,int progressCount)
	{
		// Called from background tasks while the UI thread may null the field: read it once.
		ProgressDialog dialog=mProgressDialog;
		if(dialog!=null)
		{
			dialog.setMax(maxCount);
			dialog.setProgress(progressCount);
		}
	}
    

	private void deleteCallLog()
	{
		DeleteCallLogsTask deleteCallLogsTask = new DeleteCallLogsTask();
		deleteCallLogsTask.execute();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Only the delete confirmation is handled: Yes deletes whatever selectedCallLogs holds,
		// and No empties it so the next delete starts from scratch.
		if(dialog.equals(deleteDialog))
		{
			if(which==DialogInterface.BUTTON_POSITIVE)
				deleteCallLog();
			else if(which==DialogInterface.BUTTON_NEGATIVE)
			{
				selectedCallLogs.clear();
				dialog.cancel();
			}
		}
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) 
	{
		// Here you can do something when items are(checked/unchecked).	
		
		int checkedCount=listView.getCheckedItemCount();
		
		// The title counts checked rows, for example "3 " followed by the selection label.
		mode.setTitle(checkedCount + " " + mainActivity.getString(R.string.lbl_selection));
		 
		// The adapter keeps its own position map that is flipped on each callback, so it mirrors
		// the ListView's checked rows only while both start empty together.
		adapter.toggleSelection(position);
		
		
		// Swiping between tabs is disabled while any row is checked.
		if(checkedCount>0)
			mainActivity.getViewPager().setSwipeEnabled(false);
		else
			mainActivity.getViewPager().setSwipeEnabled(true);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Respond to clicks on the actions in the CAB
        
		boolean returnVal=false;
        // The checked count is read before select-all changes anything, so the toggle decision
        // uses the state from before the click.
        int checkedCount=listView.getCheckedItemCount();
        switch (item.getItemId()) {
            case R.id.selectAll:
            {
                // Select all
                int totalItems =listView.getAdapter().getCount();
                
                // Select all acts as a toggle: when every row is already checked it unchecks them
                // all, otherwise it checks every row and copies every entry into selectedCallLogs.
                selectedCallLogs.clear();
                adapter.removeSelection();
                
                AppDebugLog.println("In selectAll of onActionItemClicked : "
                		+totalItems+" : "+adapter.getSelectedItems().size()
                		+" : "+selectedCallLogs.size());
                
                if(checkedCount==totalItems)
                {
                	 for(int i =0; i <totalItems;i++)
                		 listView.setItemChecked(i, false);
                }else
                {
                	 for(int i =0; i < totalItems;i++)
                		 listView.setItemChecked(i, true);
                	 
                	 selectedCallLogs.addAll(callLogs);
                }
				
                returnVal=true;
                
                 AppDebugLog.println("After selectAll of onActionItemClicked : "
                		+adapter.getSelectedItems().size()+" : "+selectedCallLogs.size());
                 
                break;
            }
            case R.id.delete:
            {
                AppDebugLog.println("In delete of onActionItemClicked : "
                		+selectedCallLogs.size());
                
                // The delete list is rebuilt from the adapter's map, taking only keys whose value
                // is true and resolving each position through getItem; HashMap iteration order
                // need not follow list order.
                selectedCallLogs.clear();
                
                HashMap<Integer, Boolean> selected = adapter.getSelectedItems();
                
                int count=0;
                
                AppDebugLog.println("selected In delete of onActionItemClicked : "
                		+selected.size()+" : "+checkedCount);
                
                for(int key : selected.keySet())
                {
                	if(selected.get(key))
                	{
                		++count;
                		
                		CallLog selectedItem = adapter.getItem(key);
                		
                		AppDebugLog.println("Call Log In delete of onActionItemClicked : "
                				+selectedItem.getID()+" : "+selectedItem.getContactName());
                		
                		selectedCallLogs.add(selectedItem);
                	}
                }
                
				// The fragment handles both dialog buttons; finishing the action mode right after
				// this clears the adapter's map, but the chosen entries are already held in
				// selectedCallLogs.
				deleteDialog=appData.showConfirmationAlert(mainActivity,
											getString(R.string.alert_title_msg), 
											getString(R.string.alert_body_delete_call_log),
											getString(R.string.btn_yes), 
											getString(R.string.btn_no), 											
											this, 
											this);
				
				mode.finish();
				
                 AppDebugLog.println("After In delete of onActionItemClicked  : "
                		+count+" : "+selectedCallLogs.size());
                 
                 for(CallLog selectedItem:selectedCallLogs)
                 {
                	 AppDebugLog.println("Call Log In delete of onActionItemClicked : "
	                				+selectedItem.getID()+" : "+selectedItem.getContactName());
                 }
                 
                 returnVal=true;
                
                break;
            }
        }
        
        return returnVal;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate the menu for the CAB
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_call_logs, menu);
        
        Drawable delete=ContextCompat.getDrawable(mainActivity, R.drawable.icon_delete);
        // SRC_ATOP keeps the icon's shape while painting it in the toolbar icon colour.
        delete.setColorFilter(ContextCompat.getColor(mainActivity, R.color.toolbar_icon_color), 
        														PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.delete).setIcon(delete);
        
        return true;
	}

	/**
	 * Returning false reports that the menu was not changed.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Here you can perform updates to the CAB due to
        // an invalidate() request
        return false;
	}

	/**
	 * Emptying the map here lets the next action mode start with no stale positions.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		
		// Clear the adapter's selection when the CAB is removed
		adapter.removeSelection();
	}
	
	/**
	 * getCount, getItem and getView read the fragment's callLogs field, while recordList is used
	 * only by remove and getRecordsList. selectedItems holds a true value for each selected
	 * position, and a missing key means unselected.
	 */
	private class ListAdapter extends ArrayAdapter<CallLog>
	{
		List<CallLog> recordList;
		private HashMap<Integer, Boolean> selectedItems;

		public ListAdapter(Context context, int resourceId,
				List<CallLog> recordList) {
			super(context, resourceId, recordList);
			this.recordList = recordList;
			selectedItems=new HashMap<Integer, Boolean>();
		}
		
		@Override
		public void remove(CallLog object) {
			recordList.remove(object);
			notifyDataSetChanged();
		}

		public List<CallLog> getRecordsList() {
			return recordList;
		}

		public void toggleSelection(int position)
	    {
	        selectView(position);
	    }
	 
	    public void removeSelection()
	    {
	        selectedItems.clear();
	        
	    }
	    public void selectView(int position)
	    {
	        // Selecting toggles by key presence: tapping position 3 twice gives {3=true} and then
	        // an empty map.
	        if (selectedItems.containsKey(position))
	        	selectedItems.remove(position);
	        else
	            selectedItems.put(position, true);
		       
	        AppDebugLog.println("position In selectView : " + position+" : "+selectedItems.size());
	        
		       for(int key : selectedItems.keySet())
		       {
		    	   boolean v=selectedItems.get(key);
		    	   AppDebugLog.println("In selectView : " + key+" : "+v);
		       }
	    }
	    
	    public HashMap<Integer, Boolean> getSelectedItems()
	    {
	    	return selectedItems;
	    }
		
		@Override
		public int getCount() {
			return callLogs.size();
		}

		@Override
		public CallLog getItem(int position) {
			return callLogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the positions themselves.
			return position;
		}

		/**
		 * Holds the row's child views so a recycled row skips the findViewById lookups.
		 */
		private class CellHolder {
			private TextView name, number, dateTime,simNumber;
			private ImageView icon,simIcon,contactImage;
			private ContactImageView contactCircle;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CellHolder holder;
			
			// A new row is inflated and its holder attached as the tag only when the list has no
			// recycled view to reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_call_logs, null);
				holder = new CellHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
				holder.simNumber = (TextView) convertView.findViewById(R.id.simNumber);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.simIcon=(ImageView)convertView.findViewById(R.id.simIcon);
				holder.contactImage=(ImageView)convertView.findViewById(R.id.contactImage);
				holder.contactCircle=(ContactImageView)convertView.findViewById(R.id.contactImageCircle);
				convertView.setTag(holder);
			} else {
				holder = (CellHolder) convertView.getTag();
			}

			CallLog callLog = callLogs.get(position);
			
			// For a grouped entry with a non-empty log list, the first grouped entry supplies the
			// text and icons, while clicks and selection still use the outer entry at this
			// position.
			if(callLog.getLogList().size()>0)
				callLog=callLog.getLogList().get(0);
			
			String name=callLog.getContactName();
			
			holder.name.setText(name);
			holder.number.setText(callLog.getPhoneNumber());
			holder.dateTime.setText(callLog.getCallTime());
			holder.simNumber.setText(callLog.getSimName());
			// The SIM icon is hidden by default and shown only for names that match SIM1 or SIM2
			// ignoring case; any other name appears as text only.
			holder.simIcon.setVisibility(View.GONE);
			
			String simName=callLog.getSimName();
			
			if(simName!=null && simName.length()>0 && simName!="")
			{
				if(simName.equalsIgnoreCase(AppConstant.SIM1))
				{
					holder.simIcon.setVisibility(View.VISIBLE);
					holder.simIcon.setImageResource(R.drawable.icon_sim1);
				}else if(simName.equalsIgnoreCase(AppConstant.SIM2))
				{
					holder.simIcon.setVisibility(View.VISIBLE);
					holder.simIcon.setImageResource(R.drawable.icon_sim2);
				}
			}
			
			// 1 = incoming, 2 = outgoing, 3 = missed
			switch (callLog.getCallType()) {
			// Each known call type sets a colour filter and an image; for any other type the icon
			// keeps whatever the reused row showed before.
			case AppConstant.CALL_TYPE_INCOMING:
				holder.icon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.icon_incoming_call_color));
				holder.icon.setImageResource(R.drawable.icon_incoming_call);
				break;
			case AppConstant.CALL_TYPE_OUTGOING:
				holder.icon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.icon_outgoing_call_color));
				holder.icon.setImageResource(R.drawable.icon_outgoing_call);
				break;
			case AppConstant.CALL_TYPE_MISSED:
				holder.icon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.icon_missed_call_color));
				holder.icon.setImageResource(R.drawable.icon_missed_call);
				break;
			default:
				break;
			}
			
			
			// Only the lettered circle is shown, and the contact photo view stays hidden.
			holder.contactImage.setVisibility(View.GONE);
			holder.contactCircle.setVisibility(View.GONE);
			
			holder.contactCircle.setVisibility(View.VISIBLE);
			
			// A name equal to the unknown label, ignoring case, is replaced by the no-name
			// constant before its first character goes into the circle.
			if(name.equalsIgnoreCase(getString(R.string.lbl_unknown)))
				name=AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
			
			String firstLetterStr=name.substring(0, 1);
			
			holder.contactCircle.setFirstLetter(firstLetterStr);
			holder.contactCircle.setCircleColor(callLog.getContactImgCircleColor());
			holder.contactCircle.setTag(position);
			
			// Binding a row re-applies the same swipe rule as the checked-state callback.
			int checkedCount=listView.getCheckedItemCount();
			
			if(checkedCount>0)
				mainActivity.getViewPager().setSwipeEnabled(false);
			else
				mainActivity.getViewPager().setSwipeEnabled(true);
			
			return convertView;
		}	
	}
	
	/**
	 * Reads call logs from the source named by its flag and returns that flag so onPostExecute can
	 * choose what to do next.
	 */
	private class ReadPhoneCallLogsTask extends AsyncTask<Integer, Void, Integer>
	{
		
		@Override
		protected Integer doInBackground(Integer... params) {
			int flag=params[0];
			
			AppDebugLog.println("In doInBackground of ReadPhoneCallLogsTask: "+flag);
			
			if(flag==FLAG_READ_FROM_PHONEBOOK)
			{	
				// Dialog and window changes are posted to the UI thread because doInBackground
				// runs off it; the screen is kept on during the phone read.
				mainActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showProgressDialog(getResources().getString(R.string.msg_reading_call_logs));
			
						if(mainActivity!=null)
							mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
				
				// The application context and this fragment are passed in, the fragment serving as
				// the progress callback.
				if(appData!=null)
					appData.readPhoneBookCallLogs(ContactManager.getAppContext(),CallLogFragment.this);
				
			}else
			{
				if(mainActivity!=null)
				{
					mainActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showProgressDialog(getResources().getString(R.string.msg_reading_call_logs_from_db));
							
						}
					});
				}
				// The database path reads only when appData holds no call logs yet.
				if(appData.getCallLogs().size()<=0)
					appData.readPhoneCallLogList(CallLogFragment.this);
			}
			
			return flag;
		}
		
		@Override
		protected void onPostExecute(Integer flag) {
			if(flag==FLAG_READ_FROM_DB)
			{
				AppDebugLog.println("In onPostExecute of DB ReadPhoneCallLogsTask : "+appData.getCallLogs().size());
				
				// An empty result together with the default last id is treated as the first run,
				// so the phone's call log is read instead.
				if(appData.getCallLogs().size()==0 && appData.getLastCallLogId()==AppConstant.kDefaultLastCallLogId)
				{
					// The new task posts its dialog from the background thread, and that post runs
					// only after this onPostExecute returns, so the cancel here closes the
					// database dialog and nulls the field before the phone-read dialog is built.
					readCallLogs(FLAG_READ_FROM_PHONEBOOK);
					cancelProgressDialog();
				}
				else
				{
					// Unknown contact names are filled in and repeated calls grouped before the
					// recent list is taken.
					if(mainActivity!=null)
						mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					appData.setUnknownContactNames();
					
					
					appData.generateCallLogRepeatList();
					callLogs=appData.getRecentCallLogs();
					
					AppDebugLog.println("After DB Reading In onPostExecute of ReadPhoneCallLogsTask : "+callLogs.size());
					
					setList();
					cancelProgressDialog();
				}	
				
			}else
			{
				AppDebugLog.println("In onPostExecute of PhoneBook ReadPhoneCallLogsTask : "+flag);
				
				// Once the phone read ends, its dialog is closed and the insert task starts; the
				// keep-screen-on flag stays set until that insert finishes.
				cancelProgressDialog();
				
				AppDebugLog.println("Reading from PhoneBook Finished.Lets Save to DB.");
				
				InsertCallLogsToDBTask insertCallLogsToDBTask = new InsertCallLogsToDBTask();
				insertCallLogsToDBTask.execute();
			}
		}
	}
	
	/**
	 * Writes the call logs that were read from the phone into the database, then groups them and
	 * shows the resulting recent list.
	 */
	private class InsertCallLogsToDBTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showProgressDialog(getResources().getString(R.string.msg_inserting_call_logs));
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			AppDebugLog.println("In doInBackground of InsertCallLogsToDBTask : "+appData.getCallLogs().size());
			
			appData.insertCallLogsIntoDB(CallLogFragment.this);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void flag) {
			AppDebugLog.println("In onPostExecute of InsertCallLogsToDBTask : "+flag);
			
			mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Repeats are grouped before the recent list is fetched, so the rows reflect the newly
			// inserted entries.
			appData.generateCallLogRepeatList();
			callLogs=appData.getRecentCallLogs();
			
			AppDebugLog.println("After DB Insertion In onPostExecute of InsertCallLogsToDBTask : "+callLogs.size());
			
			setList();
			
			cancelProgressDialog();
		}
	}

	
	/**
	 * Fetches entries newer than those already loaded, without a progress dialog, then re-groups
	 * and re-sorts them.
	 */
	private class CheckForNewCallLogsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			AppDebugLog.println("In doInBackground of CheckForNewCallLogsTask : "+appData.getCallLogs().size());
			
			appData.checkForNewCallLogs(CallLogFragment.this);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void flag) {
			appData.generateCallLogRepeatList();
			// The date sorting type is set before Collections.sort, which orders callLogs by
			// CallLog's natural ordering; setList then re-fetches the shared recent list.
			appData.setCallLogsSortingType(AppConstant.CALL_LOGS_SORT_ON_DATE);
			Collections.sort(callLogs);
			
			setList();
		}
	}


	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<CallLog> getSelectedCallLogs() {
		return selectedCallLogs;
	}

	/**
	 * @return the listView
	 */
	public ListView getListView() {
		return listView;
	}

	/**
	 * Deletes each entry in selectedCallLogs, including its grouped entries, then drops them from
	 * the recent list.
	 */
	private class DeleteCallLogsTask extends AsyncTask<Void, Void, Void>
	{	
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			showProgressDialog(getResources().getString(R.string.msg_deleting_call_logs));
			// The maximum is set after showProgressDialog, which resets it to 100; with 4 entries
			// the bar runs from index 0 to 3 out of 4.
			mProgressDialog.setMax(selectedCallLogs.size());
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			AppDebugLog.println("In doInBackground of DeleteCallLogsTask : "+selectedCallLogs.size());

			for(CallLog callLog : selectedCallLogs)
			{
				AppDebugLog.println("Call Log In doInBackground of DeleteCallLogsTask : "
						+callLog.getID()+" : "+callLog.getContactName());
				
				// indexOf finds the first matching entry, which gives this entry's position in the
				// loop when the list holds no duplicates.
				int index=selectedCallLogs.indexOf(callLog);
				
				mProgressDialog.setProgress(index);
				
				// The grouped entries are deleted before the entry itself. The entry is dropped from
				// the recent list that callLogs points to in onPostExecute, on the UI thread that the
				// list reads it on.
				for(CallLog callLog2 : callLog.getLogList())
					appData.deletePhoneCallLog(callLog2);
					
				appData.deletePhoneCallLog(callLog);
				
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void flag) {
			
			// Each deleted entry is removed from the shared recent list before callLogs is
			// re-pointed at it.
			for(CallLog callLog : selectedCallLogs)
				if(appData.getRecentCallLogs().contains(callLog))
					appData.getRecentCallLogs().remove(callLog);
			
			callLogs=appData.getRecentCallLogs();
			
			AppDebugLog.println("In onPostExecute of DeleteCallLogsTask : "+callLogs.size());
			
			mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			cancelProgressDialog();
			
			// The adapter already exists at this point, because deleting can only be started from
			// the action mode, which setList enables together with the adapter.
			adapter.notifyDataSetChanged();
		}
	}
}
