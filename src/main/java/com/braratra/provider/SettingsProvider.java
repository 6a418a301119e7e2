package com.braratra.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SettingsProvider extends ContentProvider {

	public static final String ADD_VALUE = "addvalue";
	public static final String VALUE = "value";

	public static final String NEW_TEXT = "new.text";
	public static final String NEW_MENTIONS = "new.mentions";
	public static final String NEW_TWEETS = "new.tweets";
	public static final String NEW_DIRECT = "new.direct";
	public static final String JUMP_TO_TWEET = "jump_to_tweet";

	private static int new_mentions = 0;
	private static int new_tweets = 0;
	private static int new_direct = 0;
	private static String new_text = "";
	private static long jump_to_tweet = -1;

	public boolean onCreate() {
		return true;
	}

	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	
	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues initialValues) {
		if(initialValues.containsKey(NEW_TEXT)) {
			new_text = (String) initialValues.get(NEW_TEXT);
		}
		if(initialValues.containsKey(NEW_TWEETS)) {
			if(initialValues.containsKey(ADD_VALUE))
				new_tweets += new Integer(initialValues.get(VALUE).toString());
			else
				new_tweets = new Integer(initialValues.get(VALUE).toString());
		}
		if(initialValues.containsKey(NEW_DIRECT)) {
			if(initialValues.containsKey(ADD_VALUE))
				new_direct += new Integer(initialValues.get(VALUE).toString());
			else
				new_direct = new Integer(initialValues.get(VALUE).toString());
		}
		if(initialValues.containsKey(NEW_MENTIONS)) {
			if(initialValues.containsKey(ADD_VALUE))
				new_mentions += new Integer(initialValues.get(VALUE).toString());
			else
				new_mentions = new Integer(initialValues.get(VALUE).toString());
		}
		if(initialValues.containsKey(JUMP_TO_TWEET)) {
			jump_to_tweet = new Long(initialValues.get(VALUE).toString());
			Log.i("SettingsProvider","Remember TweetID: "+jump_to_tweet);
		}
		return uri;
	}


	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = new MyCursor(selection);
		return cursor;
		
	}

	@Override
	public void finalize(){
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		return 0;
	}

	private static class MyCursor extends AbstractCursor {
		long longValue;
		int intValue;
		String stringValue;

		public MyCursor(String s) {
			if(s.equals(NEW_MENTIONS)) {
				intValue = new_mentions; 
			}
			if(s.equals(NEW_TWEETS)) {
				intValue = new_tweets;
			}
			if(s.equals(NEW_DIRECT)) {
				intValue = new_direct;
			}
			if(s.equals(JUMP_TO_TWEET)) {
				longValue = jump_to_tweet;
			}
			if(s.equals(NEW_MENTIONS) || s.equals(NEW_TWEETS) || s.equals(NEW_DIRECT)) {
				stringValue = new Integer(intValue).toString(); 
			}
			if(s.equals(NEW_TEXT)) {
				stringValue = new_text;
			}
		}

		public int getColumnCount() {
			return 2;
		}

		public String[] getColumnNames() {
			return new String[] { "test", "test2" };
		}

		public int getCount() {
			return 1;
		}

		public double getDouble(int column) { 
			return 0;
		}

		public float getFloat(int column) {
			return 0;
		}

		public int getInt(int column) {
			return intValue;
		}

		public long getLong(int column) {

			return longValue;
		}

		public short getShort(int column) {

			return 0;
		}

		public String getString(int column) {
			return stringValue;
		}

		public boolean isNull(int column) {
			return false;
		}

		@Override
		public void close() {

		}
	}
}
