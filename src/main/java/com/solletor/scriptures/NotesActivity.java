package com.solletor.scriptures;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.NoteAdapter;
import com.solletor.scriptures.dao.NotesDAO;
import com.solletor.scriptures.dto.Note;
import com.solletor.scriptures.util.DataBaseException;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.VerseAdapterView;

import java.util.ArrayList;

///**
// *The class deals with the Note taking feature.This feature allows 
// *the user to create a note say for example recording what the user
// *has understood at the moment reading the scripture. 
// */
public class NotesActivity extends BaseActivity {

//	/** A boolean to know whether or not were are on the list page*/
	private boolean mNoteOpen;
//	/** Context menu item id for deleting a note */
    private static final int kDeleteItem = Menu.FIRST + 1;
//    /** Context menu item id for viewing a note */
    private static final int kViewItem = Menu.FIRST;
//    /** Context menu item id for closing the menu */
    private static final int kCancelItem = Menu.FIRST + 2;
    
//	/** The layout for the titlecomponent*/
	private TitleComponent mTitlebar;
//	/** A layout to hold the notes list*/
	private LinearLayout mTagLayout;
//	/** A layout to hold the notes*/
	private LinearLayout mNotesLinearLayout;
//	/** A layout to hold the new title*/
	private LinearLayout mNewTitleLinearLayout;
//	/** A layout to hold the cancel and the save button*/
	private LinearLayout mEditCancelLinearLayout;
//	/** A layout to hold the note verse view*/
	private LinearLayout mNoteVerseLayout;
//	/** The application instance*/
	private ScripturesApplication mApp;
//	/** A textview to hold the title*/
	private TextView mTitleView;
//	/** A textview to hold the notes data*/
	private TextView mNotesView;
//	/** A textview to hold the reference*/
	private TextView mRefView;
//	/** A textview to view the reference*/
	private TextView mRefViewText;
//	/** A EditText to hold the new title*/
	private EditText mEditTitle;
//	/** A EditText to hold the new notes*/
	private EditText mEditNote;
//	/** A button to hold cancel button*/
	private Button mCancelButton;
//	/** A button to hold save the data*/
	private Button mSaveButton;
//	/** A ArrayList to hold the notes data*/
	private ArrayList<Note> mNotes;
//	/** A Listview showing the notes*/
	private ListView mNotesListView;
//	/** A String to hold the title*/
	private String mNewTitle = null;
//	/** A String to hold the notes*/
	private String mNewNote = null;
//	/** A integer to set the position values*/
	private int mPosition;
//	/** A menu to add the items*/
	private Menu mMenu;
//	/** A variable for VerseAdapterView*/
	private VerseAdapterView mVerseView;	
//	/** A integer to to set the list positin values*/
	private int mNotesPosition;
	    
//	/**
//	 * Sets up the note views and their listeners
//	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up only after setContentView(R.layout.notes), since findViewById
        // returns null until the layout is inflated.
        super.onCreate(savedInstanceState);
        //set up the window
        Util.setupWindowProperties(this);
        
        if (ScripturesConstants.sPersistence != null) {
        	ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kNotesMode);
        }
        setContentView(R.layout.notes);
        mApp = (ScripturesApplication) getApplicationContext();
    	
//    	/** getting the references for the layout*/
    	mTitlebar = (TitleComponent) findViewById(R.id.title);
    	mTagLayout = (LinearLayout) findViewById(R.id.TagContent);
    	mNotesLinearLayout = (LinearLayout) findViewById(R.id.NOTESLINEARLAYOUT);
    	mNewTitleLinearLayout = (LinearLayout) findViewById(R.id.NEWTITLELINEAR);
    	mEditCancelLinearLayout = (LinearLayout) findViewById(R.id.EDIT_CANCEL_SAVELINEAR_NOTES);
    	mNoteVerseLayout = (LinearLayout) findViewById(R.id.TAG_Verse_Content);
        mTitleView = (TextView)findViewById(R.id.titletextImg);
        mNotesView = (TextView)findViewById(R.id.notetxtImg);
        mRefView = (TextView)findViewById(R.id.refView);
        mRefViewText = (TextView)findViewById(R.id.refViewtxt);
        mEditTitle = (EditText)findViewById(R.id.addNEWTitletxt);
        mEditNote = (EditText)findViewById(R.id.addNewNotetxt);
        mCancelButton = (Button)findViewById(R.id.cancelID3);
        mSaveButton = (Button) findViewById(R.id.saveID3);

        mNoteVerseLayout.setVisibility(View.GONE);
        
