/*
 * Builds one tab per TabElement taken from MessageDataSetter every time the activity starts. Each
 * icon is chosen by tab type and by that type's "_newMess" preference flag. Poll, feedback and
 * system tabs host PollTabActivity, FeedbackTabActivity and ListTabActivity, and are added only
 * when they carry at least one message. Tabs of any other type get a ListTabActivity whether or
 * not they have messages. The activity finishes when the list is empty or its first element has an
 * empty type; it also finishes after reporting any Throwable raised while building tabs.
 */
package com.valterix.message.view;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.TabHost;

import com.valterix.message.data.MessageDataSetter;
import com.valterix.message.data.TabElement;
import com.valterix.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CreateTabsActivity extends TabActivity{

	List<TabElement> listTabElement = new ArrayList<TabElement>();

	private static final String TAG = "MyTabActivity";

	/**
	 * Maps a tab type, or "new_" plus the type, to an icon resource. Lookups use the type exactly
	 * as given, so they are case-sensitive, while the routing below compares lowercased types.
	 */
	private static HashMap<String, Integer> mapImageTab
	= new HashMap<String, Integer>(); 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Filled on every onCreate; because the map is static, repeated puts simply overwrite the
		// same keys.
		mapImageTab.put("system", R.drawable.tab_system);
		mapImageTab.put("world", R.drawable.tab_world);
		mapImageTab.put("group", R.drawable.tab_group);
		mapImageTab.put("friends", R.drawable.tab_friends);
		mapImageTab.put("poll", R.drawable.tab_poll);
		mapImageTab.put("feedback", R.drawable.tab_feedback);

		mapImageTab.put("new_system", R.drawable.tab_system_new);
		mapImageTab.put("new_world", R.drawable.tab_world_new);
		mapImageTab.put("new_group", R.drawable.tab_group_new);
		mapImageTab.put("new_friends", R.drawable.tab_friends_new);
		mapImageTab.put("new_poll", R.drawable.tab_poll_new);
		mapImageTab.put("new_feedback", R.drawable.tab_feedback_new);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");

		final SharedPreferences settings 
		= PreferenceManager.getDefaultSharedPreferences(this);
		
		// Re-read on each start so the tabs reflect the latest message data.
		listTabElement = MessageDataSetter.getListTabElement();

		TabHost tabHost = getTabHost();
		try{
		tabHost.setCurrentTab(0);
		// Tabs are rebuilt from scratch on every start.
		tabHost.clearAllTabs();
		// Only the first element is checked: an empty list, or an empty type on the first element,
		// is taken as no data and closes the activity.
		if (listTabElement.size()>0 && !listTabElement.get(0).getType().equals("")){
			for(final TabElement tab: listTabElement){
				// getting data about tabs from prefs
				String s = tab.getType().concat("_newMess");
				System.out.println("Tab Element Settings name"+s);
				boolean isNewMess = settings.getBoolean(s, false);
				int imageID; 
				if (isNewMess) {
					// For type "world" with its flag set, the key is "new_world". A type missing
					// from the map returns null, and unboxing null into the int throws; the catch
					// below reports that and finishes.
					imageID = mapImageTab.get("new_".concat(tab.getType()));
				} else {
					imageID = mapImageTab.get(tab.getType());
				}
				if (tab.getType().toLowerCase().equals("poll")){
					if (tab.getMessage() != null && tab.getMessage().size() != 0){
					Intent intent = new Intent(CreateTabsActivity.this, PollTabActivity.class);
					// The whole TabElement is passed under this key; the hosted activity reads it
					// back with getSerializableExtra.
					intent.putExtra("com.valterix.tabs.tabElement", tab);

					tabHost.addTab(tabHost.newTabSpec(tab.getType())
							.setIndicator(tab.getType(),
									getResources().getDrawable(imageID))
									.setContent(intent));

				}} else if (tab.getType().toLowerCase().equals("feedback")){

					if (tab.getMessage() != null && tab.getMessage().size() != 0){
					Intent intent = new Intent(CreateTabsActivity.this, FeedbackTabActivity.class);
					intent.putExtra("com.valterix.tabs.tabElement", tab);

					tabHost.addTab(tabHost.newTabSpec(tab.getType())
							.setIndicator(tab.getType(),
									getResources().getDrawable(imageID))
									.setContent(intent));

				}} else if (tab.getType().toLowerCase().equals("system")){

					if (tab.getMessage() != null && tab.getMessage().size() != 0){
					Intent intent = new Intent(CreateTabsActivity.this, ListTabActivity.class);
					intent.putExtra("com.valterix.tabs.tabElement", tab);

					tabHost.addTab(tabHost.newTabSpec(tab.getType())
							.setIndicator(tab.getType(),
									getResources().getDrawable(imageID))
									.setContent(intent));

				}}else {
					// Types other than poll, feedback and system are added without checking
					// whether they have any messages.
					Intent intent = new Intent(CreateTabsActivity.this, ListTabActivity.class);
					intent.putExtra("com.valterix.tabs.tabElement", tab);

					tabHost.addTab(tabHost.newTabSpec(tab.getType())
							.setIndicator(tab.getType(),
									getResources().getDrawable(imageID))
									.setContent(intent));
				}
			}

		} else {
			finish();
		}
		}catch (Throwable t) {
			// Any failure while building tabs is reported, then the screen closes rather than
			// showing a partial tab set.
			ExceptionHandler.submitInternalErrorReport(t);
			finish();
		}	
	}
	
}
