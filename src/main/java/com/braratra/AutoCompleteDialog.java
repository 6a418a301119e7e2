package com.braratra;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.adapter.AutoCompleteFollowersAdapter;
import com.braratra.misc.TwitterApiPlus;

/**
 * Picks a screen name while typing after "@": the names in the followers table that start with
 * the typed text (screen name or real name) are listed, and a tap hands the screen name to
 * onUserSelect and closes the dialog. Enter takes the first name listed, or the typed text when
 * none matches. The refresh button calls onRefreshClick, so the caller can reload the followers.
 */
public abstract class AutoCompleteDialog extends Dialog {
	EditText input;
	ListView list;
	Button buttonRefresh;
	AutoCompleteFollowersAdapter adapter;
	/** Kept until the views exist, since callers set it before the dialog is first shown. */
	String text = "";
	boolean showRealName = false;
	boolean enableUpdateFollowers = true;

	public AutoCompleteDialog(Context context) {
		super(context);
		adapter = new AutoCompleteFollowersAdapter(context, TwitterApiPlus.getDB(context));
	}

	public abstract void onUserSelect(String screenName);

	public abstract void onRefreshClick();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_autocomplete);
		setTitle(R.string.dialogtitle_autocomplete);

		input = (EditText) findViewById(R.id.autocomplete);
		list = (ListView) findViewById(R.id.list);
		buttonRefresh = (Button) findViewById(R.id.buttonRefresh);

		adapter.setShowRealname(showRealName);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TwitterApiWrapper.User follower = (TwitterApiWrapper.User) adapter.getItem(position);
				if (follower != null)
					select(follower.getScreenName());
			}
		});

		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				adapter.getFilter().filter(s.toString().trim());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the key press counts, not its release.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
					return true;
				TwitterApiWrapper.User first = (TwitterApiWrapper.User) adapter.getItem(0);
				String typed = input.getText().toString().trim();
				if (first != null)
					select(first.getScreenName());
				else if (typed.length() > 0)
					select(typed);
				return true;
			}
		});

		buttonRefresh.setText(R.string.refresh_list_of_followers);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRefreshClick();
				dismiss();
			}
		});
		buttonRefresh.setVisibility(enableUpdateFollowers ? View.VISIBLE : View.GONE);

		setText(text);
	}

	void select(String screenName) {
		onUserSelect(screenName);
		dismiss();
	}

	public void setShowRealName(boolean showRealName) {
		this.showRealName = showRealName;
		adapter.setShowRealname(showRealName);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fills the entry field, which lists the names starting with the text.
	 */
	public void setText(String text) {
		this.text = (text == null) ? "" : text;
		if (input != null) {
			input.setText(this.text);
			input.setSelection(this.text.length());
			// setText of the same text reports no change, so the list is filtered here too
			adapter.getFilter().filter(this.text.trim());
		}
	}

	/**
	 * Hides the refresh button, for screens that cannot reload the followers.
	 */
	public void disableUpdateFollowers() {
		enableUpdateFollowers = false;
		if (buttonRefresh != null)
			buttonRefresh.setVisibility(View.GONE);
	}
}
