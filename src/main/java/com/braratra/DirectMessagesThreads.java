/*
 * Lists direct-message threads, lets the user write a direct message to a recipient that can be
 * autocompleted, and offers per-message options. onCreate calls layoutAssignments to wire the
 * views and adapters. onResume rebuilds the thread list from local storage through showTweets and
 * calls updateTweets only when always-refresh is on. updateTweets, sendTweet and
 * deleteAllDirectMessages each do their network and database work on a new Thread and post UI
 * changes back through mHandler. Shared state: isUpdating guards sends, isUpdating2 guards
 * refreshes, and current_user holds a recipient picked from the suggestions.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Browser;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper.DirectMessage;
import com.velratra.android.twitter.TwitterApiWrapper.User;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.MessageThreadsdapter;
import com.braratra.misc.MyLinkify;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;
import com.braratra.ui.MyImageButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields used here but not declared in this class, such as prefs, capi, mHandler, textMessage,
 * accountSpinner and isUpdating, come from TwidroidActivity.
 */
public class DirectMessagesThreads extends TwidroidActivity {

	List<User> dbfollowers;
	/**
	 * Replaced by a new instance on every showTweets call, so the listeners below read this field
	 * at event time instead of keeping one adapter.
	 */
	MessageThreadsdapter threadlistadapter;
	/**
	 * Each menu id is an offset from Menu.FIRST, so onOptionsItemSelected can tell the items
	 * apart.
	 */
	private final int REFRESH_MENU_ID = Menu.FIRST + 60;
	private static final int NEW_TWEET_MENU_ID = Menu.FIRST + 40;// separate from
																// Menu.FIRST

	private static final int DELETE_ALL_DM = Menu.FIRST + 10;// separate from
																// Menu.FIRST

	User current_user = null;

	/**
	 * Holds the typed recipient; when a suggestion is picked, sendTweet uses current_user's screen
	 * name instead of this text.
	 */
	AutoCompleteTextView textRecipient;

	protected LayoutInflater mInflater;
	/**
	 * One-based count of messages handled in the current delete-all run; reset at the start of
	 * each run and shown in the progress text.
	 */
	int dm_no = 1;
	/**
	 * Refresh guard kept apart from isUpdating, so sendTweet can call updateTweets while its own
	 * flag is still set.
	 */
	boolean isUpdating2 = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Builds the whole view hierarchy; the findViewById lookup below only finds the empty view
		// after setContentView has run inside this call.
		layoutAssignments();

		TextView empty_list = (TextView) findViewById(R.id.empty);
		empty_list.setText(R.string.no_direct_messages);
		if (prefs.isInvertBackground()) {
			// Assumes the list's parent is a FrameLayout; any other parent type makes this cast
			// throw.
			FrameLayout frameLayout = (FrameLayout) getListView().getParent();
			frameLayout.setBackgroundResource(R.drawable.black);
			empty_list.setTextColor(Color.WHITE);
		}

