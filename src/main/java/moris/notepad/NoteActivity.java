/*
 * Edits one note's subject and content, and what happens to the result depends on noteId. An
 * existing note (id zero or above) returns its edited text as an activity result. A new note (-1)
 * returns a result only when something was typed. Text shared from another app (-2) is inserted
 * straight into NotepadDatabase. onCreate picks the mode from the launching intent and fills the
 * two edit fields, while the back key, the save item and the home button all lead into the same
 * three branches. Each stop writes the content to a private file, and the "open recent" dialog
 * reads it back.
 */
package moris.notepad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class NoteActivity extends AppCompatActivity {

    private TextView infoView;
    private EditText subjectEdit;
    private EditText contentEdit;

    /**
     * -1 marks a new note, -2 marks text received through a share intent, and zero or more is the
     * id of an existing note; the constructor starts at -1, so a launch without extras counts as
     * new.
     */
    private long noteId;
    private int kind;
    /**
     * These hold the text the fields were filled with in onCreate; onBackPressed compares the live
     * fields against them to decide whether to ask about unsaved changes.
     */
    private String originalSubject;
    private String originalContent;

    public NoteActivity() {
        noteId = -1L;
        kind = 0;
        originalSubject = "";
        originalContent = "";
    }

    /**
     * Overwrites the private file latestNote.txt with the text's bytes in the platform default
     * charset; write errors are only logged.
     */
    private void saveLatestNote(String content) {
        try {
            FileOutputStream output = openFileOutput("latestNote.txt",
                    MODE_PRIVATE);
            output.write(content.getBytes());
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the result without finishing, so callers finish afterwards. The extras use the same
     * keys PageActivity sends when it starts this screen, and PageActivity reads back subject and
     * content.
     */
    private void returnResult(String subject, String content) {
        Intent intent = new Intent();
        intent.putExtra("num", noteId);
        intent.putExtra("kind", kind);
        intent.putExtra("subject", subject);
        intent.putExtra("content", content);
        setResult(RESULT_OK, intent);
    }

    /**
     * Builds {subject, content} from the trimmed fields. When the subject is empty or equals the
     * untitled string, the first non-blank content line becomes the subject, cut to
     * R.integer.subjectLength characters; with no content, the hint is used only if the flag is
     * set. Example: subject "" and content "\n  Buy milk \nEggs" trims to "Buy milk \nEggs", the
     * first line gives "Buy milk", and the content comes back with one line separator appended.
     */
    private String[] getNoteParts(boolean replaceEmptySubjectByHint) {
        String subjectHint = "";
        String subject = "";
        String content = "";

        if (subjectEdit != null) {
            subjectHint = subjectEdit.getHint().toString();
            subject = subjectEdit.getText().toString().trim();
        }

        if (contentEdit != null) {
            content = contentEdit.getText().toString().trim();
        }

        if (subject.length() == 0 || subject.equals(getString(R.string.untitled))) {
            if (content.length() > 0) {
                String[] lines = content.split(System.getProperty("line.separator"));
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = lines[i].trim();
                    if (lines[i].length() > 0) {
                        subject = lines[i].trim();
                        break;
                    }
                }
                int maxLength = getResources().getInteger(R.integer.subjectLength);
                if (subject.length() > maxLength) {
                    subject = subject.substring(0, maxLength);
                }
            } else if (replaceEmptySubjectByHint) {
                subject = subjectHint;
            }
        }

        // A non-empty result ends in exactly one line separator, since trimming removed any
        // trailing ones first; empty content stays empty so the emptiness checks in the callers
        // still hold.
        if (content.length() > 0) {
            content = content + System.getProperty("line.separator");
        }
        return new String[]{subject, content};
    }

    /**
     * Asks before replacing the content field with the text onStop saved; cancel does nothing.
     */
    private void showOpenRecentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_view, null);

        TextView textView = dialogView.findViewById(R.id.input);
        textView.setText(getString(R.string.openRecent));
        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty or unreadable file leaves the content field as it was, though
                // originalContent still takes the value read.
                originalContent = readLatestNote();
                if (originalContent.length() > 0) {
                    contentEdit.setText(originalContent);
                }
                focusAndShowKeyboard();
            }
        });
        builder.show();
    }

    /**
     * Used for existing notes: an empty subject falls back to the hint, so a result is set even
     * when both fields are blank.
     */
    private void saveNote() {
        String[] parts = getNoteParts(true);
        returnResult(parts[0], parts[1]);
    }

    /**
     * Used for new notes: when both parts are empty no result is set and the activity keeps its
     * default cancelled result.
     */
    private void saveNoteIfNotEmpty() {
        String[] parts = getNoteParts(false);
        if (parts[0].length() > 0 || parts[1].length() > 0) {
            returnResult(parts[0], parts[1]);
        }
    }

    /**
     * Used for shared text: the note is stored with kind 0 through a new NotepadDatabase helper,
     * and nothing is returned to the caller.
     */
    private void insertNewNote() {
        String[] parts = getNoteParts(false);
        NotepadDatabase dbHelper = new NotepadDatabase(this);
        NotepadDatabase.insertNote(dbHelper.writableDb(), 0, parts[0], parts[1]);
    }

    /**
     * Places the cursor at the end of the content field when a subject exists, otherwise at the
     * end of the subject field, and opens the keyboard there.
     */
    private void focusAndShowKeyboard() {
        if (subjectEdit.getText().length() > 0) {
            contentEdit.requestFocus();
            contentEdit.setSelection(contentEdit.getText().length());
            NoteUtils.showKeyboard(this, contentEdit);
        } else {
            subjectEdit.requestFocus();
            subjectEdit.setSelection(subjectEdit.getText().length());
            NoteUtils.showKeyboard(this, subjectEdit);
        }
    }

    /**
     * Reads latestNote.txt as a whole; any IOException, including a missing file, yields the empty
     * string, which the caller treats as nothing to load.
     */
    private String readLatestNote() {
        String text = "";
        try {
            FileInputStream input = openFileInput("latestNote.txt");
            int length = input.available();
            byte[] buffer = new byte[length];
            StringBuilder builder = new StringBuilder();
            while ((length = input.read(buffer)) > 0) {
                builder.append(new String(buffer, 0, length));
            }
            input.close();
            text = builder.toString();
        } catch (IOException e) {
        }
        return text;
    }

    @Override
    public void onBackPressed() {
        // For an existing note, leaving without edits just closes. Otherwise a dialog offers save,
        // which sets the result and finishes, or no, which finishes without setting one.
        if (noteId >= 0L) {
            if (subjectEdit.getText().toString().equals(originalSubject)
                    && contentEdit.getText().toString().equals(originalContent)) {
                super.onBackPressed();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View dialogView = View.inflate(this, R.layout.dialog_view, null);

                TextView textView = dialogView.findViewById(R.id.input);
                textView.setText(getString(R.string.closeContents));
                builder.setView(dialogView);
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveNote();
                        finish();
                    }
                });
                builder.show();
            }
        } else if (noteId == -1L) {
            saveNoteIfNotEmpty();
            super.onBackPressed();
        } else if (noteId == -2L) {
            insertNewNote();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        subjectEdit = findViewById(R.id.subject);
        contentEdit = findViewById(R.id.content);

        infoView = findViewById(R.id.info);

        // Keeps the info line at "characters, lines" of the raw content; for example "ab\ncd"
        // shows "5, 2", and an empty field shows "0".
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = contentEdit.getText().toString();
                if (text.length() > 0) {
                    String info = text.length() + ", " + text.split(System.getProperty("line.separator")).length;
                    infoView.setText(info);
                } else {
                    infoView.setText("0");
                }
            }
        });

        ImageView imageView = findViewById(R.id.imageView);
        // Moves a non-empty subject into the hint and clears the field, so getNoteParts(true) can
        // still fall back to it as the subject when the content is empty.
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (subjectEdit != null && subjectEdit.isFocusable()) {
                    String text = subjectEdit.getText().toString();
                    if (text.length() > 0) {
                        subjectEdit.setHint(text);
                    }
                    subjectEdit.setText("");
                    subjectEdit.requestFocus();
                }
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Sharing data from other applications
        if (action != null && type != null && Intent.ACTION_SEND.equals(action)) {
            noteId = -2L;
            kind = 0;
            originalSubject = "";
            originalContent = "";
            // Only text/plain shares are read, and other types open an empty share-mode note; an
            // absent subject or text extra leaves "".
            if ("text/plain".equals(type)) {
                String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedSubject != null) {
                    originalSubject = sharedSubject;
                }
                if (sharedText != null) {
                    originalContent = sharedText;
                }
            }
        } else {
            // Extras from the launching screen fill all four fields, and without a bundle the note
            // is new; the NullPointerException catch applies the same fallback.
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    noteId = bundle.getLong("num");
                    kind = bundle.getInt("kind");
                    originalSubject = bundle.getString("subject");
                    originalContent = bundle.getString("content");
                } else {
                    noteId = -1L;
                    kind = 0;
                    originalSubject = "";
                    originalContent = "";
                }
            } catch (NullPointerException e) {
                noteId = -1L;
                kind = 0;
                originalSubject = "";
                originalContent = "";
            }
        }

        // originalSubject also becomes the hint, so clearing the subject keeps it available as a
        // fallback for getNoteParts(true).
        if (subjectEdit != null) {
            subjectEdit.setText(originalSubject);
            if (originalSubject.length() > 0) {
                subjectEdit.setHint(originalSubject);
            }
        }

        if (contentEdit != null) {
            contentEdit.setText(originalContent);
        }

        RelativeLayout layout = findViewById(R.id.topLayout);
        if (layout != null) {
            // A negative kind colours the header with noticeHead, and any other value uses
            // normalHead.
            if (kind < 0) {
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.noticeHead));
            } else {
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.normalHead));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_note, menu);
        // Recent text can be loaded only into new notes, so existing and shared notes hide that
        // item. The keyboard is opened here, after the menu is inflated.
        if (noteId >= 0L || noteId == -2L) {
            MenuItem item = menu.findItem(R.id.action_recent);
            item.setVisible(false);
        }
        focusAndShowKeyboard();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_recent:
                showOpenRecentDialog();
                break;
            case R.id.action_save:
                // Follows the same three modes as onBackPressed, but save finishes in each case
                // and an existing note is saved without asking.
                if (noteId >= 0L) {
                    saveNote();
                } else if (noteId == -1L) {
                    saveNoteIfNotEmpty();
                } else if (noteId == -2L) {
                    insertNewNote();
                }
                finish();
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
    protected void onStop() {
        super.onStop();
        // Only the trimmed content is kept. Blank content leaves the previous latestNote.txt
        // untouched, so a later new note can restore the last non-empty text.
        String content = getNoteParts(false)[1].trim();
        if (content.length() > 0) {
            saveLatestNote(content);
        }
    }
}
