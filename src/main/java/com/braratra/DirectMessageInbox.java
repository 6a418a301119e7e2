/*
 * Shows one direct-message conversation, picked by the other party's user id, and lets the user
 * reply to it, refresh it or delete it. Intent extras (message_id, twidroid.account_id,
 * twidroid.sender_name, twidroid.sender_id) are read on create, on each new intent and on resume.
 * They set the recipient name, the conversation user id and the active account. The thread is then
 * read from the local database, and the account spinner switches to the own account that sent a
 * message in it. Network refreshes and deletions run on new threads and return to the UI through
 * mHandler; the isUpdating flag guards refreshes.
 */
package com.braratra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.MessageAdapter;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;
import com.braratra.ui.MyImageButton;

import java.util.Iterator;

/**
 * Conversation screen built on the threads overview; the other party's id is held in ipc_user_id,
 * and tweetlists holds that thread's messages.
 */
public class DirectMessageInbox extends DirectMessagesThreads {
	/**
	 * Option-menu ids matched in onOptionsItemSelected.
	 */
	private static final int DELETE_ALL_DM = 11;
	private static final int NEW_TWEET_MENU_ID = 41;
	/**
	 * List position read when the delayed selection runnables run, not when they are posted.
	 */
	int selectable_item = 0;
	/**
	 * Set to 51 and 61 in the constructor, while onOptionsItemSelected matches the literals 51 and
	 * 61, so both places must keep the same values.
	 */
	private final int SHOW_DIRECT_SENT;
	private final int REFRESH_MENU_ID;
	
	public DirectMessageInbox () {
		SHOW_DIRECT_SENT = 51;
		REFRESH_MENU_ID = 61;
		// Starting value of the deletion counter; deleteAllDirectMessages resets it to 1 before
		// each run.
		dm_no = 1;
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place during the superclass setup.
		dismiss_onscreen_controls = true;
		super.onCreate(savedInstanceState);
		getCachedApi();
		// With false, a message id that is not cached starts a network refresh instead of leaving
		// for the threads overview.
		handleDeepLinking(getIntent(), false);
    }
	
