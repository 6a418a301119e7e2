/*
 * Pages the members of one Twitter list into the user list inherited from FollowersAdapter,
 * passing the list's owner to the base constructor. fillBuffer sets isFillBuffer before starting a
 * background thread, so calls made while that flag is true start no new fetch. The page index is
 * the number of users already loaded divided by 100. A failure sets hasMoreUsers to false and
 * shows dialog 1 through mHandler; afterwards notifyDataSetChanged is posted to mHandler.
 */
package com.braratra.adapter;

import android.os.Handler;
import android.util.Log;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;

import java.util.List;

public class ListMembersAdapter extends FollowersAdapter { 
    protected static final String TAG = "ListMembersAdapter";
    
    /**
     * The list whose members are fetched; every fetch pages through this same list.
     */
    TwitterApiWrapper.TwitterList current_list;
    boolean isFillBuffer = false;
    
    public ListMembersAdapter(TwidroidActivity ctx, Handler handler, 
            int fontSize, TwitterApiWrapper api, TwitterApiWrapper.TwitterList list, boolean invertColors) {
        super(ctx, handler, fontSize, api, list.getListowner(), invertColors);
        
        current_list = list;
    }
    
    public void fillBuffer()  {
        
        if(isFillBuffer == false) {
            Log.i("ListMembersAdapter","++++>>::Fillbuffer");
            isFillBuffer = true;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Integer division picks the next page: with 250 users loaded, 250/100 = 2
                        // is requested.
                        List<TwitterApiWrapper.User> newusers = api.getListMembers(current_list, (users.size()/100));
                        // Appended on the handler's thread; only a full page of 100 means more
                        // users may follow.
                        addThreadedList(newusers);
                    } catch (Exception e) {
                        // A failed fetch stops further paging and shows the connection-failed
                        // message.
                        Log.i(TAG, e.toString());
                        hasMoreUsers = false;
                        ctx.setPopUpMessage(ctx.getText(R.string.alert_connection_failed).toString());
                        mHandler.post(new Runnable() {
                            public void run() {
                                ctx.myShowDialog(1);
                            }
                        });
                    } finally {
                        clearFillBufferLater();
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            thread.start();
        }
    }
}
