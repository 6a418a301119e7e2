package com.velratra.android.twitter;

import java.util.ArrayList;

import com.velratra.android.twitter.TwitterApiWrapper.TwitterList;

public class TwitterListArray extends ArrayList<TwitterList> implements	AccountSelectionInterface 
{
	private static final long serialVersionUID = 1L;
	static final String TAG = "TwitterListArray";

	/** Retrieves list by its uri.
	 * 
	 * @param listuri searched uri
	 * @return corresponding list or null if not found
	 */
	public TwitterList getByUri(String listuri)
	{
		
		for(TwitterList list : this)
		{
			// Returns the first match in iteration order; a null listuri matches no entry.
			if(list.getUri().equals(listuri))
			{
				return list;
			}
		}
		
		return null;
	}
	

	@Override
	public boolean is_active(TwitterAccount account, TwitterList current_list) 
	{		
		for(TwitterList list : this)
		{
			// True only when an equal list is stored and it belongs to this account's id.
			if(account.getAccount_id() == list.getAccount() &&
			   list.equals(current_list))
			{
				return true;
			}			
		}
		return false;
	}
}
