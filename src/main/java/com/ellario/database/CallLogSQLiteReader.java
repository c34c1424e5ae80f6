/*
 * Maps rows of the CallLog SQLite table to and from CallLog objects. readRecords merges every row
 * into the shared list held by ApplicationData. While doing so it normalises old-format call
 * times, gives each entry a random circle colour and reports progress through the
 * ActivityInterface. Insert, update and delete each write a single row keyed by the id column, and
 * delete with null clears the whole table.
 */
package com.ellario.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellario.custom.AppDebugLog;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.CallLog;
import com.ellario.interfaces.ActivityInterface;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class CallLogSQLiteReader {
    private String tableName = "CallLog";
    private ActivityInterface activityInterface;
    private Random random;

    public CallLogSQLiteReader(){


    }

    /**
     * Only this constructor sets the progress callback and the random generator, and readRecords
     * uses both.
     */
    public CallLogSQLiteReader(ActivityInterface activityInterface){

        this.activityInterface = activityInterface;
        random = new Random();
    }

    public ArrayList<CallLog> readRecords(SQLiteDatabase database){

        ApplicationData appData = ApplicationData.getSharedInstance();
        // The result is the application-wide list itself, so rows are added to whatever it already
        // holds and that same list is returned.
        ArrayList<CallLog> callLogs = appData.getCallLogs();

        Cursor dbPointer=database.query(tableName, null,null, null, null, null, null);
        int totalCount = dbPointer.getCount();
        // currentIndex counts every row visited, so a progress report gives the 1-based position
        // out of totalCount, with skipped duplicates still counted.
        int currentIndex=0;
        AppDebugLog.println("In readRecords of CallLogSQLiteReader : "+dbPointer.getCount());

        if (dbPointer != null) {
            Calendar calendar = Calendar.getInstance();
            if (dbPointer.moveToFirst()) {
                do {
                    currentIndex++;
                    CallLog callLog = new CallLog();

                    int id = dbPointer.getInt(0);
                    callLog.setID(id);

                    String callLogDateTimeStr = dbPointer.getString(1);
                    // A time that parses in the current read format is kept as stored. Otherwise
                    // the old format is tried; if that parses, the year is set to 2016 and the
                    // value is reformatted in the read format, keeping its day and time. If
                    // neither format parses, the raw string is kept.
                    Date callLogDate = appData.getDateFromdateString(AppConstant.CALL_LOG_READ_DATE_TIME_FORMAT,callLogDateTimeStr);
                    if(callLogDate==null){
                        callLogDate = appData.getDateFromdateString(AppConstant.CALL_LOG_OLD_DATE_TIME_FORMAT,callLogDateTimeStr);
                        if(callLogDate!=null){

                            calendar.setTime(callLogDate);
                            calendar.set(Calendar.YEAR,2016);
                            callLogDate = calendar.getTime();
                            callLogDateTimeStr = appData.getDateStringFromDate(AppConstant.CALL_LOG_READ_DATE_TIME_FORMAT,callLogDate);
                        }
                    }
                    callLog.setCallTime(callLogDateTimeStr);

                    int callType = dbPointer.getInt(2);
                    callLog.setCallType(callType);

                    // Column 3 is not read; duration comes from column 4 and the remaining fields
                    // from columns 5 to 9 in table order.
                    long callDuration = dbPointer.getLong(4);
                    callLog.setCallDuration(callDuration);

                    String phoneNumber = dbPointer.getString(5);
                    callLog.setPhoneNumber(phoneNumber);
                    String simName = dbPointer.getString(6);
                    callLog.setSimName(simName);
		            int rowID = dbPointer.getInt(7);
                    callLog.setRowID(rowID);
                    String contactName = dbPointer.getString(8);
                    callLog.setContactName(contactName);

                    String countryCode = dbPointer.getString(9);
                    callLog.setCountryCode(countryCode);

                    // The colour is picked at random for each row, so the same record can get a
                    // different colour on each read.
                    int[] colors = appData.getContext().getResources().getIntArray(R.array.contact_circle_img_colors);
                    int randomIndex = random.nextInt(colors.length);
                    int color = colors[randomIndex];
                    callLog.setContactImgCircleColor(color);

                    // Rows already in the list, as judged by CallLog's equals, are skipped and
                    // send no progress update.
                    if(!callLogs.contains(callLog)) {
                        callLogs.add(callLog);
                        activityInterface.setProgressBar("",totalCount,currentIndex);
                    }
                } while (dbPointer.moveToNext());
            }
        }
        dbPointer.close();

        return callLogs;
    }

    public long insertRecord(SQLiteDatabase database, CallLog callLog){
        ContentValues values = new ContentValues();
        values.put("callTime", callLog.getCallTime());
        values.put("callType", callLog.getCallType());
        values.put("callDuration", callLog.getCallDuration());
        values.put("number", callLog.getPhoneNumber());
        values.put("simType", callLog.getSimName());
        values.put("rowID", callLog.getRowID());
        values.put("contactName", callLog.getContactName());
        values.put("countryCode", callLog.getCountryCode());
        // SQLite assigns the id. insert returns -1 on failure, and that value is also stored on
        // the CallLog.
        long id = database.insert(tableName, null, values);
        callLog.setID((int)id);

        AppDebugLog.println("Inserted call log Record : "+id);

        return id;
    }

    public void updateRecord(SQLiteDatabase database, CallLog callLog){
        int id =  callLog.getID();
        ContentValues values = new ContentValues();
        values.put("callTime", callLog.getCallTime());
        values.put("callType", callLog.getCallType());
        values.put("callDuration", callLog.getCallDuration());
        values.put("number", callLog.getPhoneNumber());
        values.put("simType", callLog.getSimName());
        values.put("rowID", callLog.getRowID());
        values.put("contactName", callLog.getContactName());
        values.put("countryCode", callLog.getCountryCode());
        // Every column except id is overwritten on the row whose id matches the CallLog's.
        database.update(tableName, values, "id=" + id, null);

        AppDebugLog.println("Updated call log Record : " + id);
    }

    public boolean deleteRecord(SQLiteDatabase database, CallLog callLog){
        int rowAffected;
        // A null CallLog deletes every row in the table.
        if(callLog==null)
            rowAffected = database.delete(tableName, null, null);
        else {
            int id =  callLog.getID();
            rowAffected = database.delete(tableName, "id=" + id, null);
        }
        boolean affected;
        // Returns true when at least one row was removed, so an id with no matching row gives
        // false.
        if(rowAffected>0) {
            affected = true;
            AppDebugLog.println("rowAffected In deleteRecord of CallLogSQLiteReader : " + rowAffected);
        }else
            affected = false;

        return affected;
    }
}