//      /** setting the listener  when user clicks on cancel button */
        mCancelButton.setOnClickListener(new View.OnClickListener() {
        	// This leaves the edit form for the single-note view without saving. Nothing is pushed
        	// on the location stack.
        	public void onClick(View v) {
        		mTitlebar.setNewTitle("Notes", 0);
//        		/** setting the layout value when user clicks on cancel button*/
        		mTagLayout.setVisibility(View.GONE);
        		mNotesLinearLayout.setVisibility(View.VISIBLE);
        		mNoteVerseLayout.setVisibility(View.GONE);
        		mNewTitleLinearLayout.setVisibility(View.VISIBLE);
        		mEditCancelLinearLayout.setVisibility(View.GONE);
        	}
        });
        
//      /** seting the listener when the user clicks on save button*/
        mSaveButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		mTitlebar.setNewTitle("Notes", 0);
//        		/** getting the edit text values for title and notes in to the string
//        		 * variables after normalizing the data so whitespaces are removed*/
        		mNewTitle = mEditTitle.getText().toString().trim();
        		mNewNote = mEditNote.getText().toString().trim();
        		
//        		/**Test if the title and notes are not empty*/
        		if(!mNewTitle.equals("") && !mNewNote.equals(""))  {
        			final Note note;
        			final String date;
        			final NotesDAO notedao;
        			
//        			/** getting the note being edited */
        			// The note edited is the one at mPosition, set by the last setSelectedNote. An
        			// empty list makes this get throw.
        			note = mNotes.get(mPosition);
        			date = Util.getCurrentDate();
        			
//        			/** updating the note and the displayed values */
        			note.setTitle(mNewTitle);
        			mTitleView.setText(mNewTitle);
    				note.setNoteText(mNewNote);
    				mNotesView.setText(mNewNote);
    				note.setModificationDate(date);
    				// Marking the note with action 2 keeps it in the list, because reloads exclude
    				// only action 3.
    				note.setAction(ScripturesConstants.kActionModified);
    				
//    				/**getting note Dao object to update the notes*/
    				notedao = new NotesDAO(NotesActivity.this);
    				
//    				/**check whether the note is having a temporary id*/
    				if(note.getTempId() != null) {
//    					/** update by the temporary id */
    					notedao.update(note, note.getTempId());
    				} else {
//    					/** update for the id*/
    					notedao.update(note, note.getId());
    				}
    				// The list is re-read from the database after the update and the DAO is
    				// closed. The new adapter then shows the stored values rather than the
    				// in-memory ones.
    				mNotes = notedao.fetchAllWithCriteria("action <>3", null, null, null);
    				notedao.close();
//	    			/** getting the ListAdapter*/
    				mNotesListView.setAdapter(new NoteAdapter(NotesActivity.this, mNotes));
    				
    				mTitlebar.setNewTitle("Notes", 0);
//		    		/** seting the layout values*/
    				mTagLayout.setVisibility(View.GONE);
    				mNoteVerseLayout.setVisibility(View.GONE);
    				mNotesLinearLayout.setVisibility(View.VISIBLE);
    				mNewTitleLinearLayout.setVisibility(View.VISIBLE);
    				mEditCancelLinearLayout.setVisibility(View.GONE);
	    		} else {
//	    			/**else display the toast */
	    			Toast.makeText(NotesActivity.this, "You Can't Enter Empty Text",
	    					Toast.LENGTH_SHORT).show();
	    		}
        	}
        });
        
