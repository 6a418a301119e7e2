package com.braratra;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braratra.misc.TwitterApiPlus;

import java.util.ArrayList;

/**
 * Picks a hashtag while typing after "#": the tags in the hashtags table (filled from the
 * user's own tweets) that start with the typed text are listed, and a tap hands the tag, "#"
 * included, to onUserSelect and closes the dialog. Enter takes the typed text as it is
 * (acceptAndClose). The button calls onRefreshClick; what it does is up to the caller.
 */
public abstract class AutocompleteHashtagsDialog extends Dialog {
	static final int MAX_HASHTAGS = 50;

	EditText input;
	ListView list;
	Button buttonRefresh;
	ArrayAdapter<String> adapter;
	ArrayList<String> hashtags = new ArrayList<String>();
	SQLiteDatabase db;
	/** Kept until the views exist, since callers set it before the dialog is shown. */
	String text = "#";

	public AutocompleteHashtagsDialog(Context context) {
		super(context);
		db = TwitterApiPlus.getDB(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, hashtags);
	}

	public abstract void onUserSelect(String hashtag);

	public abstract void onRefreshClick();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_autocomplete);
		setTitle(R.string.dialogtitle_autocompletehashtag);

		input = (EditText) findViewById(R.id.autocomplete);
		list = (ListView) findViewById(R.id.list);
		buttonRefresh = (Button) findViewById(R.id.buttonRefresh);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onUserSelect(adapter.getItem(position));
				dismiss();
			}
		});

		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				filter(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the key press counts, not its release.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					acceptAndClose();
				return true;
			}
		});

		buttonRefresh.setText(R.string.alert_dialog_ok);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRefreshClick();
			}
		});

		setText(text);
	}

	/**
	 * Fills the entry field ("#" is put in front when missing), which lists the tags starting with
	 * the text.
	 */
	public void setText(String text) {
		text = (text == null) ? "" : text.trim();
		if (!text.startsWith("#"))
			text = "#" + text;
		this.text = text;
		if (input != null) {
			input.setText(text);
			input.setSelection(text.length());
			filter(text);
		}
	}

	/**
	 * Hands the typed tag on as it is and closes the dialog; a bare "#" is dropped.
	 */
	public void acceptAndClose() {
		String tag = (input != null) ? input.getText().toString().trim() : text;
		if (tag.length() > 0 && !tag.startsWith("#"))
			tag = "#" + tag;
		if (tag.length() > 1)
			onUserSelect(tag);
		dismiss();
	}

	/**
	 * Lists the stored tags starting with the text, alphabetically.
	 */
	void filter(String prefix) {
		prefix = prefix.trim();
		if (!prefix.startsWith("#"))
			prefix = "#" + prefix;
		// % and _ in the typed text are meant literally
		String pattern = prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		hashtags.clear();
		Cursor c = db.rawQuery("select hashtag from " + TwitterApiPlus.HASHTAGS_TABLE
				+ " where hashtag like ? escape '\\' order by hashtag collate nocase limit " + MAX_HASHTAGS,
				new String[] { pattern });
		try {
			while (c.moveToNext())
				hashtags.add(c.getString(0));
		} finally {
			c.close();
		}
		adapter.notifyDataSetChanged();
	}
}
