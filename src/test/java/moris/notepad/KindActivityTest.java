/*
 * Drives the kinds screen under Robolectric as a user reaches it, from the main screen's settings
 * action. The tests check listing, the ten-kind cap, renaming, reordering and deleting, the option
 * radios stored as preferences and their effect on the main list, backup and restore through
 * document intents, the version line, and the OK result handed back. Each test seeds the database
 * through NotepadDatabase and the Screens helpers, then reads rows, dialogs, toasts and started
 * intents. kinds() sets the main field, so anything that hands a result back to the main screen
 * must run after it.
 */
package moris.notepad;

import static moris.notepad.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KindActivityTest {

    /**
     * Set by kinds() and read by applyAndList and the back test, which hand the kinds screen's
     * result back to this main screen. It stays null until kinds() has run.
     */
    private MainActivity main;

    /** The kinds screen as the user reaches it: the settings action of the main screen. */
    private KindActivity kinds() {
        main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The settings item is what starts the kinds screen, so follow then yields the screen that
        // main itself started.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return follow(main, KindActivity.class);
    }

    private static ListView list(KindActivity kinds) {
        return kinds.findViewById(R.id.listView);
    }

    /**
     * Reads each row's text label in list order. The All notes entry is a row like any other, so
     * it appears at whatever position it holds.
     */
    private static String[] names(KindActivity kinds) {
        ListView list = list(kinds);
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) row(list, i).findViewById(R.id.text)).getText().toString();
        }
        return names;
    }

    /**
     * Opens the add dialog with the plus button, types the name and confirms, with idle letting
     * the dialog appear before it is looked up. The screen drops blank names, and at the cap no
     * dialog opens, so callers must check the rows instead of assuming one was added.
     */
    private static void add(KindActivity kinds, String name) {
        kinds.findViewById(R.id.add).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.input)).setText(name);
        press(OK);
    }

    @Test
    public void listsKindsWithCountsAndAddsUpToTheCap() {
        // Seeds one Work note (kind 1) and one important note (kind -1). Important notes show up
        // in each kind's count.
        NotepadDatabase.insertKind(db(), "Work");
        note(1, "Report", "");
        note(-1, "Urgent", "");
        KindActivity kinds = kinds();
        assertArrayEquals(new String[]{"All notes", "Work"}, names(kinds));
        // The All notes row counts both notes, so it shows 2.
        assertEquals("2", ((TextView) row(list(kinds), 0).findViewById(R.id.info)).getText().toString());
        // The Work row reads important plus own: one important note and one Work note give "1+1".
        assertEquals("1+1", ((TextView) row(list(kinds), 1).findViewById(R.id.info)).getText().toString());
        // The footer shows kinds in use over the cap, and All notes plus Work make 2 of 10.
        assertEquals("2/10", text(kinds, R.id.info));

        add(kinds, "Home");
        // A name of only spaces is rejected, so the count below stays at 3.
        add(kinds, "   ");
        assertArrayEquals(new String[]{"All notes", "Work", "Home"}, names(kinds));
        assertEquals("3/10", text(kinds, R.id.info));

        // Adding kinds 3 to 9 gives seven more, reaching exactly 10 with All notes included.
        for (int i = 3; i < 10; i++) {
            add(kinds, "Kind " + i);
        }
        assertEquals("10/10", text(kinds, R.id.info));
        ImageView plus = kinds.findViewById(R.id.add);
        // At the cap, the plus icon carries the disabled colour as a SRC_ATOP filter.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(kinds, R.color.colorDisable), PorterDuff.Mode.SRC_ATOP),
                plus.getDrawable().getColorFilter());
        // Clearing the recorded dialogs first means the null below proves this click opened no
        // dialog, rather than finding an older one.
        ShadowAlertDialog.reset();
        plus.performClick();
        idle();
        assertEquals(null, dialog());
        assertEquals(10, list(kinds).getCount());
    }

    @Test
    public void tapRenamesAKindUnlessTheNameIsBlank() {
        NotepadDatabase.insertKind(db(), "Work");
        KindActivity kinds = kinds();
        // Row 1 is Work, because row 0 is All notes. The rename dialog opens prefilled with the
        // current name.
        tap(list(kinds), 1);
        EditText input = dialog().findViewById(R.id.input);
        assertEquals("Work", input.getText().toString());
        input.setText("Office");
        press(OK);
        assertArrayEquals(new String[]{"All notes", "Office"}, names(kinds));

        tap(list(kinds), 1);
        ((EditText) dialog().findViewById(R.id.input)).setText(" ");
        press(OK);
        assertArrayEquals(new String[]{"All notes", "Office"}, names(kinds));
    }

    @Test
    public void longPressDeletesAfterConfirmingOrExchangesNames() {
        NotepadDatabase.insertKind(db(), "Work");
        NotepadDatabase.insertKind(db(), "Home");
        KindActivity kinds = kinds();
        // Work sits in the middle, so its menu offers Delete plus an exchange with each neighbour,
        // the row above listed first.
        longPress(list(kinds), 1);
        assertArrayEquals(new String[]{"Delete \"Work\"", "Exchange with \"All notes\"", "Exchange with \"Home\""}, items());
        // Item 2 swaps Work with Home below, giving All notes, Home, Work.
        pick(2);
        assertArrayEquals(new String[]{"All notes", "Home", "Work"}, names(kinds));

        // The last row has no row below it, so item 1 is its only exchange, the upward one.
        longPress(list(kinds), 2);
        assertArrayEquals(new String[]{"Delete \"Work\"", "Exchange with \"Home\""}, items());
        pick(1);
        assertArrayEquals(new String[]{"All notes", "Work", "Home"}, names(kinds));

        // All notes can itself be moved: item 1 of its menu swaps it with Work beneath.
        longPress(list(kinds), 0);
        pick(1);
        assertArrayEquals(new String[]{"Work", "All notes", "Home"}, names(kinds));

        // Deleting asks for confirmation first. Cancel keeps all three rows, and OK then removes
        // Home.
        longPress(list(kinds), 2);
        pick(0);
        assertEquals("Delete this item?", dialogText());
        press(CANCEL);
        assertEquals(3, list(kinds).getCount());
        longPress(list(kinds), 2);
        pick(0);
        press(OK);
        assertArrayEquals(new String[]{"Work", "All notes"}, names(kinds));
    }

    @Test
    public void optionsShowTheStoredChoicesAndApplySavesThem() {
        KindActivity kinds = kinds();
        shadowOf(kinds).clickMenuItem(R.id.action_option);
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        // On a fresh install, radio1, radio5 and radio7 are the checked defaults.
        assertTrue(((CompoundButton) options.findViewById(R.id.radio1)).isChecked());
        assertTrue(((CompoundButton) options.findViewById(R.id.radio5)).isChecked());
        assertTrue(((CompoundButton) options.findViewById(R.id.radio7)).isChecked());
        ((CompoundButton) options.findViewById(R.id.radio4)).setChecked(true);
        ((CompoundButton) options.findViewById(R.id.radio6)).setChecked(true);
        ((CompoundButton) options.findViewById(R.id.radio8)).setChecked(true);
        // Apply closes the dialog and writes one preference per group: radio4, radio6 and radio8
        // store 3, 1 and 1.
        options.findViewById(R.id.apply).performClick();
        idle();
        assertFalse(options.isShowing());
        assertEquals(3, NotepadDatabase.readPrefInt(kinds, NotepadDatabase.KEY_SORT_NOTE));
        assertEquals(1, NotepadDatabase.readPrefInt(kinds, NotepadDatabase.KEY_DATE_VIEW));
        assertEquals(1, NotepadDatabase.readPrefInt(kinds, NotepadDatabase.KEY_DATE_TYPE));

        // Reopening the dialog reads the stored values back into the radios.
        shadowOf(kinds).clickMenuItem(R.id.action_option);
        idle();
        options = ShadowDialog.getLatestDialog();
        assertTrue(((CompoundButton) options.findViewById(R.id.radio4)).isChecked());
        assertTrue(((CompoundButton) options.findViewById(R.id.radio6)).isChecked());
        assertTrue(((CompoundButton) options.findViewById(R.id.radio8)).isChecked());
    }

    /** Applies options in the kinds screen, then goes back to the main screen's list. */
    private String[] applyAndList(int sort, int dateView, int dateType) {
        KindActivity kinds = kinds();
        shadowOf(kinds).clickMenuItem(R.id.action_option);
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        for (int radio : new int[]{sort, dateView, dateType}) {
            ((CompoundButton) options.findViewById(radio)).setChecked(true);
        }
        options.findViewById(R.id.apply).performClick();
        kinds.onBackPressed();
        handBack(main, kinds);
        ListView list = main.findViewById(R.id.list);
        String[] rows = new String[list.getCount() * 3];
        for (int i = 0; i < list.getCount(); i++) {
            rows[i * 3] = ((TextView) row(list, i).findViewById(R.id.text)).getText().toString();
            rows[i * 3 + 1] = ((TextView) row(list, i).findViewById(R.id.date)).getText().toString();
            rows[i * 3 + 2] = ((TextView) row(list, i).findViewById(R.id.date2)).getText().toString();
        }
        return rows;
    }

    @Test
    public void appliedOptionsSortTheMainListAndChooseItsDates() {
        // Notes are created in the order B, A, C, so C is the newest. B is then edited, which
        // makes it the most recently modified.
        note(0, "B", "");
        note(0, "A", "");
        note(0, "C", "");
        NotepadDatabase.updateNote(db(), 1, "B", "edited");

        // Sorting by creation, newest first, gives C A B. The date field spans more than one line,
        // and date2 stays empty.
        String[] created = applyAndList(R.id.radio1, R.id.radio5, R.id.radio7);
        assertEquals("C A B", created[0] + " " + created[3] + " " + created[6]);
        assertTrue(created[7].contains("\n"));
        assertEquals("", created[8]);
        // Sorting by modification puts the edited B first. Here date is empty and date2 holds a
        // single line.
        String[] modified = applyAndList(R.id.radio2, R.id.radio6, R.id.radio8);
        assertEquals("B C A", modified[0] + " " + modified[3] + " " + modified[6]);
        assertEquals("", modified[1]);
        assertFalse(modified[2].contains("\n"));
        // Row 1 here is C, which was row 0 above: its multi-line date reappears in date2, with
        // line breaks turned into ", ".
        assertEquals(created[1].replace("\n", ", "), modified[5]);
        // radio3 and radio4 sort by subject, ascending and descending. radio9 leaves both date
        // fields empty.
        String[] ascending = applyAndList(R.id.radio3, R.id.radio5, R.id.radio9);
        assertEquals("A B C", ascending[0] + " " + ascending[3] + " " + ascending[6]);
        assertEquals("", ascending[1] + ascending[2]);
        String[] descending = applyAndList(R.id.radio4, R.id.radio6, R.id.radio9);
        assertEquals("C B A", descending[0] + " " + descending[3] + " " + descending[6]);
        assertEquals("", descending[1] + descending[2]);
    }

    @Test
    public void backupCopiesTheDatabaseAndRestoreBringsItBack() throws Exception {
        NotepadDatabase.insertKind(db(), "Work");
        KindActivity kinds = kinds();
        shadowOf(kinds).clickMenuItem(R.id.action_backup);
        idle();
        // Item 0 of the backup menu asks the system to create a document, suggesting the name
        // notepad.db.
        pick(0);
        Intent create = shadowOf(kinds).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("notepad.db", create.getStringExtra(Intent.EXTRA_TITLE));
        File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chosen.db");
        // The returned URI points at a file in the cache dir. After the copy, "Done" is toasted
        // and the file matches the live database byte for byte.
        shadowOf(kinds).receiveResult(create, KindActivity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        idle();
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        File live = kinds.getDatabasePath("notepad.db");
        assertArrayEquals(Files.readAllBytes(live.toPath()), Files.readAllBytes(backup.toPath()));

        // Adding Home after the backup lets the restore be detected by its absence.
        add(kinds, "Home");
        assertEquals(3, list(kinds).getCount());
        shadowOf(kinds).clickMenuItem(R.id.action_backup);
        idle();
        // Item 1 opens a document instead, and restoring the earlier copy drops Home again.
        pick(1);
        Intent open = shadowOf(kinds).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(kinds).receiveResult(open, KindActivity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        idle();
        assertArrayEquals(new String[]{"All notes", "Work"}, names(kinds));

        shadowOf(kinds).clickMenuItem(R.id.action_backup);
        idle();
        pick(1);
        // Resetting toasts makes sure the "Failed" below comes from this result. An OK result that
        // carries no data URI makes the restore fail.
        ShadowToast.reset();
        shadowOf(kinds).receiveResult(shadowOf(kinds).getNextStartedActivityForResult().intent, KindActivity.RESULT_OK, new Intent());
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionLineNamesTheAppOsAndSqlite() {
        KindActivity kinds = kinds();
        // The expected SQLite version is read from a throwaway in-memory database, so the check
        // follows whatever SQLite the test runtime provides.
        SQLiteDatabase memory = SQLiteDatabase.create(null);
        Cursor cursor = memory.rawQuery("select sqlite_version()", null);
        cursor.moveToFirst();
        String sqlite = cursor.getString(0);
        cursor.close();
        memory.close();
        assertEquals("v1.181 (OS v15, DB v" + sqlite + ")", text(kinds, R.id.version));
        // Also checks the form of the version, three dot-separated numbers starting with 3.
        assertTrue(sqlite.matches("3\\.\\d+\\.\\d+"));
    }

    @Test
    public void backReturnsOkSoTheMainScreenReloads() {
        KindActivity kinds = kinds();
        add(kinds, "Work");
        // The up button finishes with RESULT_OK. Once main receives that result, its spinner
        // reloads and lists the new kind next to All notes.
        shadowOf(kinds).clickMenuItem(android.R.id.home);
        assertTrue(kinds.isFinishing());
        assertEquals(KindActivity.RESULT_OK, shadowOf(kinds).getResultCode());
        handBack(main, kinds);
        assertEquals(2, ((android.widget.Spinner) main.findViewById(R.id.spinner)).getAdapter().getCount());
    }
}