//      /**seting the values*/
        mTitlebar.setNewTitle("Notes", 0);
        mTagLayout.setVisibility(View.VISIBLE);
        mNotesLinearLayout.setVisibility(View.GONE);
        mNewTitleLinearLayout.setVisibility(View.GONE);
        mEditCancelLinearLayout.setVisibility(View.GONE);
        // The activity opens on the list screen, recorded as location 22.
        ScripturesConstants.sBackId = ScripturesConstants.kBackIdNotes;
        mApp.pushLocationStack(ScripturesConstants.kBackIdNotes);
        
        mRefView.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		//setting the layout values
        		
        		mTagLayout.setVisibility(View.GONE);
        		mNotesLinearLayout.setVisibility(View.GONE);
        		mNewTitleLinearLayout.setVisibility(View.GONE);
        		mEditCancelLinearLayout.setVisibility(View.GONE);
        		mNoteVerseLayout.setVisibility(View.VISIBLE);
        		
                Note note = mNotes.get(mPosition);
                // Only the text before the first colon becomes the title bar text. For example,
                // "A:B" gives "A". Text with no colon is used whole. Empty text splits to a single
                // "" element, so index 0 always exists.
                String[] titleParts = mTitleView.getText().toString().split(":");
                mTitlebar.setNewTitle(titleParts[0] == null ? "" : titleParts[0], 30);
                try {
                	// The previous verse view is removed and dropped before a new one is built for
                	// the note's chapter. The note's verse is then passed to setVerseStandout.
                	mNoteVerseLayout.removeAllViews();
                	if (mVerseView != null) {
                		mVerseView = null;
                	}
                	mVerseView = new VerseAdapterView(NotesActivity.this, 
                			note.getChapterId(), true, 
                			note.getVerseNumber(),titleParts[0], false, mTitlebar); 
                	int[] verse = { note.getVerseNumber() };
                	mVerseView.setVerseStandout(verse);
                	mNoteVerseLayout.addView(mVerseView);
                } 
                catch (DataBaseException e) {
                	Toast.makeText(NotesActivity.this, "Database not updated", Toast.LENGTH_LONG).show();
                	e.printStackTrace();
                }
        	}
        });
        
        mRefViewText.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		mTagLayout.setVisibility(View.GONE);
        		mNotesLinearLayout.setVisibility(View.GONE);
        		mNewTitleLinearLayout.setVisibility(View.GONE);
        		mEditCancelLinearLayout.setVisibility(View.GONE);
        		mNoteVerseLayout.setVisibility(View.VISIBLE);
        		
                // Same verse display as the reference view above. This path also records location
                // 24 so that Back returns to the selected note.
                Note note = mNotes.get(mPosition);
                String[] titleParts = mTitleView.getText().toString().split(":");               
                mTitlebar.setNewTitle(titleParts[0] == null ? "" : titleParts[0], 30);
                
                try {
                	mNoteVerseLayout.removeAllViews();
                	if (mVerseView != null) {
                		mVerseView = null;
                	}
                	mVerseView = new VerseAdapterView(NotesActivity.this, 
                			note.getChapterId(), true, 
                			note.getVerseNumber(),titleParts[0], false, mTitlebar); 
                	int[] verse = { note.getVerseNumber() };
                	mVerseView.setVerseStandout(verse);
                	mNoteVerseLayout.addView(mVerseView);
                } 
                catch (DataBaseException e) {
                	Toast.makeText(NotesActivity.this, "Database not updated", Toast.LENGTH_LONG).show();
                	e.printStackTrace();
                }
                ScripturesConstants.sBackId = ScripturesConstants.kBackIdNotesInsertTitle;
                mApp.pushLocationStack(ScripturesConstants.kBackIdNotesInsertTitle);
        	}
        });
        
        // mMenu is only assigned in onCreateOptionsMenu, so this runs only if the options menu was
        // already built.
        if (mMenu != null) {
	        	//setting the groupVisibility for the menu
	        mMenu.setGroupVisible(R.id.commonMenu1, false);
	        mMenu.setGroupVisible(R.id.editMenu1, true);
        }
        
