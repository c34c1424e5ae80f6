/*
 * Shows the contacts read from a vCard file in a checkable list and starts ImportContactsService
 * to import the chosen ones. initialize resolves the file path, then ReadVCardContactsTask parses
 * the file off the UI thread into VCFContact items in contacts, and setList binds them through
 * ListAdapter once parsing ends. The selection lives in selectedContacts, toggled per row by
 * checkBoxClicked or all at once by the toolbar checkbox, and restoreEnabled keeps the Restore
 * button's state and count in step with it. Restore opens an in-layout confirmation panel; Yes
 * leaves the selected positions in ApplicationData's shared list and starts the service, which
 * reports back through ServiceCallBacks.
 */
package com.ellario.ui.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.customview.ContactImageView;
import com.ellario.customview.CustomActivity;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.ContactBackUp;
import com.ellario.interfaces.InterstitialAdInterface;
import com.ellario.interfaces.ServiceCallBacks;
import com.ellario.services.ImportContactsService;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import ezvcard.property.FormattedName;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for row taps, dialog buttons, service progress and finish
 * callbacks, and interstitial close events, so all of these arrive on this instance.
 */
public class VCFContactsActivity extends CustomActivity implements View.OnClickListener,DialogInterface.OnClickListener, ServiceCallBacks,AdapterView.OnItemClickListener,InterstitialAdInterface{
	private	ListView				listview;
	/**
	 * Every parsed entry in file order; positions in this list are the indices handed to the
	 * import service.
	 */
	private ArrayList<VCFContact>	contacts;
	/**
	 * Subset of contacts; VCFContact does not override equals, so contains and remove here match
	 * by object identity.
	 */
	private ArrayList<VCFContact>	selectedContacts;
	private MenuItem   				btnCheckBox;
	private Toolbar					toolbar;
	private Button					btnRestore;
	private RelativeLayout			bgrAlerts;
	private ImageView				checkBoxDeletePhoneContacts;
	/**
	 * Mirrors the toolbar checkbox: set by select-all or by checking the last unchecked row,
	 * cleared by any uncheck.
	 */
	private boolean					isSelectAll;
	private ListAdapter				adapter;
	private ProgressDialog			dialog;
	private ApplicationData				appData;
	private String					vcfFilePath;
	/**
	 * Horizontal progress dialog updated by progressChange; it exists only after
	 * showProgressDialog has created it.
	 */
	private ProgressDialog			mProgressDialog;
	/**
	 * Backup record looked up from the KEY_ID extra; it stays null when that extra is absent, and
	 * its type decides whether the delete-phone-contacts option is offered.
	 */
	private ContactBackUp	contactBackUp;
	
