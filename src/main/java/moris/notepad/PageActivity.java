package moris.notepad;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PageActivity extends AppCompatActivity {

    /**
     * Null whenever no ad is active; loadAd acts only on null and destroyAd resets it, so each
     * resume loads at most one ad after a pause destroyed the previous one.
     */
    private AdView adView;
    /**
     * Optional heading from the launching intent; when it is non-empty it replaces the page
     * counter in the title, and the counter moves to infoView.
     */
    private String kindAlias;
    private TextView titleView;
    private TextView infoView;
    private ReadPagerAdapter pageAdapter;
    private RelativeLayout readModeLayout;
    /**
     * Zero-based index of the shown page, read as a long from the "pos" extra and cast to int
     * whenever a fragment is fetched.
     */
    private long currentPage;
    private NotepadDatabase noteDb;

    public PageActivity() {
        adView = null;
        kindAlias = "";
        currentPage = 0L;
    }

    /**
     * Replaces each listed punctuation character and the space with an underscore, keeping
     * letters, digits and anything unlisted; an empty name becomes "undefined". Example: "Trip:
     * day 1.draft" becomes "Trip__day_1_draft".
     */
    private String toSafeFileName(String name) {
        String result;
        String[] badChars = {"~", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")",
                "+", "|", "`", "-", "=", "{", "}", "[", "]", ":", ";", "'", "<", ">",
                ",", ".", "?", "/", " ", "\"", "\\"};
        if (name.length() == 0) {
            result = "undefined";
        } else {
            result = name;
            for (String bad : badChars) {
                result = result.replace(bad, "_");
            }
        }
        return result;
    }

    /**
     * Writes bytes through a content-resolver descriptor opened in "w" mode, which suits a
     * document URI from the create-document picker; a toast reports success or failure.
     */
    private void writeToUri(Uri uri, byte[] data) {
        ParcelFileDescriptor pfd = null;
        try {
            pfd = getContentResolver().openFileDescriptor(uri, "w");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // openFileDescriptor can fail by throwing or by returning null, and both cases end here.
        if (pfd == null) {
            NoteUtils.showToast(getBaseContext(), R.string.failed);
            return;
        }

        FileDescriptor fd = pfd.getFileDescriptor();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(fd);
            fileOutputStream.write(data);
            fileOutputStream.close();
            pfd.close();
            NoteUtils.showToast(getBaseContext(), R.string.success);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // Closing the descriptor also closes the file the stream writes to.
                pfd.close();
            } catch (IOException ignored) {
            }
            NoteUtils.showToast(getBaseContext(), R.string.failed);
        }
    }

    /**
     * Serves the pre-KitKat path: the file is created or truncated and receives the string's
     * default-charset bytes.
     */
    private void writeToFile(File file, String contents) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(contents.getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            NoteUtils.showToast(getBaseContext(), R.string.fileNotFound);
            return;
        } catch (IOException e) {
            // The stream is non-null here, because a failing constructor throws
            // FileNotFoundException, which the branch above handles.
            try {
                fileOutputStream.close();
            } catch (IOException ignored) {
            }
            NoteUtils.showToast(getBaseContext(), R.string.failed);
            return;
        }

        NoteUtils.showToast(getBaseContext(), R.string.success);
    }

    /**
     * From KitKat on, only the file name goes to the create-document picker; the content is
     * fetched again from the current page when the result arrives with request code 3. Older
     * versions write straight into a folder on external storage.
     */
    private void saveNoteAsFile(String subject, String content) {
        String fileName = toSafeFileName(subject) + ".txt";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            try {
                startActivityForResult(intent, 3);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            writeToExternalFolder(fileName, content);
        }
    }

    /**
     * Stores the text for the current page's note, then rebinds that fragment and notifies the
     * adapter so the pager shows the new text. The subject is trimmed before both steps, while the
     * content is stored as given.
     */
    private void updateNote(String subject, String content, boolean discardSavedChecks) {
        subject = subject.trim();
        int pos = (int) currentPage;
        NotepadDatabase.updateNote(noteDb.writableDb(), pageAdapter.getFragment(pos).noteId, subject, content);
        pageAdapter.getFragment(pos).bindNote(subject, content, discardSavedChecks);
        pageAdapter.notifyDataSetChanged();
    }

    /**
     * Targets a Notepad folder under external storage and creates it when absent; an existing file
     * of the same name is overwritten, and otherwise the file is created first.
     */
    private void writeToExternalFolder(String fileName, String contents) {
        String homePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String folderName = "Notepad";
        String folderPath = homePath + File.separator + folderName;
        File folderFile = new File(folderPath);
        boolean folderExist = folderFile.exists();
        // True when the folder already exists or mkdir succeeds.
        boolean folderCreated = folderExist || (!folderExist && folderFile.mkdir());

        if (!folderCreated) {
            NoteUtils.showToast(getBaseContext(), R.string.createFolderFail);
            return;
        }

        if (!folderFile.canWrite()) {
            NoteUtils.showToast(getBaseContext(), R.string.accessDenied);
            return;
        }

        File openFile = new File(folderPath, fileName);
        boolean fileExist = openFile.exists();
        if (fileExist) {
            writeToFile(openFile, contents);
        } else {
            try {
                boolean created = openFile.createNewFile();
                if (created) {
                    writeToFile(openFile, contents);
                }
            } catch (IOException e) {
                NoteUtils.showToast(getBaseContext(), R.string.createFileFail);
            }
        }
    }

    /**
     * Loads the banner only when no ad is active; an IllegalArgumentException during setup is
     * logged.
     */
    private void loadAd() {
        if (adView == null) {
            try {
                adView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void destroyAd() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Shows a one-based counter, so currentPage 2 of 5 pages gives "3/5". With an alias the title
     * shows the alias and the info shows "(3/5)"; without one the counter is the title and the
     * info is cleared.
     */
    private void updatePageInfo() {
        if (pageAdapter != null) {
            long pageCount = pageAdapter.getCount();
            String pageInfo = (currentPage + 1) + "/" + pageCount;
            if (kindAlias.length() > 0) {
                if (titleView != null) {
                    titleView.setText(kindAlias);
                }
                if (infoView != null) {
                    infoView.setText("(" + pageInfo + ")");
                }
            } else {
                if (titleView != null) {
                    titleView.setText(pageInfo);
                }
                if (infoView != null) {
                    infoView.setText("");
                }
            }
        }
    }

    /**
     * Does nothing below KitKat, where onCreateContextMenu does not add the open item; the chosen
     * document comes back with request code 2.
     */
    private void openDocument() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            try {
                startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or editor changes nothing.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // Code 1 carries the subject and content edited in NoteActivity, which replace the current
        // note.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String subject = bundle.getString("subject");
                    String content = bundle.getString("content");
                    updateNote(subject, content, false);
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = null;
                try {
                    uri = data.getData();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (uri != null) {
                    // The file name without its extension becomes the subject, or the untitled
                    // string when no name is available. A document with no text leaves the note
                    // unchanged; otherwise updateNote runs with discardSavedChecks set.
                    String subject = NoteUtils.stripExtension(NoteUtils.getFileName(this, uri));
                    if (subject == null || subject.length() == 0) {
                        subject = getString(R.string.untitled);
                    }
                    String content = NoteUtils.readTextFromUri(this, uri);
                    if (content != null && content.length() > 0) {
                        updateNote(subject, content, true);
                    }
                }
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            Uri uri = null;
            try {
                uri = data.getData();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (uri != null) {
                // For code 3 the picker has only created the target document, so the current
                // page's content is written into it now; empty content writes nothing.
                String content = pageAdapter.getFragment((int) currentPage).content;
                if (content != null && content.length() > 0) {
                    writeToUri(uri, content.getBytes());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        if (readModeLayout != null) {
            unregisterForContextMenu(readModeLayout);
        }

        // store information updated
        if (pageAdapter != null && noteDb != null) {
            for (int i = 0; i < pageAdapter.getCount(); i++) {
                long noteId = pageAdapter.getFragment(i).noteId;
                String todo = pageAdapter.getFragment(i).todo;
                NotepadDatabase.setNoteTodo(noteDb.writableDb(), noteId, todo);
            }
        }

        destroyAd();
        // Reports RESULT_OK with an empty intent to the launching screen.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The subject is trimmed once for every action, so file names and share subjects carry no
        // surrounding whitespace.
        String subject = pageAdapter.getFragment((int) currentPage).subject;
        String content = pageAdapter.getFragment((int) currentPage).content;
        subject = subject.trim();
        switch (item.getItemId()) {
            // Item ids 31 to 34 match the ones added in onCreateContextMenu.
            case 31:
                openDocument();
                break;
            case 32:
                saveNoteAsFile(subject, content);
                break;
            case 33:
                NoteUtils.shareText(this, R.string.share, subject, content);
                break;
            case 34:
                NoteUtils.copyToClipboard(this, content);
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        noteDb = new NotepadDatabase(this);
        ActionBar actionBar;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        titleView = toolbar.findViewById(R.id.title);
        titleView.setTextColor(Color.WHITE);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        infoView = toolbar.findViewById(R.id.info);
        infoView.setTextColor(Color.WHITE);

        kindAlias = "";
        ArrayList<Note> noteList = new ArrayList<>();

        Intent intent = getIntent();
        String query = "";
        try {
            // Reads the extras "pos", "kindAlias", "listQuery" and "items"; a NullPointerException
            // resets position, alias and query and keeps the empty note list.
            currentPage = intent.getLongExtra("pos", 0L);
            kindAlias = intent.getStringExtra("kindAlias");
            query = intent.getStringExtra("listQuery");
            noteList = intent.getParcelableArrayListExtra("items");
        } catch (NullPointerException e) {
            currentPage = 0L;
            kindAlias = "";
            query = "";
        }

        ArrayList<NoteReadFragment> pageList = new ArrayList<NoteReadFragment>();
        if (noteList.size() > 0) {
            for (int i = 0; i < noteList.size(); i++) {
                // Each note becomes a page fragment that also receives the list query.
                pageList.add(NoteReadFragment.newInstance(noteList.get(i).id, noteList.get(i).kind, noteList.get(i).subject, noteList.get(i).content, noteList.get(i).todo, query));
            }
        }
        pageAdapter = new ReadPagerAdapter(getSupportFragmentManager(), pageList);

        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updatePageInfo();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Staying on page 0 of a fresh pager fires no page change, so the counter is set directly;
        // any other start page reaches updatePageInfo through onPageSelected after setCurrentItem
        // without animation.
        if (currentPage == 0) {
            updatePageInfo();
        } else {
            viewPager.setCurrentItem((int) currentPage, false);
        }

        loadAd();

        // The long-press menu belongs to the read-mode layout, and onBackPressed unregisters it
        // again.
        readModeLayout = findViewById(R.id.readMode);
        if (readModeLayout != null) {
            registerForContextMenu(readModeLayout);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);

        String openTitle = getString(R.string.open);
        String saveTitle = getString(R.string.save);
        String shareTitle = getString(R.string.share);
        String copyTitle = getString(android.R.string.copy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Group 10 with order values 101 to 104 keeps open, save, share and copy in that
            // order; open appears only from KitKat on, where document pickers exist.
            menu.add(10, 31, 101, openTitle);
        }

        menu.add(10, 32, 102, saveTitle);
        menu.add(10, 33, 103, shareTitle);
        menu.add(10, 34, 104, copyTitle);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Icons are synced here and again in onPrepareOptionsMenu under the same guards; a
        // position outside the page count leaves the inflated icons.
        getMenuInflater().inflate(R.menu.menu_page, menu);

        if (menu == null) {
            return super.onCreateOptionsMenu(menu);
        }

        MenuItem checkItem = menu.findItem(R.id.action_check);
        MenuItem alignItem = menu.findItem(R.id.action_align);

        if (pageAdapter == null) {
            return super.onCreateOptionsMenu(menu);
        }
        int count = pageAdapter.getCount();
        int pos = (int) currentPage;
        if (count <= 0 || count <= pos) {
            return super.onCreateOptionsMenu(menu);
        }

        if (pageAdapter.getFragment(pos).getTodoShown() == 1) {
            checkItem.setIcon(R.drawable.ic_action_read);
        } else {
            checkItem.setIcon(R.drawable.ic_action_check);
        }

        int align = pageAdapter.getFragment(pos).getSavedGravityFlag();
        if (align == 0) {
            alignItem.setIcon(R.drawable.ic_action_center);
        } else if (align == 1) {
            alignItem.setIcon(R.drawable.ic_action_end);
        } else {
            alignItem.setIcon(R.drawable.ic_action_start);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int pos = (int) currentPage;

        switch (item.getItemId()) {
            case R.id.action_align:
                if (pageAdapter != null) {
                    int count = pageAdapter.getCount();
                    if (count > 0 && count > pos) {
                        // Alignment cycles by saved flag: 0 tries top-center and 1 tries top-end.
                        // For any other flag, or when the chosen setter returns false, control
                        // falls through to resetGravity, and the inner break skips that reset.
                        // Each outcome updates the icon and saves the fragment's state.
                        int align = pageAdapter.getFragment(pos).getSavedGravityFlag();

                        if (align == 0) {
                            if (pageAdapter.getFragment(pos).setGravityTopCenter()) {
                                item.setIcon(R.drawable.ic_action_end);
                                pageAdapter.getFragment(pos).saveState();
                                break;
                            }
                        } else if (align == 1) {
                            if (pageAdapter.getFragment(pos).setGravityTopEnd()) {
                                item.setIcon(R.drawable.ic_action_start);
                                pageAdapter.getFragment(pos).saveState();
                                break;
                            }
                        }

                        pageAdapter.getFragment(pos).resetGravity();
                        item.setIcon(R.drawable.ic_action_center);
                        pageAdapter.getFragment(pos).saveState();
                    }
                }
                break;
            case R.id.action_check:
                if (pageAdapter != null) {
                    int count = pageAdapter.getCount();
                    if (count > 0 && count > pos) {
                        if (pageAdapter.getFragment(pos).getTodoShown() == 0) {
                            if (pageAdapter.getFragment(pos).showTodoList()) {
                                item.setIcon(R.drawable.ic_action_read);
                                pageAdapter.getFragment(pos).saveState();
                                break;
                            }
                        }

                        pageAdapter.getFragment(pos).showContent();
                        item.setIcon(R.drawable.ic_action_check);
                        pageAdapter.getFragment(pos).saveState();
                    }
                }
                break;
            case R.id.action_note:
                if (pageAdapter != null) {
                    int count = pageAdapter.getCount();
                    if (count > 0 && count > pos) {
                        // If a NoteActivity is already in the task, the activities above it are
                        // closed and it receives this intent instead of a new copy starting.
                        // Request code 1 routes its result to updateNote.
                        Intent intent = new Intent(this, NoteActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("num", pageAdapter.getFragment(pos).noteId);
                        intent.putExtra("kind", pageAdapter.getFragment(pos).kind);
                        intent.putExtra("subject", pageAdapter.getFragment(pos).subject);
                        intent.putExtra("content", pageAdapter.getFragment(pos).content);
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner is destroyed on each pause and built again by loadAd in onResume.
        destroyAd();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Returning true keeps the menu shown even when there is no page to sync.
        if (menu == null) {
            return true;
        }

        MenuItem checkItem = menu.findItem(R.id.action_check);
        MenuItem alignItem = menu.findItem(R.id.action_align);

        if (pageAdapter == null) {
            return true;
        }
        int count = pageAdapter.getCount();
        int pos = (int) currentPage;
        if (count <= 0 || count <= pos) {
            return true;
        }

        if (pageAdapter.getFragment(pos).getTodoShown() == 1) {
            checkItem.setIcon(R.drawable.ic_action_read);
        } else {
            checkItem.setIcon(R.drawable.ic_action_check);
        }

        int align = pageAdapter.getFragment(pos).getSavedGravityFlag();
        if (align == 0) {
            alignItem.setIcon(R.drawable.ic_action_center);
        } else if (align == 1) {
            alignItem.setIcon(R.drawable.ic_action_end);
        } else {
            alignItem.setIcon(R.drawable.ic_action_start);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAd();
    }
}
