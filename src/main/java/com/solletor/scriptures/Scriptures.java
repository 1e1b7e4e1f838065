/*
 * Shows the scripture library in one activity as four levels (volumes, the books of a volume, the
 * chapters of a book, and the verses of a chapter) by changing which of four stacked layouts is
 * visible. Each set* method reloads the rows it needs into shared static lists on
 * ScripturesConstants (sVolumes, sBooks, sChapters) and binds a new adapter. It then records the
 * level and positions on the current Page and saves the pages through the persistence object. List
 * clicks move one level down, and the back key moves one level up using sBackId, which each set*
 * method updates.
 */
package com.solletor.scriptures;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solletor.scriptures.adapter.BookAdapter;
import com.solletor.scriptures.adapter.ChapterAdapter;
import com.solletor.scriptures.adapter.LibraryAdapter;
import com.solletor.scriptures.dao.BookDAO;
import com.solletor.scriptures.dao.ChapterDAO;
import com.solletor.scriptures.dao.VolumeDAO;
import com.solletor.scriptures.util.DataBaseException;
import com.solletor.scriptures.util.MenuManager;
import com.solletor.scriptures.util.ScripturesInterfaceListener;
import com.solletor.scriptures.util.TitleComponent;
import com.solletor.scriptures.util.Util;
import com.solletor.scriptures.views.VerseAdapterView;

