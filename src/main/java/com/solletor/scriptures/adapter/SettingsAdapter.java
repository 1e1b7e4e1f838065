/*
 * Builds each row of a settings list and saves the user's changes to it. The constructor copies
 * the row titles and appends a database version, read from a version_info table, to the last
 * title. It also makes sure the shared ScripturesConstants.sPersistence store exists and reads the
 * app's version name. getView picks, by row position, which control a row shows: a check box, a
 * triangle icon that opens a choice dialog, an arrow, or the version text. Check boxes and dialogs
 * write straight into sPersistence, the same store that getView reads, so most settings live in
 * that shared object rather than in this adapter.
 */
package com.solletor.scriptures.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletor.scriptures.R;
import com.solletor.scriptures.ScripturesApplication;
import com.solletor.scriptures.ScripturesConstants;
import com.solletor.scriptures.dao.DataBaseHelper;
import com.solletor.scriptures.util.ScripturesPersistence;

import java.util.ArrayList;

/**
 * Row positions are fixed: the index constants below tie each position to one setting, so the
 * titles array passed in must list its entries in that same order for labels and controls to line
 * up.
 */
public class SettingsAdapter extends BaseAdapter {
	/**
	 * Display titles in list order; the last one carries the database version suffix added in the
	 * constructor.
	 */
	private ArrayList<String> mTitles;

	private Context mContext;
	
	/**
	 * Version name of the installed package, or "Unavailable" when the package lookup fails.
	 */
	private String mVersion = "";
	
	/**
	 * Set to the night or day view-mode constant by the invert-color box, and saved together with
	 * the invert flag.
	 */
	private int mViewMode;
	
	/**
	 * Point size chosen in the font size dialog, from 13 to 20; it stays 0 until a choice is made
	 * in this adapter.
	 */
	private float mFontSize;
	
	/**
	 * Starts as the stored orientation mode and is changed by the landscape box; the chapter
	 * summary box also writes its current value back to storage.
	 */
	private int mOrientationMode;

	/**
	 * Positions of the rows handled in getView; each branch there tests exactly one of these.
	 */
	private static final int kAccountSettingsIndex = 0;
	private static final int kFontSizeIndex = 1;
	private static final int kFontIndex = 2;
	private static final int kInlineContentIndex = 3;
	private static final int kLandscapeIndex = 4;
	private static final int kHideStatusBarIndex = 5;
	private static final int kChapterSummaryIndex = 6;
	private static final int kInvertColorIndex = 7;
	private static final int kExitOnBackKeyIndex = 8;
	private static final int kShowTextHymnsIndex = 9;
	private static final int kSyncIntervalIndex = 10;
	private static final int kUserGuideIndex = 11;
	private static final int kVersionIndex = 12;
	private static final int kDatabaseIndex = 13;

