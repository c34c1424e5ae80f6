/*
 * Reads, inserts and deletes rows of the ContactBackUp table. readRecords builds a ContactBackUp
 * from columns 0 to 4 of each row (id, type, count, date-time, file path) and appends it to the
 * ApplicationData backup list. Insert and delete each work on a single row by id, or delete works
 * on the whole table when given null.
 */
package com.ellario.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellario.custom.AppDebugLog;
import com.ellario.data.ApplicationData;
import com.ellario.data.ContactBackUp;

public class ContactBackUpSQLiteReader {


	private String tableName = "ContactBackUp";

    public void readRecords(SQLiteDatabase database){

		Cursor dbPointer=database.query(tableName, null,null, null, null, null, null);
		AppDebugLog.println("Count In readRecords of ContactBackUpSQLiteReader : "+dbPointer.getCount());

        ApplicationData appData = ApplicationData.getSharedInstance();
		if (dbPointer != null) {
			if (dbPointer.moveToFirst()) {
				do {
                    ContactBackUp backUp = new ContactBackUp();
					int id = dbPointer.getInt(0);
                    backUp.setId(id);
					int type = dbPointer.getInt(1);
                    backUp.setType(type);
					int count = dbPointer.getInt(2);
                    backUp.setContactsCount(count);
					String dateTime = dbPointer.getString(3);
                    backUp.setDateTime(dateTime);
					String filePath = dbPointer.getString(4);
                    backUp.setFilePath(filePath);

                    // Rows are appended without a duplicate check, so each call adds every row
                    // again to what the list already holds.
                    appData.getContactBackUps().add(backUp);
				} while (dbPointer.moveToNext());
			}
		}
		dbPointer.close();
    }

    public int insertRecord(SQLiteDatabase database, ContactBackUp backUp){
		ContentValues values = new ContentValues();
		values.put("type", backUp.getType());
		values.put("contactsCount", backUp.getContactsCount());
		values.put("dateTime", backUp.getDateTime());
		values.put("filePath", backUp.getFilePath());

        long id = database.insert(tableName, null, values);

		AppDebugLog.println("Inserted ContactBackUp record in ContactBackUpSQLiteReader : " + id);
		// The row id is narrowed to int; -1 means the insert failed.
		return (int) id;
    }

	public int deleteRecord(SQLiteDatabase database, ContactBackUp backUp){

		int rowAffected;
		// Null removes all rows. The return value is the number of rows deleted, which is 0 when
		// no id matched.
		if(backUp==null)
			rowAffected = database.delete(tableName, null, null);
		else {

			rowAffected = database.delete(tableName, "id=" + backUp.getId(), null);
		}

		AppDebugLog.println("rowAffected In deleteRecord of ContactBackUpSQLiteReader : "+rowAffected);

		return rowAffected;
	}
}