//      /**setting the listener for the titlecomponent*/
        mTitlebar.setListener( new ScripturesInterfaceListener() {
        	// A title bar position change is passed on to the verse view as a chapter change, and
        	// is ignored when no verse view exists.
        	public void ChangeLayout(int direction) {
        		if(mVerseView != null) {
        	        	//calls the function of VerseView for changing the chapter
        			mVerseView.changeChapter(direction, mTitlebar);
        		}
        	}
        	public void onSave(int val) {
        	}
        	public void onAdd(int val) {
        	}
        });
        
		mNotesListView = new ListView(this);
		mNotesListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		// A cache color hint of 0 (transparent) stops the list drawing a solid background while it
		// scrolls over the layout.
		mNotesListView.setCacheColorHint(0);
		
		// On first load, notes marked with action 3 (deleted) are excluded, the same filter used
		// after save and delete.
		NotesDAO dao = new NotesDAO(this);
		mNotes = dao.fetchAllWithCriteria("action <>3", null, null, null);
		dao.close();
        mNotesListView.setAdapter(new NoteAdapter(NotesActivity.this, mNotes));
        mTagLayout.addView(mNotesListView);
        
        //setting the listener for the Listview when the user clicks on the particular note
        mNotesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		mNoteOpen = true;
        		// Opening a note switches the options menu to the edit group. mNotesPosition keeps
        		// the row so that Back from edit or verse view can reopen it.
        		if(mMenu != null) {
        			//setting the group in the menu
        			mMenu.setGroupVisible(R.id.commonMenu1, false);
            		mMenu.setGroupVisible(R.id.editMenu1, true);
        		}
        		//calls setSelectedNote for setting the note
        		mNotesPosition = position;
        		setSelectedNote(mNotesPosition);
        	}
        });
        
//      /** setting the listener for the listview onclick and for the context menu */
        mNotesListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
        	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    			// The position is captured when the menu is built, so View and Delete act on the
    			// row that was long-pressed. They do not use mPosition.
    			final int position = info.position;
        		menu.setHeaderTitle("Options");
        		menu.add(0, kViewItem, 0, "View").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {           	
        			public boolean onMenuItemClick(MenuItem item) {
        				//calls setSelectedNote
        				mNotesPosition = position;
        				setSelectedNote(position);
            			// Returning false leaves the click unconsumed, so the normal context-menu
            			// item handling may still run afterwards.
            			return false;
            		}
            	});
        		menu.add(0, kDeleteItem, 0, "Delete").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            		public boolean onMenuItemClick(MenuItem item) {
            			// Deleting only marks the note with action 3 and writes it back. The row
            			// stays in the database, and every list reload drops it with the "action
            			// <> 3" filter.
            			NotesDAO dao;
            			Note note;
            			
            			dao = new NotesDAO(NotesActivity.this);
            			//setting  the action to delete when we want to delete the particular note
            	 		note = mNotes.get(position);
            	 		note.setAction(ScripturesConstants.kActionDelete);
            	 		//updating the database
            	 		if(note.getTempId() == null) {
            	 			dao.update(note, note.getId()); 
            	 		} else {
            	 			dao.update(note, note.getTempId());
            	 		}
            	 		
            	 		// The list is reloaded and handed to a new adapter rather than edited in
            	 		// place, so mNotes and the ListView always hold the same filtered rows.
            	 		mNotes = dao.fetchAllWithCriteria("action <> 3", null, null, null, null);
            			dao.close();
				        	//setting the adpaters for that viewgroup
            	 		mNotesListView.setAdapter(new NoteAdapter(NotesActivity.this, mNotes));
            			return false;
            		}
            	});
            	menu.add(0, kCancelItem, 0, "Cancel").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            		public boolean onMenuItemClick(MenuItem item) {
            			return false;
            		}
            	});
        }
    });
    }

    @Override
    protected void onStart() {
    	//starts the session for falurry of notes
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// When returning to this activity, a back id of 24 is rewritten to 15.
    	if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdNotesInsertTitle) {
    		ScripturesConstants.sBackId = 15;
    	}
    }

    @Override
    protected void onStop() {
    	//end the session for the falurry of notes
    	super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ScripturesConstants.sPersistence != null) {
        	ScripturesConstants.sPersistence.commit();
        }
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
   }
    
