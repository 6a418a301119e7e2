/*
 * Stores service accounts as rows of the accounts table and mirrors them to a JSON backup file.
 * The cursor constructors and fromCursor turn rows into objects, all relying on the same 11-column
 * order. save writes an object back by inserting or updating, sets the default flag, and rewrites
 * the backup file. checkBackupFile restores accounts from that file, whose format is defined by
 * toJSONObject and the JSONObject constructor. The API URL is kept without its scheme, with
 * enableSSL recording https, and the remaining helpers derive service names and links from that
 * host.
 */
package com.velratra.android.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAccount implements BaseColumns {

    static final String TAG = "TwitterAccount";
    /**
     * Identity map from each requested column to itself; SQLiteQueryBuilder rejects projection
     * columns absent from it, so a new column needs an entry in the static block too.
     */
    private static HashMap<String, String> sTwitterAccountProjectionMap;
    private String username = "";
    private String password = "";
    /**
     * Host and path without a scheme, for example api.twitter.com/1; setApiUrl strips any scheme
     * and records https in enableSSL.
     */
    private String apiurl = TWITTER_API_ENDPOINT;
    private boolean enableSSL;
    private long user_id = -1;
    boolean defaultAccount;
    private boolean rememberme = true;
    /**
     * save stores this in the tweet_id column, and the cursor readers take it from index 10.
     */
    private boolean is_protected = false;
    private String oauth_token;
    private String oauth_secret;
    /**
     * Stays 0 until save inserts the row; once it is above zero, save updates that row instead.
     */
    private int account_id = 0;
    /**
     * Held only in memory: save and toJSONObject leave it out.
     */
    private transient SecretKeySpec secretKeySpec; 

	public static final String TWITTER_API_ENDPOINT = "api.twitter.com/1";
	
	public static final String BACKUP_FILE_PATH = "/data/data/com.braratra";
	public static final String BACKUP_FILENAME = "backup.dat";
	
    public TwitterAccount() {
        this.enableSSL = false;
        this.defaultAccount = false;
    }

    /**
     * Expects the 11 columns in the order this class's queries request them, with index 10 as
     * tweet_id; trims username and password, unlike fromCursor.
     */
    public TwitterAccount(Cursor c) {
        setAccount_id(c.getInt(0));
        username = c.getString(1).trim();
        password = c.getString(2).trim();
        apiurl = c.getString(3);
        enableSSL = c.getInt(4) > 0;
        user_id = c.getLong(5);
        defaultAccount = c.getInt(6) > 0;
        rememberme = c.getInt(7) > 0;
        oauth_token = c.getString(8);
        oauth_secret = c.getString(9);
        is_protected = c.getInt(10) > 0;
    }

    /**
     * query with an empty filter returns every row sorted by defaultaccount descending, so the
     * first row is the flagged default if there is one; with no rows the fields keep their initial
     * values.
     */
    public TwitterAccount(SQLiteDatabase db) {
        Cursor c = query(db, "");
        if (c.getCount() > 0) { // if there are entries..
            c.moveToFirst();
            fromCursor(c);
        }
        c.close();
    }

    /**
     * If no row has this id, the object stays blank with account_id 0.
     */
    public TwitterAccount(SQLiteDatabase db, int id) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("accounts");
        qb.setProjectionMap(sTwitterAccountProjectionMap);
        Cursor c = qb.query(db, new String[] { "id", "username", "password", "apiurl",
                "enablessl", "user_id", "defaultaccount", "rememberme", "oauth_token", "oauth_secret", "tweet_id" }, "id="+id,
                null, null, null, "");

        if (c.moveToFirst())
            fromCursor(c);
        c.close();
    }
    
    public TwitterAccount(String username, String password, String apiurl,
            boolean enableSSL,boolean defaultAccount,long user_id, String oauth_token, String oauth_secret,boolean is_protected) {
        this.username = username.trim();
        this.password = password.trim();
        this.apiurl = apiurl.trim();
        this.enableSSL = enableSSL;
        this.defaultAccount = defaultAccount;
        this.user_id = user_id;
        this.oauth_token = oauth_token;
        this.oauth_secret = oauth_secret;
        this.is_protected = is_protected;
    }

    public boolean isOAUTH(){
    	return oauth_token!=null && oauth_secret !=null && oauth_token.length()>0 && oauth_secret.length()>0;
    }
    
    /**
     * Restores accounts when the backup file exists and is readable. Entries come through the
     * JSONObject constructor with no account_id, so each save inserts a new row and rewrites the
     * backup. An I/O or JSON error stops the restore, and accounts saved before it stay.
     */
    public static void checkBackupFile(SQLiteDatabase db){
	    File backupfile = new File(BACKUP_FILE_PATH+"/"+BACKUP_FILENAME);
	    if(backupfile.exists() && backupfile.canRead()){
	    	// The buffer is sized from the file length; the loop reads until it is full or read
	    	// returns -1 at end of file.
	    	byte[] buffer = new byte[(int) backupfile.length()];
	    	try{
	    		FileInputStream in = new FileInputStream(BACKUP_FILE_PATH+"/"+BACKUP_FILENAME);
	    		int off = 0, n;
	    		while (off < buffer.length && (n = in.read(buffer, off, buffer.length - off)) > 0) off += n;
	    		in.close();
	    		// Decodes with the platform default charset, matching getBytes in backup2File.
	    		JSONArray arr = new JSONArray(new String(buffer));
	    		for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					TwitterAccount acc = new TwitterAccount(obj);
					acc.save(db);
					if(acc.isDefaultAccount()){
						acc.setDefaultAccount(db);
					}
				}
	    	}
	    	catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    }
    }


	/**
	 * Overwrites the backup with a JSON array of every account in toJSONObject's shape, creating
	 * the directory first if needed; errors go to the caller.
	 */
	public static void backup2File(SQLiteDatabase db) throws JSONException, IOException {
		File dir = new File(BACKUP_FILE_PATH);
		if(!dir.exists())dir.mkdirs();

		ArrayList<TwitterAccount> accounts = TwitterAccount.getAccounts(db);
		Iterator<TwitterAccount> it = accounts.iterator();
		FileOutputStream fout = new FileOutputStream(BACKUP_FILE_PATH+"/"+BACKUP_FILENAME);
		JSONArray arr = new JSONArray();
		while(it.hasNext()){
			arr.put(it.next().toJSONObject());
		}
		
		fout.write(arr.toString().getBytes());
		
		fout.flush();
		fout.close();
	}


	/**
	 * The first block needs user_id, username, password, apiurl, enableSSL and defaultAccount; a
	 * missing key stops it there, keeping the values already read. rememberme is optional and
	 * stays true when absent.
	 */
	public TwitterAccount(JSONObject obj) {
		try {
			user_id = obj.getLong("user_id");
			username = obj.getString("username").trim();
			password = obj.getString("password").trim();
			apiurl = obj.getString("apiurl").trim();
			enableSSL = obj.getBoolean("enableSSL");
			defaultAccount = obj.getBoolean("defaultAccount");
			rememberme = obj.optBoolean("rememberme", rememberme);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try{
			// org.json's put drops a key whose value is null, so an account saved without OAuth
			// has no token key: getString throws, the empty catch leaves both fields null, and the
			// secret is not read.
			if(obj.getString("oauth_token")!=null){
				oauth_token = obj.getString("oauth_token");
			}
			if(obj.getString("oauth_secret")!=null){
				oauth_secret = obj.getString("oauth_secret");
			}
		}catch(Exception e ){
		}
		try{
			// getString coerces a stored boolean to text, so this check passes whenever the key
			// exists.
			if(obj.getString("is_protected")!= null){
				is_protected = obj.getBoolean("is_protected");
			}
		}catch(Exception e ){
		}
	}


	/**
	 * account_id is not written, so a restored account gets a fresh row id.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("username", username);
			obj.put("password", password);
			obj.put("apiurl", apiurl);
			obj.put("enableSSL", enableSSL);
			obj.put("user_id", user_id);
			obj.put("defaultAccount", defaultAccount);
			obj.put("rememberme", rememberme);
			obj.put("oauth_token",oauth_token);
			obj.put("oauth_secret",oauth_secret);
			obj.put("is_protected",is_protected);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Returns every row as an account, or an empty list; no sort order is requested.
	 */
	public static ArrayList<TwitterAccount> getAccounts(SQLiteDatabase db) {
        ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>();
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("accounts");
        qb.setProjectionMap(sTwitterAccountProjectionMap);
        Cursor c = qb.query(db, new String[] { "id", "username", "password", "apiurl",
                "enablessl", "user_id", "defaultaccount", "rememberme", "oauth_token", "oauth_secret", "tweet_id" }, null,
                null, null, null, "");

        if(c.getCount()>0){
            c.moveToFirst();
            do{
                accounts.add(new TwitterAccount(c));
            }while(c.moveToNext());
        }
        c.close();
        return accounts;
    }

    /**
     * Sorting by defaultaccount descending puts a flagged row first. If no row is flagged, the
     * first row comes back flagged only in memory and the table is unchanged. An empty table
     * yields a blank account with account_id 0.
     */
    public static TwitterAccount getDefaultAccount(SQLiteDatabase db) {
		TwitterAccount account = new TwitterAccount();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("accounts");
        qb.setProjectionMap(sTwitterAccountProjectionMap);
        Cursor c = qb.query(db, new String[] { "id", "username", "password", "apiurl",
                "enablessl", "user_id", "defaultaccount", "rememberme", "oauth_token", "oauth_secret", "tweet_id" }, null,
                null, null, null, "defaultaccount desc");

        if(c.getCount()>0){
            c.moveToFirst();
            account = new TwitterAccount(c);
            if(!account.isDefaultAccount()){
            	account.setDefaultAccount(true);
            }
        }
        c.close();
        return account;
    }
	
	/**
	 * Picks the first account whose URL contains twitter.com, otherwise falls back to
	 * getDefaultAccount.
	 */
	public static TwitterAccount getDefaultTwitterAccount(SQLiteDatabase db) {
		ArrayList<TwitterAccount> accounts = TwitterAccount.getAccounts(db);
		Iterator<TwitterAccount> it = accounts.iterator();
		while (it.hasNext()) {
			TwitterAccount account = it.next();
			if(account.isTwitter()) return account;
		}
		
		return TwitterAccount.getDefaultAccount(db);
	}

    public static Cursor getAccountsCursor(SQLiteDatabase db) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("accounts");
        qb.setProjectionMap(sTwitterAccountProjectionMap);
        Cursor c = qb.query(db, new String[] { "id", "username", "password", "apiurl",
                "enablessl", "user_id", "defaultaccount", "rememberme", "oauth_token", "oauth_secret", "tweet_id" }, null,
                null, null, null, "");

        return c;
    }

	/**
	 * Both values need at least two characters; a one-letter username returns false.
	 */
	public boolean has_credentials() {
		if (this.username.length() <= 1 || this.password.length() <= 1)
			return false;
		return true;

	}    
    
    public boolean isNotTwitter(){
    	return !apiurl.contains("twitter.com");
    }

    public boolean isTwitter(){
    	return apiurl.contains("twitter.com");
    }

    public boolean isWozai(){
    	return apiurl.contains("wozai");
    }
    
	public String getProfileLink(String username) {
		Uri uri = Uri.parse("http://" + apiurl);
		String profile_link = null;
		if(uri.getHost().contains("wozai.cc")){
			profile_link = "http://m.wozai.cc/"+username;
		}else if(uri.getHost().contains("twitter")){
			profile_link = "http://mobile.twitter.com/"+username;
		}else{
			profile_link = "http://"+uri.getHost()+"/"+username;
		}
		return profile_link;
	}

	/**
	 * For other hosts the first letter is capitalised, so example.org/api gives Example.org. Any
	 * exception, such as a URL with no host, leaves Unknown.
	 */
	public String serviceName() {
		String servicename = "Unknown";
		try{
			Uri uri = Uri.parse("http://" + apiurl);
			if(uri.getHost().contains("wozai.cc")){
				servicename = "Wozai";
			}else if(uri.getHost().contains("twitter.com")){
				servicename = "Twitter";
			}else{
				servicename = uri.getHost().substring(0,1).toUpperCase()+uri.getHost().substring(1);
			}
		}catch(Exception e){
		}
		return servicename;
	}

	public boolean has_default_account(SQLiteDatabase db){
        Cursor c = query(db,"defaultaccount=1");
        boolean hasDefault = c.getCount()>0;
        c.close();
        return hasDefault; 
	}
	
	/**
	 * Uses the same column order as the cursor constructor, but does not trim.
	 */
	private void fromCursor(Cursor c) {
		account_id = c.getInt(0);
		username = c.getString(1);
		password = c.getString(2);
		apiurl = c.getString(3);
		enableSSL = c.getInt(4) > 0;
		user_id = c.getLong(5);
		defaultAccount = c.getInt(6) > 0;
		rememberme = c.getInt(7) > 0;
		oauth_token = c.getString(8);
		oauth_secret = c.getString(9);
		is_protected = c.getInt(10)> 0;
	}

	/**
	 * The filter applies only when longer than one character, so null and empty select all rows.
	 * Its text goes into the SQL as is. Rows come back default first, and the caller closes the
	 * cursor.
	 */
	public Cursor query(SQLiteDatabase db,String where) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("accounts");
		qb.setProjectionMap(sTwitterAccountProjectionMap);
		if (where!=null && where.length()>1) {
			qb.appendWhere(where);
		}
		Cursor c = qb.query(db, new String[] { "id", "username", "password",
				"apiurl", "enablessl", "user_id", "defaultaccount",
				"rememberme", "oauth_token", "oauth_secret", "tweet_id" }, null, null, null, null,
				"defaultaccount desc");
        return c;
	}

    public void save(SQLiteDatabase db){
    	ContentValues values = new ContentValues();
    	// Only a URL that still carries its scheme triggers this, since setApiUrl stores URLs
    	// without one.
    	if(this.apiurl!= null && this.apiurl.startsWith("https://")){
    		this.enableSSL = true;
    	}
    	values.put("username", username);
    	values.put("password", password);
    	values.put("apiurl", apiurl);
    	values.put("enablessl", enableSSL);
    	values.put("user_id", user_id);
    	values.put("rememberme", rememberme);
    	values.put("oauth_token", oauth_token);
    	values.put("oauth_secret", oauth_secret);
    	values.put("tweet_id", is_protected);
    	// If no row is flagged yet, this row is stored as default whatever its own flag, so the
    	// first account saved becomes the default.
    	if (!this.has_default_account(db)){
    		values.put("defaultaccount", true);
    	}else{
    		values.put("defaultaccount", defaultAccount);
    	}
    	
    	if(this.getAccount_id() > 0){
	        if(db.update("accounts", values,"id="+this.getAccount_id(), null) == 0){
	        }
    	}else{
            // insertOrThrow throws on failure; keeping the new id makes later saves update this
            // row.
            this.setAccount_id(db.insertOrThrow("accounts", null, values));
    	}
    	
    	// Clears the flag on every row, then sets it on this one.
    	if(this.defaultAccount){
    		this.setDefaultAccount(db);
    	}
    	try {
			TwitterAccount.backup2File(db);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Removes this account's cached messages and direct messages, then its row, then rewrites the
     * backup without it.
     */
    public void delete(SQLiteDatabase db) {
    	cleanupAllData(db);
    	db.delete("accounts", "id="+this.getAccount_id(), null);
    	TwitterAccount.getDefaultAccount(db);
    	try {
			TwitterAccount.backup2File(db);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Failures are only logged, so the account row is still deleted afterwards.
     */
    public void cleanupAllData(SQLiteDatabase db) {
        try{
	    	db.delete("messages","account="+getAccount_id(),null);
	    	db.delete("dmmessages","account="+getAccount_id(),null);
        }catch(Exception e){
        	Log.i(TAG, "Exception while cleaning cached tweet/messages: "+e.toString());
        	e.printStackTrace();
        }	
    }
    
    
	public String getUsername() {
		return username;
	}

	public void setOAUTHCredentials(String oauth_token,String oauth_secret) {
		this.oauth_token = oauth_token;
		this.oauth_secret = oauth_secret;
	}
	
	public void setOAUTHToken(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public void setOAUTHSecret(String oauth_secret) {
		this.oauth_secret = oauth_secret;

	}

	public String getPassword() {
		return password;
	}

	public String getApiUrl() {
		return apiurl;
	}

	public void setUsername(String username) {
		this.username = username.trim();
	}
	
	public String getOAUTHToken() {
		return oauth_token;
	}

	public String getOAUTHSecret() {
		return oauth_secret;
	}

	public void setPassword(String password) {
		this.password = password.trim();
	}

	public void setApiUrl(String apiurl) {
		if(apiurl.startsWith("http")){
	        Uri uri = Uri.parse(apiurl);
			this.apiurl = uri.getHost()+(uri.getPath()==null ? "" : uri.getPath());
			this.enableSSL = uri.getScheme().equals("https");
		}else{
			this.apiurl = apiurl.trim();
		}
	}

	/**
	 * The account must already be saved, so that account_id names its row.
	 */
	public void setDefaultAccount(SQLiteDatabase db) {
		db.execSQL("update accounts set defaultaccount=0;");
		db.execSQL("update accounts set defaultaccount=1 where id="+this.getAccount_id()+";");		
	}

	/**
	 * Concatenates the four connection settings, so a change to any of them changes the result.
	 */
	public String getSettingsSignature(){
		return username+password+apiurl+enableSSL;
	}


	public boolean isEnableSSL() {
		return enableSSL;
	}

	public void setEnableSSL(boolean enableSSL) {
		this.enableSSL = enableSSL;
	}

	public long getUser_id() {
		return user_id;
	}

	public long setUser_id(long user_id) {
		this.user_id = user_id;
		return user_id;
	}

	public void setAccount_id(long account_id) {
		this.account_id = (int) account_id;
	}

	public int getAccount_id() {
		return account_id;
	}

	public boolean isDefaultAccount() {
		return this.defaultAccount;
	}


	public void setDefaultAccount(boolean defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	public String toString() {
		if(this.serviceName().contains("Twitter")){
			return "@"+this.getUsername();
		}else{
			return this.getUsername()+"@"+this.serviceName();
		}
	}

	public void setRememberMe(boolean b) {
		rememberme = b;
	}

	public boolean isRememberMe() {
		return rememberme;
	}

	public boolean isProtected() {
		return is_protected;
	}


	public void setSecretKeySpec(SecretKeySpec aes) {
		this.secretKeySpec = aes;
		
	}

	public SecretKeySpec getSecretKeySpec() {
		return this.secretKeySpec;
	}
	
	static {
        // Filled once when the class loads, before any query uses it.
        sTwitterAccountProjectionMap = new HashMap<String, String>();
        sTwitterAccountProjectionMap.put("id", "id");
        sTwitterAccountProjectionMap.put("username", "username");
        sTwitterAccountProjectionMap.put("password", "password");
        sTwitterAccountProjectionMap.put("apiurl", "apiurl");
        sTwitterAccountProjectionMap.put("defaultaccount", "defaultaccount");
        sTwitterAccountProjectionMap.put("enablessl", "enablessl");
        sTwitterAccountProjectionMap.put("user_id", "user_id");
        sTwitterAccountProjectionMap.put("rememberme", "rememberme");
        sTwitterAccountProjectionMap.put("oauth_token", "oauth_token");
        sTwitterAccountProjectionMap.put("oauth_secret", "oauth_secret");
        sTwitterAccountProjectionMap.put("oauth_secret", "oauth_secret");
        sTwitterAccountProjectionMap.put("tweet_id", "tweet_id");
    }
	
}
