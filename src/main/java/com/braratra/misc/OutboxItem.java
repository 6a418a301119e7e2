/*
 * Data holder for an outgoing message: id, message type, account, text, coordinates, place id and
 * recipient. The constructor's errormessage argument is what fills recipient.
 */
package com.braratra.misc;

public class OutboxItem {

	public long id;
	public int messagetype;
	public int account_id;
	public String message;
	public float latitude;
	public float longitude;
	public long place_id;
	public String recipient;

	
	public OutboxItem(long id, int messagetype, int account_id, String message, float latitude, float longitude, String errormessage, long place_id) {
		this.id=id;
		this.messagetype=messagetype;
		this.account_id=account_id;
		this.message=message;
		this.latitude=latitude;
		this.longitude=longitude;
		this.recipient=errormessage;
		this.place_id=place_id;
	}

}