	@Override
	public void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		// Stores the new intent so later getIntent() calls in showTweets and the one-argument
		// handleDeepLinking see its extras.
		setIntent(intent);
		getCachedApi();
		handleDeepLinking(intent, false);
	}

	/**
	 * The extras are applied in a fixed order, so later keys override earlier ones: with both
	 * message_id and twidroid.sender_id present, the sender id replaces the user id taken from the
	 * cached message.
	 */
	private void handleDeepLinking(Intent intent, boolean exit_on_error) {
		Log.i(TAG, "Handle Deep Linking");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey("message_id")) {
					long message_id = extras.getLong("message_id");
					Log.i(TAG, "Message ID recevied: " + message_id);
					// The loading dialog is hidden at the end of this block on both branches; on a
					// miss updateTweets keeps its own spinner.
					showLoadingDialog(getText(R.string.info_loading).toString());
					TwitterApiWrapper.DirectMessage message = this.getCachedApi().getDirectMessage(message_id);                                       
					// On a miss with exit_on_error false, updateTweets refreshes and then calls
					// handleDeepLinking(true), so a second miss opens the threads overview.
					if (message == null) {
						if (exit_on_error) {					
							Intent dmRecentIntent = new Intent(this, DirectMessagesThreads.class);
							startActivity(dmRecentIntent);
						} else {	
							updateTweets();
							Log.i(TAG, "Message not found!!!!!! -> Fallback to overview page (Threads)"); 
						}
					} else {
						this.setIPCUsername(message.getDisplayUsername());
						this.textRecipient.setText(message.getDisplayUsername());
						this.setIpc_user_id(message.getFilterUserId()); 
						// The message carries an account id, but setAccountById takes the
						// account's order id, so the id is converted first.
						getCachedApi().setAccountById(getCachedApi().getAccountOrderIdFromAccountId(message.account_id));
					}	
					this.hideLoadingDialog();
			}
			if (extras.containsKey("twidroid.account_id")) {
				this.getCachedApi().setAccountById(getCachedApi().getAccountOrderIdFromAccountId(extras.getInt("twidroid.account_id")));
			}
			if (extras.containsKey("twidroid.sender_name")) {
				this.setIPCUsername(extras.getString("twidroid.sender_name"));		
				this.textRecipient.setText(extras.getString("twidroid.sender_name"));	
			}
			if (extras.containsKey("twidroid.sender_id")) {
				this.setIpc_user_id(extras.getLong("twidroid.sender_id"));
			}
		}
		showDeepLinkedTweets();
	}
	
	/**
	 * Reloads the thread from the database. The first message not sent by the other party must
	 * come from one of the user's own accounts, so the spinner switches to that sender; if every
	 * message came from the other party, the spinner stays as it was.
	 */
	public void showDeepLinkedTweets() {
		tweetlists = capi.DBgetDirectMessagesThread(getIpc_user_id());
		showSpinner(false);
		// Select the own account that took part in this thread
		for (int t=0; t<tweetlists.size();t++) {
			TwitterApiWrapper.DirectMessage m = (TwitterApiWrapper.DirectMessage)tweetlists.get(t);
			if (m.sender_id != getIpc_user_id()) {
				accountSpinner.setAccountByUserId(m.sender_id);
				break;
			}
		}
		for (int t=0; t<tweetlists.size();t++) {
			TwitterApiWrapper.DirectMessage m = (TwitterApiWrapper.DirectMessage)tweetlists.get(t);
		}
		
		
	}
	
	@Override
	public void layoutAssignments() {
		
		// TAG is assigned here, so log lines written before this point use the inherited value.
		TAG = "DirectMessageInbox";

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_directmessages);

        version_view = (TextView) findViewById(R.id.charsleft);
                
        actvitySpinner = ((ProgressBar)this.findViewById(R.id.activityspinner));
        activityText = ((TextView)this.findViewById(R.id.progresstext));
        accountSpinner = (AccountSpinner) this.findViewById(R.id.account_spinner);
                        
        this.getListView().setEmptyView(findViewById(R.id.empty));
        this.getListView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// D-pad centre opens dialog 31 for the selected row; the dialog is posted so it
				// shows after key handling ends, and false leaves the event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					DirectMessageInbox.this.setCurrentMessage(DirectMessageInbox.this.getListView().getAdapter().getItemId(DirectMessageInbox.this.getListView().getSelectedItemPosition()));
					if (currentMessage != null) {
						mHandler.post( new Runnable() {
						    public void run() {
						        myShowDialog(31);
						    }
						});
					}
				}
				return false;
			}
        	
        });
        
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// The row's adapter item id picks the current message; the dialog opens only if
				// that id resolved to a message.
				DirectMessageInbox.this.setCurrentMessage((int) DirectMessageInbox.this.getListView().getAdapter().getItemId(position));
				if (currentMessage != null) {
					mHandler.post( new Runnable() {
					    public void run() {
					        myShowDialog(31);
					    }
					});
				}
			}
        });
        
        this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
					int position, long id) {
				DirectMessageInbox.this.setCurrentMessage((int) DirectMessageInbox.this.getListView().getAdapter().getItemId(position));
				if (currentMessage != null) {
					mHandler.post( new Runnable() {
					    public void run() {
					        myShowDialog(31);
					    }
					});
				}
				// Returns false, so the long press is reported as not consumed.
				return false;
			}
        	
        });
            
        TextView title_text = (TextView) findViewById(R.id.title_text);
        title_text.setText(getText(R.string.activity_title_dm));
     
        getCachedApi();
       
        // Setup tweet box
        textMessage = (MyEditText) this.findViewById(R.id.updateText);
        // Links the message field to the character-count view found above.
        textMessage.setCharCounterText(version_view);
        textRecipient = (AutoCompleteTextView) this.findViewById(R.id.recipient);

        textMessage.setOnKeyListener(new TwidroidActivity.CharKeyCounterListener());
        
        // Auto-at feature
        if(prefs.isEnableAutocomplete()) {
	        textMessage.setATKeyListener(new MyEditText.OnATButtonListener() {
	            public void buttonPress(String current_word) {
	            	myShowDialog(372);
	            }
	        });
        }
        
        // Auto-fill feature
        if(prefs.isEnableAutocomplete()) {
	        final FollowersAdapter followersAdapter = new DirectMessagesThreads.FollowersAdapter(this, accountSpinner, prefs);
	        textRecipient.setAdapter(followersAdapter);
		    textRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					// Keeps the picked follower as a User object; setRecipient clears it when the
					// name is typed in from elsewhere.
					current_user = (TwitterApiWrapper.User) followersAdapter.getItem(position);
				}
			});
        }
        
        // Attach accountSpinner
        accountSpinner = (AccountSpinner) this.findViewById(R.id.account_spinner);
        
        // Handle return key
        textRecipient.setOnKeyListener(new View.OnKeyListener() {
            @Override
        	public boolean onKey(View view, int keyCode, KeyEvent event) {
            	boolean keyHandled = false;
                // Enter in the recipient field moves focus to the message body and is consumed;
                // other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                	textMessage.requestFocus();
                	keyHandled = true;
                }
                return keyHandled;
            }
        });

        // Handle reload
        MyImageButton reloadButton = (MyImageButton) this.findViewById(R.id.reload);

        // The layout may lack a reload button, so the listener is attached only when it exists.
        if (reloadButton != null) {
	        reloadButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	        	public void onClick(View view) {
	        		try {
	        			updateTweets();
	        		} catch (TwitterException e) {
	        			// A failed refresh shows dialog 1 instead of propagating the exception.
	        			DirectMessageInbox.this.myShowDialog(1);
	        		}
	        		
	        	}
	        });
        }

        // Assign button actions and switch layouts where needed
        assignActionLayouts();
        assignDockLayouts(3);
        assignHoverButtonLayouts(accountSpinner);
        
        
        showSpinner(false);
        // Shows the name taken from a deep link, which is null when none was given.
        mAccountNameView.setText(getIPCUsername());
        // The adapter starts with the current tweetlists, and showTweets then replaces its
        // contents with the thread read from the database.
        listadapter = new MessageAdapter(tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), this, prefs.isAvatarsEnabled(), prefs.isInvertBackground()); 
        
        setListAdapter(listadapter);
        showTweets(true);
	    isUpdating = false;

	        
	}
	
	 @Override
		public void onPause() {
			super.onPause();
			// Clears the deep-linked name so a later onStart does not copy a stale name into the
			// recipient field.
			this.setIPCUsername(null);
		}
	 
	 @Override
	 public void onStart() {
		 // A name set since the last pause is copied into the recipient field once and then
		 // cleared.
		 if (getIPCUsername() != null) {
			 textRecipient.setText(getIPCUsername());
			 this.setIPCUsername(null);
		 }
		 super.onStart();
	 }
	
	 /**
	     * Loads the thread from the database and populates the list with it.
	     *
	     */
	    @Override
		public void showTweets(boolean jump_to_top) {
	    	// Reading from the database each time keeps the list in step with refreshes and
	    	// deletions.
	    	tweetlists = capi.DBgetDirectMessagesThread(getIpc_user_id());
	    	
	    	if (this.getIntent().hasExtra("message_id")) {
	    		// The linked message is highlighted; without a message_id extra, -1 turns
	    		// highlighting off.
	    		this.listadapter.setHighLightTweetId(this.getIntent().getLongExtra("message_id", -1));
	    	} else {
	    		this.listadapter.setHighLightTweetId(-1);
	    	}
	    	((MessageAdapter)listadapter).setTweets(tweetlists);

	    	// Jumps only for a positive id, so the default of -1 or an id of 0 leaves the scroll
	    	// position alone.
	    	if (this.getIntent().hasExtra("message_id") && this.getIntent().getLongExtra("message_id", -1) > 0) {
	    		jump_to_tweetid_position(this.getIntent().getLongExtra("message_id", -1));
	    	}

	    	// User has seen DMs so null the notification ticker
	    	if (prefs.resetDirectMessageCount(this)) {
	    		notifyTwidroidUpdates();
	    	}
	    }

	    /**
	     * Scans from the last row toward row 1 for a message with a larger id and selects the row
	     * after it. For ids 40, 30, 20, 10 and target 20, the scan passes 10 and 20, stops at 30
	     * at index 1 and selects row 2. With no larger id found, row 0 is selected.
	     */
	    public void jump_to_tweetid_position(long tweetid) {
			if(mHandler != null) {
				int position = 0;
				for (int i = tweetlists.size() - 1; i > 0; i--) {
					TwitterApiWrapper.DirectMessage m = (TwitterApiWrapper.DirectMessage)tweetlists.get(i);
					if(m.getId() > tweetid) {
						position = i+1;
						break;
					}
	
				}
				last_visibleItem_position = position;
				selectable_item = position;
				// The same selection is retried at 40, 60, 80, 110 and 140 ms. Each attempt reads
				// selectable_item when it runs, so a newer jump redirects attempts still pending,
				// and a failure is only logged.
				mHandler.postDelayed(new Runnable() {
			        public void run() {
			        	try {
			        		getListView().setSelection(selectable_item);
			        	} catch (Exception e) {
			        		Log.i(TwidroidActivity.TAG, "Switched on/off very fast? View was not visible any more");
			        	}
					}
				},40L);
				mHandler.postDelayed(new Runnable() {
			        public void run() {
			        	try {
			        		getListView().setSelection(selectable_item);
				        } catch (Exception e) {
			        		Log.i(TwidroidActivity.TAG, "Switched on/off very fast? View was not visible any more");
				        }						}
				},60L);
				mHandler.postDelayed(new Runnable() {
			        public void run() {
			        	try {
			        		getListView().setSelection(selectable_item);
				        } catch (Exception e) {
			        		Log.i(TwidroidActivity.TAG, "Switched on/off very fast? View was not visible any more");
				        }						}
				},80L);
				mHandler.postDelayed(new Runnable() {
			        public void run() {
			        	try {
			        		getListView().setSelection(selectable_item);
				        } catch (Exception e) {
			        		Log.i(TwidroidActivity.TAG, "Switched on/off very fast? View was not visible any more");
				        }						}
				},110L);
				mHandler.postDelayed(new Runnable() {
			        public void run() {
			        	try {
			        		getListView().setSelection(selectable_item);
				        } catch (Exception e) {
			        		Log.i(TwidroidActivity.TAG, "Switched on/off very fast? View was not visible any more");
				        }						}
				},140L);
			}
	    }
	    /**
	     * Fetches the direct messages from the network in a background thread
	     * and refreshes the list afterwards.
	     */
	    @Override
		protected void updateTweets() {
	        // A refresh is skipped while one is running, but only when capi is set; with capi null
	        // the request goes ahead.
	        if (isUpdating && capi != null) {
	        	Log.i(TAG, "::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
	        } else {
	        	isUpdating = true;
	        	showSpinner(true);
		        new Thread(new Runnable() {
		        	@Override
		            public void run() {
		                
		                // EXECUTE REQUEST AND FETCH ALL INFOS FROM INTERNET
		        		try {
		        			// Sends a progress message to mHandler with the updating text before
		        			// the network call.
		        			Message msg = new Message();
		        			msg.what = 18888;
		        			msg.arg1 = 4;
		        			msg.obj = getText(R.string.info_updating_dms);
		        			mHandler.sendMessage(msg); 
		        			// Fetches direct messages newer than the last check time stored in the
		        			// database.
		        			TwidroidActivity.capi.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(TwitterApiPlus.getDB(DirectMessageInbox.this)));        			
		        			mHandler.post(new Runnable() {
		        				public void run() {
		        					// Runs on the UI thread after the fetch; true makes a
		        					// still-missing linked message open the threads overview
		        					// instead of refreshing again.
		        					handleDeepLinking(true);
		        					showTweets(true);
		        					showSpinner(false);
		        					hideLoadingDialog();
		        				}
		        			}); 
						} catch (TwitterException e) {
							// If the fetch throws, the posted UI block is skipped and the error
							// goes to the shared handler with code 1.
							handleTwitterException_is_recoverable(e, 1);
						}
		        		// Cleared on success and on TwitterException, from the background thread.
		        		isUpdating = false;
		            	}
		        	}).start();
		    	}
	    	}

		@Override
		public void setRecipient(String recipient) {
			// Dropping current_user keeps an earlier suggestion pick from outliving a name set
			// here.
			current_user = null;
			textRecipient.setText(recipient);					
			textMessage.requestFocus();
		}

		@Override
		public void onStop() {
			super.onStop();
		}


		@Override
	    public void onResume() {
			getCachedApi();
			// Deep-link extras are applied before super.onResume runs, so the resumed screen
			// already has the recipient and account.
			this.handleDeepLinking(false);
	        super.onResume();
	        loadprefs(true);
	        cancelNotifications();
	        this.showTweetBox(false);
	    }
	    
		/**
		 * Same as the Intent version, but reads the current intent and shows the loading dialog
		 * only on a miss; updateTweets hides it later. It reloads tweetlists and selects the
		 * account but does not refresh the adapter.
		 */
		private void handleDeepLinking(boolean exit_on_error) {
			Log.i(TAG, "Handle Deep Linking");
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (this.getIntent().hasExtra("message_id")) {
						long message_id = this.getIntent().getExtras().getLong("message_id");
						Log.i(TAG, "Message ID recevied: " + message_id);
						TwitterApiWrapper.DirectMessage message = this.getCachedApi().getDirectMessage(message_id);                                       						
						if (message == null) {
							if (exit_on_error) {					
								Intent dmRecentIntent = new Intent(this, DirectMessagesThreads.class);
								startActivity(dmRecentIntent);
							} else {	
								showLoadingDialog(getText(R.string.info_loading).toString());
								updateTweets();
								Log.i(TAG, "Message not found!!!!!! -> Fallback to overview page (Threads)"); 
							}
						} else {
							this.setIPCUsername(message.getDisplayUsername());
							this.textRecipient.setText(message.getDisplayUsername());
							this.setIpc_user_id(message.getFilterUserId()); 
							getCachedApi().setAccountById(getCachedApi().getAccountOrderIdFromAccountId(message.account_id));
						}
				}
				if (extras.containsKey("twidroid.account_id")) {
					this.getCachedApi().setAccountById(getCachedApi().getAccountOrderIdFromAccountId(extras.getInt("twidroid.account_id")));
				}
				if (extras.containsKey("twidroid.sender_name")) {
					this.setIPCUsername(extras.getString("twidroid.sender_name"));		
					this.textRecipient.setText(extras.getString("twidroid.sender_name"));	
				}
				if (extras.containsKey("twidroid.sender_id")) {
					this.setIpc_user_id(extras.getLong("twidroid.sender_id"));
				}
			}
			tweetlists = capi.DBgetDirectMessagesThread(getIpc_user_id());
			// Select the own account that took part in this thread
			for (int t=0; t<tweetlists.size();t++) {
				TwitterApiWrapper.DirectMessage m = (TwitterApiWrapper.DirectMessage)tweetlists.get(t);
				if (m.sender_id != getIpc_user_id()) {
					Log.i(TAG, "list message: " + m.getId());
					accountSpinner.setAccountByUserId(m.sender_id);
					break;
				}
			}
			for (int t=0; t<tweetlists.size();t++) {
				TwitterApiWrapper.DirectMessage m = (TwitterApiWrapper.DirectMessage)tweetlists.get(t);
				Log.i(TAG, "list message: " + m.getId());
			}
			
			
		}

	
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        super.onActivityResult(requestCode, resultCode, intent);
	    }

	    /* Creates the menu items */
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) {
	    	
	        // Adds the back item with id 51 first; super then adds its own items.
	        menu.add(0, SHOW_DIRECT_SENT, 1, R.string.back).setIcon(R.drawable.icon_back);
	
	        super.onCreateOptionsMenu(menu);
	        return true;
	    }

	    /* Handles item selections */
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {

	        // Ids not listed here return false without being passed to super.
	        switch (item.getItemId()) {
	            case NEW_TWEET_MENU_ID:
	    			toggleTweetbox();
	            	return true;         
	            case 61:
	                updateTweets();
	                return true;
	            case 51:	        	
	    			// Id 51 leads back to the threads overview.
	    			Intent dmRecentIntent = new Intent(this, DirectMessagesThreads.class);
		            startActivity(dmRecentIntent);
	                return true;
	            case DELETE_ALL_DM:
	            	deleteAllDirectMessages();
	            	return true;
	        }
	
	        return false;
	    }

	    /**
	     * 1-based count of messages deleted so far, read by the progress text.
	     */
	    int dm_no;
	    @Override
		public void deleteAllDirectMessages() {
			// With capi null no thread starts and the method ends here.
			showSpinner(true);
			dm_no = 1;
			if (capi != null) {
				new Thread(new Runnable() {
					@Override
		            public void run() {
						try {
							
							Iterator<TwitterApiWrapper.DirectMessage> i = tweetlists.iterator();
							while (i.hasNext()) {
								TwitterApiWrapper.DirectMessage m = i.next();
									// Each message is removed on the server first and from the
									// local store next, so a server failure leaves the local copy
									// in place.
									capi.getTwitterApi().destroyDirectMessage(m.getId());
									capi.deleteMessage(new Long(m.getId()));
									
			        				Message msg = new Message();
				        			msg.what = 18888;
				        			// arg1 rises with each deletion, starting at 5 for the first
				        			// one, just above the 4 that updateTweets sends.
				        			msg.arg1 = dm_no+4;
				        			msg.obj = getText(R.string.info_deleting_mesage) + " "+dm_no;
			        				mHandler.sendMessage(msg);  
			        				mHandler.post(new Runnable() {
			        				    public void run() {
											// The list is reloaded after each deletion so removed
											// messages vanish as the loop runs.
											showTweets(true);
			        				    }
			        				});
			        				dm_no++;										
							}

		        			// Once all messages are gone, the counter is reset and the
		        			// twidroid.broadcast intent tells listeners about the change.
		        			prefs.resetDirectMessageCount(DirectMessageInbox.this);
		        			Intent broadcast_intent = new Intent("twidroid.broadcast");
							sendBroadcast(broadcast_intent);
		        			mHandler.post(new Runnable() {
		        			    public void run() {
		        			    	// The double post puts the spinner hide behind work already
		        			    	// queued, including the showTweets reloads.
		        			    	mHandler.post(new Runnable() {
		        			    	    public void run() {
		        			    			showSpinner(false);
		        			    	    }
		        			    	});
		        			    }
		        			});
							
						} catch (TwitterException e) {
							// The first failure stops the loop, so messages before it stay deleted
							// and later ones stay in place.
							Log.i(TwidroidActivity.TAG, ": delete DM " + e.toString());
							DirectMessageInbox.this.setPopUpMessage("Delete DMs failed");
							handleTwitterException_is_recoverable(e, 1);
							e.printStackTrace();
						} finally {
							// Runs after success or failure, so the spinner is hidden either way;
							// errors while hiding are ignored.
							mHandler.post(new Runnable() {
								public void run() {
									try {
										Log.i(TwidroidActivity.TAG, "finalizer called");
										showSpinner(false);
									} catch (Exception e) {	}
								}
							});
						}
		            
						// Cleared at the end of both paths.
						isUpdating = false;
					}
				}).start();
			}
	    }
	    
}
