/*
 * Lists every list returned by getCachedApi().getAllLists() and lets the user create, edit or
 * delete one. Each onStart reloads the lists on a worker thread and posts the result to the
 * adapter through mHandler on the UI thread. A row tap stores the row's list in
 * current_twitterlist and the create menu item sets it to null. The editor dialog reads that field
 * as null for create and non-null for edit. Save and delete call the API off the UI thread, then
 * post back to hide the loading dialog and reload; on failure they set popupMessage and show
 * dialog 1.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterListArray;
import com.braratra.ui.AccountSpinner;

public class ListManager extends TwidroidActivity {
	static final String TAG = "ListManager";

	static final int DIALOG_FREE_LIMITED = 769;
	TwitterListAdapter listAdapter;

	/**
	 * Starts empty so the adapter has a non-null array to count before the first load; showTweets
	 * replaces the whole reference rather than filling this one.
	 */
	TwitterListArray twitterLists = new TwitterListArray();

	/**
	 * Dialog ids passed to myShowDialog and matched in onCreateDialog; both differ from id 1,
	 * which is the connection-failure dialog.
	 */
	private final int DIALOG_LISTEDITOR = 387;

	private final int DIALOG_REALLY_DELETE = 388;

	private static final int ADD_ACCOUNT_MENU_ID = Menu.FIRST + 1;

	/**
	 * Shared by the row click, the editor dialog, its confirm-delete follow-up and deleteList;
	 * null puts the editor into create mode.
	 */
	private TwitterApiWrapper.TwitterList current_twitterlist;

	/**
	 * Set at the end of onCreate and used by every TwitterListView constructor to inflate its row
	 * layout.
	 */
	protected LayoutInflater mInflater;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, which is why
		// this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_followers);

		TextView title_text = (TextView) findViewById(R.id.title_text);

		TextView mEmptyView = (TextView) findViewById(R.id.empty);
		mEmptyView.setText(R.string.dialogtitle_selectlist_no_lists);
		
		if (prefs.isInvertBackground()){
			((FrameLayout)(getListView().getParent())).setBackgroundResource(R.drawable.black);
			mEmptyView.setTextColor(Color.WHITE);
		}

		// With an empty adapter the ListView shows this view, which holds the no-lists text set
		// above.
		getListView().setEmptyView(mEmptyView);

		title_text.setText(getText(R.string.activity_title_managelists).toString());

		assignDockLayouts(-1);

		disableShake = true;

		// The adapter keeps its own reference, so later loads must go through setTwitterLists;
		// assigning the field alone would not change what is shown.
		listAdapter = new TwitterListAdapter(this, twitterLists);

		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		// Hidden here; the editor dialog has its own account spinner for choosing the owner of a
		// new list.
		accountSpinner.setVisibility(View.GONE);

		setListAdapter(listAdapter);

		mInflater = LayoutInflater.from(this);
	}

	@Override
	public void showTweets(boolean jump_to_timeline) {
		// The jump_to_timeline flag is not read; every call shows the loading dialog and reloads
		// all lists.
		showLoadingDialog(getText(R.string.info_dialog_loading_lists).toString());

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Network call on the worker thread; the field is written here and read again
					// inside the posted runnable on the UI thread.
					twitterLists = getCachedApi().getAllLists();

					// Adapter changes and dialog calls must run on the UI thread, so the result is
					// handed over through mHandler.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
							listAdapter.setTwitterLists(twitterLists);
						}
					});

				} catch (Exception e) {
					Log.i("ListManger", ": " + e.toString());
					// If the base class builds no dialog for id 1, the one in onCreateDialog shows
					// a fixed connection-failed message and finishes the activity on OK.
					popupMessage = capi.getAccount().serviceName()+" Error.  " + e.toString();

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Any exception thrown by these UI calls is discarded.
							try {
								hideLoadingDialog();
								myShowDialog(1);
								showSpinner(false);
							} catch (Exception e) {
								// ignored
							}
						}
					});

				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		trackPageView("/list/manager");
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		// Reloading in onStart means the lists are fetched again each time the screen becomes
		// visible, including on return from another activity.
		super.onStart();
		showTweets(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The item comes from the adapter's current array at the tapped position; the editor then
		// opens in edit mode.
		current_twitterlist = (TwitterApiWrapper.TwitterList) listAdapter.getItem(position);
		myShowDialog(DIALOG_LISTEDITOR);
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ADD_ACCOUNT_MENU_ID, 1, getText(R.string.menu_managelists_createlist)).setIcon(R.drawable.icon_list_add);
		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case ADD_ACCOUNT_MENU_ID:
			// Clearing the selection makes the editor's onStart take the create branch.
			current_twitterlist = null;
			myShowDialog(DIALOG_LISTEDITOR);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	@Override
	void updateTweets() {
		// Refresh requests from the base class reuse the full reload.
		showTweets(false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class gets the first chance; the switch only runs for ids it does not handle.
		Dialog result = super.onCreateDialog(id);
		if (result == null) {

			switch (id) {
			case 1:
				result = new AlertDialog.Builder(ListManager.this).setIcon(R.drawable.alert_dialog_icon).setMessage("Connection failed").setTitle("Twidroyd")
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).create();
				break;
			case DIALOG_LISTEDITOR:
				// ListEditorDialog fills its fields in onStart, not onCreate, so each time it is
				// shown it reflects current_twitterlist at that moment.
				result = new ListEditorDialog(this);
				break;
			case DIALOG_REALLY_DELETE:
				result = new AlertDialog.Builder(ListManager.this).setIcon(R.drawable.alert_dialog_icon)
						.setMessage(getText(R.string.dialog_are_you_sure)).setTitle(getText(R.string.dialog_list_title_delete))
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								deleteList();
							}
						}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel reopens the editor; current_twitterlist is untouched, so
								// it shows the same list again.
								myShowDialog(DIALOG_LISTEDITOR);
							}
						}).create();

				break;
			default:
				result = null;
				break;
			}
		}
		return result;
	}

	@Override
	protected void toggleTweetbox() {
		setReply();
		finish();
	}

	@Override
	public void setReply() {
		// Opens the main client screen and closes this one; toggleTweetbox ends up here too.
		Intent intent = new Intent(this, TwidroidClient.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Inner class, so it reads current_twitterlist and calls the activity's loading, dialog and
	 * API helpers directly.
	 */
	public class ListEditorDialog extends Dialog {

		private EditText amListName;
		private CheckBox mListPrivacy;

		public ListEditorDialog(Context context) {
			super(context);
		}

		@Override
		public void onStart() {

			// findViewById works here because onCreate has already set the content view before the
			// first onStart; listeners are reattached on every show.
			Button buttonCancel = (Button) findViewById(R.id.cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

			final Button buttonSave = (Button) findViewById(R.id.save);
			Button buttonDelete = (Button) findViewById(R.id.delete);
			TextView desc = (TextView) findViewById(R.id.dialog_description);
			final AccountSpinner mySpinner = (AccountSpinner) findViewById(R.id.account_spinner);

			amListName = (EditText) findViewById(R.id.listname);
			amListName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning false leaves the editor action to its default handling.
					return false;
				}
			});
			mListPrivacy = (CheckBox) findViewById(R.id.ispublic);

			// Edit mode prefills name and privacy from the selected list and shows Delete; create
			// mode clears them and shows the account spinner instead.
			if (current_twitterlist != null) {
				amListName.setText((CharSequence) current_twitterlist.getListname());
				mListPrivacy.setChecked(current_twitterlist.is_public());

				buttonSave.setText(getText(R.string.general_save_list));
				desc.setText(getText(R.string.dialog_list_save_description));

				// Editing uses the list owner's account when saving, so the account picker is not
				// needed.
				mySpinner.setVisibility(View.GONE);
				buttonDelete.setVisibility(View.VISIBLE);
				setTitle("Edit List");
			} else {
				amListName.setText("");
				// New lists start out public.
				mListPrivacy.setChecked(true);

				buttonSave.setText(getText(R.string.general_create_list));
				desc.setText(getText(R.string.dialog_list_create_description));

				mySpinner.setVisibility(View.VISIBLE);
				buttonDelete.setVisibility(View.GONE);
				setTitle("Create List");
			}

			buttonDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The editor closes first; the confirmation dialog then reads
					// current_twitterlist, which still holds this list.
					dismiss();
					myShowDialog(DIALOG_REALLY_DELETE);
				}
			});

			buttonSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showLoadingDialog(getText(R.string.info_general_savingchanges).toString());

					// The thread starts and dismiss() at the end runs right away, so the save goes
					// on after the dialog closes while the loading dialog stays up.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (current_twitterlist != null) {
									// Switches the API to the owner's account first, so the update
									// is sent as that account; the old name identifies the list
									// and the field text becomes its new name.
									getCachedApi().setAccountByUserName(current_twitterlist.getListowner());
									getCachedApi().getTwitterApi().updateList(current_twitterlist.getListname(), amListName.getText().toString(),
											mListPrivacy.isChecked());
									trackEvent("list", "update");
								} else {
									// Creation uses whichever account is selected in the dialog's
									// spinner.
									getCachedApi().getTwitterApi().setAccount(mySpinner.getSelectedAccount());
									getCachedApi().getTwitterApi().createList(amListName.getText().toString(), mListPrivacy.isChecked());
									trackEvent("list", "create");
								}

								// The reload is posted before syncSubscribedLists runs, so the UI
								// refresh and the sync can overlap.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											hideLoadingDialog();
											showTweets(true);
											isUpdating = false;
										} catch (Exception e) {
											e.printStackTrace();
											isUpdating = false;
										}
									}
								});
								// refresh the cached subscribed lists
								getCachedApi().syncSubscribedLists();

							} catch (Exception e) {
								Log.i("SaveSubscription EXEPTION", ": " + e.toString());
								// Same error path as the load: message stored, then dialog 1 on
								// the UI thread.
								popupMessage = capi.getAccount().serviceName()+" Error";
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											hideLoadingDialog();
											myShowDialog(1);
											showSpinner(false);
										} catch (Exception e) {
											// ignored
										}
									}
								});
								isUpdating = false;
								e.printStackTrace();

							}
						}
					}).start();

					dismiss();
				}
			});
			Log.i(TAG, "AccountDialog::onStart finished");
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_edit_twitterlist);
			Log.i(TAG, "AccountDialog::onCreate finished");
		}
	}

	/**
	 * Serves TwitterListView rows from a TwitterListArray; the item id is just the position.
	 */
	private class TwitterListAdapter extends BaseAdapter {
		private Context mContext;
		private TwitterListArray twitterLists;

		public TwitterListAdapter(Context context, TwitterListArray twitterLists) {
			mContext = context;
			this.twitterLists = twitterLists;
		}

		public void setTwitterLists(TwitterListArray twitterLists) {
			this.twitterLists = twitterLists;
			// Swapping the reference alone would not redraw; notifyDataSetChanged makes the
			// ListView query count and views again.
			this.notifyDataSetChanged();
		}

		public int getCount() {
			return twitterLists.size();
		}

		public Object getItem(int position) {
			return twitterLists.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TwitterApiWrapper.TwitterList mList = twitterLists.get(position);
			final TwitterListView listView;

			// A new row is built only when there is no recycled one; either way setTitle below
			// writes the current list's text, so recycled rows never keep old values.
			if (convertView == null) {
				listView = new TwitterListView(mContext, mList.toString(), getText(R.string.info_lists_members) + " " + mList.getMember_count() + " / "
						+ getText(R.string.info_lists_subscribers) + " " + mList.getSubscriber_count(), position, mList.is_public());
			} else {
				listView = (TwitterListView) convertView;
			}
			// Second line is built as members label, space, member count, " / ", subscribers
			// label, space, subscriber count; with 12 members and 3 subscribers the numbers read
			// "12 / 3".
			listView.setTitle(mList.toString(), getText(R.string.info_lists_members) + " " + mList.getMember_count() + " / "
					+ getText(R.string.info_lists_subscribers) + " " + mList.getSubscriber_count(), mList.is_public());
			listView.setDialogue(position);
			// The row's tag carries the list's URI.
			listView.setTag((Object) mList.getUri());
			return listView;
		}
	}

	private class TwitterListView extends LinearLayout {
		private TextView mTitle;
		private TextView mTitle2;
		private ImageView mIsPublic;
		private long list_id;

		public TwitterListView(Context context, String title, String secondline, long list_id, boolean is_public) {
			super(context);
			this.setOrientation(VERTICAL);

			// Inflated without a parent, then added as a full-size child of this vertical layout.
			View convertView = mInflater.inflate(R.layout.list_item_twitterlist, null);

			setList_id(list_id);

			mIsPublic = (ImageView) convertView.findViewById(R.id.private_icon);
			mTitle = (TextView) convertView.findViewById(R.id.text1);
			mTitle.setText(title);
			addView(convertView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			mTitle2 = (TextView) convertView.findViewById(R.id.text2);
			mTitle2.setText(secondline);

			// The private icon shows only when the list is not public.
			mIsPublic.setVisibility(is_public ? View.GONE : View.VISIBLE);
		}

		public void setTitle(String title, String secondline, boolean is_public) {
			mTitle.setText(title);
			mTitle2.setText(secondline);

			mIsPublic.setVisibility(is_public ? View.GONE : View.VISIBLE);
		}

		public void setDialogue(long id) {
			// Stores the given value, which the adapter passes as the row position, as list_id.
			setList_id(id);
		}

		public void setList_id(long list_id) {
			this.list_id = list_id;
		}

		public long getList_id() {
			return list_id;
		}
	}

	/**
	 * Deletes current_twitterlist as its owner, then reloads the screen and syncs subscribed
	 * lists, all off the UI thread except the posted UI updates.
	 */
	public void deleteList() {
		showLoadingDialog(getText(R.string.info_list_deleting_list).toString());

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Acting as the list owner's account before the delete.
					getCachedApi().setAccountByUserName(current_twitterlist.getListowner());
					getCachedApi().getTwitterApi().deleteList(current_twitterlist);

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								hideLoadingDialog();
								showTweets(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					// Runs after the reload is posted, so the two can overlap, as in the save
					// path.
					getCachedApi().syncSubscribedLists();

				} catch (Exception e) {
					Log.i(TAG, "::deleteList" + e.toString());
					popupMessage = capi.getAccount().serviceName()+" Error";

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								hideLoadingDialog();
								myShowDialog(1);
							} catch (Exception e) {
								// ignored
							}
						}
					});
					e.printStackTrace();

				}
			}
		}).start();
	}

}
