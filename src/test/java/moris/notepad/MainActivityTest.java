/*
 * Exercises the main screen under Robolectric: the kind spinner and its note counts, paging by
 * twenty, the + button for normal and important notes, search, opening the reader, row and
 * multi-row exchange and delete, moving checked notes to a kind, leaving selection mode with back,
 * and reloading after the kinds screen returns. Notes are seeded through NotepadDatabase or the
 * Screens note helper and read back through the list adapter as Note objects. The editor and kinds
 * screens are followed from the intents main started, and their results are handed back to main,
 * so its reload path runs as in the app.
 */
package moris.notepad;

import static moris.notepad.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each call launches a new main screen. The chosen kind still carries over between launches,
     * as the back test shows.
     */
    private static MainActivity main() {
        return launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.list);
    }

    /**
     * Returns the adapter's Note, so tests read subject, kind, checked and info directly instead
     * of parsing row views.
     */
    private static Note noteAt(MainActivity main, int position) {
        return (Note) list(main).getAdapter().getItem(position);
    }

    /**
     * idle lets the spinner's selection callback run and the list reload before any assertion
     * reads it.
     */
    private static void pickKind(MainActivity main, int position) {
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(position);
        idle();
    }

    /**
     * Button state shows as a SRC_ATOP colour filter on the icon. The expected filter is therefore
     * rebuilt from the colour resource and compared by equality.
     */
    private static void assertTint(MainActivity main, int button, int color) {
        ImageView view = main.findViewById(button);
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(main, color), PorterDuff.Mode.SRC_ATOP),
                view.getDrawable().getColorFilter());
    }

    /**
     * Fills the editor that main started, saves, and hands the editor's result back to main, which
     * then lists the new note. The editor is returned so callers can inspect it further.
     */
    private static NoteActivity addThroughEditor(MainActivity main, String subject, String content) {
        NoteActivity editor = follow(main, NoteActivity.class);
        ((EditText) editor.findViewById(R.id.subject)).setText(subject);
        ((EditText) editor.findViewById(R.id.content)).setText(content);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        handBack(main, editor);
        return editor;
    }

    @Test
    public void startShowsAllNotesAndAnEmptyList() {
        // On first launch the spinner selects All notes, and an empty database gives no rows.
        MainActivity activity = main();
        Spinner spinner = activity.findViewById(R.id.spinner);
        TextView first = spinner.getSelectedView().findViewById(R.id.text);
        assertEquals("All notes", first.getText().toString());
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void pagesTwentyNotesAtATimeWithTintedButtons() {
        NotepadDatabase.insertKind(db(), "Work");
        // Puts 45 notes in one kind, which split into pages of 20, 20 and 5: three pages in all.
        for (int i = 0; i < 45; i++) {
            NotepadDatabase.insertNote(db(), 1, "Note " + i, "text");
        }
        MainActivity main = main();
        pickKind(main, 1);
        // The info text reads page/pages, then the row count on this page.
        assertEquals("1/3, 20", text(main, R.id.info));
        // On the first page, home and prev are disabled while next is enabled.
        assertTint(main, R.id.home, R.color.colorDisable);
        assertTint(main, R.id.prev, R.color.colorDisable);
        assertTint(main, R.id.next, R.color.colorEnable);

        main.findViewById(R.id.next).performClick();
        assertEquals("2/3, 20", text(main, R.id.info));
        assertTint(main, R.id.prev, R.color.colorEnable);

        // last jumps to page 3 with its 5 rows, and next does nothing there.
        main.findViewById(R.id.last).performClick();
        assertEquals("3/3, 5", text(main, R.id.info));
        assertTint(main, R.id.last, R.color.colorDisable);
        main.findViewById(R.id.next).performClick();
        assertEquals("3/3, 5", text(main, R.id.info));

        main.findViewById(R.id.prev).performClick();
        assertEquals("2/3, 20", text(main, R.id.info));
        main.findViewById(R.id.home).performClick();
        assertEquals("1/3, 20", text(main, R.id.info));
    }

    @Test
    public void kindSpinnerCountsNotesAndListsTheChosenKindWithImportantOnes() {
        NotepadDatabase.insertKind(db(), "Work");
        NotepadDatabase.insertKind(db(), "Home");
        // Seeds five Work notes, one Home note and two important notes (kind -1).
        for (int i = 0; i < 5; i++) {
            note(1, "Work " + i, "");
        }
        note(2, "Home", "");
        note(-1, "Urgent", "");
        note(-1, "Pinned", "");
        MainActivity main = main();
        Spinner spinner = main.findViewById(R.id.spinner);
        // All notes counts all 8 notes. Each kind shows the important count plus its own, so Work
        // is 2+5 and Home is 2+1.
        String[][] shown = {{"All notes", "(8)"}, {"Work", "(2+5)"}, {"Home", "(2+1)"}};
        assertEquals(3, spinner.getAdapter().getCount());
        for (int i = 0; i < shown.length; i++) {
            View item = spinner.getAdapter().getDropDownView(i, null, spinner);
            assertEquals(shown[i][0], ((TextView) item.findViewById(R.id.text)).getText().toString());
            assertEquals(shown[i][1], ((TextView) item.findViewById(R.id.notes)).getText().toString());
        }
        assertEquals(8, list(main).getCount());

        // Choosing Work lists its 5 notes after the 2 important ones, each group newest first.
        // Pinned comes before Urgent, and Work 4, the last inserted, leads the Work notes.
        pickKind(main, 1);
        assertEquals(7, list(main).getCount());
        assertEquals("Pinned", noteAt(main, 0).subject);
        assertEquals("Urgent", noteAt(main, 1).subject);
        assertEquals("Work 4", noteAt(main, 2).subject);
        // A note's info field holds its kind's alias.
        assertEquals("Work", noteAt(main, 2).info);
    }

    @Test
    public void plusOpensTheEditorAndListsTheNoteItReturns() {
        NotepadDatabase.insertKind(db(), "Work");
        MainActivity main = main();
        pickKind(main, 1);
        // The + button starts the editor with num -1, marking a new note, and the selected kind.
        main.findViewById(R.id.fab).performClick();
        Intent sent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(-1L, sent.getLongExtra("num", 0));
        assertEquals(1, sent.getIntExtra("kind", 0));

        // After saving, the list shows the returned note, filed in Work and with a non-empty date.
        addThroughEditor(main, "Groceries", "milk");
        assertEquals(1, list(main).getCount());
        View row = row(list(main), 0);
        assertEquals("Groceries", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.date)).getText().toString().isEmpty());
        assertEquals(1, noteAt(main, 0).kind);
    }

    @Test
    public void longPressOnPlusAddsImportantNotesWhileFewerThanThree() {
        // Two important notes exist, so one more is still allowed.
        note(0, "Plain", "");
        note(-1, "First", "");
        note(-1, "Second", "");
        MainActivity main = main();
        // A long press offers a choice, and item 1 starts the editor with kind -1.
        main.findViewById(R.id.fab).performLongClick();
        idle();
        assertArrayEquals(new String[]{"Note", "Important note"}, items());
        pick(1);
        assertEquals(-1, shadowOf(main).peekNextStartedActivityForResult().intent.getIntExtra("kind", 0));
        addThroughEditor(main, "Third", "");

        // The new important note tops the list with the notice background. Plain, at row 3 below
        // the three important notes, keeps the normal background.
        assertEquals("Third", noteAt(main, 0).subject);
        assertEquals(-1, noteAt(main, 0).kind);
        assertEquals(ContextCompat.getColor(main, R.color.noticeBody),
                ((ColorDrawable) row(list(main), 0).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(main, R.color.normalBody),
                ((ColorDrawable) row(list(main), 3).getBackground()).getColor());

        // With three important notes, the menu offers only Note.
        main.findViewById(R.id.fab).performLongClick();
        idle();
        assertArrayEquals(new String[]{"Note"}, items());
    }

    @Test
    public void searchFiltersAndHighlightsUntilClosed() {
        note(0, "Shopping", "eggs and milk");
        note(0, "Report", "numbers");
        note(0, "milk tea", "recipe");
        MainActivity main = main();
        // Search matches either subject or content: milk tea by its subject, Shopping by its
        // content. Report is filtered out.
        MenuItem search = search(main, "milk");

        assertEquals(2, list(main).getCount());
        assertEquals("milk tea", noteAt(main, 0).subject);
        assertEquals("Shopping", noteAt(main, 1).subject);
        // Only the matched part of the subject is highlighted.
        assertEquals("milk", highlighted((TextView) row(list(main), 0).findViewById(R.id.text)));

        // Collapsing the search view restores the full list.
        search.collapseActionView();
        idle();
        assertEquals(3, list(main).getCount());
    }

    @Test
    public void tappingARowOpensTheReaderOnThisPage() {
        NotepadDatabase.insertKind(db(), "Work");
        note(1, "One", "a");
        note(1, "Two", "b");
        note(1, "Three", "c");
        MainActivity main = main();
        pickKind(main, 1);
        // Tapping row 1 opens the reader at position 1. The intent carries the whole page of
        // notes, the kind alias, and an empty query because no search is active.
        tap(list(main), 1);

        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PageActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(1L, sent.getLongExtra("pos", -1));
        assertEquals("Work", sent.getStringExtra("kindAlias"));
        assertEquals("", sent.getStringExtra("listQuery"));
        ArrayList<Note> items = sent.getParcelableArrayListExtra("items");
        assertEquals(3, items.size());
        assertEquals("Two", items.get(1).subject);
        // The passed Note keeps the listed note's id, so the reader works on the same row.
        assertEquals(noteAt(main, 1).id, items.get(1).id);
    }

    @Test
    public void rowMenuExchangesWithNeighboursAndDeletesAfterConfirming() {
        // Inserted as A, B, C, the notes are listed newest first: C, B, A.
        note(0, "A", "text a");
        note(0, "B", "text b");
        note(0, "C", "text c");
        MainActivity main = main();
        longPress(list(main), 1);
        // B is the middle row, so its menu offers Delete and then exchanges with the row above (C)
        // and below (A).
        assertArrayEquals(new String[]{"Delete \"B\"", "Exchange with \"C\"", "Exchange with \"A\""}, items());
        // An exchange swaps whole notes, content included, which puts B at row 0 with text b.
        pick(1);
        assertEquals("B", noteAt(main, 0).subject);
        assertEquals("text b", noteAt(main, 0).content);
        assertEquals("C", noteAt(main, 1).subject);

        // Row 0 has nothing above it, so only the downward exchange follows Delete.
        longPress(list(main), 0);
        assertArrayEquals(new String[]{"Delete \"B\"", "Exchange with \"C\""}, items());
        pick(1);
        assertEquals("C", noteAt(main, 0).subject);
        assertEquals("B", noteAt(main, 1).subject);

        // From C, B, A, exchanging B with A below gives C, A, B.
        longPress(list(main), 1);
        pick(2);
        assertEquals("A", noteAt(main, 1).subject);
        assertEquals("B", noteAt(main, 2).subject);

        // Delete asks first: Cancel keeps 3 notes, and OK removes B from both the list and the
        // database.
        longPress(list(main), 2);
        pick(0);
        assertEquals("Delete this item?", dialogText());
        press(CANCEL);
        assertEquals(3, list(main).getCount());
        longPress(list(main), 2);
        pick(0);
        press(OK);
        assertEquals(2, list(main).getCount());
        assertEquals(2, NotepadDatabase.countNotes(db()));
    }

    @Test
    public void selectionModeChecksRowsThenDeletesOrExchangesThem() {
        // Inserted from D to A, the notes are listed as A, B, C, D.
        for (String subject : new String[]{"D", "C", "B", "A"}) {
            note(0, subject, "");
        }
        MainActivity main = main();
        ListView list = list(main);
        // The edit action switches the list to multiple choice, and the + button then acts on the
        // checked rows.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        idle();
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());

        // With nothing checked, the + button only reports that.
        main.findViewById(R.id.fab).performClick();
        idle();
        assertEquals("No items selected", dialogText());

        // A long press on row 0 checks the note at position 3, and a second long press clears it
        // again.
        longPress(list, 0);
        assertTrue(noteAt(main, 3).checked);
        longPress(list, 0);
        assertFalse(noteAt(main, 3).checked);

        // Checking A and C and choosing Exchange swaps them, putting C at 0 and A at 2.
        tap(list, 0);
        tap(list, 2);
        assertTrue(((android.widget.CheckBox) row(list, 2).findViewById(R.id.check)).isChecked());
        main.findViewById(R.id.fab).performClick();
        idle();
        assertArrayEquals(new String[]{"Delete", "Exchange"}, items());
        pick(1);
        assertEquals("C", noteAt(main, 0).subject);
        assertEquals("A", noteAt(main, 2).subject);

        // With three rows checked, the + button asks to delete them by count, and OK leaves only
        // D.
        tap(list, 0);
        tap(list, 1);
        tap(list, 2);
        main.findViewById(R.id.fab).performClick();
        idle();
        assertEquals("Delete 3 items?", dialogText());
        press(OK);
        assertEquals(1, list.getCount());
        assertEquals("D", noteAt(main, 0).subject);
    }

    @Test
    public void pickingAKindInSelectionModeMovesTheCheckedNotes() {
        NotepadDatabase.insertKind(db(), "Work");
        // Both notes go to All notes (kind 0). Moves is the newer one, so it is row 0.
        note(0, "Stays", "");
        note(0, "Moves", "");
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tap(list(main), 0);
        // Choosing a kind while rows are checked moves them there, ends selection mode and shows
        // that kind, where Moves is the only note.
        pickKind(main, 1);

        assertEquals(ListView.CHOICE_MODE_SINGLE, list(main).getChoiceMode());
        assertEquals(1, list(main).getCount());
        assertEquals("Moves", noteAt(main, 0).subject);
        assertEquals(1, noteAt(main, 0).kind);
    }

    @Test
    public void backLeavesSelectionModeThenRemembersTheKind() {
        NotepadDatabase.insertKind(db(), "Work");
        note(1, "Work note", "");
        MainActivity main = main();
        pickKind(main, 1);
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tap(list(main), 0);
        // The first back only ends selection mode and clears the checks, so the activity stays
        // open.
        main.onBackPressed();
        assertEquals(ListView.CHOICE_MODE_SINGLE, list(main).getChoiceMode());
        assertFalse(noteAt(main, 0).checked);
        assertFalse(main.isFinishing());

        // The second back finishes the screen, and a new launch restores Work, the kind chosen
        // before leaving.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        MainActivity again = main();
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("Work note", noteAt(again, 0).subject);
    }

    @Test
    public void settingsOpensKindsAndReloadsOnReturn() {
        MainActivity main = main();
        // Settings starts the kinds screen with request code 1. Adding Work there and going back
        // hands the result to main, which reloads the spinner with the new kind.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(1, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        KindActivity kinds = follow(main, KindActivity.class);
        kinds.findViewById(R.id.add).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.input)).setText("Work");
        press(OK);
        kinds.onBackPressed();
        handBack(main, kinds);

        Spinner spinner = main.findViewById(R.id.spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertNotEquals(null, spinner.getAdapter().getItem(1));
        assertEquals("Work", ((Kind) spinner.getAdapter().getItem(1)).alias);
    }
}
