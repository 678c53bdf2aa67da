/*
 * Checks the note editor through its three ways in: the main screen's + button for a new note, the
 * reader's edit action for an existing one, and a shared text intent. Results are read from the
 * editor's result code and its extras num, kind, subject and content. existingNote stores the
 * reader it opens, so editAgain works only after it has run, and each call reopens the editor on
 * the same first note.
 */
package moris.notepad;

import static moris.notepad.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {

    private MainActivity main;

    /** A new note's editor, opened by the main screen's + button. */
    private NoteActivity newNote() {
        // Reassigns main, so a later handBack goes to the most recent main screen.
        main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.fab).performClick();
        return follow(main, NoteActivity.class);
    }

    /** An existing note's editor, opened by the reader's edit action on the main screen's first row. */
    private PageActivity reader;

    /**
     * Seeds one All notes note, opens it in the reader from row 0, then opens the editor from the
     * reader.
     */
    private NoteActivity existingNote(String subject, String content) {
        note(0, subject, content);
        main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        tap((ListView) main.findViewById(R.id.list), 0);
        reader = follow(main, PageActivity.class);
        return editAgain();
    }

    /** The reader's edit action, on the page it shows. */
    private NoteActivity editAgain() {
        shadowOf(reader).clickMenuItem(R.id.action_note);
        return follow(reader, NoteActivity.class);
    }

    private static void type(Activity editor, int field, String text) {
        ((EditText) editor.findViewById(field)).setText(text);
    }

    /**
     * Builds a fresh menu and lets the editor fill it, then reports whether the recent item is
     * visible.
     */
    private static boolean offersRecent(NoteActivity editor) {
        RoboMenu menu = new RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_recent).isVisible();
    }

    @Test
    public void newNoteCountsTextAndReturnsItOnSave() {
        NoteActivity editor = newNote();
        type(editor, R.id.content, "ab\ncd");
        // The info shows characters, then lines: "ab\ncd" has 5 characters, counting the newline,
        // on 2 lines.
        assertEquals("5, 2", text(editor, R.id.info));
        type(editor, R.id.subject, "Letters");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(-1L, result.getLongExtra("num", 0));
        // A default of 5 makes sure kind 0 was really sent and not just the fallback.
        assertEquals(0, result.getIntExtra("kind", 5));
        assertEquals("Letters", result.getStringExtra("subject"));
        // The saved content gains a trailing newline.
        assertEquals("ab\ncd\n", result.getStringExtra("content"));
    }

    @Test
    public void blankSubjectTakesTheFirstContentLineAndEmptyNotesReturnNothing() {
        NoteActivity editor = newNote();
        // Blank lines are skipped. The first line with text loses its leading spaces and is cut to
        // 20 characters, giving "A first line longer " with its trailing space kept.
        type(editor, R.id.content, "\n   \n  A first line longer than twenty  \nsecond");
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("A first line longer ", shadowOf(editor).getResultIntent().getStringExtra("subject"));

        NoteActivity empty = newNote();
        // With a subject of only spaces and no content, back cancels and nothing is inserted.
        type(empty, R.id.subject, "  ");
        empty.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        handBack(main, empty);
        assertEquals(0, NotepadDatabase.countNotes(db()));
    }

    @Test
    public void existingNoteAsksBeforeLeavingWithChanges() {
        NoteActivity unchanged = existingNote("Plan", "step one");
        assertEquals("Plan", text(unchanged, R.id.subject));
        // An unchanged note just finishes on back, with nothing to save.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        NoteActivity discarded = editAgain();
        type(discarded, R.id.content, "step two");
        // A changed note makes back ask first. Cancel discards the edit and finishes canceled,
        // while OK returns the edit under the original subject.
        discarded.onBackPressed();
        assertEquals("Save the changes?", dialogText());
        press(CANCEL);
        assertTrue(discarded.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(discarded).getResultCode());

        NoteActivity saved = editAgain();
        type(saved, R.id.content, "step two");
        saved.onBackPressed();
        press(OK);
        assertTrue(saved.isFinishing());
        Intent result = shadowOf(saved).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());
        assertEquals("Plan", result.getStringExtra("subject"));
        assertEquals("step two\n", result.getStringExtra("content"));
    }

    @Test
    public void clearMovesTheSubjectIntoTheHintThatAnEmptiedNoteKeeps() {
        NoteActivity editor = existingNote("Keep me", "body");
        EditText subject = editor.findViewById(R.id.subject);
        // The clear button empties the subject and moves it into the hint. Saving with an empty
        // subject and empty content still returns the hint as the subject.
        editor.findViewById(R.id.imageView).performClick();
        assertEquals("", subject.getText().toString());
        assertEquals("Keep me", subject.getHint().toString());
        type(editor, R.id.content, "");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals("Keep me", shadowOf(editor).getResultIntent().getStringExtra("subject"));
        assertEquals("", shadowOf(editor).getResultIntent().getStringExtra("content"));
    }

    @Test
    public void openRecentBringsBackWhatWasLeftInANewNote() {
        main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.fab).performClick();
        // This first editor is built by hand so it can be paused and stopped without finishing.
        // Leaving it with text keeps that text as the recent content.
        ActivityController<NoteActivity> left = Robolectric.buildActivity(NoteActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        type(left.get(), R.id.content, "half written");
        left.pause().stop();

        NoteActivity editor = newNote();
        // A later new-note editor offers that content back, behind a confirmation.
        assertTrue(offersRecent(editor));
        shadowOf(editor).clickMenuItem(R.id.action_recent);
        idle();
        assertEquals("Open the recent content?", dialogText());
        press(OK);
        assertEquals("half written", text(editor, R.id.content));

        // Editors for existing notes and for shared text don't offer recent content.
        assertFalse(offersRecent(existingNote("Old", "text")));
        assertFalse(offersRecent(launch(NoteActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain"))));
    }

    @Test
    public void sharedTextOpensFilledAndIsInsertedUnderAllNotes() {
        // A shared subject and text prefill the editor.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Article").putExtra(Intent.EXTRA_TEXT, "https://example.org/a");
        NoteActivity editor = launch(NoteActivity.class, send);
        assertEquals("Article", text(editor, R.id.subject));
        assertEquals("https://example.org/a", text(editor, R.id.content));
        // Back saves shared text as well: once a second share is saved, main lists two notes,
        // newest first, and row 1 sits in All notes (kind 0).
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        NoteActivity saved = launch(NoteActivity.class, new Intent(send).putExtra(Intent.EXTRA_SUBJECT, "Second"));
        shadowOf(saved).clickMenuItem(R.id.action_save);

        MainActivity main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        ListView list = main.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("Second", ((Note) list.getAdapter().getItem(0)).subject);
        assertEquals(0, ((Note) list.getAdapter().getItem(1)).kind);
    }

    @Test
    public void headerTakesTheNoticeColourForImportantNotes() {
        main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // A long press on + followed by item 1 opens an important note, whose header takes the
        // notice colour. A normal new note gets the normal head colour.
        main.findViewById(R.id.fab).performLongClick();
        idle();
        pick(1);
        NoteActivity important = follow(main, NoteActivity.class);
        assertEquals(ContextCompat.getColor(important, R.color.noticeHead),
                ((ColorDrawable) important.findViewById(R.id.topLayout).getBackground()).getColor());
        NoteActivity normal = newNote();
        assertEquals(ContextCompat.getColor(normal, R.color.normalHead),
                ((ColorDrawable) normal.findViewById(R.id.topLayout).getBackground()).getColor());
    }
}
