/*
 * Shows suggested users for one category, each row with avatar, name, screen name, description and
 * a follow button. setSlug stores the category and reloads; fillBuffer then fetches that
 * category's users on a background thread and, for categories whose slug contains "tech", inserts
 * two fixed user records into the list. After every load, whether it succeeds or fails, the list
 * is refreshed and the listener's onLoadFinished runs on the handler thread. Following from a row
 * fades the button out, marks the matching users as followed and lets getView keep the button
 * hidden when the row is shown again.
 */
package com.braratra.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;
import com.braratra.TwidroidPreferences;
import com.braratra.TwidroidProfile;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.ImageCache;

import java.util.List;
import java.util.Random;

public class SuggestedUsersAdapter extends FollowersAdapter {
	TwitterApiWrapper.TwitterSuggestionCategory category;
	AdapterListener adapterlistener;
	String username;
	
	/**
	 * Callbacks registered through setAdapterListener; onLoadFinished is invoked after each
	 * fillBuffer attempt.
	 */
	public abstract static class AdapterListener{
		public abstract void onFeaturedFinished(List<TwitterApiWrapper.User> users);
		public abstract void onLoadFinished();
	}
	
	public SuggestedUsersAdapter(TwidroidActivity ctx, Handler handler,
			int fontSize, TwitterApiWrapper api, String username,
			boolean invertColors) {
		super(ctx, handler, fontSize, api, username, invertColors);
		this.username = username;
	}
	
	public void setAdapterListener(AdapterListener adapterlistener){
		this.adapterlistener = adapterlistener;
	}
	
	/**
	 * fillBuffer reads this category; while it is null, the load throws inside its try and ends on
	 * the error path.
	 */
	public void setSlug(TwitterApiWrapper.TwitterSuggestionCategory category){
		this.category = category;
		this.reload();
	}
	
	 /**
	 * Fetches the suggested users of the current category
	 */
	@Override
	public void fillBuffer() {
		if (!isFillBuffer) {
			Log.i("SuggestedUsersAdapter", "++++>>::Fillbuffer");
			isFillBuffer = true;
			
			Thread thread2 = new Thread(new Runnable() {
				public void run() {
					
				}
			});
			thread2.start();
			
			
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						addThreadedList(api.getSuggestedUsers(category.getTwitterSlug()));
						
						if(category.getPostUpSlug().toLowerCase().contains("tech")){
							// A fixed seed gives the same insert positions on every load, each
							// from 8 to 17 because nextInt(10) yields 0 to 9.
							Random r = new Random(10);
							TwitterApiWrapper.User u = new TwitterApiWrapper.User(11472, "Jamie Sample", "jamiesample", "", "Runner and maker of things", 
									"http://images.example/profile_images/1/jamie_sample_bigger.png", 
									"http://jamie.example", false);
							
							addSingleUserToList(u, 8 + r.nextInt(10));
							
							TwitterApiWrapper.User u2 = new TwitterApiWrapper.User(4464151, "Robin Example", "robinexample", "", "Co-Founder of Twidroyd. Loves sailing and running.", 
									"http://images.example/profile_images/2/robin_example_bigger.jpg", 
									"http://robin.example", false);
							
							addSingleUserToList(u2, 8 + r.nextInt(10));
						}
						
						
					} catch (Exception e) {
						e.printStackTrace();
						hasMoreUsers = false;
						ctx.setPopUpMessage(ctx.getText(R.string.alert_connection_failed).toString());
						mHandler.post(new Runnable(){
							@Override
							public void run()
							{
								ctx.myShowDialog(1);
							}
						});
					}finally {
						clearFillBufferLater();
					}

					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							notifyDataSetChanged();
							if(adapterlistener!=null)adapterlistener.onLoadFinished();
						}
					});
				}
			});
			thread.start();
			
		}

	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view without R.id.text, such as the load-more row returned below, is replaced
		// by a fresh user row.
		if (convertView == null || convertView.findViewById(R.id.text) == null) 
		{
			convertView = mInflater.inflate(R.layout.list_item_user_follow, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.sender = (TextView) convertView.findViewById(R.id.sender);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.followButton = (Button) convertView.findViewById(R.id.menubutton);
			holder.followButton.setTextColor(Color.DKGRAY);
			
			if (invertColors)
			{			
				holder.sender.setTextColor(Color.LTGRAY);
				holder.text.setTextColor(Color.LTGRAY);
			}else{
				holder.sender.setTextColor(Color.DKGRAY);
				holder.text.setTextColor(Color.DKGRAY);
				
			}

			holder.followButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// Fades the button from opaque to transparent over 400 ms, then hides it.
					final Animation animation = new AlphaAnimation(1.00f, 0.00f);
					animation.setDuration(400);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationEnd(Animation arg0) {
							v.setVisibility(View.GONE);
							
						}
					});
					
					ctx.followWithMultiAccount((String) v.getTag(),false);
					ctx.trackEvent("follow", "from_suggested_users", (String) v.getTag());
					try {
						ctx.getCachedApi();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Marking every matching user as followed lets getView hide the button when
					// this row is rebound or recycled.
					for(TwitterApiWrapper.User u : users){
						if(u.screenName.equals(v.getTag())){
							u.following = 1;
						}
					}
					
					v.setAnimation(animation);
					
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position past the loaded users starts a load and returns a load-more row instead of a
		// user row.
		try {
			tweet = users.get(position);
		} catch (Exception e) {
			
			fillBuffer();
			convertView = mInflater.inflate(R.layout.list_item_load_more, null);
			return convertView;
		}
		tweet = users.get(position);

		if (tweet != null) {
			holder.icon.setTag(tweet.screenName);

			// Newlines are removed, then web links and user mentions become clickable, with
			// mentions pointing at the app's profile scheme.
			holder.text.setText(tweet.getDescription().replace("\n", ""));

			Linkify.addLinks(holder.text, Linkify.WEB_URLS);
			Linkify.addLinks(holder.text, TwitterApiPlus.USER_MATCHER,
					"twitter://com.braratra.twidroidprofile/", null, transformFilter);

			holder.icon.setOnClickListener(new View.OnClickListener() {

				 // single click on profil-image
				
				@Override
				public void onClick(View arg0) {
					Intent intent;
					intent = new Intent(ctx, TwidroidProfile.class);
					// The tapped avatar's screen name is handed over through a static setter, not
					// through the intent.
					TwidroidActivity.setIPCUsername((String) arg0.getTag());
					ctx.startActivity(intent);
				}
			});

			try {
				if (!ImageCache.getImage(this, holder.icon,
						(String) TwidroidPreferences.imageCachePath
								+ tweet.getAvatarHash(),
						tweet.getProfileImageUrl().toString(), mHandler)) {
					// Cleared when getImage returns false, so a recycled row does not keep the
					// previous user's avatar.
					holder.icon.setImageDrawable(null);
				}
				holder.sender.setText(tweet.name);
				holder.date.setText(tweet.screenName);
				holder.followButton.setTag(tweet.screenName);
				// A following value above 0 hides the button, matching the flag that the click
				// handler sets.
				holder.followButton.setVisibility(tweet.following > 0?View.GONE:View.VISIBLE);
				
				
			} catch (Exception e) {
			}

		}

		return convertView;
	}
	
	
	

}