//  /**
//	 *Shows the note at the given position of the listview
//	 */
    protected void setSelectedNote(final int position) {
    	//setting the layout values of the screen
		mTagLayout.setVisibility(View.GONE);
		mNewTitleLinearLayout.setVisibility(View.GONE);
		mNotesLinearLayout.setVisibility(View.VISIBLE);
		mEditCancelLinearLayout.setVisibility(View.GONE);
		mTitleView.setText(mNotes.get(position).getTitle());
		mNotesView.setText(mNotes.get(position).getNoteText());
		final String title = mNotes.get(position).getTitle();
		mTitlebar.setNewTitle(title == null ? "" : title, 0);
		mPosition = position;
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdNotesEditTitle;
        mApp.pushLocationStack(ScripturesConstants.kBackIdNotesEditTitle);
	}
	
//  /**
//	 *Sets up the text fields of the screen for editing the selected note
//	 */
    protected void setEditNotes() {
    	//setting the layout values and the edittext fields of the view
    	mTitlebar.setNewTitle("Edit Notes", 0);
    	mTagLayout.setVisibility(View.GONE);
		mNoteVerseLayout.setVisibility(View.GONE);
		mNewTitleLinearLayout.setVisibility(View.VISIBLE);
		mEditCancelLinearLayout.setVisibility(View.VISIBLE);
		mNotesLinearLayout.setVisibility(View.GONE);
		mEditTitle.setText(mNotes.get(mPosition).getTitle());
		mEditNote.setText(mNotes.get(mPosition).getNoteText());
		mNotesLinearLayout.setVisibility(View.GONE);
		ScripturesConstants.sBackId = ScripturesConstants.kBackIdNotesInsertTitle;
        mApp.pushLocationStack(ScripturesConstants.kBackIdNotesInsertTitle);
	}
	
