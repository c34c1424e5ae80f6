package com.ellario.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.ellario.custom.AndroidCustomField;
import com.ellario.custom.AndroidCustomFieldScribe;
import com.ellario.custom.AppDebugLog;
import com.ellario.custom.DateTimePropertyScribe;
import com.ellario.custom.NotificationClearReceiver;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.ContactBackUp;
import com.ellario.interfaces.ActivityInterface;
import com.ellario.interfaces.ServiceCallBacks;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.DateOrTimeProperty;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.Related;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;

public class ExportPhoneBookContactsService extends IntentService implements ActivityInterface {

	//Private Variables
	private NotificationManager notificationManager;
	private Notification notification;
	private Notification.Builder builder;
	private Context context;
	private ApplicationData appData;

	private String contentText;
	public int SERVICE_ID;

	private ServiceCallBacks serviceCallBacks;
	private ContentResolver cr;
	private final IBinder binder = new LocalBinder();

	private ContactBackUp contactBackUp;
	NotificationClearReceiver receiver = new NotificationClearReceiver();
	private boolean isReceiverRegistered;
	// null while the export runs, then whether it wrote a backup
	private Boolean taskResult;

	//Constructor
	public ExportPhoneBookContactsService() {
		super("ExportPhoneBookContactsService");
	}

	//This is the local binder, used to connect back to the activity
	public class LocalBinder extends Binder {
		/**
		 * The binder returns this instance directly, so binding works only within the same
		 * process.
		 */
		public ExportPhoneBookContactsService getService(){
			return ExportPhoneBookContactsService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		initialize();
	}

	/**
	 * <p>
	 * Initializes all the variables
	 * </p>
	 */
	private void initialize(){
		contentText = "";
		// The cast keeps only the low 32 bits of the clock value, so the id can be any int,
		// including a negative one; 4294967297 ms would become 1. The same id is used for every
		// notify call and for startForeground, so each update replaces one single notification.
		SERVICE_ID = (int) System.currentTimeMillis();
		appData = ApplicationData.getSharedInstance();
		context = ContactManager.getAppContext();
		cr = context.getContentResolver();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		contactBackUp = appData.getContactBackUp();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On a START_STICKY restart the system passes a null intent, and then nothing is shown or
		// exported. The export runs on an AsyncTask started here, not through onHandleIntent.
		if(intent != null) {
			showNotification("");
			exportContactsFromPhoneBook();
		}
		return START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	}

	//***********************************************//
	/**
	 * <p>
	 * This will set the callbacks
	 * </p>
	 * @param serviceCallBacks
	 */
	//***********************************************//
	public void setServiceCallBacks(ServiceCallBacks serviceCallBacks) {
		// May be null. Every use checks for null before calling progressChange or
		// serviceTaskFinished.
		this.serviceCallBacks = serviceCallBacks;
		// Callbacks set after the export finished (a screen that bound again) get its result now.
		if(serviceCallBacks != null && taskResult != null)
			serviceCallBacks.serviceTaskFinished(taskResult);
	}

	//OnDestroy Method
	@Override
	public void onDestroy (){
		// Only a service that built its completion notification has registered the receiver.
		if(isReceiverRegistered)
			unregisterReceiver(receiver);
	}

	/**
	 * <p>
	 * This will return the Pending Intent for deletes the notification
	 * </p>
	 * @return
	 */
	private PendingIntent getDeleteIntent()
	{
		String action = Integer.toString(AppConstant.NOTIFICATION_EXPORT_PHONE_BOOK_CONTACTS);
		// The receiver is registered each time a completion notification is built, and onDestroy
		// unregisters it when it was. The intent names the receiver class explicitly, so the empty
		// filter does not matter for delivery.
		registerReceiver(receiver, new IntentFilter());
		isReceiverRegistered = true;
		Intent deleteIntent = new Intent(this, receiver.getClass());
		deleteIntent.setAction(action);
		return PendingIntent.getBroadcast(this, 0, deleteIntent, 0);
	}

	/**
	 * <p>
	 * This will return the Pending intent for the notification manager
	 * </p>
	 *
	 * @param isServiceFinish
	 * @return
	 */
	private PendingIntent getPendingIntent(boolean isServiceFinish){
		// A time-based request code keeps this PendingIntent apart from earlier ones.
		// FLAG_UPDATE_CURRENT replaces the extras when the codes match.
		int requestID = (int) System.currentTimeMillis();

		//Set up the Correct intent
		Intent resultIntent = new Intent(context, MainActivity.class);

		// These flags bring an existing MainActivity to the top instead of stacking a new one.
		// isServiceFinish tells it whether the export has ended.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH, isServiceFinish);
		resultIntent.putExtra(AppConstant.KEY_NOTIFICATION_TYPE, AppConstant.NOTIFICATION_EXPORT_PHONE_BOOK_CONTACTS);

		//Now create the pending intent
		return PendingIntent.getActivity(context, requestID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * <p>
	 * This will show the notification on the notification bar while service is in progress
	 * </p>
	 * @param content
	 */
	@SuppressWarnings("deprecation")
	protected void showNotification(String content) {
		builder = null;
		notification = null;
		builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher_white);
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		builder.setContentIntent(getPendingIntent(false));

		setNotificationContent(content, "");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr_color));
		}

