/*
 * Shows a group of duplicate contacts taken from the shared application data, lets the user drag
 * them into a new order, and previews the single contact built from them. Each drop rebuilds the
 * merged contact from the reordered list, and the preview list is refreshed from it. Confirming
 * the merge runs a background task that backs up the duplicates, deletes each one from the phone
 * book and the in-memory account list, then adds the merged contact. When the task ends, an
 * interstitial ad is requested, and its close callback finishes the screen with a result. Both
 * lists share one item click handler, which tells them apart by the list that was tapped.
 */
package com.ellario.ui.contacts.duplicates;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.ellario.custom.AddPhoneBookContact;
import com.ellario.custom.AppDebugLog;
import com.ellario.customview.ContactImageView;
import com.ellario.customview.CustomActivity;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.interfaces.InterstitialAdInterface;
import com.ellario.ui.contacts.ContactDetailsActivity;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;

public class MergeContactActivity extends CustomActivity implements
android.widget.AdapterView.OnItemClickListener,InterstitialAdInterface
{
	/**
	 * Created lazily by showProgressDialog and set back to null when cancelled, so the next merge
	 * builds a new dialog.
	 */
	private ProgressDialog         pDialog;
	private MenuItem               btnMerge;
	private Toolbar                toolbar;
	private DuplicatesContactsAdapter duplicatesContactsAdapter;
	private TouchListView          selectedContactsListView;
	private ApplicationData        appData;
	/**
	 * Backing list of DuplicatesContactsAdapter, so reordering in the adapter reorders this list,
	 * and the merge task deletes exactly these contacts.
	 */
	private ArrayList<Contact>     duplicateContacts;
	/**
	 * Built from duplicateContacts in their current order, rebuilt after each drop, and the
	 * contact written to the phone book by the merge task.
	 */
	private Contact                mergedContact;
	/**
	 * Holds only mergedContact, as a one-element list backing the preview adapter.
	 */
	private ArrayList<Contact>     mergedContacts;
	private MergeContactAdapter    mergeContactAdapter;
	private ListView               mergeContactsListView;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The views must be looked up before initialize, because the setup helpers it calls use
		// the toolbar and both lists.
		setContentView(R.layout.activity_merge_contact);
		toolbar=(Toolbar)findViewById(R.id.toolbar);
		selectedContactsListView=(TouchListView)findViewById(R.id.selectedContactsList);
		mergeContactsListView=(ListView)findViewById(R.id.mergeContactList);
		initialize();
	}


	private void initialize()
	{
		appData=ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);
		setToolbar();
		mergedContacts=new ArrayList<Contact>();
		// The shared list is copied because onItemClick later clears it and puts the merged
		// contact in it. Without the copy, this screen's duplicate list would change too.
		duplicateContacts=new ArrayList<Contact>(appData.getSharedArrayList());
		// This must run before setMergedContactsList, because the preview adapter reads
		// mergedContacts as soon as it is attached.
		mergedContact=appData.getMergedContact(duplicateContacts);
		mergedContacts.add(mergedContact);
		setSelectedContactsList();
		setMergedContactsList();
		loadAds();
	}


	private void setToolbar()
	{
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.title_merge_contact));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
		Drawable btnBack=ContextCompat.getDrawable(this, R.drawable.icon_back);
		btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color), PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(btnBack);
		toolbar.setNavigationOnClickListener(
		new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backClicked();
			}
		});
	}


	private void backClicked()
	{
		finish();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_merge, menu);
		btnMerge=menu.findItem(R.id.action_merge);
		Drawable merge=ContextCompat.getDrawable(this, R.drawable.icon_merge);
		merge.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
		btnMerge.setIcon(merge);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id=item.getItemId();
		boolean handled=false;
		switch(id)
		{
			case R.id.action_merge:
				btnMerge=item;
				mergeClicked();
				handled=true;
				break;
			default:
				break;
		}
		return handled;
	}


	private void mergeClicked()
	{
		appData.showConfirmationAlert(MergeContactActivity.this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_save_merged_contacts), getString(R.string.btn_ok), getString(R.string.btn_cancel),
		new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				MergeContactsTask mergeContactsTask=new MergeContactsTask();
				// From Honeycomb on, execute() runs tasks one at a time on a single shared thread.
				// The thread pool executor lets this task start without waiting behind other
				// queued tasks.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
				{
					mergeContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					mergeContactsTask.execute();
				}
			}
		},
		new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel only closes the dialog. Nothing is deleted or written.
				dialog.cancel();
			}
		});
	}


	private void closeScreen()
	{
		final Intent intent=new Intent();
		// The caller receives RESULT_OK with KEY_FINISH set to true before this screen finishes.
		intent.putExtra(AppConstant.KEY_FINISH, true);
		setResult(RESULT_OK, intent);
		finish();
	}


	private void showProgressDialog()
	{
		if(pDialog==null)
		{
			pDialog=new ProgressDialog(MergeContactActivity.this);
			pDialog.setTitle(getString(R.string.alert_title_wait));
			pDialog.setMessage(getString(R.string.alert_body_loading));
			// Not cancelable, so back cannot dismiss it and let a second merge start mid-merge.
			pDialog.setCancelable(false);
		}
		// A dialog is not shown while the activity is finishing, because its window is being torn
		// down.
		if(isFinishing()==false)
		{
			pDialog.show();
		}
	}


	private void cancelProgressDialog()
	{
		// Resetting pDialog to null only happens when the dialog was actually showing. A later
		// showProgressDialog then builds a fresh one.
		if(isFinishing()==false&&pDialog!=null&&pDialog.isShowing())
		{
			pDialog.cancel();
			pDialog=null;
		}
	}


	/**
	 * Moves the dragged row from index from to index to. For example, with [A,B,C] and drop(0,2),
	 * removing A gives [B,C] and inserting at 2 gives [B,C,A]. Because the removal comes first, to
	 * is an index into the list without the dragged item. The merged contact is then recomputed
	 * from the new order.
	 */
	private TouchListView.DropListener onDrop=new TouchListView.DropListener()
	{
		@Override
		public void drop(final int from, final int to)
		{
			Contact item=duplicatesContactsAdapter.getItem(from);
			duplicatesContactsAdapter.remove(item);
			duplicatesContactsAdapter.insert(item,to);
			mergedContact=appData.getMergedContact(duplicateContacts);
			// The same list object is cleared and refilled rather than replaced, because
			// MergeContactAdapter reads mergedContacts directly.
			mergedContacts.clear();
			mergedContacts.add(mergedContact);
			mergeContactAdapter.notifyDataSetChanged();
		}
	};


	private void setSelectedContactsList()
	{
		// The adapter and listeners are set only once. Later calls just refresh the rows.
		if(duplicatesContactsAdapter==null)
		{
			duplicatesContactsAdapter=new DuplicatesContactsAdapter(this);
			selectedContactsListView.setAdapter(duplicatesContactsAdapter);
			selectedContactsListView.setDropListener(onDrop);
			selectedContactsListView.setOnItemClickListener(this);
		}
		duplicatesContactsAdapter.notifyDataSetChanged();
	}


	private void setMergedContactsList()
	{
		if(mergeContactAdapter==null)
		{
			mergeContactAdapter=new MergeContactAdapter(this);
			mergeContactsListView.setAdapter(mergeContactAdapter);
			mergeContactsListView.setOnItemClickListener(this);
		}
		mergeContactAdapter.notifyDataSetChanged();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// The rows are refreshed when the user returns, for example after viewing a contact opened
		// from this list.
		if(duplicatesContactsAdapter!=null)
		{
			duplicatesContactsAdapter.notifyDataSetChanged();
		}
	}


	private class DuplicatesContactsAdapter extends ArrayAdapter<Contact>
	{
		LayoutInflater    mInflater;
		Context           context;


		public DuplicatesContactsAdapter(Context _context)
		{
			// ArrayAdapter keeps this list as its data. Its remove and insert in onDrop therefore
			// change duplicateContacts itself.
			super(_context, R.layout.cell_merge_contact, duplicateContacts);
			context=_context;
			mInflater=LayoutInflater.from(_context);
		}


		@Override
		public int getCount()
		{
			return duplicateContacts.size();
		}


		@Override
		public Contact getItem(int position)
		{
			return duplicateContacts.get(position);
		}


		@Override
		public long getItemId(int position)
		{
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled: the holder stored in the view's tag saves the findViewById
			// lookups on reuse.
			cellHolder holder;
			if(convertView==null)
			{
				convertView=mInflater.inflate(R.layout.cell_merge_contact, parent, false);
				holder=new cellHolder();
				holder.contactName=(TextView)convertView.findViewById(R.id.txtContactName);
				holder.image=(ImageView)convertView.findViewById(R.id.contactImage);
				holder.contactCircle=(ContactImageView)convertView.findViewById(R.id.contactImageCircle);
				convertView.setTag(holder);
			}
			else
			{
				holder=(cellHolder)convertView.getTag();
			}
			Contact contact=duplicateContacts.get(position);
			String name=contact.getDisplayName();
			holder.contactName.setText(name);
			// Both image views are hidden first and then one is shown. A recycled row may still
			// have the other view visible from its previous contact.
			holder.image.setVisibility(View.GONE);
			holder.contactCircle.setVisibility(View.GONE);
			Bitmap bitmap=contact.getContactImage();
			if(bitmap==null)
			{
				holder.contactCircle.setVisibility(View.VISIBLE);
				name=contact.getDisplayName();
				// An empty name is replaced by a constant before taking the first character, since
				// substring(0,1) on an empty string would throw.
				if(name.length()<=0)
				{
					name=AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
				}
				String firstLetterStr=name.substring(0,1);
				holder.contactCircle.setFirstLetter(firstLetterStr);
				holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
				// The row position is stored as a tag on whichever image view is shown.
				holder.contactCircle.setTag(position);
			}
			else
			{
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageBitmap(bitmap);
				holder.image.setTag(position);
			}
			return convertView;
		}


		private class cellHolder
		{
			private TextView       contactName;
			private ImageView      image;
			private ContactImageView contactCircle;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		AppDebugLog.println("position In onItemClick : "+position);
		// A tap on a duplicate opens that contact through the platform contacts URI. A tap on the
		// merged preview opens ContactDetailsActivity instead.
		if(adapterView==selectedContactsListView)
		{
			Contact clickedContact=duplicateContacts.get(position);
			String contactId=clickedContact.getContactRowId();
			AppDebugLog.println("contactId in onItemClick : "+contactId);
			// A contact with a null or empty row id has no phone book entry to open, so the tap
			// does nothing.
			if(contactId!=null&&contactId.length()>0)
			{
				Uri uri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
				Intent intent=new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
		else if(adapterView==mergeContactsListView)
		{
			// The shared list is replaced by the merged contact alone. The position passed on is
			// its index there, which is 0 for a one-element list.
			appData.getSharedArrayList().clear();
			appData.getSharedArrayList().add(mergedContact);
			Intent i=new Intent(this, ContactDetailsActivity.class);
			i.putExtra(AppConstant.KEY_POSITION, appData.getSharedArrayList().indexOf(mergedContact));
			startActivity(i);
		}
	}


	private class MergeContactAdapter extends ArrayAdapter<Contact>
	{
		LayoutInflater    mInflater;
		Context           context;


		public MergeContactAdapter(Context _context)
		{
			// No list is passed to the superclass. getCount and getItem are overridden to read
			// mergedContacts, and getView inflates its own layout, so the resource id 0 is never
			// used.
			super(_context,0);
			context=_context;
			mInflater=LayoutInflater.from(_context);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			cellHolder holder;
			if(convertView==null)
			{
				convertView=mInflater.inflate(R.layout.cell_merge_contact, parent, false);
				holder=new cellHolder();
				holder.contactName=(TextView)convertView.findViewById(R.id.txtContactName);
				holder.image=(ImageView)convertView.findViewById(R.id.contactImage);
				holder.contactCircle=(ContactImageView)convertView.findViewById(R.id.contactImageCircle);
				holder.icon=(ImageView)convertView.findViewById(R.id.icon);
				// The extra icon in the shared row layout is hidden when the row is inflated and
				// never shown again by this adapter.
				holder.icon.setVisibility(View.GONE);
				convertView.setTag(holder);
			}
			else
			{
				holder=(cellHolder)convertView.getTag();
			}
			Contact contact=mergedContacts.get(position);
			String name=contact.getDisplayName();
			holder.contactName.setText(name);
			holder.image.setVisibility(View.GONE);
			holder.contactCircle.setVisibility(View.GONE);
			Bitmap bitmap=contact.getContactImage();
			if(bitmap==null)
			{
				holder.contactCircle.setVisibility(View.VISIBLE);
				name=contact.getDisplayName();
				if(name.length()<=0)
				{
					name=AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
				}
				// This uses the same fallback as the duplicates list, so an empty display name
				// still yields one character for the circle.
				String firstLetterStr=name.substring(0,1);
				holder.contactCircle.setFirstLetter(firstLetterStr);
				holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
				holder.contactCircle.setTag(position);
			}
			else
			{
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageBitmap(bitmap);
				holder.image.setTag(position);
			}
			return convertView;
		}


		@Override
		public int getCount()
		{
			return mergedContacts.size();
		}


		@Override
		public Contact getItem(int position)
		{
			return mergedContacts.get(position);
		}


		@Override
		public long getItemId(int position)
		{
			return position;
		}


		private class cellHolder
		{
			private TextView       contactName;
			private ImageView      image;
			private ImageView      icon;
			private ContactImageView contactCircle;
		}
	}


	private class MergeContactsTask extends AsyncTask<Void,Integer,Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showProgressDialog();
		}


		@Override
		protected Void doInBackground(Void...urls)
		{
			int totalDeletedContacts=0;
			// The deleted flag is set before any deletion runs, so it stays true even if none of
			// the deletes remove a row.
			appData.isAnyContactDeleted=true;
			AppDebugLog.println("duplicateContacts in MergeContactsTask :"+duplicateContacts.size());
			// The backup is taken before the loop, while every duplicate still exists in the phone
			// book.
			appData.getMergeContactBackUp(duplicateContacts);
			for(int i=0;i<duplicateContacts.size();i++)
			{
				Contact contact=duplicateContacts.get(i);
				// The return values of each delete are summed only for the log at the end. The
				// count does not change what happens next.
				totalDeletedContacts+=appData.deleteContactFromPhoneBook(contact);
				// Each duplicate is also removed from the in-memory account list, so that list
				// matches the phone book after the merge.
				if(appData.getContactAccount().getContacts().contains(contact))
				{
					appData.getContactAccount().getContacts().remove(contact);
				}
			}
			appData.isAnyContactMerged=true;
			AppDebugLog.println("mergedContact name in MergeContactsTask :"+mergedContact.getDisplayName());
			AddPhoneBookContact phoneBook=new AddPhoneBookContact(appData.getContext(),mergedContact);
			int result=phoneBook.addContact();		
			AppDebugLog.println("result in MergeContactsTask :"+result);	
			// The merged contact joins the account list only when addContact returns a positive
			// result. On failure, the duplicates are still deleted and only the backup remains.
			if(result>0)
			{
				appData.getContactAccount().getContacts().add(mergedContact);
			}
			AppDebugLog.println("totalDeletedContacts in MergeAllDuplicateContactsTask : "+totalDeletedContacts);
			return null;
		}


		@Override
		protected void onPostExecute(Void flag)
		{
			// The dialog is cancelled before the ad is requested. The screen closes only through
			// interstitialAdClosed, not here.
			cancelProgressDialog();
			MergeContactActivity.super.showInterstitialAd();
		}
	}

	/**
	 * This activity is passed as the InterstitialAdInterface, so interstitialAdClosed, which calls
	 * closeScreen, is the callback the ad code receives.
	 */
	private void loadAds()
	{
		super.loadBannerAd((AdView)findViewById(R.id.adView));
		super.loadInterstitialAd(getString(R.string.contacts_interstitial_ad_unit_id),false,this);
	}

	@Override
	public void interstitialAdClosed()
	{
		closeScreen();
	}

}
