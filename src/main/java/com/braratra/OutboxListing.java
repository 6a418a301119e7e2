/*
 * Lists messages waiting in the local outbox and lets the user send or discard them. The rows live
 * in the tweets field. updateAccountListing refills it from the cached API's database listing and
 * notifies OutboxListAdapter, and it runs on create, start and resume. Tapping a row opens
 * DirectMessageDialog with that row's outbox id, and its delete button removes the item on a
 * worker thread. The options menu can force sending or delete everything. That work runs off the
 * UI thread and posts its UI updates back through mHandler.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterException;
import com.braratra.misc.OutboxItem;
import com.braratra.ui.AccountSpinner;

import java.util.ArrayList;

public class OutboxListing extends TwidroidActivity {
	
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final static int MENU_FORCE_SENDING = 2;
	private final static int MENU_DELETE_ALL = 3;
	
	OutboxListAdapter listAdapter;
	protected LayoutInflater mInflater;
	/**
	 * Rows shown by the adapter. updateAccountListing replaces this list rather than appending to
	 * it, so the adapter reads the field on every call instead of keeping its own reference.
	 */
	ArrayList<OutboxItem> tweets = new ArrayList<OutboxItem>();
	
	static final String TAG = "TwidroydOutbox";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
        // Reuses the followers layout. This screen only changes the title and empty text and hides
        // the account spinner.
        setContentView(R.layout.main_followers);
        
        TextView title_text = (TextView) findViewById(R.id.title_text);
        
        TextView empty_list = (TextView)findViewById(R.id.empty);
        empty_list.setText(R.string.info_no_pending_requests);
        
        // With an inverted background, the list's parent gets the black drawable and the
        // empty-list text turns opaque white (0xFFFFFFFF is alpha FF with RGB FFFFFF).
        if(prefs.isInvertBackground()){
			((FrameLayout)getListView().getParent()).setBackgroundResource(R.drawable.black);
			empty_list.setTextColor(0xFFFFFFFF);
		}
        
        
        // The empty view replaces the list whenever the adapter count is zero, which is when the
        // outbox listing has no rows.
        getListView().setEmptyView(empty_list);
        
        title_text.setText(getText(R.string.menu_outboxlisting));
        assignDockLayouts(-1);

        disableShake = true;

        // The adapter must exist before updateAccountListing runs, because that method calls
        // notifyDataSetChanged on it.
        listAdapter = new OutboxListAdapter(this);
        updateAccountListing();

        accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
        accountSpinner.setVisibility(View.GONE);
     

        setListAdapter(listAdapter); 
        
        // The id passed to onItemClick comes from OutboxListAdapter.getItemId, which is the
        // OutboxItem's own id and not its list position. The dialog deletes by that id.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {         	    	
				DirectMessageDialog dialog = new DirectMessageDialog(OutboxListing.this,id);
				dialog.show();
			}
        });
        
        
		// getView relies on mInflater. It is set before onCreate returns, ahead of the first
		// layout pass that builds rows.
		mInflater = LayoutInflater.from(this);
		

	    // Binds the inherited progress fields to this layout's widgets.
	    actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
	    activityText = (TextView) findViewById(R.id.progresstext);
	}   
	
	public void updateAccountListing(){
		// Replaces the list with a fresh database read of the outbox. The notify then makes the
		// ListView query getCount and getView again against the new list.
		tweets = getCachedApi().DBgetOutboxListing();	  
		listAdapter.notifyDataSetChanged();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAccountListing();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateAccountListing();
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		    	        
		menu.add(Menu.NONE,MENU_FORCE_SENDING,1, getText(R.string.menu_force_sending)  )
        .setIcon(android.R.drawable.ic_menu_send); 
		menu.add(Menu.NONE,MENU_DELETE_ALL,1, getText(R.string.menu_delete_all)  )
        .setIcon(R.drawable.icon_trash);

		return true;	
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not matched here go to the superclass call at the end, which also runs after both
        // handled cases.
        switch (item.getItemId()) {  
           
    	case MENU_DELETE_ALL: 
	        // Deletes every outbox row through the cached API, then reloads so the list and the
	        // empty view show the cleared outbox.
	        getCachedApi().cleanUpOutbox();
	        updateAccountListing(); 
	        break;
            
        case MENU_FORCE_SENDING: 
            String msg = getText(R.string.info_sending).toString();
            // The loading dialog opened here is closed by the runnable posted after process_outbox
            // returns normally.
            showLoadingDialog(msg);       	 
            new Thread(new Runnable(){			
                public void run() {	
                    Looper.prepare(); // required for thread
                    
                    try{
                   	
                    	// A false result from process_outbox is reported as a connection-failure
                    	// toast. The list refresh below is posted either way, so whatever is left
                    	// in the outbox is shown.
                    	if (getCachedApi().process_outbox(OutboxListing.this) == false ){
                    			
                    			// Toasts are shown on the UI thread through mHandler, and any
                    			// exception while showing one is ignored.
                    			mHandler.post(new Runnable(){       	
                    				public void run(){
                    					try {
                    						Toast.makeText(OutboxListing.this,getText(R.string.alert_connection_failed_sentence), Toast.LENGTH_LONG).show();
                    					} catch (Exception e) {}
                    				}
                    				
                    			});
                    		}
                    	// Posted after the failure toast, so on the UI thread the toast comes
                    	// first and then the refresh and the closing of the loading dialog.
                    	mHandler.post(new Runnable(){       	
            				public void run(){
            					try {
            						updateAccountListing();
            				 	    hideLoadingDialog();
            					} catch (Exception e) {}
            				}
            				
            			});
                    }
                    catch(TwitterException te){ 	
                    	te.printStackTrace();
                		// A TwitterException skips both posts above and goes to the inherited
                		// handler with argument 1.
                		handleTwitterException_is_recoverable(te,1);
                    }
                    
                }
            }).start();
            
        }
        // Returns the superclass result even for the two handled ids.
        return super.onOptionsItemSelected(item);
    }

	@Override
	void updateTweets() {
		
	}
	
	
	/**
	 * Id 1 is the dialog that DirectMessageDialog requests when starting its delete thread throws,
	 * and its OK button closes the whole outbox screen. All other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	 
	    switch(id) {
	    case 1:
	        dialog  = new AlertDialog.Builder(this)
	                    .setIcon(R.drawable.alert_dialog_icon)
	                    .setMessage("Connection failed")
	                    .setTitle("Twidroyd")
	                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	// user clicked ok
	                        	OutboxListing.this.finish();
	                        }                       
	                    })
	 
	                   .create();
	                   break;

	    default:
	        dialog = super.onCreateDialog(id);
	    }
	 
	 
	    return dialog;
	}
	
	
	@Override
	protected void toggleTweetbox() {
	        // setReply already finishes this activity, so the finish call that follows repeats it.
	        setReply();
	        finish();
	}
	
	@Override
	public void setReply(){
	    // Opens the main client screen and closes the outbox, so Back does not return here.
	    Intent tweet = new Intent(this, TwidroidClient.class);
	    startActivity(tweet);
	    finish();
	}
	
    /**
     * Holds view references for one row. getView builds a new holder for every row and fills all
     * fields except retweet.
     */
    static class ViewHolder {
    	
		View seperator;	
		ImageView icon;
		ImageView dot;
		ImageView retweet;
		TextView text;	
		TextView sender;
		TextView source;
    }
	
	/**
	 * Reads straight from the outer tweets field. getItemId exposes each OutboxItem's id so that
	 * clicks can address the stored row.
	 */
	private class OutboxListAdapter extends BaseAdapter {
		
		/**
		 * Set by each getView call to the row being built, and only meaningful during that call.
		 */
		OutboxItem currentItem;     
		protected ViewHolder holder;

	    public OutboxListAdapter(Context context) {
	        super();
	    }
	    @Override
	    public int getCount() {
	          return tweets.size();
	    }
	    @Override
	    public Object getItem(int position) {
	          return tweets.get(position);
	    }
	    @Override
	    public long getItemId(int position) {
	          return tweets.get(position).id;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        	
		    		// A fresh row view is inflated on every call, and convertView is not reused.
		    		View bind = mInflater.inflate(R.layout.list_item_tweet_textonly, null);
	                
		    		currentItem = (OutboxItem) getItem(position);
		    		holder = new ViewHolder();
	        		holder.text = (TextView) bind.findViewById(R.id.text);
	        		holder.seperator = (View) bind.findViewById(R.id.sep);
	        		
	        		// The font size from preferences is applied in density-independent pixels, so
	        		// 14 gives 14dp on any screen density.
	        		holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());	
	        		if(prefs.isInvertBackground()){
		    			holder.text.setTextColor(0xFFFFFFFF);
		    		}
	    			
	    			holder.icon = (ImageView)bind.findViewById(R.id.icon);
	               	holder.sender = (TextView)bind.findViewById(R.id.sender);
	               	holder.source = (TextView)bind.findViewById(R.id.source);
	               	holder.dot = (ImageView)bind.findViewById(R.id.dot); 
	               	
	               	TwitterAccount account;
	               	
	               	// The sender line shows the username of the account that queued the message,
	               	// looked up by its account_id.
	               	account = getCachedApi().getAccountsByAccountId(currentItem.account_id);
               	    
               	holder.sender.setText(account.getUsername());
               	// message type 1 = direct message, 0 = tweet, anything else = reply
               	holder.source.setText("• "+ (currentItem.messagetype == 1? "Directmessage to "+currentItem.recipient : 
               			(currentItem.messagetype == 0?"Tweet":"Reply")));
           
	               	holder.text.setText(currentItem.message);
	                       	
	            return bind;	          
	    }
	    
	 }
	
	 /**
	  * Options dialog for one outbox entry, keyed by the id passed from the list click. Its layout
	  * provides the delete button.
	  */
	 public class DirectMessageDialog extends Dialog {
		 Context ctx;
		 long id;
		 
		 public DirectMessageDialog(Context context,long refid){
			 super(context);
			 ctx = context;
			 id = refid;
		 }
		 /**
		  * The button is looked up in onStart because the content view is set in onCreate, which
		  * runs first.
		  */
		 @Override
		 public void onStart(){
			 
			 
			    Button buttonDelete = (Button) findViewById(R.id.buttonDelete); 
			    buttonDelete.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	
			        	// The spinner and progress text are set on the UI thread before the worker
			        	// starts.
			        	showSpinner(true);
			        	setProgressAndMessage(0, getText(R.string.info_deleting));
			        	
			        	try{
			        		new Thread(new Runnable(){
				        		   			
			        			public void run(){
			        				try{				        	
						        		// Deletes by outbox id on the worker thread. On success,
						        		// the UI thread shows a toast, reloads the list and stops
						        		// the spinner.
						        		capi.deleteOutboxMessage(id);
						        		mHandler.post(new Runnable(){       	
				        					public void run() {
				        						Toast.makeText(OutboxListing.this,getText(R.string.info_message_deleted), Toast.LENGTH_LONG).show();
				        						updateAccountListing();
				        						showSpinner(false);
				        					}
				        				});
				        		}
			        			catch (Exception e){
			        				// A failure during deletion only stops the spinner. The row
			        				// stays and no message is shown.
			        				mHandler.post(new Runnable(){       	
			        					public void run() {
			        						showSpinner(false);
			        					}
			        				});
			        			}
			        			}
			        		}).start();
			        		
			        	}
			        	catch(Exception e){
			        		// Reached only if creating or starting the thread throws. Errors in
			        		// the deletion itself are handled by the inner catch.
			        		mHandler.post(new Runnable(){
			                    public void run() {
			                        myShowDialog(1);
			                    }
			                });
			        	}			        		
			        	// The dialog closes as soon as the worker is started, without waiting for
			        	// the deletion to finish.
			        	DirectMessageDialog.this.dismiss(); 
			        }
			    });
		 }
		 
	        @Override
	        public void onCreate(Bundle savedInstanceState) {
	            super.onCreate(savedInstanceState);
	            setContentView(R.layout.dialog_outbox);
	            
	            setTitle(getText(R.string.dialogtitle_outbox_options));
	        }

	 }
}
