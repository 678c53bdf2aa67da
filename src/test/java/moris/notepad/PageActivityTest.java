/*
 * Checks the note reader as a user reaches it: by tapping a row on the main screen, then paging,
 * editing, ticking boxes, aligning text, using the long-press menu and tapping links. The field
 * main holds the main screen across a test. open launches it only if a test has not already
 * launched it with a spinner choice or search in place, and back hands the reader's result to that
 * same instance. page, shown and boxes all read the fragment at the pager's current item, so they
 * follow a swipe. Notes are inserted through Screens.note before the main screen is launched, so
 * its list already holds them.
 */
package moris.notepad;

import static moris.notepad.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {

    /**
     * Set lazily by open, or directly by tests that prepare the main screen first; back relies on
     * it to receive the reader's result.
     */
    private MainActivity main;

    /** The reader as the main screen opens it: tapping a row of its list. */
    private PageActivity open(int row) {
        // Reusing an existing main screen keeps its spinner selection or search query, so the
        // tapped row is the filtered one.
        if (main == null) {
            main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        }
        tap((ListView) main.findViewById(R.id.list), row);
        // follow checks that the tap started PageActivity for a result and launches it with that
        // exact intent, leaving the intent queued for a later handBack.
        return follow(main, PageActivity.class);
    }

    private static NoteReadFragment page(PageActivity reader) {
        ViewPager pager = reader.findViewById(R.id.container);
        // The fragment comes from the adapter at the current item, so after setCurrentItem every
        // helper reads the newly shown page.
        return ((ReadPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    private static String shown(PageActivity reader, int id) {
        return ((TextView) page(reader).getView().findViewById(id)).getText().toString();
    }

    private static CheckBox[] boxes(PageActivity reader) {
        ViewGroup layout = page(reader).getView().findViewById(R.id.noteLayout);
        // The first child of noteLayout is skipped and every later child is cast to CheckBox; for
        // example, four children give three boxes.
        CheckBox[] boxes = new CheckBox[layout.getChildCount() - 1];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = (CheckBox) layout.getChildAt(i + 1);
        }
        return boxes;
    }

    private static int contentGravity(PageActivity reader) {
        return ((TextView) page(reader).getView().findViewById(R.id.content)).getGravity();
    }

    /** Long-press on the page: the context menu registered on readMode. */
    private static void contextMenu(PageActivity reader) {
        // performLongClick opens the menu, and idle lets the dialog appear before items or pick
        // look for it.
        reader.findViewById(R.id.readMode).performLongClick();
        idle();
    }

    private void back(PageActivity reader) {
        reader.onBackPressed();
        // The reader must finish with RESULT_OK; handBack then delivers that result to main, whose
        // list refreshes from it.
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        handBack(main, reader);
    }

    private static String todoInDatabase() {
        // This reads the first note exactly as stored; the tests that call it hold a single note.
        return NotepadDatabase.loadNotes(db(), 0, "", 0, 0).get(0).todo;
    }

    @Test
    public void swipesThroughThisPageWithKindTitleAndPosition() {
        // The notes are inserted from Third to First with gaps between them; in the list, row 1
        // opens "Second" at position 2 of 3, and pager item 2 is "Third".
        NotepadDatabase.insertKind(db(), "Work");
        note(1, "Third", "c");
        note(1, "Second", "b");
        note(1, "First", "a");
        main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        ((android.widget.Spinner) main.findViewById(R.id.spinner)).setSelection(1);
        idle();
        PageActivity reader = open(1);
        assertEquals("Second", shown(reader, R.id.subject));
        assertEquals("Work", text(reader, R.id.title));
        assertEquals("(2/3)", text(reader, R.id.info));

        ((ViewPager) reader.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        assertEquals("(3/3)", text(reader, R.id.info));
        assertEquals("Third", shown(reader, R.id.subject));
    }

    @Test
    public void openedFromASearchTitlesAndHighlightsTheQuery() {
        note(0, "milk run", "buy milk");
        main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The search runs before the row is opened, so the reader takes the query as its title and
        // highlights it in the subject and the content.
        search(main, "milk");
        PageActivity reader = open(0);
        assertEquals("milk", text(reader, R.id.title));
        for (int id : new int[]{R.id.subject, R.id.content}) {
            assertEquals("milk", highlighted((TextView) page(reader).getView().findViewById(id)));
        }

        // A query that is also part of the line break's markup highlights the text alone.
        note(0, "bread", "rye\nbread");
        search(main, "br");
        reader = open(0);
        assertEquals("rye\nbread", shown(reader, R.id.content));
        // highlighted asserts exactly one colored span, so any extra match outside the visible
        // text would fail here.
        assertEquals("br", highlighted((TextView) page(reader).getView().findViewById(R.id.content)));
    }

    @Test
    public void editActionWritesTheEditorsResultToDatabaseAndPage() throws Exception {
        note(-1, "Plan", "step one");
        Note before = NotepadDatabase.loadNotes(db(), 0, "", 0, 0).get(0);
        PageActivity reader = open(0);
        // The edit action starts the editor for a result, passing the note's id, kind, subject and
        // content as extras; a kind of -1 is passed through unchanged.
        shadowOf(reader).clickMenuItem(R.id.action_note);
        Intent sent = shadowOf(reader).peekNextStartedActivityForResult().intent;
        assertEquals(before.id, sent.getLongExtra("num", 0));
        assertEquals(-1, sent.getIntExtra("kind", 0));
        assertEquals("Plan", sent.getStringExtra("subject"));
        assertEquals("step one", sent.getStringExtra("content"));

        NoteActivity editor = follow(reader, NoteActivity.class);
        ((EditText) editor.findViewById(R.id.subject)).setText("Plan B");
        ((EditText) editor.findViewById(R.id.content)).setText("step two");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // The pause lets the clock move on before the result is handed back, so that the final
        // check can require a strictly later modified time.
        Thread.sleep(5);
        // The editor's result goes back to the reader, which shows the edit and stores it; the
        // saved content gains a trailing newline, so "step two" becomes "step two\n".
        handBack(reader, editor);

        assertEquals("Plan B", shown(reader, R.id.subject));
        assertEquals("step two\n", shown(reader, R.id.content));
        Note after = NotepadDatabase.loadNotes(db(), 0, "", 0, 0).get(0);
        assertEquals("Plan B", after.subject);
        assertEquals("step two\n", after.content);
        assertEquals(before.created, after.created);
        assertTrue(after.modified > before.modified);
    }

    @Test
    public void checkModeTurnsLinesIntoBoxesKeptInTheTodo() {
        // Four lines with one blank line between them give three boxes, because the blank line is
        // skipped, so "Eggs" is box 1.
        note(0, "List", "Buy milk\n\nEggs\nBread");
        PageActivity reader = open(0);
        shadowOf(reader).clickMenuItem(R.id.action_check);
        CheckBox[] boxes = boxes(reader);
        assertEquals(3, boxes.length);
        assertEquals("Eggs", boxes[1].getText().toString());
        assertEquals(View.GONE, page(reader).getView().findViewById(R.id.content).getVisibility());
        // The info line counts checked boxes over all boxes: it starts at 0/3 and moves to 1/3
        // after one click.
        assertEquals("0/3", shown(reader, R.id.info));
        boxes[0].performClick();
        assertEquals("1/3", shown(reader, R.id.info));
        back(reader);
        assertEquals("1,0,1,0,0,", todoInDatabase());

        PageActivity again = open(0);
        boxes = boxes(again);
        assertEquals(View.VISIBLE, boxes[0].getVisibility());
        assertTrue(boxes[0].isChecked());
        assertEquals("1/3", shown(again, R.id.info));
        // Choosing the check action again leaves check mode: the content text reappears and the
        // boxes are hidden.
        shadowOf(again).clickMenuItem(R.id.action_check);
        assertEquals(View.VISIBLE, page(again).getView().findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, boxes(again)[0].getVisibility());
    }

    @Test
    public void checkModeSkipsBlankLinesAndStopsAtTodoMax() {
        StringBuilder lines = new StringBuilder();
        // This gives forty non-blank lines, each followed by a blank one; blank lines are skipped
        // and boxes stop at 30, so the boxes run from "item 0" to "item 29".
        for (int i = 0; i < 40; i++) {
            lines.append("item ").append(i).append("\n\n");
        }
        note(0, "Long list", lines.toString());
        PageActivity reader = open(0);
        shadowOf(reader).clickMenuItem(R.id.action_check);
        assertEquals(30, boxes(reader).length);
        assertEquals("item 29", boxes(reader)[29].getText().toString());
        assertEquals("0/30", shown(reader, R.id.info));
    }

    @Test
    public void alignmentCyclesAndIsRestoredOnReopening() {
        note(0, "Poem", "roses are red");
        PageActivity reader = open(0);
        // Each press of the align action moves through START, CENTER_HORIZONTAL and END, then
        // wraps back to START; TOP stays set every time.
        assertEquals(Gravity.START | Gravity.TOP, contentGravity(reader));
        shadowOf(reader).clickMenuItem(R.id.action_align);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, contentGravity(reader));
        shadowOf(reader).clickMenuItem(R.id.action_align);
        assertEquals(Gravity.END | Gravity.TOP, contentGravity(reader));
        back(reader);
        assertEquals("0,2,0,", todoInDatabase());
        PageActivity again = open(0);
        assertEquals(Gravity.END | Gravity.TOP, contentGravity(again));
        shadowOf(again).clickMenuItem(R.id.action_align);
        assertEquals(Gravity.START | Gravity.TOP, contentGravity(again));
    }

    @Test
    public void contextMenuOpensSavesSharesAndCopiesThePage() throws Exception {
        // The subject turns into the suggested file name "To_do__list_v2.txt": the space, colon,
        // space and period each become an underscore, and ".txt" is added.
        note(0, "To do: list.v2", "walk the dog");
        PageActivity reader = open(0);
        contextMenu(reader);
        // The menu items are Open, Save, Share and Copy, so pick(0) to pick(3) select them in that
        // order.
        assertArrayEquals(new String[]{"Open", "Save", "Share", "Copy"}, items());

        pick(1);
        Intent create = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("To_do__list_v2.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.txt");
        // Handing back a file Uri acts as the user's choice of location; the reader then writes
        // only the content there, not the subject.
        shadowOf(reader).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("walk the dog", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        contextMenu(reader);
        pick(2);
        assertEquals("walk the dog", shared(reader).getStringExtra(Intent.EXTRA_TEXT));

        // The toast is reset so that the "Done" checked after copying comes from the copy, not
        // from the earlier save.
        ShadowToast.reset();
        contextMenu(reader);
        pick(3);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("walk the dog", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        // The opened file's name "shopping_list.txt" becomes the subject "shopping list", and its
        // text, with a trailing newline, replaces the open note in both the page and the database.
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shopping_list.txt");
        Files.write(chosen.toPath(), "eggs\nbread".getBytes(StandardCharsets.UTF_8));
        contextMenu(reader);
        pick(0);
        Intent open = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(reader).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        idle();
        assertEquals("shopping list", shown(reader, R.id.subject));
        assertEquals("eggs\nbread\n", shown(reader, R.id.content));
        Note stored = NotepadDatabase.loadNotes(db(), 0, "", 0, 0).get(0);
        assertEquals("shopping list", stored.subject);
        assertEquals("eggs\nbread\n", stored.content);
    }

    @Test
    public void adIsLoadedOnResumeAndDestroyedOnPause() {
        note(0, "Ad", "x");
        main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        tap((ListView) main.findViewById(R.id.list), 0);
        // The reader is built through a controller instead of follow so that the test can drive
        // pause and resume and read the private adView field at each step.
        ActivityController<PageActivity> reader = org.robolectric.Robolectric.buildActivity(PageActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        assertNotNull(ReflectionHelpers.getField(reader.get(), "adView"));
        reader.pause();
        assertNull(ReflectionHelpers.getField(reader.get(), "adView"));
        reader.resume();
        assertNotNull(ReflectionHelpers.getField(reader.get(), "adView"));
    }

    @Test
    public void backReturnsOkAndTheMainListRefreshes() {
        note(0, "Chores", "sweep\nmop");
        PageActivity reader = open(0);
        shadowOf(reader).clickMenuItem(R.id.action_check);
        back(reader);
        assertEquals("1,0,0,0,", ((Note) ((ListView) main.findViewById(R.id.list)).getAdapter().getItem(0)).todo);
    }

    @Test
    public void aWebAddressInTheContentIsALinkThatATapOpens() {
        note(0, "Links", "docs below\nhttps://example.org/guide");
        PageActivity reader = open(0);
        TextView content = page(reader).getView().findViewById(R.id.content);
        // Only the web address becomes a URLSpan; the words on the first line stay plain text.
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://example.org/guide", links[0].getURL());

        // A finger on the middle of the second line, which is all link.
        Layout layout = content.getLayout();
        // These are view coordinates for the middle of line index 1: the padding plus the line's
        // horizontal and vertical midpoints.
        float x = content.getTotalPaddingLeft() + (layout.getLineLeft(1) + layout.getLineRight(1)) / 2;
        float y = content.getTotalPaddingTop() + (layout.getLineTop(1) + layout.getLineBottom(1)) / 2f;
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // A down and up pair on the link starts an ACTION_VIEW for its URL, and the test reads
        // that intent from the reader.
        Intent opened = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/guide"), opened.getData());
    }
}