	/**
	 * mContext must be set before the loop, because getDatabaseVersion opens the database through
	 * it.
	 */
	public SettingsAdapter(Context context, String[] titles) {
	    mContext = context;
		int titleCount = titles.length;
		mTitles = new ArrayList<String>();
		// An empty titles array skips the loop, so no database read happens and the list has no
		// rows.
		for (int i = 0; i < titleCount; i++) {
		    String title = titles[i];
		    // The last entry shows the database version
		    if (i == titleCount - 1) {
		        // For example, with titles ending in "Database" and a stored version of 2 and 5,
		        // the last title becomes "Database : 2.5"; if the version can't be read, it
		        // becomes "Database : 0".
		        title += " : " + getDatabaseVersion();
		    }
			mTitles.add(title);
		}
		
		// The shared store is created on first use from the application context, so it does not
		// hold on to the activity that built this adapter.
		if (ScripturesConstants.sPersistence == null) {
		    ScripturesConstants.sPersistence = new ScripturesPersistence(context.getApplicationContext());
		}
		mOrientationMode = ScripturesConstants.sPersistence.getOrientationMode();
		
		mVersion = "Unavailable";
		try {
		    // Looks up this app's own package by name; its versionName is the string shown in the
		    // version row.
		    PackageInfo pi = mContext.getPackageManager().getPackageInfo("com.solletor.scriptures", 0);
		    mVersion = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		    // On NameNotFoundException the trace is printed and mVersion keeps "Unavailable".
		    e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		// One row per title, so the list length follows the titles array.
		return mTitles.size();
	}

	@Override
	public Object getItem(int position) {
		// The position itself, boxed as an Integer, stands in for the item; rows carry no separate
		// data object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, matching the fixed row order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view is inflated and its children looked up only when none is offered for reuse; the
		// ViewHolder stored as its tag lets later calls skip findViewById.
		if (convertView == null) {
			// Inflated with no parent, so the layout is not attached here; the list adds the
			// returned view itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.settinglist, null);
			holder = new ViewHolder();
			
			holder.title = (TextView) convertView
					.findViewById(R.id.title);
			holder.landscapeCheck = (CheckBox) convertView
                    .findViewById(R.id.landscape_checkbox);
			holder.hideStatusCheck = (CheckBox) convertView
                    .findViewById(R.id.hide_status_checkbox);
			holder.chapterSummaryCheck = (CheckBox) convertView
                    .findViewById(R.id.chapter_summary_checkbox);
			holder.invertColorCheck = (CheckBox) convertView
                    .findViewById(R.id.invert_color_checkbox);
			holder.exitOnBackKeyCheck = (CheckBox) convertView
                    .findViewById(R.id.exit_on_back_checkbox);
			holder.showTextHymnsCheck = (CheckBox) convertView
                    .findViewById(R.id.show_text_hymns_checkbox);
			holder.version = (TextView) convertView
                    .findViewById(R.id.version);
			
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			holder.fontSizeTriangle = (ImageView) convertView.findViewById(R.id.fontSizeTriangle);
			holder.fontTriangle = (ImageView) convertView.findViewById(R.id.fontTriangle);
			holder.syncTriangle = (ImageView) convertView.findViewById(R.id.syncTriangle);
			holder.arrowLayout = (LinearLayout) convertView.findViewById(R.id.lin10);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(mTitles.get(position));
		
		// Every branch sets the visibility of all the row's optional widgets, not just the one it
		// shows, because a reused view may still show the widget of the row it last held. For
		// example, a view that last showed the landscape box and is reused at kFontIndex gets that
		// box hidden and the font triangle shown.
		if (position == kAccountSettingsIndex) {
		    holder.landscapeCheck.setVisibility(View.GONE);
            holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
		    holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    // Account settings, inline content, user guide and database rows show only the arrow
		    // and its layout; no click listener is attached to the arrow in this adapter.
		    holder.arrow.setVisibility(View.VISIBLE);
		    holder.arrowLayout.setVisibility(View.VISIBLE);
		}
		else if (position == kFontSizeIndex) {
            holder.landscapeCheck.setVisibility(View.GONE);
            holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
		    holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
		    // The font size row shows only the triangle that opens the font size dialog set up
		    // below.
		    holder.fontSizeTriangle.setVisibility(View.VISIBLE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.GONE);
		    holder.arrowLayout.setVisibility(View.GONE);
		}
		else if (position == kFontIndex) {
            holder.landscapeCheck.setVisibility(View.GONE);
            holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
		    holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    // The font row shows only the triangle that opens the font style dialog.
		    holder.fontTriangle.setVisibility(View.VISIBLE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.GONE);
		    holder.arrowLayout.setVisibility(View.GONE);
		}
		else if (position == kInlineContentIndex) {
            holder.landscapeCheck.setVisibility(View.GONE);
            holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
		    holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.VISIBLE);
		    holder.arrowLayout.setVisibility(View.VISIBLE);
		}
		else if (position == kLandscapeIndex) {
		    // The landscape row shows only its check box; the hide status, chapter summary, invert
		    // color, exit on back and text hymns rows follow the same pattern, each with its own
		    // box.
		    holder.landscapeCheck.setVisibility(View.VISIBLE);
		    holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
	        holder.exitOnBackKeyCheck.setVisibility(View.GONE);
	        holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
	        holder.fontSizeTriangle.setVisibility(View.GONE);
	        holder.fontTriangle.setVisibility(View.GONE);
	        holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.GONE);
		    holder.arrowLayout.setVisibility(View.GONE);
		}
		else if (position == kHideStatusBarIndex) {
		    holder.landscapeCheck.setVisibility(View.GONE);
		    holder.hideStatusCheck.setVisibility(View.VISIBLE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
	        holder.exitOnBackKeyCheck.setVisibility(View.GONE);
	        holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
	        holder.fontSizeTriangle.setVisibility(View.GONE);
	        holder.fontTriangle.setVisibility(View.GONE);
	        holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.GONE);
		    holder.arrowLayout.setVisibility(View.GONE);
		}
		else if (position == kChapterSummaryIndex) {
		    holder.landscapeCheck.setVisibility(View.GONE);
		    holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.VISIBLE);
		    holder.invertColorCheck.setVisibility(View.GONE);
		    holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.GONE);
		    holder.arrowLayout.setVisibility(View.GONE);
		}
		else if (position == kInvertColorIndex) {
		    holder.landscapeCheck.setVisibility(View.GONE);
		    holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.VISIBLE);
		    holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.GONE);
		    holder.arrowLayout.setVisibility(View.GONE);
		}
		else if (position == kExitOnBackKeyIndex) {
		    holder.landscapeCheck.setVisibility(View.GONE);
		    holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
		    holder.exitOnBackKeyCheck.setVisibility(View.VISIBLE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.GONE);
		    holder.arrowLayout.setVisibility(View.GONE);
		}
		else if (position == kShowTextHymnsIndex) {
		    holder.landscapeCheck.setVisibility(View.GONE);
		    holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
		    holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.VISIBLE);
		    holder.version.setVisibility(View.GONE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.GONE);
		    holder.arrowLayout.setVisibility(View.GONE);
		}
		else if (position == kSyncIntervalIndex) {
		    holder.landscapeCheck.setVisibility(View.GONE);
		    holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
		    holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    // The sync interval row shows only the triangle that opens the sync dialog.
		    holder.syncTriangle.setVisibility(View.VISIBLE);
		    holder.arrow.setVisibility(View.GONE);
		    holder.arrowLayout.setVisibility(View.GONE);
		}
		else if (position == kUserGuideIndex) {
		    holder.landscapeCheck.setVisibility(View.GONE);
		    holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
            holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.VISIBLE);
		    holder.arrowLayout.setVisibility(View.VISIBLE);
		}
		else if (position == kVersionIndex) {
		    // The version text is set before it is made visible; this is the only row that writes
		    // to the version view.
		    holder.version.setText(mVersion);
		    holder.landscapeCheck.setVisibility(View.GONE);
		    holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
		    holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.VISIBLE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.GONE);
		    holder.arrowLayout.setVisibility(View.GONE);
		}
		else if (position == kDatabaseIndex) {
		    holder.landscapeCheck.setVisibility(View.GONE);
		    holder.hideStatusCheck.setVisibility(View.GONE);
		    holder.chapterSummaryCheck.setVisibility(View.GONE);
		    holder.invertColorCheck.setVisibility(View.GONE);
		    holder.exitOnBackKeyCheck.setVisibility(View.GONE);
		    holder.showTextHymnsCheck.setVisibility(View.GONE);
		    holder.version.setVisibility(View.GONE);
		    holder.fontSizeTriangle.setVisibility(View.GONE);
		    holder.fontTriangle.setVisibility(View.GONE);
		    holder.syncTriangle.setVisibility(View.GONE);
		    holder.arrow.setVisibility(View.VISIBLE);
		    holder.arrowLayout.setVisibility(View.VISIBLE);
		}
		
		
		// Anonymous listeners can only capture a final local, so the holder is copied into one for
		// the check box listeners below.
		final ViewHolder finalHolder = holder;
		
		// Listeners are attached to every row's triangles and boxes, even hidden ones; a GONE view
		// gets no touch events, so only the control the row shows can fire.
		holder.fontSizeTriangle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog opens with the stored font position already checked.
                new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle("Font Size")
                .setSingleChoiceItems(R.array.font_size, ScripturesConstants.sPersistence.getFontPosition(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Maps the tapped item to a point size and saves both the size and the
                        // position: 0 gives 13, 1 gives 14, 2 gives 16, 3 gives 18, 4 gives 20.
                        // Tapping the third item stores size 16 and position 2, and that position
                        // preselects the item next time. Any other index saves nothing.
                        switch (whichButton) {
                        case 0:
                            mFontSize = 13;
                            ScripturesConstants.sPersistence.setFontSize(mFontSize);
                            ScripturesConstants.sPersistence.setFontPosition(whichButton);
                            break;
                        case 1:
                            mFontSize = 14;
                            ScripturesConstants.sPersistence.setFontSize(mFontSize);
                            ScripturesConstants.sPersistence.setFontPosition(whichButton);
                            break;
                        case 2:
                            mFontSize = 16;
                            ScripturesConstants.sPersistence.setFontSize(mFontSize);
                            ScripturesConstants.sPersistence.setFontPosition(whichButton);
                            break;
                        case 3:
                            mFontSize = 18;
                            ScripturesConstants.sPersistence.setFontSize(mFontSize);
                            ScripturesConstants.sPersistence.setFontPosition(whichButton);
                            break;
                        case 4:
                            mFontSize = 20;
                            ScripturesConstants.sPersistence.setFontSize(mFontSize);
                            ScripturesConstants.sPersistence.setFontPosition(whichButton);
                            break;
                        }
                    }
                })
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    // The choice is already saved when an item is tapped; OK and Cancel only close
                    // the dialog, so Cancel does not bring back the earlier size.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();

            }
		    
		});
		
		holder.fontTriangle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle("Font")
                .setSingleChoiceItems(R.array.font_style, ScripturesConstants.sPersistence.getFontStyle(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Each index from 0 to 5 is stored unchanged as the style; a tapped index
                    	// outside that range is not saved.
                    	switch (whichButton) {
                        case 0:
                        	ScripturesConstants.sPersistence.setFontStyle(whichButton);
                        	break;
                        case 1:
                        	ScripturesConstants.sPersistence.setFontStyle(whichButton);
                        	break;
                        case 2:
                        	ScripturesConstants.sPersistence.setFontStyle(whichButton);
                        	break;
                        case 3:
                        	ScripturesConstants.sPersistence.setFontStyle(whichButton);
                        	break;
                        case 4:
                        	ScripturesConstants.sPersistence.setFontStyle(whichButton);
                        	break;
                        case 5:
                        	ScripturesConstants.sPersistence.setFontStyle(whichButton);
                        	break;
                        }
                    }
                })
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    // As with font size, the style is saved on tap, so OK and Cancel only close
                    // the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create()
                .show();

            }
            
        });
		
		holder.syncTriangle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle("Sync Interval")
                .setSingleChoiceItems(R.array.sync_interval, ScripturesConstants.sPersistence.getSyncInterval(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns the tapped item into a sync constant: 0 is off, 1 is two minutes,
                        // 2 is five minutes; any other index saves nothing.
                        switch (which) {
                        case 0:
                            ScripturesConstants.sPersistence.setSyncInterval(ScripturesConstants.kSyncOff);
                            break;
                        case 1:
                            ScripturesConstants.sPersistence.setSyncInterval(ScripturesConstants.kSyncTwoMinutes);
                            break;
                        case 2:
                            ScripturesConstants.sPersistence.setSyncInterval(ScripturesConstants.kSyncFiveMinutes);
                            break;
                        }
                    }
                })
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK asks the application to act on the new interval. The cast
                        // requires the application object to be a ScripturesApplication, or a
                        // ClassCastException is thrown. Cancel leaves the tapped interval stored
                        // but does not call manageSyncService.
                        ScripturesApplication app = (ScripturesApplication) mContext.getApplicationContext();
                        app.manageSyncService();
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();

            }
            
        });
		

		// Each box is set from storage here, before its listener is attached below.
		holder.chapterSummaryCheck.setChecked(ScripturesConstants.sPersistence
				.getSummary());
        holder.invertColorCheck.setChecked(ScripturesConstants.sPersistence
                .getInvertColor());
        holder.landscapeCheck.setChecked(ScripturesConstants.sPersistence
                .getLandscapeMode());
        holder.hideStatusCheck.setChecked(ScripturesConstants.sPersistence
                .getHideStatusMode());
        holder.exitOnBackKeyCheck.setChecked(ScripturesConstants.sPersistence
                .getExitOnBackKey());
        holder.showTextHymnsCheck.setChecked(ScripturesConstants.sPersistence
                .getShowTextHymns());

		// Each toggle also writes mOrientationMode, which starts as the stored mode and follows
		// the landscape box.
		holder.chapterSummaryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Reads the box itself rather than the isChecked argument; both give the new
				// state. Either way it saves the current mOrientationMode first, then the summary
				// flag.
				if (finalHolder.chapterSummaryCheck.isChecked()) {

				    ScripturesConstants.sPersistence
				    .setOrientationMode(mOrientationMode);
	                ScripturesConstants.sPersistence
	                .setSummary(true);
				} else {
				    ScripturesConstants.sPersistence
                    .setOrientationMode(mOrientationMode);
	                ScripturesConstants.sPersistence
	                .setSummary(false);
				}

			}
		});
		
		holder.invertColorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                // Checked means night mode: the view-mode constant and the invert flag are saved
                // together so they stay in step.
                if (finalHolder.invertColorCheck.isChecked()) {
                    mViewMode = ScripturesConstants.kViewModeNight;
                    ScripturesConstants.sPersistence
                    .setViewMode(mViewMode);
                    ScripturesConstants.sPersistence
                    .setInvertColor(true);
                } else {
                    mViewMode = ScripturesConstants.kViewModeDay;
                    ScripturesConstants.sPersistence
                    .setViewMode(mViewMode);
                    ScripturesConstants.sPersistence
                    .setInvertColor(false);
                }

            }
        });
		
		holder.landscapeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                // The orientation constant and the landscape flag are saved as a pair.
                // mOrientationMode is updated too, so later chapter summary toggles write the same
                // mode.
                if (finalHolder.landscapeCheck.isChecked()) {
                    mOrientationMode = ScripturesConstants.kEnableLandscape;
                    ScripturesConstants.sPersistence
                    .setOrientationMode(mOrientationMode);
                    ScripturesConstants.sPersistence
                    .setLandscapeMode(true);
                } else {
                    mOrientationMode = ScripturesConstants.kDisableLandscape;
                    ScripturesConstants.sPersistence
                   .setOrientationMode(mOrientationMode);
                    ScripturesConstants.sPersistence
                    .setLandscapeMode(false);
                }

            }
        });
		
		holder.hideStatusCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                // Saves the box's new state as the hide-status flag.
                if (finalHolder.hideStatusCheck.isChecked()) {
                    ScripturesConstants.sPersistence
                    .setHideStatusMode(true);
                } else {
                    ScripturesConstants.sPersistence
                    .setHideStatusMode(false);
                }

            }
        });
		
		holder.exitOnBackKeyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                // Saves whether the back key should exit.
                if (finalHolder.exitOnBackKeyCheck.isChecked()) {
                    ScripturesConstants.sPersistence
                    .setExitOnBackKey(true);
                } else {
                    ScripturesConstants.sPersistence
                    .setExitOnBackKey(false);
                }

            }
        });
		
		holder.showTextHymnsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                // Saves whether text hymns are shown.
                if (finalHolder.showTextHymnsCheck.isChecked()) {
                    ScripturesConstants.sPersistence
                    .setShowTextHymns(true);
                } else {
                    ScripturesConstants.sPersistence
                    .setShowTextHymns(false);
                }

            }
        });

		return convertView;
	}
	
	/**
	 * Returns "major.minor" from the single row of version_info. It returns "0" when the database
	 * can't be queried or the table doesn't hold exactly one row of two columns.
	 */
	private String getDatabaseVersion() {
	    String result = "0";
        Cursor cursor = null;
        String[] columnNames = { "version_major", "version_minor" };
        
        DataBaseHelper db = new DataBaseHelper(mContext);
        try {
            // A failed open is only logged; the query below runs inside its own try, so any error
            // there also falls back to "0".
            db.openDataBase();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cursor = db.getDB().query("version_info",
                    columnNames,
                    null,
                    null,
                    null,
                    null,
                    null);
            // Requires exactly one row and both requested columns; anything else keeps "0".
            if ((cursor != null) &&
                (cursor.getCount() == 1) &&
                (cursor.getColumnCount() == 2)) {
                int major, minor;
                String col1Name = cursor.getColumnName(0);
                String col2Name = cursor.getColumnName(1);
                // moveToFirst places the cursor on the only row; the getInt calls need a current
                // row to read.
                cursor.moveToFirst();
                int col1Value = cursor.getInt(0);
                int col2Value = cursor.getInt(1);
                // Columns may come back in either order
                major = (col1Name.equals(columnNames[0])) ? col1Value : col2Value;
                minor = (col2Name.equals(columnNames[1])) ? col2Value : col1Value;
                result = Integer.toString(major) + "." + Integer.toString(minor);
            }
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The finally block closes the cursor and the helper whether or not the read worked.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
	}
	
	/**
	 * Holds a row's views after the first lookup so reused rows skip findViewById; there is one
	 * holder per inflated view, kept in its tag.
	 */
	static class ViewHolder {
		TextView title;
		TextView version;
		CheckBox chapterSummaryCheck;
        CheckBox invertColorCheck;
        CheckBox landscapeCheck;
        CheckBox hideStatusCheck;
        CheckBox exitOnBackKeyCheck;
        CheckBox showTextHymnsCheck;
		ImageView arrow;
		ImageView fontSizeTriangle;
		ImageView fontTriangle;
		ImageView syncTriangle;
		/**
		 * Wraps the arrow and is shown and hidden together with it in every branch of getView.
		 */
		LinearLayout arrowLayout;
	}

}