//  /**
//	 *Returns to the notes list and resets the option items of the menu
//	 */
    protected void setNotes() {
    	//checking the condition of the menu
    	if (mMenu != null) {
    		mMenu.setGroupVisible(R.id.commonMenu1, true);
	        mMenu.setGroupVisible(R.id.editMenu1, false);
    	}
    	mNoteOpen = false;
    	//setting the layout values and title component
    	mTitlebar.setNewTitle("Notes", 0);
    	mNoteVerseLayout.setVisibility(View.GONE);
        mTagLayout.setVisibility(View.VISIBLE);
        mNewTitleLinearLayout.setVisibility(View.GONE);
        mNotesLinearLayout.setVisibility(View.GONE);
        mEditCancelLinearLayout.setVisibility(View.GONE);
        ScripturesConstants.sBackId = ScripturesConstants.kBackIdNotes;
        mApp.pushLocationStack(ScripturesConstants.kBackIdNotes);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editmenu, mMenu);
        // mNoteOpen is set from opening a note on the list until setNotes shows the list again.
        // Meanwhile the menu is built with the edit group shown instead of the common group.
        if(!mNoteOpen) {
	        mMenu.setGroupVisible(R.id.commonMenu1, true);
	        mMenu.setGroupVisible(R.id.editMenu1, false);
        } else {
        	mMenu.setGroupVisible(R.id.commonMenu1, false);
            mMenu.setGroupVisible(R.id.editMenu1, true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean handled = false;
        switch (item.getItemId()) {
        case R.id.content: {
			Intent contentIntent = new Intent(this, ContentActivity.class);
        	startActivity(contentIntent);
        	finish();
        	handled = true;
		} break;
		case R.id.lib: {
			Intent libIntent = new Intent(this, Scriptures.class);
        	startActivity(libIntent);
        	finish();
        	handled = true;
		} break;
		case R.id.book: {
        	Intent bookIntent = new Intent(this, BookmarkActivity.class);
        	startActivity(bookIntent);
        	finish();
        	handled = true;
		} break;
		case R.id.search: {
        	Intent searchIntent = new Intent(this, SearchActivity.class);
        	startActivity(searchIntent);
        	finish();
        	handled = true;
        } break;
        case R.id.tags: {
        	Intent tagIntent = new Intent(this, TagActivity.class);
        	startActivity(tagIntent);
        	finish();
        	handled = true;
        } break;
        case R.id.settings: {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			finish();
			handled = true;
		} break;
        // The notes item is consumed without starting anything, since this screen is already
        // showing.
        case R.id.notes: {
        	handled=true;
        } break;
		case R.id.history: {
        	Intent historyIntent = new Intent(this, HistoryActivity.class);
        	startActivity(historyIntent);
        	finish();
        	handled = true;
		} break;
		case R.id.highlight: {
        	Intent highlightIntent = new Intent(this, HighlightsActivity.class);
        	startActivity(highlightIntent);
        	finish();
        	handled = true;
		} break;
		case R.id.journals: {
        	Intent jourIntent = new Intent(this, JournalsActivity.class);
        	startActivity(jourIntent);
        	finish();
        	handled = true;
		} break;
        case R.id.edit: {
        	setEditNotes();
        	handled = true;
        } break;
        // The edit fields are reloaded from the stored note, so unsaved typing is discarded. The
        // list is shown and the menu returns to the common group.
        case R.id.cancel: {
        	if (mMenu != null) {
	        	//setting the layout details
	        	mMenu.setGroupVisible(R.id.commonMenu1, true);
		        mMenu.setGroupVisible(R.id.editMenu1, false);
        	}
    		mTitlebar.setNewTitle("Notes", 0);
    		mTagLayout.setVisibility(View.VISIBLE);
    		mNewTitleLinearLayout.setVisibility(View.GONE);
    		mEditCancelLinearLayout.setVisibility(View.GONE);
    		mNotesLinearLayout.setVisibility(View.GONE);
    		mNoteVerseLayout.setVisibility(View.GONE);	    		
    		mEditTitle.setText(mNotes.get(mPosition).getTitle());
    		mEditNote.setText(mNotes.get(mPosition).getNoteText());
    		mNotesLinearLayout.setVisibility(View.GONE);
    		ScripturesConstants.sBackId = ScripturesConstants.kBackIdNotesInsertTitle;
            mApp.pushLocationStack(ScripturesConstants.kBackIdNotesInsertTitle);
        	handled = true;
        } 
        default: {
        	if (!handled) {
        		// Items that are not matched count as handled unless they open a submenu.
        		handled = !item.hasSubMenu();
        	}
        }
        }
    	return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	if (mVerseView != null) {
    		mVerseView.changeOrientation(newConfig.orientation);
    	}
    }
	
    @Override   
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
    	//to check the condition for the keycode
    	if(keyCode == KeyEvent.KEYCODE_BACK) { 
    		//check whether the citations are shown and then hides them
    		if (mVerseView != null && mVerseView.showingCitations()) {
    			mVerseView.hideCitations();
    			return(true);
    		}
			//check the condition for the back key
			int backLocation = mApp.popLocationStack();
			if (backLocation == ScripturesConstants.kBackIdNotes) {
			    Intent mainIntent = new Intent(this, Scriptures.class);
			    startActivity(mainIntent);
			    finish();
			} else if (backLocation == 15) {
				setEditNotes();
				// The handled cases skip super, so the default Back handling does not run and the
				// activity stays on the restored screen.
				return(false);
			} else if (backLocation == ScripturesConstants.kBackIdNotesInsertTitle) {
				setSelectedNote(mNotesPosition);
				return(false);
			} else if (backLocation == ScripturesConstants.kBackIdNotesEditTitle) {
				setNotes();
				return(false);
			}
    	} 
		return(super.onKeyDown(keyCode, event));  
    }
}
