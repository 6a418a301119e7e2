/*
 * Shows the mentions timeline with a compose box, @ and hashtag autocomplete, and load-more
 * paging. onCreate wires views and listeners. onResume sets forceRefresh when the local mentions
 * store is empty, then calls showTweets. showTweets reads stored mentions on a worker thread and
 * either starts updateTweets or posts the list to the adapter through mHandler. updateTweets
 * fetches from the network on its own thread, guarded by isUpdating, and ends by posting another
 * showTweets call. forceRefresh and isUpdating are shared across these threads.
 */
package com.braratra;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.TweetAdapter;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;

import java.util.List;

public class TwidroidMentions extends TwidroidActivity {
	private static final int JUMP_TO_TOP_MENU_ID = 19;
	boolean forceRefresh = false;
	String TAG = "TwidroydMentions";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_mentions);
		
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);
		
		getListView().setEmptyView(findViewById(R.id.empty));
		getListView().setOnKeyListener(new View.OnKeyListener(){
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Centre-press opens the tweet dialog for the selected row's item id. Returning
				// false lets default key handling continue.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					setCurrentStatus(getListView().getAdapter().getItemId(getListView().getSelectedItemPosition()));
					if (currentStatus != null) {
						// Posted through the handler so the dialog is shown on the UI thread after
						// this key event finishes.
						mHandler.post(new Runnable() {
		
							public void run() {
								myShowDialog(30);
							}
						});
					}
				}
				return false;
			}
		});
		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText (getText(R.string.activity_title_mentions));
		version_view = (TextView)findViewById(R.id.charsleft);
		
		isLivePreviewEnabled = true;
		
		textMessage = (MyEditText) findViewById(R.id.updateText);
		textMessage.setCharCounterText(version_view);
		
		// The @, empty-field and hashtag listeners are registered only if autocomplete is on at
		// creation. The press handlers check the preference again in case it changed later.
		if(prefs.isEnableAutocomplete()){
			textMessage.setATKeyListener(new MyEditText.OnATButtonListener() {
				
				@Override
				public void buttonPress(final String text) {
					if(prefs.isEnableAutocomplete())
						myShowDialog(372);
				}
			});
			textMessage.setEmptyFieldListener(new MyEditText.OnEmptyTextFieldListener() {
				
				// An emptied field can no longer be a reply, so the reply-to id is cleared to -1.
				@Override
				public void emptyText() {
					// text field is empty so remove reply_to id
					setTweetReplyToId(-1L);
				}
			});
			
			textMessage.setHashKeyListener(new MyEditText.OnHashButtonListener() 
			{
				@Override
				public void buttonPress(String text)
				{
					// this code is for hastags
					if(prefs.isEnableAutocomplete())
					{
						AutocompleteHashtagsDialog dialog = new AutocompleteHashtagsDialog(TwidroidMentions.this) 
						{
							@Override
							public void onRefreshClick() {
							}

							// If the second-to-last character is '#', the last two characters are
							// replaced by the hashtag. For example, "hi #a" keeps "hi " and
							// becomes "hi " + hashtag + " ". Otherwise the hashtag is appended.
							@Override
							public void onUserSelect(String hashtag) 
							{
								// insert the selected hashtag into the text
								if(textMessage.getText().length()>1 && textMessage.getText().subSequence(textMessage.getText().length()-2, textMessage.getText().length()-1).toString().equals("#"))
									setUpdateText(textMessage.getText().subSequence(0, textMessage.getText().length()-2)+hashtag+" "); 
								else
									addTweetText(hashtag+" ");
							}
						};
						// this code is for maintaining text continuity while using autocomplete
						if(textMessage.getText().length()>1) 
							dialog.setText(textMessage.getText().subSequence(textMessage.getText().length()-2, textMessage.getText().length()).toString());
						dialog.setText(text);
						dialog.show();
					}
				}
			});
		}
		
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		// Keeps the characters-left counter updated as keys are typed.
		textMessage.setOnKeyListener(new TwidroidActivity.CharKeyCounterListener());
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				// The row id from the adapter becomes the current status. The dialog opens only if
				// a status was found for it.
				setCurrentStatus(id);
				if (currentStatus != null) {
					myShowDialog(30);
				}
			}
		});
		
		assignDockLayouts(2);
		assignActionLayouts();
		assignHoverButtonLayouts(accountSpinner);
		
		// load more functionality
		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
			
			// Points the API at the spinner's account first, so older mentions are fetched for
			// that account. The fetch asks for up to MAX_LOAD_MORE entries before getMaxId().
			@Override
			public List loadmore() {
				getCachedApi().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
				return getCachedApi().getTwitterApi().getMentionsBefore(MAX_LOAD_MORE, getMaxId() );
			}
		});
		
		// Starts with the spinner and tweet box hidden. initLivePreview comes after
		// isLivePreviewEnabled was set above.
		showSpinner(false);
		showTweetBox(false);
		initLivePreview();
	}

	@Override
	public void selectItem(int position) {
		// The row's tweet id is resolved first. The base selection runs only when setCurrentStatus
		// accepts that id.
		long id = ((TwitterApiWrapper.Tweet)listadapter.getItem(position)).id;
		final boolean setCurrentStatus = setCurrentStatus(id);
		if (setCurrentStatus) {
			super.selectItem(position);
		}
	}

	/**
	 * The username is placed in the popup text before the base class fills the rest of the simple
	 * view.
	 */
	@Override
	public void assignCurrentStatusToSimpleTweetView() {
		
		// To show username also in popup dialog.
		webViewactivityText.setText(currentStatus.user_name);
		super.assignCurrentStatusToSimpleTweetView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called before capi is dereferenced below; its return value is discarded.
		getCachedApi();
		// An empty store makes the next showTweets call fetch from the network instead of showing
		// nothing.
		if (capi.DBMentions().size() == 0) {
			forceRefresh = true;
		}
		showTweets(true);
		if (prefs.isAlwaysRefresh()) {
			updateTweets();
		}
		trackPageView("/mentions");
		cancelNotifications();
	}
	
	@Override
	public void showTweets(final boolean jump_to_timeline) {
		new Thread(
			new Runnable() {
				public void run() {
					try {
						// A selected column of -1 reads the unfiltered mentions store; any other
						// column filters by the current account id.
						if (accountSpinner.getSelectedColumn() == -1) {
							tweetlists = capi.DBMentions();
						}
						else {
							tweetlists = capi.DBMentions(accountSpinner.getCurrentAccountId());
						}
						// forceRefresh is cleared before updateTweets runs. When the fetch's own
						// showTweets call comes back, it takes the else branch and shows the
						// result even if the result is still empty, so fetches do not loop.
						if ((tweetlists.size() == 0) && (isUpdating == false) && (forceRefresh == true)) {
							forceRefresh = false;
							updateTweets();
							mHandler.post(
							new Runnable() {
								public void run() {
									// Paging is turned off while there is nothing listed to page
									// from.
									listadapter.setLoadMore(false);
								}
							});
						}
						else {
							mHandler.post(
							new Runnable() {
								public void run() {
									try {
										listadapter.setTweets(tweetlists);
										// The adapter is rebound only when forceRefresh is still
										// set here. That happens when the store was empty but a
										// list was found or an update was already running.
										if (forceRefresh == true) {
											TwidroidMentions.this.setListAdapter(listadapter);
										}
										showSpinner(false);
										// Mention counters are reset only after the list has
										// actually been shown.
										prefs.resetMentionCounters(TwidroidMentions.this);
									} catch (Exception e) {
										Log.e(TAG, "Showing mentions failed", e);
									}
								}
							});
						}
					} catch (TwitterException e) {
						handleTwitterException_is_recoverable(e, 1);
					}
				}
			})
		.start();
	}

	@Override
	public void updateTweets() {
		// A second fetch is refused while one is running. If capi is null, the fetch goes ahead
		// even when isUpdating is set.
		if (isUpdating && !(capi == null)) {
			Log.i(TAG,"Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
		}
		else {
			isUpdating = true;
			showSpinner(true);
			new Thread(
			new Runnable() {
				public void run() {
					try {
						// Progress is reported as a handler message tagged with PROGRESS_UPDATE,
						// with the status text in obj.
						Message msg = new Message();
						msg.what = TwidroidCustomization.PROGRESS_UPDATE;
						msg.arg1 = 4;
						msg.obj = (CharSequence)getText(R.string.info_updating_mentions);
						mHandler.sendMessage(msg);
						// When prefs is null, the second argument defaults to true.
						getCachedApi().updateAllMentions(false, prefs == null || prefs.isEnableTwitlongerAutoExpand());
	
						// The refresh is posted to the UI thread. isUpdating is cleared on the
						// worker right after posting, so a new fetch may start before that refresh
						// runs.
						mHandler.post(
							new Runnable() {
								public void run() {
									showTweets(true);
									checkMessageIndicators();
									showSpinner(false);
									notifyTwidroidUpdates();
								}
							});
						isUpdating = false;
					} catch (NullPointerException e) {
						try {
							isUpdating = false;
							// variable to store the account name according to the service being used
							String accountname =  getCachedApi().getTwitterApi().getAcount().serviceName();
							setProgressAndMessage(100, accountname+" "+(CharSequence)getText(R.string.alert_connection_failed));
							mHandler.post(new Runnable()
							{
								public void run(){ myShowDialog(1); }
							});
						} catch (Exception ee) {
							Log.i(TAG, "Exception " + e.toString() + " / " + ee.toString());
						}
					} catch (TwitterException e) {
						handleTwitterException_is_recoverable(e, 1);
						isUpdating = false;
					}
				}
			})
			.start();
		}
	}

	@Override
	public void setRecipient(String recipient) {
		// On this screen, choosing a recipient starts a direct message.
		sendDirectMessage(recipient);
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The item is added after the base menu items, at order 6.
		menu.add(0, JUMP_TO_TOP_MENU_ID, 6, getText(R.string.menu_jump_to_top)).setIcon(R.drawable.icon_jump_to_top);
				
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case JUMP_TO_TOP_MENU_ID:
				result = true;
				jump_to_top();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	
}
