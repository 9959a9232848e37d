package com.synomex.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.synomex.database.Tables;
import com.synomex.model.AppOfflineData;

import java.util.ArrayList;

/**
 * Data access for AppOfflineData rows through the content provider at
 * AppOfflineDataTable.CONTENT_URI. Update and remove need a model, so they do nothing after the
 * context-only constructor.
 */
public class AppOfflineDataDAO extends BaseDAO{

	public AppOfflineDataDAO(Context context) {
		super(context);
	}
	
	public AppOfflineDataDAO(Context context, AppOfflineData appOfflineData){
		super(context);
		this.appOfflineData = appOfflineData;
	}
	
	@Override
	public int save() throws Exception{
		int rowId = -1;
		ContentResolver resolver = getContext().getContentResolver();
		Uri uri = resolver.insert(Tables.AppOfflineDataTable.CONTENT_URI, getContentValues());
		// The new row id is the last path segment of the returned uri, narrowed from long to int.
		rowId = (int)ContentUris.parseId(uri);
		return rowId;
	}
	
	@Override
	public void update() throws Exception{
		if(appOfflineData != null) {
			ContentResolver resolver = getContext().getContentResolver();
			// Rows are matched by getRow_id(), so the model must carry the _id read back from the
			// provider.
			resolver.update(Tables.AppOfflineDataTable.CONTENT_URI, getContentValues(), "_id =?" , new String[] {String.valueOf(appOfflineData.getRow_id())});
		}
	}
	
	@Override
	public boolean remove() throws Exception{
		boolean success = false;

		if(appOfflineData != null) {
			ContentResolver resolver = getContext().getContentResolver();
			int recsDeleted = resolver.delete(Tables.AppOfflineDataTable.CONTENT_URI, "_id =?" , new String[] {String.valueOf(appOfflineData.getRow_id())} );
			// Returns false both when no row matched and when there is no model.
			if(recsDeleted > 0) success = true;
		}
		return success;
	}
	
	/**
	 * A helper method for building an AppOfflineData object from the first row of a given cursor.<br/>
	 * The cursor is closed by this method.
	 * @param cursor Cursor containing AppOfflineData data
	 * @return AppOfflineData object built from the cursor
	 */
	private AppOfflineData buildAppOfflineDataFromCursor(Cursor cursor){
		// Returns null for a null or empty cursor, or when reading the first row throws.
		AppOfflineData appOfflineData = null;
		try{
			if(cursor != null ){
				if(cursor.moveToFirst()) appOfflineData = getAppOfflineDataFromCursor(cursor);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null) cursor.close();
		}
		return appOfflineData;
	}
	
	/**
	 * _id is left out, so the provider assigns it on insert and update never changes it. Requires
	 * a non-null appOfflineData.
	 */
	protected ContentValues getContentValues(){
		ContentValues values = new ContentValues();
		values.put("offlineDataID", appOfflineData.getOfflineDataID());		
		values.put("intID", appOfflineData.getIntID());
		values.put("offlineData", appOfflineData.getOfflineData());
		values.put("offlineAction", appOfflineData.getOfflineAction());
		values.put("sendDate", appOfflineData.getSendDate());
		
		return values;
	}
	
	public static ArrayList<Object> getAllAppOfflineData(Context context){
		
		// loadInBackground runs the query on the calling thread, so callers should stay off the
		// main thread.
		CursorLoader cursorLoader = new CursorLoader(context, Tables.AppOfflineDataTable.CONTENT_URI, null, null, null, null);
		return buildAppOfflineDataList(cursorLoader.loadInBackground());
	}
	
	/**
	 * A helper method for building a list of AppOfflineData objects from a given cursor.
	 * @param cursor Cursor containing AppOfflineData data
	 * @return ArrayList of AppOfflineData objects built from the cursor
	 */
	private static ArrayList<Object> buildAppOfflineDataList(Cursor cursor){
		// Never returns null: an empty list for a null or empty cursor. If a row fails, the rows
		// read before it are kept.
		ArrayList<Object> appOfflineDataList = new ArrayList<Object>();
		try{
			if(cursor != null ){
				if(cursor.moveToFirst()) {
					do{
						AppOfflineData appOfflineData = getAppOfflineDataFromCursor(cursor);
						appOfflineDataList.add(appOfflineData);	
				    }while(cursor.moveToNext()); 
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null) cursor.close();
		}
		
		return appOfflineDataList;
	}
	
	/**
	 * A helper method for building an AppOfflineData object from the current row of a given cursor.<br/>
	 * The cursor is not closed by this method.
	 * @param cursor Cursor containing AppOfflineData data
	 * @return AppOfflineData object built from the cursor
	 */
	public static AppOfflineData getAppOfflineDataFromCursor(Cursor cursor){
		AppOfflineData appOfflineDataModel = new AppOfflineData();
		appOfflineDataModel.setRow_id(cursor.getLong(cursor.getColumnIndex("_id")));
		appOfflineDataModel.setOfflineDataID(cursor.getString(cursor.getColumnIndex("offlineDataID")));
		appOfflineDataModel.setIntID(cursor.getString(cursor.getColumnIndex("intID")));
		appOfflineDataModel.setOfflineData(cursor.getString(cursor.getColumnIndex("offlineData")));
		appOfflineDataModel.setOfflineAction(cursor.getString(cursor.getColumnIndex("offlineAction")));
		appOfflineDataModel.setSendDate(cursor.getString(cursor.getColumnIndex("sendDate")));
		return appOfflineDataModel;
	}
	
	AppOfflineData appOfflineData;
}