		notification = getNotification(builder);

		// The notification is posted and then made the foreground notification under the same id,
		// so only one notification appears.
		notificationManager.notify(SERVICE_ID, notification);
		startForeground(SERVICE_ID, notification);
	}

	/**
	 * <p>
	 * This will show the notification on the notification bar after completing the task
	 * </p>
	 * @param msg
	 */
	@SuppressWarnings("deprecation")
	protected void showCompleteNotification(String msg) {
		builder = null;
		notification = null;
		builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.icon_service_done);
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
		builder.setContentIntent(getPendingIntent(true));


		//This will set the delete Intent on the service
		builder.setDeleteIntent(getDeleteIntent());

		setNotificationContent(context.getString(R.string.app_name), msg);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr_color));
		}

		notification = getNotification(builder);
		// Sound, vibration and lights apply only to the completion notification.
		notification.defaults = Notification.DEFAULT_ALL;
		notificationManager.notify(SERVICE_ID, notification);
		// Passing false keeps the completion notification after the service leaves the foreground.
		// It uses the same SERVICE_ID, so it replaces the progress notification.
		stopForeground(false);
	}

	/**
	 * <p>
	 * 	This will set the Notification content text
	 * </p>
	 * @param contentText {@link String}
	 * @param progressText {@link String}
	 */
	private void setNotificationContent(String contentText, String progressText){
		builder.setContentTitle(contentText);
		builder.setContentText(progressText);
	}

	/**
	 * <p>
	 * 	This will return the Notification Instance
	 * </p>
	 * @param notificationBuilder
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private Notification getNotification(Notification.Builder notificationBuilder){
		Notification notification;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			notification = generateNougatNotification(builder);

		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			notification = generateJellyBeanNotification(builder);

		} else{
			notification = generateNotification(builder);
		}
		return notification;
	}

	/**
	 * <p>
	 * 	This will create a notification for Nougat and higher versions
	 * </p>
	 * @param notificationBuilder {@link android.app.Notification.Builder}
	 * @return {@link android.app.Notification}
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private Notification generateNougatNotification(Notification.Builder notificationBuilder) {
		notificationBuilder.setShowWhen(true);
		// On API 24 and up the notification gets the decorated style and shows its time.
		notificationBuilder.setStyle(new Notification.DecoratedCustomViewStyle());
		return notificationBuilder.build();
	}

	/**
	 * <p>
	 * 	This will create a notification for Jelly bean and higher versions
	 * </p>
	 * @param notificationBuilder {@link android.app.Notification.Builder}
	 * @return {@link android.app.Notification}
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	private Notification generateJellyBeanNotification(Notification.Builder notificationBuilder) {
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
		return notificationBuilder.build();
	}

	/**
	 * <p>
	 * 	This will create a notification for the lower versions than Jelly bean
	 * </p>
	 * @param notificationBuilder {@link android.app.Notification.Builder}
	 * @return {@link android.app.Notification}
	 */
	@SuppressWarnings("deprecation")
	private Notification generateNotification(Notification.Builder notificationBuilder) {
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher));
		// Below API 16, getNotification builds the notification in place of build.
		return notificationBuilder.getNotification();
	}

	/**
	 * <p>
	 * This will start the Asynctask to export the contacts from phone
	 * </p>
	 */
	private void exportContactsFromPhoneBook(){
		ExportPhoneBookContactsTask exportPhoneBookContactsTask = new ExportPhoneBookContactsTask();
		// From API 11 the pool executor is used, so tasks can run in parallel. Each start with a
		// non-null intent launches its own task writing to the same file path.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			exportPhoneBookContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			exportPhoneBookContactsTask.execute();
	}

	/**
	 * When called from generateVCard this runs on the AsyncTask worker thread, so serviceCallBacks
	 * implementations must move any UI work to the main thread themselves.
	 */
	@Override
	public void setProgressBar(String msg, int max, int currentCount) {
		// Update the Progress bar
		builder.setProgress(max, currentCount, false);
		// With max 250, currentCount 3 and msg "Ann", the notification shows "3/250 (Ann)" and the
		// callback gets "Ann\n(3/250)". The title is contentText, which doInBackground sets.
		String progressText = currentCount + "/" + max;
		setNotificationContent(contentText, progressText + " (" + msg + ")");

		//Update the Notification
		notificationManager.notify(SERVICE_ID, getNotification(builder));

		if (serviceCallBacks != null) {
			serviceCallBacks.progressChange(max, currentCount, msg + "\n(" + currentCount + "/" + max + ")");
		}
	}

	/**
	 * <p>
	 * This will write the Contacts of phone book as VCards using the given writer
	 * </p>
	 * @param writer
	 */
	private void generateVCard(VCardWriter writer){

		Cursor contactCursor = null;

		try{

			String contactProjections[] = new String[] { ContactsContract.Contacts._ID };

			// Only _ID is read here; each field is fetched with its own query per contact. Cards
			// are written in ascending display-name order.
			contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, contactProjections, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

			int totalContactCount = contactCursor.getCount();		//Get the Total Contact Count
			// The total is recorded before the loop. currentCount counts only contacts with a
			// non-empty id, so the final count can be lower than this total.
			contactBackUp.setContactsCount(totalContactCount);

			int currentCount = 0;

			if(totalContactCount > 0){

				while (contactCursor != null && contactCursor.moveToNext()) {

					//Get the Contact Id
					String contactId = contactCursor.getString(contactCursor.getColumnIndex( ContactsContract.Contacts._ID));

					if(contactId.length() > 0){

						//Create a Vcard
						VCard vcard = new VCard();

						//Get the Photo
						setContactPhoto(contactId, vcard);

						//Get the Contact Name
						String contactName = setContactName(contactId, vcard);

						//Get the Nickname
						setContactNickName(contactId, vcard);

						//Get the Entire Organization details
						setContactOrganization(contactId, vcard);

						//Get the Note
						setContactNote(contactId, vcard);

						//Get the Phone Numbers
						setContactPhoneNumbers(contactId, vcard);

						//Get the Emails
						setContactEmails(contactId, vcard);

						//Get the Addresses
						setContactAddresses(contactId, vcard);

						//Get the IMs
						setContactIMs(contactId, vcard);

						//Get the Websities
						setContactWebsites(contactId, vcard);

						//Get the Events
						setContactEvents(contactId, vcard);

						//Get the Relations
						setContactRelations(contactId, vcard);

						//Get the SIP Addresses
						setContactSIPAddresses(contactId, vcard);


						//Here write the VCard into the Vcard file
						writer.write(vcard);

						// Incremented after the write, so the progress shows cards already
						// written.
						currentCount = currentCount + 1;

						//Set the Progress on the notification
						setProgressBar(contactName, totalContactCount, currentCount);
					}
				}
			}

			if(contactCursor != null)
				contactCursor.close();

			if(writer != null)
				writer.close();

		} catch(Exception exception){
			// Any exception stops the remaining contacts. The partial file is deleted, so the
			// export is reported as failed and not recorded as a backup.
			exception.printStackTrace();
			AppDebugLog.println("Exception In generateVCard : " + exception.getLocalizedMessage());
			new File(contactBackUp.getFilePath()).delete();
		} finally{
			if(contactCursor != null)
				contactCursor.close();
		}
	}

	/**
	 * @param contactId
	 * @param vcard
	 */
	public void setContactSIPAddresses(String contactId, VCard vcard){
		String fieldWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String fieldWhereParams[] = new String[] { contactId, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE };
		String fieldProjections[] = new String[] { ContactsContract.CommonDataKinds.SipAddress.TYPE, ContactsContract.CommonDataKinds.SipAddress.LABEL,
				ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS};

		Cursor contactCursor = null;
		try{
			contactCursor = cr.query(ContactsContract.Data.CONTENT_URI, fieldProjections, fieldWhere, fieldWhereParams, null);

			while(contactCursor != null && contactCursor.moveToNext()){

				//Set the Parameters
				int addressType = contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.TYPE));
				String addressLabel = getFieldLabel(contactCursor, addressType, AppConstant.CONTACT_GROUP_SIP);
				String sipAddress = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));

				//Now create the property
				AndroidCustomField sipAddressValue = AndroidCustomField.dir(AppConstant.VCF_SIP_ADDRESS_TYPE, Integer.toString(addressType), addressLabel, sipAddress);
				vcard.addProperty(sipAddressValue);
			}

			if(contactCursor != null)
				contactCursor.close();

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactSIPAddresses : " + exception.getLocalizedMessage());

		} finally{
			if(contactCursor != null)
				contactCursor.close();
		}
	}

	/**
	 * @param contactId
	 * @param vcard
	 */
	public void setContactRelations(String contactId, VCard vcard){
		String fieldWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String fieldWhereParams[] = new String[] { contactId, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE };
		String fieldProjections[] = new String[] { ContactsContract.CommonDataKinds.Relation.TYPE, ContactsContract.CommonDataKinds.Relation.LABEL,
				ContactsContract.CommonDataKinds.Relation.NAME};

		Cursor contactCursor = null;
		try{
			contactCursor = cr.query(ContactsContract.Data.CONTENT_URI, fieldProjections, fieldWhere, fieldWhereParams, null);

			while(contactCursor != null && contactCursor.moveToNext()){

				//Set the Parameters
				int relationType = contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
				String relationLabel = getFieldLabel(contactCursor, relationType, AppConstant.CONTACT_GROUP_RELATION);
				String relatedPerson = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));

				//Now add the Relation
				Related relationValue = new Related();
				relationValue.setText(relatedPerson);
				// FIELDTYPE carries the raw Android type number and TYPE the readable label. Every
				// field method writes both parameters.
				relationValue.addParameter(AppConstant.FIELD_TYPE, Integer.toString(relationType));
				relationValue.addParameter(AppConstant.PARAM_TYPE, relationLabel);
				vcard.addRelated(relationValue);
			}

			if(contactCursor != null)
				contactCursor.close();

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactRelations : " + exception.getLocalizedMessage());

		} finally{
			if(contactCursor != null)
				contactCursor.close();
		}
	}

	/**
	 * @param contactId
	 * @param vcard
	 */
	public void setContactEvents(String contactId, VCard vcard){
		String fieldWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String fieldWhereParams[] = new String[] { contactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };
		String fieldProjections[] = new String[] { ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.LABEL, ContactsContract.CommonDataKinds.Event.START_DATE};

		Cursor contactCursor = null;
		try{
			contactCursor = cr.query(ContactsContract.Data.CONTENT_URI, fieldProjections, fieldWhere, fieldWhereParams, null);

			while(contactCursor != null && contactCursor.moveToNext()){

				//Set the Parameters
				int eventType = contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
				String eventLabel = getFieldLabel(contactCursor,eventType, AppConstant.CONTACT_GROUP_EVENT);
				String eventDate = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

				//Now add the Event
				DateOrTimeProperty dateTimeValue = new DateOrTimeProperty(eventDate);
				dateTimeValue.addParameter(AppConstant.FIELD_TYPE, Integer.toString(eventType));
				dateTimeValue.addParameter(AppConstant.PARAM_TYPE, eventLabel);
				vcard.addProperty(dateTimeValue);
			}

			if(contactCursor != null)
				contactCursor.close();

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactEvents : " + exception.getLocalizedMessage());

		} finally{
			if(contactCursor != null)
				contactCursor.close();
		}
	}

	/**
	 * <p>
	 * This will retrieve the IMs of the Contacts and adds to VCard
	 * </p>
	 * @param contactId
	 * @param vcard
	 */
	private void setContactIMs(String contactId, VCard vcard){
		String imWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String imWhereParams[] = new String[] { contactId, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };
		String imProjections[] = new String[] { ContactsContract.CommonDataKinds.Im.PROTOCOL,
				ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.LABEL, ContactsContract.CommonDataKinds.Im.DATA };

		Cursor im_Cursor = null;

		try{
			im_Cursor = cr.query(ContactsContract.Data.CONTENT_URI, imProjections, imWhere, imWhereParams, null);

			while(im_Cursor != null && im_Cursor.moveToNext()){

				// IM rows are labeled by PROTOCOL, not TYPE, so the protocol number is what goes
				// into FIELDTYPE and into getFieldLabel.
				int imType = im_Cursor.getInt(im_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
				String imLabel = getFieldLabel(im_Cursor, imType, AppConstant.CONTACT_GROUP_IM);

				//Now get the Instant Message value
				String imStr = im_Cursor.getString(im_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA)).replace(AppConstant.SPACE_CHARACTER, AppConstant.IM_CHARACTER);

				// Impp holds its value as a URI, which cannot contain spaces, so every space was
				// turned into '~' above; a handle "a b" is written as "a~b".
				Impp instantMessage = new Impp(imStr);
				instantMessage.addParameter(AppConstant.FIELD_TYPE, Integer.toString(imType));
				instantMessage.addParameter(AppConstant.PARAM_TYPE, imLabel);
				vcard.addImpp(instantMessage);
			}

			if(im_Cursor != null)
				im_Cursor.close();

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactIMs : " + exception.getLocalizedMessage());

		} finally{
			if(im_Cursor != null)
				im_Cursor.close();
		}
	}

	/**
	 * <p>
	 * This will retrieve the Websites of the Contacts and adds to VCard
	 * </p>
	 * @param contactId
	 * @param vcard
	 */
	private void setContactWebsites(String contactId, VCard vcard){
		// Nickname.MIMETYPE names the same mimetype column as Data.MIMETYPE. The Website item type
		// in the parameters is what selects website rows.
		String websiteWhere = ContactsContract.Data.CONTACT_ID + " = ? and " + ContactsContract.CommonDataKinds.Nickname.MIMETYPE + "= ? ";
		String websiteWhereParams[] = new String[] { contactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };
		String websiteProjections[] = new String[] { ContactsContract.CommonDataKinds.Website.LABEL, ContactsContract.CommonDataKinds.Website.TYPE,
				ContactsContract.CommonDataKinds.Website.URL};

		Cursor website_Cursor = null;

		try{
			website_Cursor = cr.query(ContactsContract.Data.CONTENT_URI, websiteProjections, websiteWhere, websiteWhereParams, null);

			if(website_Cursor != null){
				while(website_Cursor != null && website_Cursor.moveToNext()){
					int urlType = website_Cursor.getInt(website_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
					String urlLabel = getFieldLabel(website_Cursor, urlType, AppConstant.CONTACT_GROUP_WEBSITE);

					String urlStr = website_Cursor.getString(website_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));

					//Now add the Website
					Url url = new Url(urlStr);
					url.addParameter(AppConstant.FIELD_TYPE, Integer.toString(urlType));
					url.addParameter(AppConstant.PARAM_TYPE, urlLabel);
					vcard.addUrl(url);
				}

				if(website_Cursor != null)
					website_Cursor.close();
			}

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactWebsites : " + exception.getLocalizedMessage());

		} finally{
			if(website_Cursor != null)
				website_Cursor.close();
		}
	}

	/**
	 * <p>
	 * This will retrieve the phone numbers of contacts and adds to VCard
	 * </p>
	 * @param contactId
	 * @param vcard
	 */
	private void setContactPhoneNumbers(String contactId, VCard vcard){
		String phoneProjections[] = new String[] {ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor phone_Cursor = null;
		try{
			// Phone.CONTENT_URI already limits rows to phone numbers, so only the contact id is
			// needed in the selection. The id comes from Contacts._ID.
			phone_Cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjections , "contact_id=" + contactId, null, null);

			while(phone_Cursor != null && phone_Cursor.moveToNext()){

				//Now we get the phone number details
				int phoneType = phone_Cursor.getInt(phone_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				String phoneLabel = getFieldLabel(phone_Cursor, phoneType, AppConstant.CONTACT_GROUP_PHONE);
				String phoneNumberValue = phone_Cursor.getString(phone_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				//Now add the Phone Number to the VCard
				Telephone phoneNumber = new Telephone(phoneNumberValue);
				phoneNumber.addParameter(AppConstant.FIELD_TYPE, Integer.toString(phoneType));
				phoneNumber.addParameter(AppConstant.PARAM_TYPE, phoneLabel);
				vcard.addTelephoneNumber(phoneNumber);
			}

			if(phone_Cursor != null)
				phone_Cursor.close();

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactPhoneNumbers : " + exception.getLocalizedMessage());

		} finally{
			if(phone_Cursor != null)
				phone_Cursor.close();
		}
	}

	/**
	 * <p>
	 * This will retrieve the emails associated to the Contact and adds to VCard
	 * </p>
	 * @param contactId
	 * @param vcard
	 */
	private void setContactEmails(String contactId, VCard vcard){
		String emailProjections[] = new String[] {ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL, ContactsContract.CommonDataKinds.Email.DATA };
		Cursor email_Cursor = null;
		try{
			// Email.CONTENT_URI already limits rows to emails, so only the contact id filters
			// here.
			email_Cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailProjections , "contact_id=" + contactId, null, null);

			while(email_Cursor != null && email_Cursor.moveToNext()){

				int emailType = email_Cursor.getInt(email_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				String emailLabelStr = getFieldLabel(email_Cursor, emailType, AppConstant.CONTACT_GROUP_EMAIL);
				String emailValue = email_Cursor.getString(email_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

				//Now add the email to the VCard
				Email email = new Email(emailValue);
				email.addParameter(AppConstant.FIELD_TYPE, Integer.toString(emailType));
				email.addParameter(AppConstant.PARAM_TYPE, emailLabelStr);
				vcard.addEmail(email);
			}

			if(email_Cursor != null)
				email_Cursor.close();

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactEmails : " + exception.getLocalizedMessage());

		} finally{
			if(email_Cursor != null)
				email_Cursor.close();
		}
	}

	/**
	 * <p>
	 * This will retrieve the Addressed of associated Contact and adds to VCard
	 * </p>
	 * @param contactId
	 * @param vcard
	 */
	private void setContactAddresses(String contactId, VCard vcard){
		Cursor postal_Cursor = null;

		try{
			String postalProjections[] = new String[] {ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
					ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS};

			// StructuredPostal.CONTENT_URI already limits rows to postal addresses, so only the
			// contact id filters here.
			postal_Cursor = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, postalProjections , "contact_id=" + contactId, null, null);

			while(postal_Cursor != null && postal_Cursor.moveToNext()){
				int addressType = postal_Cursor.getInt(postal_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
				String addressLabel = getFieldLabel(postal_Cursor, addressType, AppConstant.CONTACT_GROUP_ADDRESS);

				String formattedAddress = postal_Cursor.getString(postal_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));

				//Now add the Address to the VCard
				Address address = new Address();
				address.addParameter(AppConstant.FIELD_TYPE, Integer.toString(addressType));
				address.addParameter(AppConstant.PARAM_TYPE, addressLabel);
				// Only the formatted address text is exported. It goes into the street field, and
				// the other Address parts stay empty.
				address.setStreetAddress(formattedAddress);

				vcard.addAddress(address);
			}

			if(postal_Cursor != null)
				postal_Cursor.close();

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactAddresses : " + exception.getLocalizedMessage());

		} finally{
			if(postal_Cursor != null)
				postal_Cursor.close();
		}
	}

	/**
	 * <p>
	 * This will return the Label of the current Contact Field
	 * </p>
	 * @param cursor {@link Cursor}
	 * @param type		{@link int}
	 * @param filedGroup {@link String}
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private String getFieldLabel(Cursor cursor, int type, String filedGroup){
		String fieldLabel;

		// TYPE_CUSTOM is 0 for every CommonDataKinds type, and every kind keeps its custom label
		// in a column of the same name, so reading Phone.LABEL works for every group. The cursor
		// must project that LABEL column; a missing column gives index -1 and getString fails.
		if(type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM){
			int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
			fieldLabel = cursor.getString(columnIndex);

			if(fieldLabel != null && fieldLabel.length() > 0)
				return fieldLabel;
		}

		switch (filedGroup) {
			case AppConstant.CONTACT_GROUP_PHONE:
				fieldLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "");
				break;

			case AppConstant.CONTACT_GROUP_EMAIL:
				fieldLabel = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, "");
				break;

			case AppConstant.CONTACT_GROUP_ADDRESS:
				fieldLabel = (String) ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), type, "");
				break;

			case AppConstant.CONTACT_GROUP_IM:
				fieldLabel = (String) ContactsContract.CommonDataKinds.Im.getProtocolLabel(context.getResources(), type, "");
				break;

			case AppConstant.CONTACT_GROUP_RELATION:
				fieldLabel = (String) ContactsContract.CommonDataKinds.Relation.getTypeLabel(context.getResources(), type, "");
				break;

			case AppConstant.CONTACT_GROUP_SIP:
				fieldLabel = (String) ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(context.getResources(), type, "");
				break;

			case AppConstant.CONTACT_GROUP_EVENT:
				fieldLabel = context.getString(ContactsContract.CommonDataKinds.Event.getTypeResource(type));
				break;

			// The platform has no website type labels, so the app keeps its own, by type number.
			case AppConstant.CONTACT_GROUP_WEBSITE:
				String[] websiteLabels = context.getResources().getStringArray(R.array.website_type_labels);
				fieldLabel = type > 0 && type < websiteLabels.length ? websiteLabels[type] : websiteLabels[0];
				break;

			// A custom type whose label is null or empty also reaches its group's case, with ""
			// passed as the custom label.
			default:
				fieldLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "");
				break;
		}

		return fieldLabel;
	}

	/**
	 * <p>
	 * This will create and Retrieve the Photo of associated Contact and adds to VCard
	 * </p>
	 * @param contactId
	 * @param vcard
	 */
	public void setContactPhoto(String contactId, VCard vcard){
		try{
			byte[] photo = null;

			// Below API 14 the photo blob is read straight from the photo directory and is tagged
			// as JPEG without being re-encoded.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				//Get the image Uri
				Uri imageUri_old = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
				imageUri_old = Uri.withAppendedPath(imageUri_old, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

				//Query the data
				Cursor cursor_photo = cr.query(imageUri_old, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

				if(cursor_photo != null && cursor_photo.moveToFirst()){
					photo = cursor_photo.getBlob(0);
				}
				if(cursor_photo != null)
					cursor_photo.close();
			} else {
				//Get the Contact Uri and open it
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
				// Passing true asks for the high-resolution photo when one exists.
				InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri, true);

				if(photo_stream != null){
					//Create the Bitmap and convert to bytes
					Bitmap bm = BitmapFactory.decodeStream(photo_stream);
					// A failed close must not drop the photo already read.
					try {
						photo_stream.close();
					} catch (Exception exception) {
						AppDebugLog.println("Exception closing the photo in setContactPhoto : " + exception.getLocalizedMessage());
					}
					if(bm != null){
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The photo is re-encoded as JPEG at quality 100 so that its bytes match
						// the JPEG type given to Photo below, whatever the source format was.
						bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						photo = baos.toByteArray();
					}
				}
			}

			//Set the Photo to VCard
			if(photo != null){
				//Create a Photo VCard Property
				Photo photo_property = new Photo(photo, ImageType.JPEG);
				vcard.addPhoto(photo_property);
			}

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactPhoto : " + exception.getLocalizedMessage());
		}
	}

	/**
	 * <p>
	 * 	This will retrieve the Note of the associated contact and adds to VCard
	 * </p>
	 * @param contactId
	 * @param vcard
	 */
	public void setContactNote(String contactId, VCard vcard){
		//We have to get this from the raw contacts data
		String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String noteWhereParams[] = new String[] { contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };
		String noteProjections[] = new String[] { ContactsContract.CommonDataKinds.Note.NOTE};

		Cursor note_Cursor = null;
		try{
			note_Cursor = cr.query(ContactsContract.Data.CONTENT_URI, noteProjections, noteWhere, noteWhereParams, null);

			String notes = "";
			while(note_Cursor != null && note_Cursor.moveToNext()){
				// When there are several note rows, only the last one read is kept.
				notes = note_Cursor.getString(note_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
			}

			if(notes != null && notes.length() > 0){
				vcard.addNote(notes);
			}

			if(note_Cursor != null)
				note_Cursor.close();

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactNote : " + exception.getLocalizedMessage());

		} finally{
			if(note_Cursor != null)
				note_Cursor.close();
		}
	}

	/**
	 * <p>
	 * 	This will retrieve the Nickname of the associated contact and adds to VCard
	 * </p>
	 * @param contactId
	 * @param vcard
	 */

	public void setContactNickName(String contactId, VCard vcard){
		//We have to get this from the raw contacts data
		String nickNameProjections[] = new String[] {ContactsContract.Data.DATA1};
		String whereName1 = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + contactId;
		String[] whereNameParams1 = new String[] { ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE };
		String sortOrder = ContactsContract.Contacts.Data.DATA1;

		Cursor nikName_Cursor = null;

		try {
			//Now query the contact Data
			nikName_Cursor = cr.query(ContactsContract.Data.CONTENT_URI, nickNameProjections, whereName1, whereNameParams1, sortOrder);

			String nikName = "";

			while(nikName_Cursor != null && nikName_Cursor.moveToNext()){
				// Nickname.NAME is the DATA1 column projected above. Rows are sorted by DATA1 and
				// each one overwrites the last, so only the alphabetically last nickname is kept.
				nikName = nikName_Cursor.getString(nikName_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
			}

			//Finally set the name to VCard
			if(nikName != null && nikName.length() > 0){
				//Set the Nick name
				Nickname name = new Nickname();
				name.getValues().add(nikName);
				vcard.setNickname(name);
			}

			if(nikName_Cursor != null)
				nikName_Cursor.close();

		} catch (Exception exception) {
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactNickName : " + exception.getLocalizedMessage());
		} finally {
			if(nikName_Cursor != null)
				nikName_Cursor.close();
		}
	}

	/**
	 * <p>
	 * This will retrieve the organization associated to the contact and adds to VCard
	 * </p>
	 * @param contactId
	 * @param vcard
	 */
	private void setContactOrganization(String contactId, VCard vcard){
		String orgProjections[] = new String[] {ContactsContract.CommonDataKinds.Organization.DATA1,
				ContactsContract.CommonDataKinds.Organization.TITLE };

		// As with websites, Nickname.MIMETYPE is only the shared mimetype column; the Organization
		// item type in the parameters picks the rows.
		String orgWhere = ContactsContract.Data.CONTACT_ID + "= ? and " + ContactsContract.CommonDataKinds.Nickname.MIMETYPE + "= ? ";

		String orgWhereParams[] = new String[] { contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
		Cursor org_Cursor = null;
		try {
			org_Cursor = cr.query(ContactsContract.Data.CONTENT_URI, orgProjections, orgWhere, orgWhereParams, null);

			String org = "";
			String title = "";
			// The last organization row read wins. The title is added only when the company name
			// is non-empty, and it is added even when it is null or empty.
			while(org_Cursor != null && org_Cursor.moveToNext()){
				org = org_Cursor.getString(org_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA1));
				title = org_Cursor.getString(org_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			}

			//Now set the Organization details
			if(org != null && org.length() > 0){
				Organization organization = new Organization();

				//Now set the Organization details to VCard
				organization.getValues().add(org);
				organization.getValues().add(title);
				vcard.setOrganization(organization);
			}

			if(org_Cursor != null)
				org_Cursor.close();

		} catch(Exception exception){
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactOrganization : " + exception.getLocalizedMessage());

		} finally{
			if(org_Cursor != null)
				org_Cursor.close();
		}
	}

	/**
	 * <p>
	 * This will retrieve the Contact name of the associated contact and adds to VCard
	 * </p>
	 * @param contactId
	 * @param vcard
	 */
	public String setContactName(String contactId, VCard vcard) {
		String contactName = "";
		String firstName = "";
		String lastName = "";

		String nameProjections[] = new String[] {ContactsContract.Contacts.Data.DATA2, ContactsContract.Contacts.Data.DATA5,
				ContactsContract.Contacts.Data.DATA3, ContactsContract.Contacts.Data.DATA1};

		String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + contactId;
		String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
		String sortOrder = ContactsContract.Contacts.Data.DATA2;

		Cursor name_Cursor = null;

		try {
			//Now query the contact Data
			name_Cursor = cr.query(ContactsContract.Data.CONTENT_URI, nameProjections, whereName, whereNameParams, sortOrder);

			// Rows are sorted by given name and each row overwrites the previous values, so the
			// last row wins. The middle name is used only in the fallback display name and is not
			// stored in the StructuredName.
			while(name_Cursor != null && name_Cursor.moveToNext()){
				//Get firstName
				firstName = name_Cursor.getString(name_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));

				if(firstName == null)
					firstName = "";
				else
					firstName = firstName.trim();

				//Get Middle Name
				String middleName = name_Cursor.getString(name_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));

				if(middleName == null)
					middleName = "";
				else
					middleName = middleName.trim();

				//Get the Last Name
				lastName = name_Cursor.getString(name_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));

				if(lastName == null)
					lastName = "";
				else
					lastName = lastName.trim();

				//Get the Display Name
				contactName = name_Cursor.getString(name_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));

				if(contactName == null)
					contactName = "";
				else
					contactName = contactName.trim();

				// Falls back to the name parts joined with single spaces. Only the ends are
				// trimmed afterwards, so given "Ann", an empty middle name and family "Lee" give
				// "Ann  Lee" with two spaces.
				if(contactName.length() <= 0)
					contactName = firstName + " " + middleName + " " + lastName;

				contactName = contactName.trim();
			}

			if(name_Cursor != null)
				name_Cursor.close();

			//Finally set the name to VCard
			vcard.setFormattedName(contactName);

			StructuredName structuredName = new StructuredName();
			structuredName.setGiven(firstName);
			structuredName.setFamily(lastName);

			vcard.setStructuredName(structuredName);

		} catch (Exception exception) {
			exception.printStackTrace();
			AppDebugLog.println("Exception in setContactName : " + exception.getLocalizedMessage());
		} finally {
			if(name_Cursor != null)
				name_Cursor.close();
		}

		// The display name is returned so the caller can show it as the progress message; it is ""
		// when the contact has no name row.
		return contactName;
	}

	/**
	 * <p>
	 * This will be used to export the phone book contacts into the VCards
	 * </p>
	 *
	 */
	private class ExportPhoneBookContactsTask extends AsyncTask<Void, Void, Void> {

		Date startTime = new Date();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//Clear the notification content
			setNotificationContent("", "");

			//Update the Progress bar
			builder.setProgress(0, 0, false);

			//Now show the Notification
			notificationManager.notify(SERVICE_ID, getNotification(builder));
		}

		@Override
		protected void onPostExecute(Void flag) {

			// Runs on the main thread. File.length is 0 for a missing or empty file, which counts
			// as failure. An export that stopped partway has had its file deleted, so it fails too.
			File vcfFile = new File(contactBackUp.getFilePath());
			taskResult = vcfFile.length() > 0;
			if(contactBackUp != null && vcfFile.length() > 0){
				appData.insertContactBackUp(contactBackUp);
			}

			Date endTime = new Date();
			String msg = context.getString(R.string.alert_body_export_finish);

			if(vcfFile.length() <= 0)
				msg = context.getString(R.string.alert_body_export_failed);

			showCompleteNotification(msg);

			if(serviceCallBacks != null){
				if(vcfFile.length() > 0)
					serviceCallBacks.serviceTaskFinished(true);
				else
					serviceCallBacks.serviceTaskFinished(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			VCardWriter writer = null;

			try{
				// This sets the notification title used by setProgressBar, and it is set before
				// the first card is written.
				contentText = context.getString(R.string.msg_exporting_contacts);

				File vCardFile = new File(contactBackUp.getFilePath());

				// Cards are written as vCard 3.0. Both scribes must be registered before
				// generateVCard writes the first card.
				writer = new VCardWriter(vCardFile, VCardVersion.V3_0);
				writer.setVersionStrict(false);
				writer.registerScribe(new DateTimePropertyScribe());
				writer.registerScribe(new AndroidCustomFieldScribe());

				generateVCard(writer);

			} catch(Exception exception){
				exception.printStackTrace();
				AppDebugLog.println("Exception In doInBackground of ExportPhoneBookContactsTask : " + exception.getLocalizedMessage());

			} finally{
				if(writer != null){
					try {
						writer.close();
					} catch (Exception exception) {
						exception.printStackTrace();
						AppDebugLog.println("Exception in finally of ExportPhoneBookContactsTask :" + exception.getLocalizedMessage());
					}
				}
			}
			return null;
		}
	}
}
