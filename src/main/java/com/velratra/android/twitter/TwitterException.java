/*
 * Unchecked exception for service calls that carries an integer reason code taken from the
 * constants below. Only the message-and-code constructor sets the code, and it logs the not-found
 * and parser cases as it does. The other constructors leave the code at OTHER.
 */
package com.velratra.android.twitter;

import android.util.Log;

public class TwitterException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	int reason = OTHER;
	int twitter_server_timestamp = 0;
	public static final int OTHER = 0;
	public static final int CONNECTION_FAILED = 1;
	public static final int RATE_LIMIT = 2;
	public static final int NOT_FOUND = 3;
	public static final int PARSER_ERROR = 4;
	public static final int USER_NOT_FOUND_ERROR = 5;
	public static final int NO_VIEW_PERMISSION = 6;
	public static final int NO_AVAILABLE_SERVER = 7;
	public static final int RETWEET_ALREADY_SENT = 8;
	public static final int OVER_CAPACITY = 9;
	public static final int CANT_RETWEET_PROTECTED = 10;
	public static final int STATUS_IS_DUPLICATE = 11;
	public static final int TIME_NOT_ACCURATE = 12;
	public static final int AUTHENTICATION_FAILED = 13;
	public static final int DM_NOT_FOLLOWING = 14;
		
	public TwitterException(String msg) {
        super(msg);
    }

    public TwitterException(Exception cause) {
        super(cause);
    }

	/**
	 * Returns only the message, without the class name; for the cause constructor that message is
	 * the cause's toString.
	 */
	public String toString(){
		return getMessage();
	}

    /**
     * Any int is stored as given, without checking it against the constants.
     */
    public TwitterException(String msg, int i) {
    	super(msg);
        if(i == 3){
        	Log.i("ExceptionLogger", "404 + not found exception");
        }
        if(i ==4){
        	String error = "Parser Error" + msg;
        	Log.i("ExceptionLogger",error);
        }
        reason = i;
    }

	public int getReason() {
		return reason;
	}
}
