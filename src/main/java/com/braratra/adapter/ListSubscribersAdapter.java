/*
 * Pages the subscribers of one Twitter list, reusing ListMembersAdapter's setup but fetching with
 * api.listSubscribers. It declares its own isFillBuffer field, which hides the parent's, so this
 * fillBuffer checks and sets only this class's flag. The fetch runs on a background thread. A
 * failure ends paging through hasMoreUsers and shows dialog 1 through mHandler, and a
 * notifyDataSetChanged is then posted to mHandler.
 */
package com.braratra.adapter;

import android.os.Handler;
import android.util.Log;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;

import java.util.List;

public class ListSubscribersAdapter extends ListMembersAdapter {
    protected static final String TAG = "ListSubscribersAdapter";
    
    boolean isFillBuffer = false;
    
    public ListSubscribersAdapter(TwidroidActivity ctx, Handler handler, int fontSize, TwitterApiWrapper api, TwitterApiWrapper.TwitterList list,  boolean invertcolors) {
        super(ctx, handler, fontSize, api, list, invertcolors);
    }
    
    public void fillBuffer()  {
        
        if(isFillBuffer == false) {
            isFillBuffer = true;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {                       
                        // The page number is users.size()/100. With 100 users loaded, page 1 is
                        // requested; with 99, page 0 is requested again.
                        List<TwitterApiWrapper.User> newusers = api.listSubscribers(current_list, (users.size()/100));
                        // Appended on the handler's thread; a page with fewer than 100 users ends
                        // paging.
                        addThreadedList(newusers);
                    } catch (Exception e) {
                        Log.i(TAG, e.toString());
                        // Setting hasMoreUsers to false stops further paging after an error. The
                        // dialog must be shown from the handler's thread, not from this worker
                        // thread.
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