	/**
	 * These values match the numeric tags of the alert panel views, which optionSelected parses.
	 */
	private final int		OPTION_YES						= 0;
	private final int		OPTION_NO						= 1;
	private final int		OPTION_CHECKBOX					= 2;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vcf_contacts);
        toolbar 			= (Toolbar) findViewById(R.id.toolbar);
       
        listview 			= (ListView) findViewById(R.id.listView);
        btnRestore 			= (Button) findViewById(R.id.btnRestore);
        // Restore stays hidden until setList finds at least one contact, and the alert panel until
        // Restore is tapped.
        btnRestore.setVisibility(View.GONE);
        
        bgrAlerts 			= (RelativeLayout) findViewById(R.id.bgrAlerts);
        bgrAlerts.setVisibility(View.GONE);
        checkBoxDeletePhoneContacts = (ImageView) findViewById(R.id.checkbox);
        
        // Must run after the views are found, because restoreEnabled and setToolbar use them.
        initialize();
    }

	/*
	 * Initializes
	 */
	private void initialize()
	{
		appData = ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);
		vcfFilePath = "";
		
		setToolbar();
		// An in-app launch passes the path as an extra; otherwise the intent data URI is resolved
		// to a file path, falling back to the raw data string when resolution yields null.
		if (getIntent().hasExtra(AppConstant.KEY_PATH)) {
			vcfFilePath = getIntent().getStringExtra(AppConstant.KEY_PATH);
		}
		else
		{
			vcfFilePath = ApplicationData.getPath(ContactManager.getAppContext(),getIntent().getData());
			if(vcfFilePath == null) {
				vcfFilePath = getIntent().getDataString();
			}
		}
		
		AppDebugLog.println("vcfFilePath in initialize : " + vcfFilePath + " : " + getIntent().getData());
		// With an empty path there is nothing to read, so the screen closes at once.
		if (vcfFilePath.length() > 0) {
			
			/**
			 * Get contact backup from Id
			 */
			if (getIntent().hasExtra(AppConstant.KEY_ID)){
				int id = getIntent().getIntExtra(AppConstant.KEY_ID, -1);
				contactBackUp = appData.getContactBackUpFromId(id);
			}
			isSelectAll = false;
			// Both lists are created before restoreEnabled, which reads selectedContacts.size()
			// for the label, and before the menu, which reads contacts.size().
			contacts = new ArrayList<VCFContact>();
			selectedContacts = new ArrayList<VCFContact>();
			restoreEnabled(false);
			// Parsing is asynchronous; the list is only bound in onPostExecute.
			readFromVCFFile();
			loadAds();
		}
		else
		{
			finish();
		}
	}
	
	/*
	 * Set the toolbar
	 */
	private void setToolbar() {
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setTitle(getString(R.string.title_vcf_contacts));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
		
		Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
		btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color),PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(btnBack);
		
  
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
   
            public void onClick(View v) {
            	backClicked();
            }
        });
	}
	
	/*
	 * Back btn clicked
	 */
	private void backClicked()
	{
		finish();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        getMenuInflater().inflate(R.menu.menu_vcf_contacts, menu);
        btnCheckBox							= menu.findItem(R.id.action_checkbox);
        appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
        
        // The menu may be built before parsing ends, so the checkbox starts hidden and setList
        // shows it once contacts arrive.
        if(contacts.size() > 0) {
        	btnCheckBox.setVisible(true);
        }
        else {
        	btnCheckBox.setVisible(false);
        }
        
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;
        
        int id = item.getItemId();
        
        switch (id) {
		case R.id.action_checkbox:
			// Keeps the live item so later icon changes hit the one the user tapped.
			btnCheckBox = item;
			toolbarCheckBoxClicked();
			break;
		default:
			// Returning false lets other handlers process items this screen does not own.
			isConsumed = false;
			break;
		}
        
        return isConsumed;
    }
	
	private void restoreEnabled(boolean isEnable)
	{
		btnRestore.setEnabled(isEnable);
    	btnRestore.setClickable(isEnable);
    	
    	if(isEnable) {
    		btnRestore.setBackgroundResource(R.drawable.btn_filled);
        	btnRestore.setTextColor(getResources().getColorStateList(R.color.btn_filled_txt_color));
    	}
    	else {
    		btnRestore.setBackgroundResource(R.drawable.btn_border);
        	btnRestore.setTextColor(getResources().getColorStateList(R.color.btn_border_txt_color));
    	}
    	
    	// The label is the restore string followed by the count, so three selected contacts give
    	// the restore text plus " (3)".
    	String btnStr	= getString(R.string.btn_restore) + " (" + selectedContacts.size() + ")";
    	btnRestore.setText(btnStr);
	}
	
	/*
	 * Checkbox in action bar clicked
	 */
	private void toolbarCheckBoxClicked()
	{
		// Clearing first means select-all starts from empty before adding every contact, and
		// deselect-all simply leaves the list empty.
		selectedContacts.clear();
		if(isSelectAll == false) {
			isSelectAll	= true;
			appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_checked, R.color.toolbar_icon_color);
			selectedContacts.addAll(contacts);
		}
		else {
			isSelectAll	= false;
			appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
		}
		
		if(selectedContacts.size() > 0) {
			restoreEnabled(true);
		}
		else {
			restoreEnabled(false);
		}
		
		setList();
	}
	
	/*
	 * Restore btn clicked
	 */
	public void restoreClicked(View view)
	{
		// Only one import may run at a time; while the service runs, the tap only shows an alert.
		if(appData.isMyServiceRunning(ImportContactsService.class)) {
			String msg		= getString(R.string.alert_body_service_already_running);
			appData.showUserAlert(this, getString(R.string.alert_title_msg), msg, null);
		}
		else {
			if(contactBackUp != null){
				// Merge backups hide the delete option; other types, and files opened without a
				// backup record, reset the checkbox to unchecked each time the panel opens.
				if(contactBackUp.getType() == AppConstant.MERGE_BACKUP) {
					// No option to delete the phone contacts for this backup type
					findViewById(R.id.deletePhoneBookContactsContainer).setVisibility(View.GONE);
				}
				else {
					findViewById(R.id.deletePhoneBookContactsContainer).setVisibility(View.VISIBLE);
					checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));
					// The tag keyed by R.id.checkbox holds "0" or "1" and is the only record of
					// the checkbox state read by optionSelected.
					checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "0");
					checkBoxDeletePhoneContacts.setImageResource(R.drawable.icon_checkbox_unchecked);
				}
			}
			else {
				findViewById(R.id.deletePhoneBookContactsContainer).setVisibility(View.VISIBLE);
				checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));
				checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "0");
				checkBoxDeletePhoneContacts.setImageResource(R.drawable.icon_checkbox_unchecked);
			}
			bgrAlerts.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * option selected from the alert view
	 * tag -> 0 : yes, 1 : no, 2 : checkbox
	 */
	public void optionSelected(View view)
	{
		// The tapped view's tag must be the text of an integer, for example "1" for No; any other
		// text throws NumberFormatException.
		int option	= Integer.parseInt(view.getTag().toString());
		
		switch (option) {
		/**
		 * 	Yes clicked
		 */
		case OPTION_YES:
			bgrAlerts.setVisibility(View.GONE);
			// Contacts are deleted first only when the backup is not a merge backup and the
			// checkbox tag reads "1"; for merge backups the checkbox is ignored.
			if(contactBackUp != null){
				if(contactBackUp.getType() == AppConstant.MERGE_BACKUP) {
					startImportService(false);
				}
				else {
					if(checkBoxDeletePhoneContacts.getTag(R.id.checkbox).toString().equalsIgnoreCase("1")) {
						startImportService(true);
					}
					else {
						startImportService(false);
					}
				}
			}
			else {
				if(checkBoxDeletePhoneContacts.getTag(R.id.checkbox).toString().equalsIgnoreCase("1")) {
					startImportService(true);
				}
				else {
					startImportService(false);
				}
			}
			
			break;
		/**
		 * No clicked
		 */
		case OPTION_NO:
			bgrAlerts.setVisibility(View.GONE);			
			break;
			
		case OPTION_CHECKBOX:
			// Toggles between "0" and "1" and swaps the icon to match; the tint is reapplied in
			// both branches.
			if(checkBoxDeletePhoneContacts.getTag(R.id.checkbox).toString().equalsIgnoreCase("0")) {
				checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));
				checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "1");
				checkBoxDeletePhoneContacts.setImageResource(R.drawable.icon_checkbox_checked);
			}
			else {
				checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));
				checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "0");
				checkBoxDeletePhoneContacts.setImageResource(R.drawable.icon_checkbox_unchecked);
			}
			break;	
		default:
			break;
		}
	}
	
	/*
	 * Starts Import service
	 */
	private void startImportService(boolean isDeleteFirst)
	{
		// The shared list is cleared and refilled with the positions of the selected contacts in
		// list order, so with contacts A, B, C and A and C selected it holds 0 and 2.
		ArrayList<Integer> tmpList	= appData.getTmpList();
		tmpList.clear();
		for (VCFContact contact : contacts) {
			// Because equals is identity and each object appears once, indexOf gives the contact's
			// own position.
			int index	= contacts.indexOf(contact);
			if(selectedContacts.contains(contact)) {
				tmpList.add(index);
			}
		}
		AppDebugLog.println("selectedContacts size in startImportService : " + tmpList.size());
		Intent intent	= new Intent(this, ImportContactsService.class);
		// The intent carries only the file path and the delete flag; the selection travels through
		// the shared list filled above.
		intent.putExtra(AppConstant.KEY_PATH, vcfFilePath);
		intent.putExtra(ImportContactsService.IS_DELETE_FIRST, isDeleteFirst);
		startService(intent);
		
		// Registers this activity so the service's progress and finish callbacks reach it.
		appData.setServiceCallBacks(this);
		// Forcing isSelectAll to true makes the toggle take its deselect branch, which clears the
		// selection, resets the icon and disables Restore.
		isSelectAll	= true;
		toolbarCheckBoxClicked();
	}
	
	@Override
	public void serviceTaskFinished(boolean result) {
		AppDebugLog.println("In serviceTaskFinished of VCFContactsActivity : " + result);
		// The interstitial is shown before the completion alert; confirming the alert stops the
		// service.
		super.showInterstitialAd();
		String msg	= getString(R.string.msg_import_contacts_finish);
		appData.showUserAlert(this, getString(R.string.alert_title_msg), msg, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopService(new Intent(VCFContactsActivity.this, ImportContactsService.class));
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters so ApplicationData no longer holds this activity for service callbacks after
		// it is gone.
		appData.setServiceCallBacks(null);
	}

	/*
	 * Set contacts list
	 */
	private void setList()
	{	
		// The adapter is created on the first call, after parsing ends; later calls only refresh
		// it.
		if(adapter == null) {
			adapter		= new ListAdapter(this);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(this);
			
			// When contacts is empty the list shows txtNoRecords instead.
			listview.setEmptyView(findViewById(R.id.txtNoRecords));
		}
		adapter.notifyDataSetChanged();
		
		AppDebugLog.println("contacts In setList of VCFContactsActivity : " + contacts.size());
		// Restore and the toolbar checkbox appear only once something was loaded; btnCheckBox is
		// null if the menu has not been created yet.
		if (contacts.size() > 0) {
			btnRestore.setVisibility(View.VISIBLE);
			if(btnCheckBox != null) {
				btnCheckBox.setVisible(true);
			}
		}
	}
	
	
	/*
	 * Checkbox clicked
	 */
	private void checkBoxClicked(VCFContact contact)
	{
		// Tapping toggles membership: an unselected contact is added, a selected one removed.
		boolean isChecked = selectedContacts.contains(contact);
        
		if(!isChecked) {
			selectedContacts.add(contact);
			// Selecting the last remaining contact by hand also switches the toolbar checkbox to
			// checked.
			if(contacts.size() == selectedContacts.size()) {
				isSelectAll	= true;
				appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_checked, R.color.toolbar_icon_color);
			}
		}
		else {
			selectedContacts.remove(contact);
			// Any removal means not everything is selected, so select-all is cleared.
			isSelectAll	= false;
			appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
		} 
		
		if(selectedContacts.size() > 0) {
			restoreEnabled(true);
		}
		else {
			restoreEnabled(false);
		}
        
        setList();
	}
	

	/* 
	 * AsyncTask  --> to read from VCF file
	 */
	private void readFromVCFFile()
	{	
		ReadVCardContactsTask	readVCardContactsTask	= new ReadVCardContactsTask();
		// From Honeycomb on, the thread pool executor lets this task run in parallel rather than
		// queue behind other tasks on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			readVCardContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else 
			readVCardContactsTask.execute();
	}
	
	private class ReadVCardContactsTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Captured when the task is built and used only for the timing log in onPostExecute.
		 */
		Date startTime	= new Date();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Keeps the screen on while a large file is parsed; the flag is cleared in
			// onPostExecute.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			showDialog(getString(R.string.alert_title_msg), getString(R.string.msg_reading_vcf));
		}
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			try {
				// Results are appended to contacts; the returned flag is not used by
				// onPostExecute.
				readContactsFromVCF();
			} catch (Exception e) {
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean flag) {
			// The spinner is closed before binding, and setList then shows the parsed contacts or
			// the empty view.
			cancelDialog();
			setList();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			Date endTime	= new Date();
			// Logs the elapsed time in milliseconds and then in whole seconds, for example 2500
			// and 2.
			AppDebugLog.println("Reading from VCF : " + (endTime.getTime() - startTime.getTime()) + " : " + (endTime.getTime() - startTime.getTime())/1000);
		}
	}
	
	/*
	 * Progress change callback
	 */
	@Override
	public void progressChange(final int maxProgress, final int progressCount, final String msg) {
		// The service may call from another thread, so the dialog is updated on the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The dialog exists only once showProgressDialog has run.
				if(mProgressDialog != null) {
					mProgressDialog.setMax(maxProgress);
					mProgressDialog.setProgress(progressCount);
					mProgressDialog.setMessage(msg);
				}
			}
		});
	}
	
	/*
	 * Alert dialog option selected
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button closes the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
        	dialog.cancel();
        }
	}
	
	/*
	 * OnClick event handler
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.checkBox:
			// Expects the tapped view's tag to be the VCFContact of its row.
			VCFContact contact	= (VCFContact) view.getTag();
			checkBoxClicked(contact);
			break;

		default:
			break;
		}
	}
	
	/*
	 * Cell clicked
	 */
	@Override
	public void onItemClick(AdapterView<?> adp, View view, int position,
			long id) {
		// Positions map straight into contacts, since the adapter's getItem returns
		// contacts.get(position).
		VCFContact contact	= contacts.get(position);
		checkBoxClicked(contact);
	}
	
	// ---------- Progress Dialog ----------
	private void showProgressDialog(String msg)
	{
		if (mProgressDialog  == null) {
			mProgressDialog	= new ProgressDialog(this);
		}
		mProgressDialog.setMessage(msg);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgress(0);
		
		// Max starts at 0 until the first progressChange call sets the real total.
		mProgressDialog.setMax(0);
		// Showing a dialog on a finishing activity is skipped.
		if (isFinishing() == false)
			mProgressDialog.show();
	}
	
	private void cancelProgressDialog()
    {
    	if (isFinishing() == false) {
    		if (mProgressDialog != null && mProgressDialog.isShowing()) {
    			mProgressDialog.cancel();
    			// Nulling the field makes the next showProgressDialog build a new dialog.
    			mProgressDialog = null;
    		}
    	}
    }
	
	private void showDialog(String title, String msg) {
		if (isFinishing() == false) {
			// Only one spinner at a time: a call while one exists does nothing.
			if (dialog == null)	{
				dialog = ProgressDialog.show(this, title, msg);
				dialog.setCancelable(false);
			}
		}
	}
	
	private void cancelDialog() {
		if (isFinishing() == false) {
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				// Nulling the field lets a later showDialog create a fresh spinner.
				dialog = null;
			}
		}
	}
	
	/*
	 * Read contacts from VCF file
	 */
	private void readContactsFromVCF()
	{
		File vcfFile	= new File(vcfFilePath);
		AppDebugLog.println("In readContactsFromVCF : " + vcfFile.exists() + " : " + vcfFile.getAbsolutePath());
		VCardReader	vCardReader	= null;
		try {
			vCardReader		= new VCardReader(vcfFile);
			VCard	vCard;
			// readNext returns null at the end of the file; each vCard becomes one VCFContact.
			while( (vCard=vCardReader.readNext()) != null) {
			
				VCFContact	vCFContact	= new VCFContact();
				vCFContact.setImgCircleColor(appData.getContactImgCircleColor());
				List<Photo> photos = vCard.getPhotos();
				// Every photo that decodes replaces the previous one, so the last decodable photo
				// is kept.
				for (Photo photo : photos) {
					byte[] data	= photo.getData();
					if(data != null) {
						Bitmap img = appData.decodeBitmapFromBytes(data);
						if(img != null) {
							vCFContact.setContactImg(img);
						}
					}
				}
				
				FormattedName fn = vCard.getFormattedName();
				if(fn != null) {
					// When the card has no formatted name, the name stays empty.
					vCFContact.setName(fn.getValue().trim());
				}
				
				String fieldStr	= "";
				List<Telephone> telephones = vCard.getTelephoneNumbers();
				// Numbers are joined with FIELD_SEPARATOR, so numbers a and b give a, the
				// separator, then b; a card with no numbers gets an empty string.
				if(telephones.size() > 0) {
					for (Telephone telephone : telephones) {
						int index	= telephones.indexOf(telephone);
						String value	= telephone.getText();
						if(index == 0) {
							fieldStr	= value;
						}
						else {
							fieldStr	= fieldStr + AppConstant.FIELD_SEPARATOR + value;
						}
					}
				}
				vCFContact.setFields(fieldStr);
				
				contacts.add(vCFContact);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception In readContactsFromVCF : " + e.getLocalizedMessage());
		}
		finally
		{
			// The reader is closed whether parsing finished or failed.
			if(vCardReader != null) {
				try {
					vCardReader.close();
				} catch (Exception e) {
					e.printStackTrace();
					AppDebugLog.println("Exception In finally of readContactsFromVCF : " + e.getLocalizedMessage());
				}
			}
		}
	}
	
	/**
	 * Row model for one vCard; without an equals override, list lookups match by identity.
	 */
	private class VCFContact {
		private String		name;
		private String		fields;
		private Bitmap		contactImg;
		private int			imgCircleColor;
		
		public VCFContact()
		{
			 name				= "";
			 contactImg			= null;
			 // -1 marks the circle color as unset until parsing assigns one; fields stays null
			 // until setFields, which readContactsFromVCF calls for every card.
			 imgCircleColor		= -1;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getFields() {
			return fields;
		}
		
		public void setFields(String fields) {
			this.fields = fields;
		}

		public Bitmap getContactImg() {
			return contactImg;
		}

		public void setContactImg(Bitmap contactImg) {
			this.contactImg = contactImg;
		}

		public int getImgCircleColor() {
			return imgCircleColor;
		}
		public void setImgCircleColor(int imgCircleColor) {
			this.imgCircleColor = imgCircleColor;
		}
	}
	
	private class ListAdapter extends BaseAdapter {
		Context 				context;
		LayoutInflater 			mInflater;
		ArrayList<Contact>		similarContacts;
		
		public ListAdapter(Context context){
			super();
			this.context 				= context;
			mInflater 					= LayoutInflater.from(context);
			
		}
		
		@Override
		public int getCount() {
			// The adapter reads the activity's lists directly, so notifyDataSetChanged is enough
			// after they change.
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CellHolder 	holder = null;
			
	        // A recycled row reuses the cached holder instead of repeating the findViewById
	        // lookups.
	        if (convertView == null) {
	        	
	            convertView 			= mInflater.inflate(R.layout.cell_vcf_contacts, null);
	            holder 					= new CellHolder();
	            holder.txtName			= (TextView) convertView.findViewById(R.id.txtName);
	            holder.txtFields		= (TextView) convertView.findViewById(R.id.txtField);
	            holder.contactImage		= (ImageView) convertView.findViewById(R.id.contactImage);
	            holder.contactCircle	= (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
	            holder.checkBox			= (ImageView) convertView.findViewById(R.id.checkBox);
	            
	            convertView.setTag(holder);
	        }
	        else {
	        	holder 				= (CellHolder)convertView.getTag();
	        }
	        
	        /*
	         * Setting data and view in Cell
	         */
	        VCFContact contact		= contacts.get(position);
	        String name				= contact.getName();
	        String fields			= contact.getFields();
	        holder.txtName.setText(name);
	        // The field line is hidden first so a recycled row never shows another contact's
	        // numbers.
	        holder.txtFields.setVisibility(View.GONE);
	        if(fields.length() > 0) {
	        	holder.txtFields.setVisibility(View.VISIBLE);
	        	holder.txtFields.setText(fields);
	        }
	        
	        
	        // Both image views are hidden first, then exactly one is shown, depending on whether
	        // the contact has a photo.
	        holder.contactImage.setVisibility(View.GONE);
	        holder.contactCircle.setVisibility(View.GONE);
	        
	        Bitmap bitmap	= contact.getContactImg();
	        if(bitmap == null) {
	        	holder.contactCircle.setVisibility(View.VISIBLE);
	        	
	        	// An empty name is replaced by the placeholder constant so substring(0,1) has a
	        	// character to take; "Anna" gives "A".
	        	if(name.length() <= 0)
	        		name	= AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
	        	
	        	String firstLetterStr	= name.substring(0,1);
	        	holder.contactCircle.setFirstLetter(firstLetterStr);
		        holder.contactCircle.setCircleColor(contact.getImgCircleColor());
	        }
	        else {
	        	holder.contactImage.setVisibility(View.VISIBLE);
	        	holder.contactImage.setImageBitmap(bitmap);
	        }
	        
	        // The check icon is set from the selection on every bind, so recycled rows stay
	        // correct.
	        if(selectedContacts.contains(contact)) {
	        	holder.checkBox.setImageResource(R.drawable.icon_checkbox_checked);
	        }
	        else {
	        	holder.checkBox.setImageResource(R.drawable.icon_checkbox_unchecked);
	        }
	        
	        return convertView;
		}
		
		/**
		 * Caches a row's child views and is stored as the row's tag.
		 */
		private class CellHolder {
			private TextView		txtName;
			private ImageView		contactImage;
			private ContactImageView	contactCircle;
			private TextView		txtFields;
			private ImageView		checkBox;
		}
		
	}
	
	/**
	 * Loads the banner and preloads the interstitial shown by serviceTaskFinished.
	 */
	private void loadAds(){
		/**
		 * Banner Ad
		 */
		super.loadBannerAd((AdView) findViewById(R.id.adView));

		/**
		 * FullScreen Ad
		 */
		super.loadInterstitialAd(getString(R.string.backup_interstitial_ad_unit_id), false, this);
    }

	@Override
	public void interstitialAdClosed() {
		// A new interstitial is loaded after each close so one is ready for the next import.
		super.loadInterstitialAd(getString(R.string.backup_interstitial_ad_unit_id), false, this);
	}
}