public class Scriptures extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Built in code in onCreate and added to their containers; each set* method empties its
     * container before adding the list back, so a list is never attached twice.
     */
    private ListView mVolumesView;
    private ListView mBooksListView;
    private ListView mChaptersListView;

    private LinearLayout volumelayout;
    private LinearLayout bookLayout;
    private LinearLayout chapterLayout;
    private LinearLayout contentLayout;

    private MenuManager mMenuManager;

    /**
     * Read from the intent extra go_to_library; when true, onCreate shows the library even if the
     * current page points deeper.
     */
    private boolean mGoToLibrary = false;

    /**
     * Page shared with the application through getCurrentPage; it holds the level and the volume,
     * book and chapter positions that the set* methods read and update. It is null when the
     * application's page list or index is out of range.
     */
    private Page mCurrentPage = null;

    private TitleComponent mTitlebar;

    /**
     * Built by setVerse and null until a chapter is shown; the title bar listener and the back key
     * and orientation handlers check for null before using it.
     */
    public VerseAdapterView mVerseView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.setupWindowProperties(this);

        // -1 is handed to VerseAdapterView by setVerse, and setVerse sets it back to -1 after each
        // use, so a chapter opens at its top unless something sets this value just before.
        ScripturesConstants.sResumeToVerse = -1;
        setContentView(R.layout.lib);
        mMenuManager = new MenuManager();

        mTitlebar = (TitleComponent) findViewById(R.id.title);
        if (ScripturesConstants.sPersistence != null) {
            ScripturesConstants.sPersistence.setActivity(ScripturesConstants.kLibraryMode);
        }
        Bundle extras = new Bundle();
        // getExtras returns null when the intent carries no extras; the NullPointerException from
        // getBoolean is caught and read as not being asked to go to the library.
        try {
            extras = getIntent().getExtras();
            mGoToLibrary = extras.getBoolean("go_to_library");
        }
        catch (NullPointerException e) {
            mGoToLibrary = false;
        }

        // The title bar arrows call ChangeLayout, which only acts once a chapter is shown; it
        // moves mVerseView by the given direction.
        mTitlebar.setListener(new ScripturesInterfaceListener() {
            public void ChangeLayout(int direction) {
                if (mVerseView != null) {
                    mVerseView.changeChapter(direction, mTitlebar);
                }
            }

            public void onAdd(int nID) {
                // do nothing
            }

            public void onSave(int nID) {
                // do nothing
            }
        });
        mTitlebar.setNewTitle("Library", 0);

        volumelayout = (LinearLayout) findViewById(R.id.volumelayout);
        bookLayout = (LinearLayout) findViewById(R.id.booklayout);
        chapterLayout = (LinearLayout) findViewById(R.id.chapterlayout);
        contentLayout = (LinearLayout) findViewById(R.id.contentlayout);
        contentLayout.setOnClickListener(this);

        // Books
        mBooksListView = new ListView(this);
        mBooksListView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mBooksListView.setCacheColorHint(Color.WHITE);
        mBooksListView.setFastScrollEnabled(true);

        // Chapters
        mChaptersListView = new ListView(this);
        mChaptersListView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mChaptersListView.setCacheColorHint(Color.WHITE);
        mChaptersListView.setFastScrollEnabled(true);

        // Volumes - Library
        mVolumesView = new ListView(this);
        mVolumesView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mVolumesView.setCacheColorHint(Color.WHITE);
        mVolumesView.setFastScrollEnabled(true);

        // Load Volumes from DB
        VolumeDAO dao = new VolumeDAO(this);
        // Volumes are read once here, ordered by sort_order. Every later volume position, from
        // clicks or from the stored page, is an index into this shared list.
        ScripturesConstants.sVolumes = dao.fetchAllWithCriteria(null, null, null, "sort_order");
        dao.close();

        LibraryAdapter adapter = new LibraryAdapter(this, ScripturesConstants.sVolumes);
        mVolumesView.setAdapter(adapter);
        volumelayout.addView(mVolumesView);

        // Enable back handling
        ScripturesConstants.sBackId = ScripturesConstants.kBackIdVolume;

        // Chooses the opening screen from the page the application restored, so the app returns to
        // where the reader left off.
        ScripturesApplication app = (ScripturesApplication) this.getApplicationContext();
        mCurrentPage = app.getCurrentPage();
        int level;

        // Stored level -1 or library shows volumes. Book level lists the books of the stored
        // volume, chapter level lists the chapters of the stored book, and verse level opens the
        // stored chapter. Any other level calls no set* method.
        if (mCurrentPage != null && !mGoToLibrary) {
            level = mCurrentPage.getLevel();
            if (level == -1 || level == ScripturesConstants.kLevelLibrary) {
                Util.log("Scriptures.onCreate", "current page is valid - level is " + level + " - view library");
                setLibrary();
            }
            else if (level == ScripturesConstants.kLevelBook) {
                setBooks(mCurrentPage.getVolumePosition());
            }
            else if (level == ScripturesConstants.kLevelChapter) {
                setChapters(mCurrentPage.getBookPosition());
            }
            else if (level == ScripturesConstants.kLevelVerse) {
                setVerse(mCurrentPage.getChapterPosition());
            }
        }
        else {
            Util.log("Scriptures.onCreate", "current page is null or go to library is true - view library");
            setLibrary();
        }

        // A click passes the row position, which indexes the list that the current adapter was
        // built from (sVolumes, sBooks or sChapters).
        mVolumesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Scriptures.this.setBooks(position);
            }
        });

        mBooksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Scriptures.this.setChapters(position);
            }
        });

        mChaptersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Also kept in the shared constants so other screens can read the chapter position
                // last opened from this list.
                ScripturesConstants.sChapterPosition = position;

                Scriptures.this.setVerse(position);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session; onStop ends it, so starts and ends stay paired with the
        // activity's visible lifetime.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page count shown by the title bar's page icon; it falls back to 1 when no page list
        // exists.
        int totalPages = 1;
        if (ScripturesConstants.sPages != null) {
            totalPages = ScripturesConstants.sPages.size();
        }
        mTitlebar.setPageIcon(totalPages);

        // When either saved-id flag holds these exact values, the chapter is rebuilt from the
        // stored chapter position. setVerse sets both flags back to 0, so one setting causes one
        // rebuild.
        if (ScripturesConstants.sSaveNoteId == 100 || ScripturesConstants.sSaveTagId == 200) {
            setVerse(mCurrentPage.getChapterPosition());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the persistence object to commit when the activity is destroyed.
        if (ScripturesConstants.sPersistence != null) {
            ScripturesConstants.sPersistence.commit();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenuManager.setMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item goes to the menu manager, and false is returned whatever it did.
        mMenuManager.onMenuClick(this, item, true);
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in a fixed order: first the citations overlay, then exit or library at
        // the top level, then one level up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Util.log("Scriptures.onKeyDown", "keyCode == back    backId = " + ScripturesConstants.sBackId);
            // Closing open citations consumes the key, so one press does not also leave the
            // chapter.
            if (mVerseView != null && mVerseView.showingCitations()) {
                mVerseView.hideCitations();
                return true;
            }
            // At the volume level the activity closes only when the exit-on-back setting is on.
            // Otherwise the library is shown again and super is not called, so the activity stays
            // open.
            if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdVolume) {
                if (ScripturesConstants.sPersistence != null && ScripturesConstants.sPersistence.getExitOnBackKey()) {
                    return super.onKeyDown(keyCode, event);
                }
                setLibrary();
                return false;
            }
            // One level up: books go back to the library, chapters to the books of the stored
            // volume, and verses (also under the tag update and bookmark back ids) to the chapters
            // of the stored book. Any other back id changes nothing but still consumes no default
            // handling.
            if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdBook)
                setLibrary();
            else if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdChapter)
                setBooks(mCurrentPage.getVolumePosition());
            else if (ScripturesConstants.sBackId == ScripturesConstants.kBackIdVerses
                    || ScripturesConstants.sBackId == ScripturesConstants.kBackIdTagUpdate
                    || ScripturesConstants.sBackId == ScripturesConstants.kBackIdBookmarkActivity)
                setChapters(mCurrentPage.getBookPosition());
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View v) {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mVerseView != null) {
            mVerseView.changeOrientation(newConfig.orientation);
        }
    }

    /**
     * Called when the scrolling state of this listView changes.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }

    /**
     * Shows the volume list. An exception is printed and leaves the screen as it was at the step
     * that failed.
     */
    public void setLibrary() {
        try {
            // Removing all views first detaches mVolumesView, which addView below needs, since a
            // view can have only one parent.
            volumelayout.removeAllViews();
            ScripturesConstants.sBackId = ScripturesConstants.kBackIdVolume;
            mTitlebar.setNewTitle("Library", 0);
            LibraryAdapter adapter = new LibraryAdapter(this, ScripturesConstants.sVolumes);
            mVolumesView.setAdapter(adapter);

            volumelayout.setVisibility(LinearLayout.VISIBLE);
            bookLayout.setVisibility(LinearLayout.GONE);
            chapterLayout.setVisibility(LinearLayout.GONE);
            contentLayout.setVisibility(LinearLayout.GONE);

            volumelayout.addView(mVolumesView);

            if (mCurrentPage != null) {
                mCurrentPage.setTitle("Library");
                // The library level keeps no positions, so volume, book and chapter are all -1.
                mCurrentPage.updateReference(ScripturesConstants.kLevelLibrary, -1, -1, -1);
            }
            if (ScripturesConstants.sPersistence != null) {
                ScripturesConstants.sPersistence.savePages();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * position indexes sVolumes. The title and volume id both come from that entry.
     */
    public void setBooks(int position) {
        String volumeTitle = (ScripturesConstants.sVolumes.get(position)).getTitle();

        boolean showText = false;
        if (ScripturesConstants.sPersistence != null) {
            showText = ScripturesConstants.sPersistence.getShowTextHymns();
        }

        // A volume titled hymns (any case) opens HymnsActivity and finishes this activity. When
        // the show-text-hymns setting is on, its books are listed like any other volume.
        if (volumeTitle.equalsIgnoreCase("hymns") && !showText) {
            ScripturesConstants.sBackId = ScripturesConstants.kBackIdBook;
            Intent intent = new Intent(this, HymnsActivity.class);
            startActivity(intent);
            this.finish();
        }
        else {
            try {
                bookLayout.removeAllViews();
                int volume = 0;
                ScripturesConstants.sBackId = ScripturesConstants.kBackIdBook;
                mTitlebar.setNewTitle((volumeTitle == null) ? "" : volumeTitle, 1);

                // The volume id, not the position, selects the books; updateBooks replaces the
                // shared sBooks list before the adapter reads it.
                volume = ScripturesConstants.sVolumes.get(position).getVolumeId();
                updateBooks(volume);
                BookAdapter adapter = new BookAdapter(this, ScripturesConstants.sBooks);
                mBooksListView.setAdapter(adapter);

                volumelayout.setVisibility(LinearLayout.GONE);
                bookLayout.setVisibility(LinearLayout.VISIBLE);
                chapterLayout.setVisibility(LinearLayout.GONE);
                contentLayout.setVisibility(LinearLayout.GONE);

                bookLayout.addView(mBooksListView);
                if (mCurrentPage != null) {
                    mCurrentPage.setTitle(volumeTitle);
                    // The book level stores only the volume position. For example, tapping the
                    // third volume records level book with positions 2, -1, -1.
                    mCurrentPage.updateReference(ScripturesConstants.kLevelBook, position, -1, -1);
                }
                ScripturesConstants.sBookId = position;
                if (ScripturesConstants.sPersistence != null) {
                    ScripturesConstants.sPersistence.savePages();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * position indexes sBooks, so the books of the stored volume are reloaded first. This keeps
     * the index right when this method is reached directly from onCreate or the back key rather
     * than from the book list.
     */
    public void setChapters(int position) {
        try {
            chapterLayout.removeAllViews();
            ScripturesConstants.sBackId = ScripturesConstants.kBackIdChapter;

            int volume = ScripturesConstants.sVolumes.get(mCurrentPage.getVolumePosition()).getVolumeId();
            updateBooks(volume);
            // Replaces sChapters with the chapters of the chosen book, ordered by sort_order,
            // before the adapter is built.
            updateChapters(ScripturesConstants.sBooks.get(position).getBookId());

            String title = ScripturesConstants.sBooks.get(position).getTitle();
            mTitlebar.setNewTitle((title == null) ? "" : title, 1);

            ChapterAdapter adapter = new ChapterAdapter(this, ScripturesConstants.sChapters);
            mChaptersListView.setAdapter(adapter);

            volumelayout.setVisibility(LinearLayout.GONE);
            bookLayout.setVisibility(LinearLayout.GONE);
            chapterLayout.setVisibility(LinearLayout.VISIBLE);
            contentLayout.setVisibility(LinearLayout.GONE);

            chapterLayout.addView(mChaptersListView);
            if (mCurrentPage != null) {
                mCurrentPage.setTitle(title);
                // Keeps the stored volume position and adds the book position; the chapter stays
                // -1.
                mCurrentPage.updateReference(ScripturesConstants.kLevelChapter, mCurrentPage.getVolumePosition(), position, -1);
            }
            if (ScripturesConstants.sPersistence != null) {
                ScripturesConstants.sPersistence.savePages();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Rebuilds the whole chain from the stored volume and book positions, so it works when called
     * straight from onCreate or onResume. position indexes the chapters of that book.
     */
    public void setVerse(int position) {

        try {
            contentLayout.removeAllViews();
            ScripturesConstants.sBackId = ScripturesConstants.kBackIdVerses;

            int volumePosition = mCurrentPage.getVolumePosition();
            Util.log("Scriptures", "setVerse: volumePosition = " + volumePosition);
            int volumeId = ScripturesConstants.sVolumes.get(volumePosition).getVolumeId();
            Util.log("Scriptures", "setVerse: volumePosition = " + volumePosition);
            updateBooks(volumeId);
            int bookPosition = mCurrentPage.getBookPosition();
            Util.log("Scriptures", "setVerse: bookPosition = " + bookPosition);
            int bookId = ScripturesConstants.sBooks.get(bookPosition).getBookId();
            Util.log("Scriptures", "setVerse: bookId = " + bookId);
            updateChapters(bookId);

            ScripturesConstants.sBookId = bookId;

            // The chapter's database id, not its list position, is what VerseAdapterView loads.
            int id = ScripturesConstants.sChapters.get(position).getId();
            String chapterName = ScripturesConstants.sChapters.get(position).getTitle();
            mTitlebar.setNewTitle((chapterName == null) ? "" : chapterName, 18);

            // The resume verse is passed here and cleared at the end of this method.
            mVerseView = new VerseAdapterView(this, id, true, ScripturesConstants.sResumeToVerse, ScripturesConstants.sChapters.get(position).getTitle(), false, mTitlebar);

            volumelayout.setVisibility(LinearLayout.GONE);
            bookLayout.setVisibility(LinearLayout.GONE);
            chapterLayout.setVisibility(LinearLayout.GONE);
            contentLayout.setVisibility(LinearLayout.VISIBLE);
            contentLayout.addView(mVerseView);

            if (mCurrentPage != null) {
                mCurrentPage.setTitle(chapterName);
                mCurrentPage.updateReference(ScripturesConstants.kLevelVerse, mCurrentPage.getVolumePosition(), mCurrentPage.getBookPosition(), position);
            }
            if (ScripturesConstants.sPersistence != null) {
                ScripturesConstants.sPersistence.savePages();
            }

            // A saved scroll position above 0 is restored only after the view is added to the
            // layout.
            int scrollPosition = mCurrentPage.getScrollPosition();
            if (scrollPosition > 0)
                mVerseView.scrollToPosition(scrollPosition);
        }
        catch (DataBaseException e) {
            // A database error gets a visible message; any other exception is only logged and
            // printed.
            Toast.makeText(this, "Database not updated", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        catch (Exception ex) {
            Util.log("Scriptures", "setVerse - threw an exception - message: " + ex.getMessage());
            ex.printStackTrace();
        }
        // These resets run whether or not the chapter was built, so onResume will not rebuild it
        // again and the next chapter opens at its top.
        ScripturesConstants.sSaveNoteId = 0;
        ScripturesConstants.sSaveTagId = 0;
        ScripturesConstants.sResumeToVerse = -1;
    }

    /**
     * Replaces the shared sBooks list with the books of the given volume id; the DAO is opened and
     * closed on each call.
     */
    public void updateBooks(int volume) {
        BookDAO bookdao = new BookDAO(this);
        ScripturesConstants.sBooks = bookdao.fetchBooks(volume);
        bookdao.close();
    }

    public void updateChapters(int bookId) {
        ChapterDAO chapterdao = new ChapterDAO(this);

        // bookId is an int, so for book 42 the clause is book_id=42.
        String whereClause = "book_id" + "=" + bookId;

        ScripturesConstants.sChapters = chapterdao.fetchAllWithCriteria(whereClause, null, null, "sort_order");

        chapterdao.close();
    }

}
