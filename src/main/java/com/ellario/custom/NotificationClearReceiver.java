package com.ellario.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ellario.data.AppConstant;
import com.ellario.services.ExportPhoneBookContactsService;
import com.ellario.services.ExportServerContactsService;
import com.ellario.services.ImportContactsService;
import com.ellario.services.ImportServerContactsService;

/**
 * Receives messages from the notification and stops the matching service.
 *
 */
public class NotificationClearReceiver extends BroadcastReceiver {

	/**
	 * Stops the import or export service whose number is given as the intent action.
	 *
	 * @param context the context
	 * @param intent the intent
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		// The action must be a decimal number; a null or non-numeric action makes parseInt throw.
		int stopServiceType = Integer.parseInt(action);
		
		Class clazz = null;

		// Numbers other than 1 to 4 leave clazz null, so no service is stopped.
		switch (stopServiceType) {
		case AppConstant.NOTIFICATION_EXPORT_PHONE_BOOK_CONTACTS:
			clazz = ExportPhoneBookContactsService.class;
			break;
			
		case AppConstant.NOTIFICATION_EXPORT_SERVER_CONTACTS:
			clazz = ExportServerContactsService.class;
			break;
			
		case AppConstant.NOTIFICATION_IMPORT_PHONE_BOOK_CONTACTS:
			clazz = ImportContactsService.class;
			break;
			
		case AppConstant.NOTIFICATION_IMPORT_SERVER_CONTACTS:
			clazz = ImportServerContactsService.class;
			break;
		}
		
		AppDebugLog.println("class In NotificationClearReceiver : "+clazz);
		boolean isStopped = false;
		
		if(clazz != null){
			isStopped = context.stopService(new Intent(context,clazz));
			AppDebugLog.println("isStopped In NotificationClearReceiver : "+isStopped);
		}
        
		
	}

}