		// The list shows this text whenever the adapter has zero rows.
		getListView().setEmptyView(empty_list);
	}

	public void layoutAssignments() {
		TAG = "DirectMessagesThreads";
		// Must run before setContentView, because Android refuses window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_directmessages);

		// The character counter view, handed to textMessage so the count updates as the user
		// types.
		version_view = (TextView) findViewById(R.id.charsleft);

		mInflater = LayoutInflater.from(this);

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);

		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);

		// and fill the data in
		threadlistadapter = new MessageThreadsdapter(mHandler,
				prefs.getFontSize(), !prefs.isEnableRealNames(), this,
				prefs.isAvatarsEnabled(), prefs.isInvertBackground());
		// Font size, name mode (negated real-names pref), avatars and inverted background come
		// from prefs; showTweets builds the adapter the same way.
		setListAdapter(threadlistadapter);
		getListView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// D-pad center opens a thread only for positions above 0, so the first row can be
				// opened by touch but not by this key.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& getListView().getSelectedItemPosition() > 0) {
					DirectMessage m = (DirectMessage) threadlistadapter
							.getItem(getListView().getSelectedItemPosition());
					if (m != null) {
						Intent intent = new Intent(DirectMessagesThreads.this,
								DirectMessageInbox.class);
						// Static hand-off values for the thread's user, account and title, set
						// before the launch so the started screen can read them.
						TwidroidActivity.setIpc_user_id(m
								.getFilterUserId());
						TwidroidActivity.setIPCAccountId(m.account_id);
						TwidroidActivity.setIPCUsername(m
								.getDisplayTitle(false));
						startActivityForResult(intent, 1);
					}
				}
				// Returns false even after opening a thread, so the list still runs its normal key
				// handling.
				return false;
			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				DirectMessage m = (DirectMessage) threadlistadapter
						.getItem(position);
				Log.i(TAG, "onItemClick");
				if (m != null) {
					// Unlike the key path, adds SINGLE_TOP and CLEAR_TOP, so an inbox already on
					// the back stack is brought to the top and reused instead of stacked again.
					Intent intent = new Intent(DirectMessagesThreads.this,
							DirectMessageInbox.class).addFlags(
							Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					TwidroidActivity.setIpc_user_id(m.getFilterUserId());
					TwidroidActivity.setIPCAccountId(m.account_id);
					TwidroidActivity.setIPCUsername(m.getDisplayTitle(false));
					startActivityForResult(intent, 1);
				}

			}
		});

		TextView title_text=(TextView)findViewById(R.id.title_text);
		title_text.setText(getText(R.string.activity_title_dmsent));
		getCachedApi();

		textMessage = (MyEditText) findViewById(R.id.updateText);
		textMessage.setCharCounterText(version_view);
		textMessage.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.i(TAG, "textMessage " + keyCode);
				// Enter is always consumed, so the message box never gets a line break; it sends
				// with the selected account only when send-on-enter is not disabled.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (!prefs.isDisableSendOnEnter())
						sendTweet(accountSpinner.getSelectedAccount());
					return true;
				}
				return false;
			}
		});

		textRecipient = (AutoCompleteTextView) findViewById(R.id.recipient);
		if (prefs.isEnableAutocomplete()) {
			textMessage
					.setATKeyListener(new MyEditText.OnATButtonListener() {
						@Override
						public void buttonPress(String text) {
							// The dialog id 372 has no case in this class's onCreateDialog, so the
							// superclass builds it.
							myShowDialog(372);
						}

					});
		}

		if (prefs.isEnableAutocomplete()) {
			// Suggestions come from the local followers table for whichever account the spinner
			// shows when filtering runs.
			final FollowersAdapter followersAdapter = new FollowersAdapter(
					this, accountSpinner, prefs);

			textRecipient.setAdapter(followersAdapter);
			textRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v,
						int position, long id) {
					current_user = (User) followersAdapter.getItem(position);
				}
			});
			textRecipient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					/*
					 * When focus is lost check that the text field has valid
					 * values.
					 */
					if (!hasFocus) {
						// On focus loss, a picked user is kept only if the field still equals its
						// screen name; picking "bob" and then editing it to "bo" clears
						// current_user, so the typed text is sent.
						if (current_user != null
								&& !current_user.getScreenName().equals(
										textRecipient.getText().toString())) {
							current_user = null;
						}
					}
				}
			});
		}
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);

		// Set whether or not autocomplete is on; Enter moves focus to the message box, and any
		// other key clears current_user so the typed text wins.
		textRecipient.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					textMessage.requestFocus();
					return true;
				}
				current_user = null;
				return false;
			}
		});

		MyImageButton button1 = (MyImageButton) findViewById(R.id.reload);
		// The reload button is optional in the layout, so the listener is attached only when the
		// view exists.
		if (button1 != null)
			button1.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					try {
						updateTweets();
					} catch (TwitterException e) {
						myShowDialog(1);
					}
				}

			});

		assignActionLayouts();
		assignDockLayouts(3);
		// The progress spinner starts hidden; the worker threads show it and hide it again.
		showSpinner(false);
	}

	@Override
	public void onStart() {

		// A pending hand-off username fills the recipient and opens the compose box; it is set
		// back to null so it applies to one start only.
		if (getIPCUsername() != null) {
			textRecipient.setText(getIPCUsername());
			textMessage.requestFocus();
			showTweetBox(true);
			setIPCUsername(null);
		} else {
			showTweetBox(false);
		}
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Always rebuilds the list from storage; a network refresh follows only when
		// always-refresh is set.
		showTweets(true);
		if (prefs.isAlwaysRefresh()) {
			updateTweets();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Only the delete-all item is added here; the superclass's onCreateOptionsMenu runs first
		// and may add others.
		menu.add(0, DELETE_ALL_DM, 1, getText(R.string.menu_delete_allhreads))
				.setIcon(R.drawable.icon_trash);

		return true;
	}

	@Override
	public void showTweets(boolean jump_to_top) {
		// jump_to_top is not read; a new adapter is built each time instead of notifying the old
		// one, and background threads post this call to mHandler.
		threadlistadapter = new MessageThreadsdapter(mHandler,
				prefs.getFontSize(), !prefs.isEnableRealNames(), this,
				prefs.isAvatarsEnabled(), prefs.isInvertBackground());
		setListAdapter(threadlistadapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids return false so the event goes on to other handlers.
		boolean result = true;

		switch (item.getItemId()) {

		case NEW_TWEET_MENU_ID:
			toggleTweetbox();
			break;
		case REFRESH_MENU_ID:
			updateTweets();
			break;

		case DELETE_ALL_DM:
			deleteAllDirectMessages();
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;

		switch (id) {

		// Shown after a recoverable send failure; "send later" hands the current text, recipient,
		// account and location to sendDeferred, then clears the text.
		case 377:
			Log.i(TAG, "Recoverable sending error");
			d = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.dialog_no_connection_error)
					.setTitle(getText(R.string.dialogtitle_error))

					.setPositiveButton(R.string.general_send_later,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										getCachedApi().sendDeferred(
												getBaseContext(),
												1L,
												accountSpinner
														.getCurrentAccountId(),
												textMessage.getText()
														.toString(),
												postLocation, current_latitude,
												current_longitude,
												textRecipient.getText()
														.toString());
										textMessage.setText("");

									} catch (Exception e) {

									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;

		case 31:
			// Built once for id 31; its onStart reads currentMessage each time it is shown.
			d = new DirectMessageDialog(this);
			break;

		default:
			// Ids not handled here go to the superclass, and null means no dialog is known for the
			// id.
			d = super.onCreateDialog(id);
			if (d != null) {
				return d;
			}
			d = null;
			break;
		}
		return d;
	}

	/**
	 * Reads every stored direct message, and for each one deletes it on the server, then locally,
	 * reports progress and rebuilds the list. Nothing runs when capi is null.
	 */
	public void deleteAllDirectMessages() {
		showSpinner(true);
		dm_no = 1;
		if (capi != null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						long duration = System.currentTimeMillis();
						tweetlists = capi.DBgetAllDirectMessages();
						Log.i("Timer", "showTweets."
								+ "GetDirectsfromDB duration: "
								+ (System.currentTimeMillis() - duration) + "ms");

						// With nothing stored, a network refresh runs instead, unless the
						// customization flag is set; the finally block still hides the spinner.
						if (tweetlists.size() == 0) {
							if (!TwidroidCustomization.IS_SAMSUNG_CUSTOM) {
								updateTweets();
							}
							return;
						}
						DirectMessage dtweet;

						for (Iterator iterator = tweetlists.iterator(); iterator
								.hasNext();) {
							dtweet = (DirectMessage) iterator.next();

							// The list spans accounts, so the API is switched per message: its
							// account id is mapped to an order id before setAccountById.
							capi.setAccountById(capi.getAccountOrderIdFromAccountId(dtweet.account_id));
							capi.getTwitterApi().destroyDirectMessage(
									dtweet.getId());
							capi.deleteMessage(new Long(dtweet.getId()));
							// Progress message for mHandler: for the third message, arg1 is 3 + 4
							// = 7 and the text ends in " 3".
							Message msg = new Message();
							msg.what = 18888;
							msg.arg1 = dm_no + 4;
							msg.obj = getText(R.string.info_deleting_mesage)
									+ " " + dm_no;
							mHandler.sendMessage(msg);
							// finished with this DM. Show the removed tweet
							mHandler.post(new Runnable() {
								public void run() {
									showTweets(true);
								}
							});
							dm_no += 1;
						}

						// After the whole loop, the unread direct-message count is reset and a
						// "twidroid.broadcast" intent is sent so receivers can react.
						prefs.resetDirectMessageCount(DirectMessagesThreads.this);
						Intent intent = new Intent("twidroid.broadcast");
						sendBroadcast(intent);

						mHandler.post(new Runnable() {
							public void run() {
								// The second post queues the spinner hide behind anything already
								// queued on mHandler, such as the per-message list rebuilds.
								mHandler.post(new Runnable() {
									public void run() {
										showSpinner(false);
									}
								});
							}
						});

					} catch (Exception e) {
						// Any failure ends the loop; messages already deleted stay deleted, the
						// rest remain, and error dialog 1 is shown.
						Log.i(TAG, ": delete DM " + e.toString());
						setPopUpMessage("Delete DMs failed");
						mHandler.post(new Runnable() {
							public void run() {
								myShowDialog(1);
								showSpinner(false);
							}
						});
						e.printStackTrace();
					} finally {
						// Runs on success, failure and the early return alike; exceptions from
						// hiding the spinner are ignored.
						mHandler.post(new Runnable() {
							public void run() {
								try {
									Log.i(TAG, "finalizer called");
									showSpinner(false);
								} catch (Exception e2) {
								}
							}
						});
					}
					// Clears the send flag shared with sendTweet; this method never sets it.
					isUpdating = false;
				}

			}).start();
		}

	}

	/**
	 * sends a direct message
	 * 
	 */
	@Override
	public void sendTweet(final TwitterAccount acc) {

		// Only text longer than 140 characters is rejected, so exactly 140 is sent; rejection
		// happens before any progress or network work.
		if (textMessage.getText().toString().length() > 140) {
			myShowDialog(378);
			return;
		}
		setProgressAndMessage(4, getText(R.string.info_sending));
		// A second send while one is running only logs, and the typed text stays in place.
		if (isUpdating && capi != null) {
			Log.i(TAG,"::sendTweet"
							+ "  -Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");

		} else {
			isUpdating = true;
			showSpinner(true);

			new Thread(new Runnable() {
				public void run() {
					try {
						// A recipient needs either a picked user or at least two typed characters;
						// with just "a" typed and no pick, nothing is sent and the spinner is
						// hidden at the end.
						if (current_user != null
								|| (textRecipient.getText().toString().length() > 1)) {

							String recipient_name = textRecipient.getText()
									.toString();
							if (current_user != null) {
								recipient_name = current_user.screenName;
							}
							Log.i(TAG,
									"::sendTweet User selected: "
											+ recipient_name);
							// An empty message body sends nothing.
							if (textMessage.getText().toString().length() > 0) {
								try {
									showSpinner(true);
									// The account is set on the API before sending, so the message
									// goes out from the account chosen in the spinner.
									capi.getTwitterApi().setAccount(acc);
									capi.getTwitterApi().sendMessage(acc,
											recipient_name,
											textMessage.getText().toString());

									trackEvent("directmessage", "send");

									// Hashtags in the sent text are saved for later use.
									capi.parseAndInsertHashTags(textMessage
											.getText().toString());
									// Runs on mHandler because views must be changed on the UI
									// thread; the fields are cleared only here, after a successful
									// send.
									mHandler.post(new Runnable() {
										public void run() {
											textMessage.setText("");
											textRecipient.setText("");
											Toast.makeText(
													DirectMessagesThreads.this,
													getText(R.string.info_direct_sent),
													Toast.LENGTH_LONG).show();
											showTweetBox(false);

										}
									});
									// The first call sets isUpdating2 and starts a refresh; the
									// second usually finds isUpdating2 still set and only logs.
									updateTweets();
									isUpdating = false;
									updateTweets();
								} catch (TwitterException e) {
									Log.i(TAG,
											"::sendTweet"
													+ " DM messag failed reason: "
													+ e.getReason()
													+ " Exception:  " + e);
									// On failure the compose box is hidden but its text is kept,
									// so dialog 377 can still offer sending it later.
									mHandler.post(new Runnable() {
										public void run() {
											showTweetBox(false);
										}
									});
									if (handleTwitterException_is_recoverable(
											e, 1)) {
										mHandler.post(new Runnable() {
											public void run() {
												myShowDialog(377);
											}
										});
									}
								}
							}
						}
					} catch (final TwitterException e) {

						// Catches a TwitterException thrown outside the inner try and shows error
						// dialog 1.
						Log.i(TAG, "::sendTweet" + " : " + e.toString());
						e.printStackTrace();
						mHandler.post(new Runnable() {
							public void run() {
								try {

									myShowDialog(1);
									is_sending = false;
								} catch (Exception e2) {
									Log.i(TAG,
											"::sendTweet"
													+ " Cant show dialog[2] - no active view found");
								}
							}
						});

					}

					// Runs after success and after either catch: the spinner is hidden and both
					// send flags are cleared.
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							is_sending = false;
						}
					});
					isUpdating = false;
				}
			}).start();
		}
	}

	/**
	 * Runs the Twitter API version of the 'get all directss' to retrieve the
	 * most recent tweets. This data is saved in the DB, then the DB is called
	 * to display the details in the ListView.
	 */
	@Override
	protected void updateTweets() {

		// The guard only applies when capi is non-null; with a null capi, a refresh starts anyway.
		if (isUpdating2 && capi != null) {
			Log.i(TAG,
					"::updateInbox"
							+ " Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");

		} else {
			isUpdating2 = true;
			showSpinner(true);

			if (mHandler != null && actvitySpinner != null)
				mHandler.post(new Runnable() {
					public void run() {
						// Moves the progress bar to 1 on the UI thread before the worker starts.
						actvitySpinner.setProgress(1);
						actvitySpinner.invalidate();
					}
				});
			new Thread(new Runnable() {
				public void run() {
					try {
						Message msg = new Message();// informating things are
													// startign to get busy
						msg.what = 18888;
						msg.arg1 = 4;
						msg.obj = getText(R.string.info_updating_dms);
						mHandler.sendMessage(msg);
						// Fetches messages newer than the last check time kept in the database,
						// then posts a list rebuild.
						capi.UpdateAllDirectMessages(prefs
								.getLastDirectMessageCheck(TwitterApiPlus
										.getDB(DirectMessagesThreads.this)));
						mHandler.post(new Runnable() {
							public void run() {
								showTweets(true);
							};
						});

						// Followers for autocomplete are refreshed only when autocomplete is on
						// and the database says it is due; the flag is then cleared so later
						// refreshes skip this step.
						if (prefs.isEnableAutocomplete()
								&& prefs
										.isUpdateFollowers(TwitterApiPlus
												.getDB(DirectMessagesThreads.this))) {

							msg = new Message();// informating things are
												// startign to get busy
							msg.what = 18888;
							msg.arg1 = 1;
							msg.obj = getText(R.string.updating_list_of_followers);
							mHandler.sendMessage(msg);

							capi.UpdateFollowers(
									mHandler,
									getText(R.string.updating_list_of_followers));
							prefs
									.setUpdateFollowers(
											TwitterApiPlus
													.getDB(DirectMessagesThreads.this),
											false);
						} else {
							Log.i(TAG, "Autocomplete disabled");
						}
						mHandler.post(new Runnable() {
							public void run() {
								showSpinner(false);
							}
						});
						
					} catch (final TwitterException e) {
						// After a TwitterException, the spinner-hide post above is skipped;
						// handling is left to handleTwitterException_is_recoverable.
						handleTwitterException_is_recoverable(e, 1);
					}

					// Cleared after success and after a TwitterException, so the next refresh can
					// start.
					isUpdating2 = false;

				}

			}).start();
		}
		return;
	}

	/**
	 * A static class, so it keeps no reference to the activity beyond the Context it is given; its
	 * rows are the filter's current followers list.
	 */
	public static class FollowersAdapter extends BaseAdapter implements
			ListAdapter, Filterable {
		private Context mContext;
		int mGalleryItemBackground;
		AccountSpinner accountSpinner;
		TwidroidPreferences prefs;
		FollowersAdapter.FollowersFilter filter;

		public FollowersAdapter(Context c, AccountSpinner accountSpinner,
				TwidroidPreferences prefs) {
			mContext = c;
			this.accountSpinner = accountSpinner;
			this.prefs = prefs;
			filter = new FollowersFilter();
		}

		@Override
		public int getCount() {
			// Count, items and ids all read the filter's list, which publishResults replaces as a
			// whole.
			return filter.followers.size();
		}

		@Override
		public Object getItem(int position) {
			return filter.followers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return filter.followers.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new TextView on every call instead of reusing convertView; its text color
			// comes from the listview_background color resource.
			TextView i = new TextView(mContext);
			i.setPadding(5, 15, 5, 5);
			i.setHeight(50);
			i.setTextSize(16);
			i.setTextColor(mContext.getResources().getColor(R.color.listview_background));
			try {
				final User follower = (User) this.getItem(position);
				// Shows the real name or the screen name as the pref says; on any error it logs
				// and returns the row blank.
				i
						.setText(prefs.isEnableRealNames() ? follower.name
								: follower.screenName);
			} catch (Exception e) {
				Log.i("FollowersAdapter", "::getView" + " Autocomplete error: " + e);
			}
			return i;
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		/**
		 * Under Android's Filter contract, performFiltering runs on a worker thread and
		 * publishResults on the UI thread, so the list is swapped only on the UI thread.
		 */
		public class FollowersFilter extends Filter {

			/**
			 * Starts empty, so getCount returns 0 until the first result is published.
			 */
			ArrayList<User> followers = new ArrayList<User>();

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = null;

				// A null constraint gives results with null values, and publishResults turns that
				// into an empty list.
				if (constraint == null) {
					results = new FilterResults();
				} else {

					ArrayList<User> followers = new ArrayList<User>();
					/*
					 * The autocomplete query was failing if a user had a
					 * mention where the searchname contained a single quote
					 */
					String search = constraint.toString().replaceAll("'",
							" ");

					followers.clear();

					// Matches a prefix of either screen name or name for the current account,
					// sorted by name; typing "bo" matches screen name "bob" or name "Bobby", and a
					// quote is first replaced by a space, so "o'ne" searches "o ne".
					Cursor c = TwitterApiPlus.getDB(mContext).query(
							"followers",
							new String[] { "_id", "name", "screenname",
									"location", "description", "profileimageurl", "url",
									"lastupdate", "dirty" },
							"(screenname LIKE '" + search + "%' or name LIKE '" + search
									+ "%') and account="
									+ accountSpinner.getCurrentAccountId(), null,
							null, null, "name asc");

					int numRows = c.getCount();

					c.moveToFirst();
					for (int i = 0; i < numRows; ++i) {

						// Column indexes follow the projection above: 0 id, then name, screen
						// name, location, description, image url and url.
						User follower = new User(c.getInt(0),c.getString(1), c.getString(2),
								c.getString(3), c.getString(4), c
										.getString(5), c.getString(6),false);

						followers.add(follower);
						c.moveToNext();
					}
					// The cursor is closed after all rows are copied into User objects, so the
					// results don't depend on it.
					c.close();
					results = new FilterResults();
					results.values = followers;
					results.count = followers.size();
				}

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Missing results or values become an empty list before the adapter is told to
				// redraw.
				if (results != null && results.values != null) {
					followers = (ArrayList<User>) results.values;
				} else {
					followers = new ArrayList<User>();
				}
				notifyDataSetChanged();
			}
		}

	}

	/** Options dialog for a single direct message. */
	public class DirectMessageDialog extends Dialog {

		Context ctx;

		public DirectMessageDialog(Context context) {
			super(context);
			ctx = context;
		}

		/**
		 * Collects web links, mentions, hashtags, email addresses and phone numbers from the
		 * message, in that order, into tweetlinkarr, then adds one button and one divider per
		 * entry. Text matched by more than one pattern gets more than one button.
		 */
		public void populateLinks(LinearLayout buttonHolder) {
			Button b;
			LayoutInflater mInflater = LayoutInflater
					.from(getBaseContext());
			tweetlinkarr = new ArrayList();
			Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(currentMessage
					.getText());
			while (m.find()) {
				tweetlinkarr.add(m.group());
			}
			Pattern p = TwitterApiPlus.USER_MATCHER;
			m = p.matcher(currentMessage.getText());
			// In this loop and the three after it, a match whose trimmed text is one character or
			// shorter ends the loop, so later matches are not added.
			while (m.find() && m.group().trim().length() > 1) {
				tweetlinkarr.add(m.group());
			}
			p = TwitterApiPlus.HASHTAG_MATCHER;
			m = p.matcher(currentMessage.getText());
			while (m.find() && m.group().trim().length() > 1) {
				tweetlinkarr.add(m.group());
			}

			m = MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(currentMessage
					.getText());
			while (m.find() && m.group().trim().length() > 1) {
				tweetlinkarr.add(m.group());
			}
			m = MyLinkify.PHONE_PATTERN.matcher(currentMessage.getText());
			while (m.find() && m.group().trim().length() > 1) {
				tweetlinkarr.add(m.group());
			}
			// Old buttons from an earlier showing are removed before new ones are added.
			buttonHolder.removeAllViews();

			Object[] allbuttons = tweetlinkarr.toArray();
			View divider;
			for (Object mygroup : allbuttons) {
				b = (Button) mInflater.inflate(R.layout.referencebutton, null);
				Log.i(TAG, "Button: " + ((String) mygroup).trim());
				b.setText(((String) mygroup).trim());

				// Entries starting with "@" get the profile icon; all others get the view icon.
				if (((String) mygroup).trim().startsWith("@")) {
					Drawable dr = getBaseContext().getResources().getDrawable(
							R.drawable.tweet_viewprofile);
					b.setCompoundDrawablesWithIntrinsicBounds(dr, null, null,
							null);
				} else
					b.setCompoundDrawablesWithIntrinsicBounds(getBaseContext()
							.getResources().getDrawable(R.drawable.tweet_view),
							null, null, null);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
						String url = ((Button) v).getText().toString();
						// "@bob" opens a profile URI for bob; "@bob/friends" becomes
						// "/bob/friends" and opens ListTimeline; "#tag" runs a search; anything
						// else is treated as phone, email or web, tested in that order.
						if (url.trim().startsWith("@")) {
							if (!url.trim().contains("/")) {
								url = "twitter://com.braratra.twidroidprofile/"
										+ url.trim().substring(1);
								showProfile(url,currentMessage.account_id);
							} else {
								url = "/" + url.trim().substring(1);
								setIpc_listuri(url);
								Intent intent = new Intent(
										DirectMessagesThreads.this,
										ListTimeline.class);
								startActivity(intent);
							}
						} else if (url.trim().startsWith("#")) {
							performSearch(url.trim(),
									accountSpinner.getCurrentAccountId());
						} else {
							// since an action view is called we
							// don't refer
							// to startActivityForResult.
							Uri uri;
							if (MyLinkify.PHONE_PATTERN
									.matcher(url).find()) {

								// Phone and email links use a new task because the intent is
								// started from the base context, which is not an activity.
								uri = Uri.parse("tel:" + url);
								Context context = getBaseContext();
								Intent intent = new Intent(
										Intent.ACTION_VIEW, uri);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra(Browser.EXTRA_APPLICATION_ID,
										context.getPackageName());
								context.startActivity(intent);
								return;
							} else if (MyLinkify.EMAIL_ADDRESS_PATTERN
									.matcher(url).find()) {
								uri = Uri.parse("mailto:" + url);
								Context context = getBaseContext();
								Intent intent = new Intent(
										Intent.ACTION_VIEW, uri);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra(Browser.EXTRA_APPLICATION_ID,
										context.getPackageName());
								context.startActivity(intent);
								return;

							} else {
								// Adds an http scheme to text that does not start with "http", so
								// a bare host name still parses as a web URI.
								if (!url.startsWith("http")) {
									url = "http://" + url;
								}
								uri = Uri.parse(url);
								// The inline viewer is used when the pref is on and the scheme is
								// not "market"; otherwise the system handles ACTION_VIEW.
								if (prefs.isEnableInlineBrowser()
										&& !uri.getScheme().equals("market")) {
									Intent intent = new Intent(
											DirectMessagesThreads.this,
											ImagePreview.class);
									intent.setData(uri);
									startActivity(intent);
								} else {
									Context context = getBaseContext();
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent
											.putExtra(
													Browser.EXTRA_APPLICATION_ID,
													context.getPackageName());
									context.startActivity(intent);
								}
							}

						}
						Log.i(TAG, "Url after parsing: " + url);
					}
				});
				buttonHolder.addView(b);
				divider = new View(getBaseContext());
				// Each divider copies the layout params of the dialog's referenceDivider view.
				divider.setLayoutParams(findViewById(R.id.referenceDivider)
						.getLayoutParams());
				divider.setBackgroundResource(R.drawable.dock_bar_sep_gradient);
				buttonHolder.addView(divider);
				buttonHolder.invalidate();
			}
		}

		@Override
		public void onStart() {

			// When the sender is not one of the user's own accounts, both the API and the spinner
			// move to the account the message belongs to; the spinner change is posted so it runs
			// on the UI thread.
			if (!getCachedApi().setAccountByUserId((int) currentMessage.sender_id)) {
				// Sender is not one of our accounts: switch to the account the
				// message belongs to
				int order_id = getCachedApi()
						.getAccountOrderIdFromAccountId(currentMessage.account_id);
				if (accountSpinner != null) {
					final int fin_order_id;
					fin_order_id = order_id;
					mHandler.post(new Runnable() {
						public void run() {
							accountSpinner.setSelection(fin_order_id);
						}
					});
				}
				getCachedApi().setAccountById(order_id);
			}
			// Each time the dialog is shown, "@screenname text" is copied to the clipboard.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText("@" + currentMessage.user_screenname + " "
					+ currentMessage.getText());

			LinearLayout buttonHolder = (LinearLayout) findViewById(R.id.links);
			populateLinks(buttonHolder);

			Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
			buttonProfile.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {

					if (currentMessage != null) {
						Log.i(TAG, "show profile clicked : "
								+ currentMessage.user_screenname);

						showProfile(currentMessage.user_screenname,currentMessage.account_id);
						dismiss();
					}
				}
			});
			Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
			buttonDirect.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// Fills the recipient with the sender and opens the compose box.
					setRecipient(currentMessage.user_screenname);
					showTweetBox(true);
					dismiss();
				}
			});
			Button buttonShare = (Button) findViewById(R.id.buttonShare);
			buttonShare.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if (currentMessage != null) {
						// Shares as plain text with a subject and a formatted body, plus extra
						// fields for apps that read them.
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent
								.putExtra(Intent.EXTRA_SUBJECT,
										getText(R.string.dialog_button_share_title));
						sendIntent.putExtra(Intent.EXTRA_TEXT, "@"
								+ currentMessage.user_screenname
								+ ":\n\n"
								+ currentMessage.getText()
								+ "\n\n"
								+ getText(R.string.dialog_button_share_text1));

						sendIntent.putExtra("direct_message",
								currentMessage.getText());
						sendIntent.putExtra("direct_message_id",
								currentMessage.getId());

						sendIntent.putExtra("name", currentMessage.user_name);
						sendIntent.putExtra("screenname",
								currentMessage.user_screenname);
						sendIntent.putExtra("avatar",
								currentMessage.user_avatar);
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, null));
					}
					dismiss();
				}
			});
			Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
			buttonDelete.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// Deletes this one message on the server and then locally on a worker thread;
					// success shows a toast and rebuilds the list, any failure only hides the
					// spinner.
					showSpinner(true);
					setProgressAndMessage(0,
							getText(R.string.info_deleting));

					try {
						Thread ft = new Thread(new Runnable() {
							public void run() {
								try {
									capi.getTwitterApi()
											.destroyDirectMessage(
													currentMessage.getId());
									capi.deleteMessage(new Long(currentMessage
											.getId()));
									// finished with this DM. Show the removed
									// tweet
									mHandler.post(new Runnable() {
										public void run() {
											Toast
													.makeText(
															DirectMessagesThreads.this,
															getText(R.string.info_message_deleted),
															Toast.LENGTH_LONG)
													.show();

											showTweets(true);
											showSpinner(false);
										}
									});
								} catch (Exception e1) {
									mHandler.post(new Runnable() {
										public void run() {
											showSpinner(false);
										}
									});
								}
							}

						});
						ft.start();
					} catch (Exception e2) {
						mHandler.post(new Runnable() {
							public void run() {
								myShowDialog(1);
							}
						});
					}
					// The dialog closes at once, without waiting for the delete to finish.
					dismiss();
				}
			});

			// Dont display the profile button if the DM is from the
			// current account
			if (getCachedApi().getTwitterApi().getAcount().getUsername().equals(
					currentMessage.user_screenname)) {
				buttonProfile.setVisibility(View.GONE);
				buttonDirect.setVisibility(View.GONE);
				findViewById(R.id.referenceDivider).setVisibility(View.GONE);
				findViewById(R.id.directDivider).setVisibility(View.GONE);
			} else {
				buttonProfile.setVisibility(View.VISIBLE);
				buttonDirect.setVisibility(View.VISIBLE);
				findViewById(R.id.referenceDivider).setVisibility(View.VISIBLE);
				findViewById(R.id.directDivider).setVisibility(View.VISIBLE);

			}

		}

		/** {@inheritDoc} */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Sets the layout once; onStart's findViewById calls depend on it having run first.
			setContentView(R.layout.directmessagedialog);
			setTitle(getText(R.string.dialogtitle_tweet_options));
		}

	}

}
