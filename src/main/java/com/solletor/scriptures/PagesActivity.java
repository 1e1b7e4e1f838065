/*
 * Lists the reading pages in ScripturesConstants.sPages and lets the user add, delete or switch to
 * one. PagesAdapter draws row 0 as a fixed "New Page" entry and each later row from sPages at the
 * same index. Every row action resolves a page by the id stored in the row button's tag, changes
 * the shared page list or the current page through ScripturesApplication, saves through
 * sPersistence when it is set, and opens the Scriptures activity. Adding and deleting also refresh
 * the adapter so the list redraws at once.
 */
package com.solletor.scriptures;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;

public class PagesActivity extends ListActivity {
	
	/**
	 * Cap on sPages.size(), counting index 0, which backs the "New Page" row; so 9 allows 8 real
	 * pages.
	 */
	private static final int kMaxPages = 9;
	private ListView mListView;
	private TitleComponent mTitlebar;
	private PagesAdapter mPagesAdapter;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Util.setupWindowProperties(this);
		// Records this screen as the active mode. This is skipped when persistence has not been
		// created.
		if(ScripturesConstants.sPersistence != null) {
			ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kPagesMode);
		}
		this.setContentView(R.layout.pages_layout);
		mTitlebar = (TitleComponent) findViewById(R.id.title);
		mTitlebar.setNewTitle("Pages", 0);
		
		mListView = getListView();
		mPagesAdapter = new PagesAdapter(this);
		mListView.setAdapter(mPagesAdapter);
		
		mListView.setOnItemClickListener(new PageListener());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Opens an analytics session that onStop closes, so each visible period is tracked once.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public class PageListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position,
				long id) {
		}
	}
	
	/**
	 * Holds no list of its own: the count and each row read the shared static sPages, so a change
	 * there shows after notifyDataSetChanged().
	 */
	private static class PagesAdapter extends BaseAdapter {

		
		/**
		 * Caches the row's child views so a recycled row skips findViewById.
		 */
		static class ViewHolder {
			TextView mPageText;
			Button mPageAction;
		}
		
		private LayoutInflater mInflater;
		private PagesActivity mActivity;
		private NewPageListener mNewPageListener;
		private DeletePageListener mDeletePageListener;
		private SetCurrentPageListener mSetCurrentPageListener;
		private ListItemListener mListItemListener;
		
		public PagesAdapter(PagesActivity activity) {
			mInflater = LayoutInflater.from(activity);
			mActivity = activity;
			mNewPageListener = new NewPageListener();
			mDeletePageListener = new DeletePageListener();
			mSetCurrentPageListener = new SetCurrentPageListener();
			mListItemListener = new ListItemListener();
		}
		
		@Override
		public int getCount() {
			// Includes index 0, which is drawn as "New Page" rather than as a page.
			return ScripturesConstants.sPages.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

		 	if (convertView == null) {
		 		// Only a newly inflated row goes through this block; a recycled row keeps its tag
		 		// and listeners and is relabelled further down.
		 		convertView = mInflater.inflate(R.layout.page_list_item, null);
		 		
		 		holder = new ViewHolder();
		 		try {
		 			holder.mPageText = (TextView) convertView.findViewById(R.id.pageTitle);
			 		holder.mPageAction = (Button) convertView.findViewById(R.id.pageAction);
			 		Page thisPage;
			 		if(position >= 0 && position < ScripturesConstants.sPages.size()) {
			 			thisPage = ScripturesConstants.sPages.get(position);
			 		}
			 		else {
			 			// An out-of-range position falls back to index 1, the first real page, so
			 			// the button tag still holds a valid id.
			 			thisPage = ScripturesConstants.sPages.get(1);
			 		}
		 			// The page id travels in the button's tag; every click handler reads it back
		 			// from there instead of using the position.
		 			holder.mPageAction.setTag(Long.valueOf(thisPage.getPageId()));
			 		convertView.setClickable(true);
			 		// Tapping anywhere on the row goes to ListItemListener, apart from the text
			 		// and button, which get their own listeners below.
			 		convertView.setOnClickListener(mListItemListener);
					convertView.setTag(holder);
		 		}
		 		catch(Exception e) {
		 			Log.e("PagesActivity", "Threw an exception in PagesActivity.getView - message: " + e.getMessage());
		 			e.printStackTrace();
		 		}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The first row is the "New Page" entry; the others are existing pages
			if(position == 0) {
				holder.mPageText.setText("New Page");
				holder.mPageText.setOnClickListener(mNewPageListener);
				holder.mPageAction.setBackgroundResource(R.drawable.add);
				holder.mPageAction.setOnClickListener(mNewPageListener);
			}
			else {
				try {
					Page thisPage = ScripturesConstants.sPages.get(position);
					if(thisPage != null) {
						holder.mPageText.setText(thisPage.getTitle());
						// The tag is reset here because a recycled view may still carry the id of
						// the page it showed before.
						holder.mPageAction.setTag(Long.valueOf(thisPage.getPageId()));
					}
				}
				catch(Exception e) {
		 			Log.e("PagesActivity", "Threw an exception in PagesActivity.getView - message: " + e.getMessage());
		 			e.printStackTrace();
		 		} 
				// Listeners and icon are set for every row because a recycled view may have been
				// the "New Page" row.
				holder.mPageText.setOnClickListener(mSetCurrentPageListener);
				holder.mPageAction.setBackgroundResource(R.drawable.delete);
				holder.mPageAction.setOnClickListener(mDeletePageListener);
			}	
			return convertView;
		}
		
		public void addNewPage()
		{
			if (ScripturesConstants.sPages.size() < PagesActivity.kMaxPages) {
				try {

					// The page goes to the end of the list. If it is row 7 of 9, for example, it
					// is at index 8 and size becomes 9.
					Page newPage = new Page("Library");
					ScripturesConstants.sPages.add(newPage);
					// Refreshes this adapter, so the list of this screen is updated.
					notifyDataSetChanged();
					long pageId = newPage.getPageId();
					ScripturesApplication app = ((ScripturesApplication)mActivity.getApplicationContext());
					app.setCurrentPageFromId(pageId);
					// The title icon is given the new list size, which includes index 0.
					mActivity.mTitlebar.setPageIcon(ScripturesConstants.sPages.size());
					if(ScripturesConstants.sPersistence != null) {
						ScripturesConstants.sPersistence.savePages();
					}
					Intent scripturesIntent = new Intent(mActivity, Scriptures.class);
					mActivity.startActivity(scripturesIntent);
				}
				catch(Exception e) {
					Log.e("PagesActivity", "Threw an exception in PagesActivity set current page - message: " + e.getMessage());
		 			e.printStackTrace();
				}
			}
			else {
				// Subtracts the index 0 slot: with kMaxPages 9 the message reports 8 pages.
				int num = kMaxPages - 1;
				Toast.makeText(mActivity, "No more than " + num + " pages can be created.",
						Toast.LENGTH_LONG).show();				
			}
		}
		
		public class ListItemListener implements View.OnClickListener {

			@Override
			public void onClick(View view) {
				try {
					// Depends on the page_list_item layout: a RelativeLayout whose child 0 is a
					// LinearLayout starting with the title TextView and whose child 1 is the
					// action Button.
					RelativeLayout layout = (RelativeLayout) view;
					LinearLayout leftSideLayout = (LinearLayout) layout.getChildAt(0);
					Button pageActionButton = (Button) layout.getChildAt(1);
					TextView pageText = (TextView) leftSideLayout.getChildAt(0);
					// The "New Page" row is told apart by its displayed text, not by position.
					if(pageText.getText().equals("New Page")) {
						addNewPage();
					}
					else {
						long pageId = (Long) pageActionButton.getTag();
						ScripturesApplication app = ((ScripturesApplication)mActivity.getApplicationContext());
						app.setCurrentPageFromId(pageId);
						Intent scripturesIntent = new Intent(mActivity, Scriptures.class);
						mActivity.startActivity(scripturesIntent);
						
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		public class DeletePageListener implements View.OnClickListener {

			@Override
			public void onClick(View view) {
				// A size of 2 means only index 0 and one real page remain, so that last page is
				// kept.
				if (ScripturesConstants.sPages.size() > 2) {
					try {
						Button pageActionButton = (Button) view;
						long pageId = (Long) pageActionButton.getTag();
						ScripturesApplication app = ((ScripturesApplication)mActivity.getApplicationContext());
						Page thisPage = app.getPageFromId(pageId);
						if(thisPage != null) {
							// The current page is looked up before removal because removing an
							// earlier page shifts the indexes of those after it.
							Page currentPage = app.getCurrentPage();
							ScripturesConstants.sPages.remove(thisPage);
							// Finds the remembered current page again by id, so the current index
							// follows the page to its new position.
							app.setCurrentPageFromId(currentPage.getPageId());
							// When the page being read was the last one, the page before it becomes current.
							if (ScripturesConstants.sCurrentPage >= ScripturesConstants.sPages.size()) {
								ScripturesConstants.sCurrentPage = ScripturesConstants.sPages.size() - 1;
							}
							if(ScripturesConstants.sPersistence != null) {
								ScripturesConstants.sPersistence.savePages();
							}
							notifyDataSetChanged();
						}
					}
					catch(Exception e) {
						Log.e("PagesActivity", "Threw an exception in PagesActivity delete page - message: " + e.getMessage());
			 			e.printStackTrace();
					}
				}		
				
				else {
					Toast.makeText(mActivity, "The last page cannot be deleted.",
							Toast.LENGTH_LONG).show();
				}
			}
		}
		
		/**
		 * Serves both the "New Page" text and its add button.
		 */
		public class NewPageListener implements View.OnClickListener {
			@Override
			public void onClick(View view) {
				addNewPage();
			}
	    }
		
		public class SetCurrentPageListener implements View.OnClickListener {
			
			@Override
			public void onClick(View view) {
				try {
					// Climbs from the title TextView to the row's RelativeLayout to reach the
					// button that holds the page id.
					LinearLayout leftSideLayout = (LinearLayout) view.getParent();
					RelativeLayout layout = (RelativeLayout) leftSideLayout.getParent();
					
					Button pageActionButton = (Button) layout.getChildAt(1);
					
					long pageId = (Long) pageActionButton.getTag();
					ScripturesApplication app = ((ScripturesApplication)mActivity.getApplicationContext());
					app.setCurrentPageFromId(pageId);
					// Saves the pages so the chosen current page is persisted before the reader
					// opens.
					if(ScripturesConstants.sPersistence != null) {
						ScripturesConstants.sPersistence.savePages();
					}
					
					Intent scripturesIntent = new Intent(mActivity, Scriptures.class);
					mActivity.startActivity(scripturesIntent);
				}
				catch(Exception e) {
					Log.e("PagesActivity", "Threw an exception in PagesActivity set current page - message: " + e.getMessage());
		 			e.printStackTrace();
				}
			}
	    }

	}
}
