/*
 * Lists the users muted through the cached API, lets the user mute more by typing a name or
 * picking one from a follower autocomplete, and unmutes an entry after a confirmation dialog.
 * onResume reloads preferences and calls showTweets, which reads the mute list into mutedUsers and
 * posts a fresh MutedUsersListAdapter to the UI thread. The adapter reads that field directly, so
 * a refresh must replace the list and then the adapter. Helpers from TwidroidActivity, such as
 * getCachedApi, prefs, mHandler and showUserToMute, supply API access and the mute flow.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.adapter.AutoCompleteFollowersAdapter;
import com.braratra.misc.MutedUser;
import com.braratra.misc.TwitterApiPlus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MutedUsers extends TwidroidActivity {
  String TAG = "MutedUsers";
  LayoutInflater mInflater;
  ArrayList<MutedUser> mutedUsers;
  AutoCompleteTextView userNameBox;

  /**
   * Starts as an empty list so the adapter's size() and get() calls never meet null.
   */
  public MutedUsers() {
    mutedUsers = new ArrayList<MutedUser>();
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
  mInflater = LayoutInflater.from(this);

    setContentView(R.layout.main_mutedusers);

    // The empty view appears whenever the adapter reports 0 rows.
    getListView().setEmptyView(findViewById(R.id.empty));

    userNameBox = (AutoCompleteTextView) findViewById(R.id.autocomplete);

    final AutoCompleteFollowersAdapter followersAdapter = new 
            AutoCompleteFollowersAdapter(this, TwitterApiPlus.getDB(getBaseContext()));
    // When the real-names preference is on, suggestions show real names.
    followersAdapter.setShowRealname(prefs.isEnableRealNames());
    userNameBox.setAdapter(followersAdapter);

    findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {

      public void onClick(View arg0) {
        // Empty input shows a hint toast; any other text is passed to showUserToMute exactly as
        // typed.
        if (userNameBox.getText().toString().length() == 0) {
          Toast.makeText(MutedUsers.this, R.string.mute_hint_display, Toast.LENGTH_LONG).show();
        } else {
          showUserToMute(userNameBox.getText().toString());
        }
      }
    });

    userNameBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the picked suggestion's screenName rather than the text shown, which may be a real
        // name.
        showUserToMute(((TwitterApiWrapper.User) followersAdapter.getItem(position)).screenName);
      }

    });

    getListView().setOnKeyListener(new View.OnKeyListener() {

      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Always returns false, so the list keeps its default key handling.
        return handled;
      }
    });

    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> arg0,
                                  View arg1, final int position, long id) {
        // position is final so the OK handler unmutes the same entry that was clicked;
        // showTweets(false) then reloads the list.
        Log.i(TAG, "Item clicked: " + mutedUsers.get(position).screen_name);
        Dialog d = new AlertDialog.Builder(MutedUsers.this).setIcon(R.drawable.owlbot)
            .setTitle(R.string.mute_user_dialog_unmute_title).setMessage(
                getText(R.string.mute_user_dialog_unmute1) + " "
                    + mutedUsers.get(position).screen_name
                    + getText(R.string.mute_user_dialog_ummute2)).setPositiveButton(
                R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int whichButton) {
                    getCachedApi().unMuteUser(
                        mutedUsers.get(position).screen_name);
                    showTweets(false);
                  }
                }).setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
                }).create();
        d.show();
      }

    });

    actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
    activityText = (TextView) findViewById(R.id.progresstext);
    TextView title_text = (TextView) findViewById(R.id.title_text);
    title_text.setText(getText(R.string.menu_mute_users).toString());
    version_view = (TextView) findViewById(R.id.charsleft);
    showTweetBox(false);
    // The tweet box is hidden on this screen.
    assignDockLayouts(-1);

    //check if we have seen the mute intro box
    if (!prefs.isMuteIntroShown()) {

      //show the box for the hover over info
      findViewById(R.id.hover_info_box).setVisibility(View.VISIBLE);
      //apply the banner text to the info box element
      ((TextView)findViewById(R.id.hover_info_box)).setText(R.string.mute_user_introduction);

      //listen for clicks that hide the hover info box
      findViewById(R.id.hover_info_box).setOnClickListener(new View.OnClickListener() {
      // Clicking hides the intro box and records that it was seen, so it is not shown on later
      // visits.
      public void onClick(View v) {
          findViewById(R.id.hover_info_box).setVisibility(View.GONE);
          prefs.setMuteIntroShown();
        }});
    }

    // With the inverted background, the list, its holder and the empty view are all set to black.
    if (prefs.isInvertBackground()) {
      getListView().setCacheColorHint(0); // ensures no black list flash when scrolling
      getListView().setBackgroundColor(Color.BLACK);
      findViewById(R.id.listview_holder).setBackgroundColor(Color.BLACK);
      if (getListView().getEmptyView() != null) {
        getListView().getEmptyView().setBackgroundColor(Color.BLACK);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

      // Preferences are reloaded before the list is built, so new rows pick up the current colours
      // and font size.
      loadprefs(true);
    getCachedApi();
    showTweets(true);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    boolean handled = false;

    //back
    if ( keyCode == KeyEvent.KEYCODE_BACK) {

      android.util.Log.i(TAG, "Back pressed");
      finish();
      handled = true;
    }

    return handled;
  }

  public void showTweets(boolean jump_to_timeline) {

    // The list is fetched on the calling thread and replaced before the new adapter is posted.
    mutedUsers = getCachedApi().getMutedUsers();

    mHandler.post(new Runnable() {

      public void run() {
        setListAdapter(new MutedUsersListAdapter(MutedUsers.this));
      }
    });
  }

  protected void updateTweets() {

  }

  /**
   * Holds a row's two TextViews; it is stored with setTag so recycled rows skip findViewById.
   */
  static class ViewHolder {

    TextView screenName;
    TextView mutedUntil;
  }

  private class MutedUsersListAdapter extends BaseAdapter {

    MutedUser currentItem;

    public MutedUsersListAdapter(Context context) {

    }

    public int getCount() {

      return mutedUsers.size();
    }

    public Object getItem(int position) {

      return mutedUsers.get(position);
    }

    public long getItemId(int position) {

      // The row id is the muted user's id.
      return mutedUsers.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder holder;

      // Only newly inflated rows get colours and font size. Recycled rows keep the styling from
      // when they were created.
      if (convertView == null) {

        convertView = mInflater.inflate(R.layout.list_item_2line, null);
        holder = new ViewHolder();
        holder.screenName = (TextView) convertView.findViewById(R.id.text1);
        if (prefs.isInvertBackground()) {
          convertView.setBackgroundResource(R.drawable.list_background_dark);
          holder.screenName.setTextColor(Color.WHITE);
        }
        holder.mutedUntil = (TextView) convertView.findViewById(R.id.text2);

        holder.mutedUntil.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());

        if (prefs.isInvertBackground()) {
          holder.mutedUntil.setTextColor(Color.WHITE);
        }
        convertView.setTag(holder);
      }

      currentItem = (MutedUser) getItem(position);

      holder = (ViewHolder) convertView.getTag();

      holder.screenName.setText(currentItem.screen_name);

      // muted_until is passed to Date as milliseconds since the epoch and formatted as a long date
      // and time in the default locale.
      holder.mutedUntil.setText(getText(R.string.muted_until)+" "+
          DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG)
              .format(new Date(currentItem.muted_until)));

      return convertView;
    }
  }

}
