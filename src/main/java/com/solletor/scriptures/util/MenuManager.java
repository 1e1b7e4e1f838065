/*
 * Inflates the shared options menu for an activity and turns menu selections into navigation.
 * setMenu inflates the items and shows or hides the hymns entry from the persistence setting.
 * onMenuClick maps the chosen item id to a target activity, starts it and finishes the calling
 * activity, so each menu jump replaces the current screen instead of stacking on it.
 */
package com.solletor.scriptures.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solletor.scriptures.BookmarkActivity;
import com.solletor.scriptures.ContentActivity;
import com.solletor.scriptures.HighlightsActivity;
import com.solletor.scriptures.HistoryActivity;
import com.solletor.scriptures.HymnsActivity;
import com.solletor.scriptures.JournalsActivity;
import com.solletor.scriptures.NotesActivity;
import com.solletor.scriptures.R;
import com.solletor.scriptures.Scriptures;
import com.solletor.scriptures.ScripturesConstants;
import com.solletor.scriptures.SearchActivity;
import com.solletor.scriptures.SettingsActivity;
import com.solletor.scriptures.TagActivity;

public class MenuManager {

	private Menu mMenu;

	public void setMenu(Activity context, Menu menu) {

		this.mMenu = menu;

		MenuInflater inflater = context.getMenuInflater();

		inflater.inflate(R.menu.title_only, this.mMenu);

		MenuItem menuItem = this.mMenu.findItem(R.id.hymns);

		// The hymns entry is shown only when text hymns are enabled
		if (ScripturesConstants.sPersistence != null && menuItem != null) {
			if (!ScripturesConstants.sPersistence.getShowTextHymns()) {
				menuItem.setVisible(false);
			} else {
				menuItem.setVisible(true);
			}
		}
	}

	public void onMenuClick(Activity context, MenuItem item, boolean goToLibrary) {

		switch (item.getItemId()) {

		case R.id.content:
			Intent contentIntent = new Intent(context, ContentActivity.class);
			context.startActivity(contentIntent);
			// Finishing the caller removes it from the back stack, so Back from the new screen
			// does not return to it.
			context.finish();
			break;

		case R.id.lib:

			// goToLibrary reaches Scriptures as the go_to_library extra; every other case starts
			// its activity with no extras.
			Bundle bundle = new Bundle();
			bundle.putBoolean("go_to_library", goToLibrary);

			Intent libIntent = new Intent(context, Scriptures.class);

			libIntent.putExtras(bundle);

			context.startActivity(libIntent);
			context.finish();
			break;

		case R.id.book:

			Intent bookIntent = new Intent(context, BookmarkActivity.class);
			context.startActivity(bookIntent);
			context.finish();
			break;

		case R.id.search:

			Intent searchIntent = new Intent(context, SearchActivity.class);
			context.startActivity(searchIntent);
			context.finish();
			break;

		case R.id.tags:

			Intent tagIntent = new Intent(context, TagActivity.class);
			context.startActivity(tagIntent);
			context.finish();

			break;

		case R.id.settings:

			Intent settingIntent = new Intent(context, SettingsActivity.class);
			context.startActivity(settingIntent);
			context.finish();
			break;

		case R.id.notes:

			Intent noteIntent = new Intent(context, NotesActivity.class);

			context.startActivity(noteIntent);
			context.finish();
			break;

		case R.id.history:

			Intent historyIntent = new Intent(context, HistoryActivity.class);

			context.startActivity(historyIntent);
			context.finish();
			break;

		case R.id.highlight:

			Intent highlightIntent = new Intent(context, HighlightsActivity.class);

			context.startActivity(highlightIntent);
			context.finish();
			break;

		case R.id.journals:

			Intent journalIntent = new Intent(context, JournalsActivity.class);

			context.startActivity(journalIntent);
			context.finish();
			break;
			
		case R.id.hymns:
			
			Intent hymnsIntent = new Intent(context, HymnsActivity.class);
			context.startActivity(hymnsIntent);
			context.finish();
			break;

		// Any other id, including an item that only opens a submenu, leads to no action.
		default:
			if (item.hasSubMenu()) {

			}

			break;
		}
	}
}
