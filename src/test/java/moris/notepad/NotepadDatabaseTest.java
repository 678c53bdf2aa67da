/*
 * Writes notepad.db by hand in each older layout, from version 1 through 4, and then launches the
 * main screen so that the app opens the file and upgrades it. Each round checks the upgraded
 * result in three places: the list rows, the kind spinner and the notes that loadNotes reads back.
 * writeOldDatabase must run before launch in every round, because it deletes the file and builds
 * it again from scratch.
 */
package moris.notepad;

import static moris.notepad.Screens.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotepadDatabaseTest {

    /** notepad.db as an older version wrote it, in the layout onUpgrade reads for that version. */
    private static void writeOldDatabase(int version) {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first matters because the previous round leaves upgraded tables behind, and the
        // plain CREATE TABLE statements below would then fail on them.
        context.deleteDatabase(NotepadDatabase.DATABASE_NAME);
        // The parent directory is created here so that openOrCreateDatabase can make the file
        // before the app has opened any database of its own.
        context.getDatabasePath(NotepadDatabase.DATABASE_NAME).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(NotepadDatabase.DATABASE_NAME), null);
        // The two kinds exist only in versions 2 to 4; version 1 has no kinds table, so its notes
        // carry no kind.
        String[] kinds = {"All notes", "Work"};
        if (version == 1) {
            db.execSQL("CREATE TABLE notes (num INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT, created INTEGER, content TEXT)");
            db.execSQL("INSERT INTO notes VALUES (null, ?, ?, ?)", new Object[]{"Old", 1000, "first"});
            db.execSQL("INSERT INTO notes VALUES (null, ?, ?, ?)", new Object[]{"Older", 500, "second"});
        } else if (version == 4) {
            db.execSQL("CREATE TABLE kinds (num INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT, created INTEGER, modified INTEGER)");
            for (String kind : kinds) {
                db.execSQL("INSERT INTO kinds VALUES (null, ?, ?, ?)", new Object[]{kind, 7, 8});
            }
            db.execSQL("CREATE TABLE notes (num INTEGER PRIMARY KEY AUTOINCREMENT, parent INTEGER, kind INTEGER,"
                    + " subject TEXT, created INTEGER, content TEXT, todo TEXT, modified INTEGER)");
            db.execSQL("INSERT INTO notes VALUES (null, 0, 1, ?, ?, ?, ?, ?)", new Object[]{"Old", 1000, "first", "1,0,1,", 3000});
            db.execSQL("INSERT INTO notes VALUES (null, 0, -1, ?, ?, ?, ?, ?)", new Object[]{"Older", 500, "second", "0,2,", 600});
        } else {
            db.execSQL("CREATE TABLE kinds (num INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT)");
            for (String kind : kinds) {
                db.execSQL("INSERT INTO kinds VALUES (null, ?)", new Object[]{kind});
            }
            String todo = version == 3 ? ", todo TEXT" : "";
            db.execSQL("CREATE TABLE notes (num INTEGER PRIMARY KEY AUTOINCREMENT, kind INTEGER, subject TEXT,"
                    + " created INTEGER, content TEXT" + todo + ")");
            String values = version == 3 ? "(null, ?, ?, ?, ?, '1,0,')" : "(null, ?, ?, ?, ?)";
            db.execSQL("INSERT INTO notes VALUES " + values, new Object[]{1, "Old", 1000, "first"});
            db.execSQL("INSERT INTO notes VALUES " + values, new Object[]{-1, "Older", 500, "second"});
        }
        // Stamping user_version is what makes the app's database see an old version on open and
        // run its upgrade.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void olderDatabasesAreUpgradedOnOpenKeepingKindsAndNotes() {
        String[] todos = {null, "0,0,", "0,0,", "1,0,", "1,0,1,"};
        for (int version = 1; version <= 4; version++) {
            writeOldDatabase(version);
            MainActivity main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
            ListView list = main.findViewById(R.id.list);
            Spinner spinner = main.findViewById(R.id.spinner);
            ArrayList<Note> notes = NotepadDatabase.loadNotes(db(), 0, "", 0, 0);
            String at = "version " + version;
            assertEquals(at, 2, list.getCount());
            assertEquals(at, "All notes", ((Kind) spinner.getAdapter().getItem(0)).alias);
            // The version 1 notes come back with kind 0 and only the "All notes" entry in the
            // spinner; from version 2 on, "Work" survives and "Old" keeps kind 1.
            if (version == 1) {
                assertEquals(at, 1, spinner.getAdapter().getCount());
                assertEquals(at, "Old", ((Note) list.getAdapter().getItem(0)).subject);
                assertEquals(at, 0, notes.get(0).kind);
            } else {
                assertEquals(at, 2, spinner.getAdapter().getCount());
                assertEquals(at, "Work", ((Kind) spinner.getAdapter().getItem(1)).alias);
                assertEquals(at, "Older", ((Note) list.getAdapter().getItem(0)).subject);
                assertEquals(at, 1, notes.get(1).kind);
            }
            // "Old" is at index 0 of loadNotes for version 1 and at index 1 for the later
            // versions.
            Note old = notes.get(version == 1 ? 0 : 1);
            assertEquals(at, "Old", old.subject);
            assertEquals(at, "first", old.content);
            assertEquals(at, 1000, old.created);
            assertEquals(at, todos[version], old.todo);
            // Expected modified times: version 4 keeps its stored 3000, version 1 gets 0, and
            // versions 2 and 3, which had no modified column, get the created time of 1000.
            assertEquals(at, version == 4 ? 3000 : version == 1 ? 0 : 1000, old.modified);
        }
    }
}
