/*
 * Lists hymn topics loaded once from HymnDAO when the activity is created. Tapping a topic parses
 * its string id as an int, passes it to HymnsActivity in the "topic" extra, and finishes this
 * screen. Hymns mode is set on the shared persistence object at creation and committed on destroy,
 * and a Flurry session runs between onStart and onStop.
 */
package com.solletor.scriptures;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.TopicsAdapter;
import com.solletor.scriptures.dao.HymnDAO;
import com.solletor.scriptures.dto.Topic;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

import java.util.ArrayList;

public class TopicsActivity extends ListActivity {
	
	//TitleBar
	private TitleComponent mTitlebar;
	private ListView mTopicsListView;
	private TopicsAdapter mTopicsAdapter;
	private ArrayList<Topic> mTopics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setupWindowProperties(this);
				
		if(ScripturesConstants.sPersistence!=null)
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kHymnsMode);

		setContentView(R.layout.topics);

		mTitlebar = (TitleComponent) findViewById(R.id.title);
		mTitlebar.setNewTitle("Topics", 0);
		
		// ListActivity needs a ListView with the id android.R.id.list in its layout, so the list
		// is looked up by that id.
		mTopicsListView = (ListView)findViewById(android.R.id.list);
		mTopicsListView.setCacheColorHint(Color.WHITE);
		mTopicsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle= new Bundle();
				// getId returns a String; Integer.parseInt turns "12" into 12 and throws
				// NumberFormatException for text that is not a whole number.
				bundle.putInt("topic", Integer.parseInt(mTopics.get(position).getId()));
				Intent hymnsIntent = new Intent(TopicsActivity.this, HymnsActivity.class);
				hymnsIntent.putExtras(bundle);
				startActivity(hymnsIntent);
				// finish() takes the topic list off the back stack once a topic has been chosen.
				finish();
			}
		});
		
		mTopicsListView.setFastScrollEnabled(true);
		// getTopics must fill mTopics before the adapter is built from it.
		getTopics();
		mTopicsAdapter = new TopicsAdapter(this, mTopics);
		mTopicsListView.setAdapter(mTopicsAdapter);
	}
		
	@Override
	protected void onStart() {
		super.onStart();
   	 	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
   	 	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop(){
   	  super.onStop();
   	  FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(ScripturesConstants.sPersistence!=null)
			ScripturesConstants.sPersistence.commit();
	}
	
	@Override
	public void onLowMemory() {
	  super.onLowMemory();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/** 
	 * Use the hymn data access object to get the list of topics.
	 * 
	 */
	private void getTopics() {
		// The DAO is closed as soon as the topic list has been read.
		HymnDAO dao = new HymnDAO();
		mTopics = dao.getTopics();
		dao.close();
	}
}
