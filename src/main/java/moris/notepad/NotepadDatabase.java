/*
 * Owns the SQLite file that holds note kinds and notes, creates its two tables and rebuilds them
 * when the stored schema version differs. Callers get a connection from writableDb and pass it to
 * the static helpers. Most helpers close that connection before returning, so each call needs a
 * fresh one from writableDb. The exceptions are the three count helpers, and insertKind or
 * updateKind when given a blank name. Text always goes in through bound arguments; numbers are
 * concatenated into the SQL. Small integer options live apart in shared preferences under one
 * fixed file name.
 */
package moris.notepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

class NotepadDatabase extends SQLiteOpenHelper {
    /**
     * Static, so it stays null until the first NotepadDatabase is constructed; each construction
     * sets it again to the file Uri of the database path.
     */
    static Uri DATABASE_URI;
    /**
     * A stored version other than this makes the helper call onUpgrade or onDowngrade with the old
     * number.
     */
    private static int DATABASE_VERSION = 5;
    /**
     * Page size used by loadNotes; each call returns at most this many notes.
     */
    static long PAGE_LIMIT = 20;
    static String DATABASE_NAME = "notepad.db";

    private static String TABLE_NOTES = "notes";
    private static String COLUMN_NOTE_NUM = "num";
    private static String COLUMN_PARENT = "parent";
    private static String COLUMN_KIND = "kind";
    private static String COLUMN_SUBJECT = "subject";
    private static String COLUMN_CREATED = "created";
    private static String COLUMN_CONTENT = "content";
    private static String COLUMN_TODO = "todo";
    private static String COLUMN_MODIFIED = "modified";

    private static String TABLE_KINDS = "kinds";
    private static String COLUMN_KIND_NUM = "num";
    private static String COLUMN_ALIAS = "alias";
    private static String COLUMN_KIND_CREATED = "created";
    private static String COLUMN_KIND_MODIFIED = "modified";

    /**
     * Name of the shared preferences file that readPrefInt and savePrefInt both use, so keys from
     * the KEY_ constants share one store.
     */
    private static String PREFS_NAME = "options";
    static String KEY_SORT_NOTE = "sortNote";
    static String KEY_DATE_VIEW = "dateView";
    static String KEY_DATE_TYPE = "dateType";
    static String KEY_LAST_KIND = "lastKind";

    /**
     * Read once from resources here because onCreate and onUpgrade only receive the database, not
     * a Context.
     */
    private String allNotesTitle;

    NotepadDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        allNotesTitle = context.getResources().getString(R.string.allNotes);

        DATABASE_URI = Uri.fromFile(context.getDatabasePath(DATABASE_NAME));
    }

    /**
     * Column order matters: every read in this class takes columns by position and every insert
     * uses VALUES without a column list. A column added or moved here must be matched in all those
     * places.
     */
    private void createTables(SQLiteDatabase db) {
        String sql;

        sql = "CREATE TABLE "+TABLE_KINDS+" (";
        sql += COLUMN_KIND_NUM+" INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += COLUMN_ALIAS+" TEXT,";
        sql += COLUMN_KIND_CREATED+" INTEGER,";
        sql += COLUMN_KIND_MODIFIED+" INTEGER";
        sql += ");";
        db.execSQL(sql);

        sql = "CREATE TABLE "+TABLE_NOTES+" (";
        sql += COLUMN_NOTE_NUM +" INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += COLUMN_PARENT +" INTEGER,";
        sql += COLUMN_KIND +" INTEGER,";
        sql += COLUMN_SUBJECT +" TEXT,";
        sql += COLUMN_CREATED +" INTEGER,";
        sql += COLUMN_CONTENT +" TEXT,";
        sql += COLUMN_TODO +" TEXT,";
        sql += COLUMN_MODIFIED +" INTEGER";
        sql += ");";
        db.execSQL(sql);
    }

    /**
     * SQLiteOpenHelper reopens the database if a helper closed it, so this is the way to get a
     * usable connection for the next call.
     */
    SQLiteDatabase writableDb() {
        return this.getWritableDatabase();
    }

    public void onCreate(SQLiteDatabase db) {
        createTables(db);

        // The first kind row, named from resources, gets the first num on the fresh table;
        // loadKindsWithCounts treats it as position 0 and counts every note for it.
        db.execSQL("INSERT INTO "+TABLE_KINDS+" VALUES(null,?,0,0)", new String[]{allNotesTitle});
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade goes through the same read-drop-recreate path.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Reads old rows by column position for the old layout, drops the tables, recreates them, and
     * reinserts everything. Reinserted rows get new nums in read order, and kind created and
     * modified times reset to 0.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ArrayList<Kind> kinds = new ArrayList<>();
        String sqlKinds = "SELECT * FROM "+TABLE_KINDS;

        ArrayList<Note> notes = new ArrayList<>();
        String sqlNotes = "SELECT * FROM "+TABLE_NOTES;

        Kind kind;
        Note note;
        Cursor cursor;

        // Only notes is read and dropped here. createTables below makes both tables, and the
        // all-notes row that onCreate adds is added to the kinds. Fields not read keep the Note
        // defaults.
        if (oldVersion==1) {
            kind = new Kind();
            kind.alias = allNotesTitle;
            kinds.add(kind);

            cursor = db.rawQuery(sqlNotes, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    note = new Note();
                    note.id = cursor.getLong(0);

                    note.subject = cursor.getString(1);
                    note.created = cursor.getLong(2);
                    note.content = cursor.getString(3);

                    notes.add(note);
                }
                cursor.close();
            }

            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NOTES);
        }
        else if (oldVersion == 2) {
            cursor = db.rawQuery(sqlKinds, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        kind = new Kind();
                        kind.num = cursor.getLong(0);
                        kind.alias = cursor.getString(1);

                        kinds.add(kind);
                    }
                }

                cursor.close();
            }

            cursor = db.rawQuery(sqlNotes, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    note = new Note();
                    note.id = cursor.getLong(0);

                    note.kind = cursor.getInt(1);
                    note.subject = cursor.getString(2);
                    note.created = cursor.getLong(3);
                    note.content = cursor.getString(4);
                    note.modified = note.created;

                    notes.add(note);
                }
                cursor.close();
            }

            db.execSQL("DROP TABLE IF EXISTS "+TABLE_KINDS);
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NOTES);
        }
        else if (oldVersion == 3) {
            cursor = db.rawQuery(sqlKinds, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        kind = new Kind();
                        kind.num = cursor.getLong(0);
                        kind.alias = cursor.getString(1);

                        kinds.add(kind);
                    }
                }

                cursor.close();
            }

            cursor = db.rawQuery(sqlNotes, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    note = new Note();
                    note.id = cursor.getLong(0);

                    note.kind = cursor.getInt(1);
                    note.subject = cursor.getString(2);
                    note.created = cursor.getLong(3);
                    note.content = cursor.getString(4);
                    note.todo = cursor.getString(5);
                    note.modified = note.created;

                    notes.add(note);
                }
                cursor.close();
            }

            db.execSQL("DROP TABLE IF EXISTS "+TABLE_KINDS);
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NOTES);
        }
        else if (oldVersion == 4) {
            cursor = db.rawQuery(sqlKinds, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        kind = new Kind();
                        kind.num = cursor.getLong(0);
                        kind.alias = cursor.getString(1);
                        kind.created = 0;
                        kind.modified = 0;

                        kinds.add(kind);
                    }
                }

                cursor.close();
            }

            cursor = db.rawQuery(sqlNotes, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    note = new Note();
                    note.id = cursor.getLong(0);

                    note.parentId = cursor.getLong(1);
                    note.kind = cursor.getInt(2);
                    note.subject = cursor.getString(3);
                    note.created = cursor.getLong(4);
                    note.content = cursor.getString(5);
                    note.todo = cursor.getString(6);
                    note.modified = cursor.getLong(7);

                    notes.add(note);
                }
                cursor.close();
            }

            db.execSQL("DROP TABLE IF EXISTS "+TABLE_KINDS);
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NOTES);
        }

        // Runs for every version above: both tables were dropped or never existed, so both are
        // created empty here.
        createTables(db);

        for (Kind k : kinds) {
           db.execSQL("INSERT INTO "+TABLE_KINDS+" VALUES(null,?,0,0)", new String[]{k.alias});
        }

        for (Note n : notes) {
            db.execSQL("INSERT INTO "+TABLE_NOTES+" VALUES(null,"+n.parentId+","+n.kind+",?,"+n.created+",?,?,"+n.modified+")",
                    new String[]{n.subject, n.content, n.todo});
        }
    }

    static int readPrefInt(Context context, String key) {
        // A key never saved reads as 0.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    /**
     * Counts every row with exactly this kind, including child notes, and does not add kind<0
     * notes the way countNotesMatching does.
     */
    static long countNotesByKind(SQLiteDatabase db, int kindNum) {
        String whereStr;
        long result;

        whereStr = COLUMN_KIND+"="+kindNum;

        result = DatabaseUtils.queryNumEntries(db, TABLE_NOTES, whereStr);

        return result;
    }

    /**
     * Builds the same WHERE clause as loadNotes, so the count matches the rows that paging through
     * loadNotes will cover. It leaves the connection open.
     */
    static long countNotesMatching(SQLiteDatabase db, int kindNum, String filterTxt) {
        String whereStr;
        long result;

        // Only top-level notes are counted; rows with a nonzero parent are left out.
        whereStr = COLUMN_PARENT+"=0";

        filterTxt = filterTxt.trim();

        if (filterTxt.length() > 0) {
            // A kindNum of 1 or more narrows to that kind but still includes every note with a
            // negative kind. 0 or less means no kind filter.
            if (kindNum >= 1) {
                whereStr += " AND ("+COLUMN_KIND+"="+kindNum+" OR "+COLUMN_KIND+"<0)";
                whereStr += " AND ("+COLUMN_SUBJECT+"||"+COLUMN_CONTENT+") LIKE ?";
            }
            else whereStr += " AND ("+COLUMN_SUBJECT+"||"+COLUMN_CONTENT+") LIKE ?";
        }
        else if (kindNum>=1) whereStr += " AND ("+COLUMN_KIND+"="+kindNum+" OR "+COLUMN_KIND+"<0)";

        if (filterTxt.length() > 0) {
            // The trimmed filter is wrapped in % on both sides and matched against subject and
            // content joined together, so "abc" matches it anywhere in either text.
            result = DatabaseUtils.queryNumEntries(db, TABLE_NOTES, whereStr, new String[]{"%"+filterTxt+"%"});
        }
        else {
            result = DatabaseUtils.queryNumEntries(db, TABLE_NOTES, whereStr);
        }

        return result;
    }

    /**
     * Ordered by num, so list index i is the kind at position i, the same position
     * loadKindsWithCounts calls rowNum.
     */
    static ArrayList<Kind> loadKinds(SQLiteDatabase db) {
        ArrayList<Kind> result = new ArrayList<>();
        String sql;
        Kind kind;
        Cursor cursor;

        sql = "SELECT * FROM "+TABLE_KINDS+" ORDER BY "+COLUMN_KIND_NUM+" ASC";

        cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                kind = new Kind();
                kind.num = cursor.getLong(0);
                kind.alias = cursor.getString(1);
                kind.created = cursor.getLong(2);
                kind.modified = cursor.getLong(3);

                result.add(kind);
            }

            cursor.close();
        }

        db.close();

        return result;
    }

    /**
     * Returns one page of top-level notes. The kind and text filters work as in
     * countNotesMatching, notes with kind -1 always sort first, and sortNote picks the order
     * within each group. The connection is closed afterwards.
     */
    static ArrayList<Note> loadNotes(SQLiteDatabase db, int kindNum, String filterTxt, long limitFrom, int sortNote) {
        ArrayList<Note> result = new ArrayList<>();
        String sql, where;
        Note note;
        Cursor cursor;

        sql = "SELECT * FROM "+TABLE_NOTES+" WHERE "+COLUMN_PARENT+"=0";

        filterTxt = filterTxt.trim();

        if (filterTxt.length() > 0) {
            if (kindNum >= 1) {
                where = " AND (" + COLUMN_KIND + "=" + kindNum + " OR " + COLUMN_KIND + "<0)";

                where += " AND (" + COLUMN_SUBJECT + "||" + COLUMN_CONTENT + ") LIKE ?";

                sql += where;
            }
            else sql += " AND ("+COLUMN_SUBJECT+"||"+COLUMN_CONTENT+") LIKE ?";
        }
        else if (kindNum>=1) sql += " AND ("+COLUMN_KIND+"="+kindNum+" OR "+COLUMN_KIND+"<0)";

        sql += " ORDER BY ";

        // The first sort key splits kind -1 notes (1) from the rest (2), so they lead every page
        // order.
        sql += " CASE WHEN "+COLUMN_KIND+"=-1 THEN 1 ELSE 2 END ASC,";

        // Each key's CASE yields NULL outside its group, so the first key orders only kind -1
        // notes and the second only the rest. 0 sorts by created newest first, 1 by modified
        // newest first, 2 by subject A to Z.
        if (sortNote == 0) {
            sql += " CASE WHEN "+COLUMN_KIND+"=-1 THEN "+COLUMN_CREATED+" END DESC,";
            sql += " CASE WHEN "+COLUMN_KIND+">=0 THEN "+COLUMN_CREATED+" END DESC";
        }
        else if (sortNote==1) {
            sql += " CASE WHEN "+COLUMN_KIND+"=-1 THEN "+COLUMN_MODIFIED+" END DESC,";
            sql += " CASE WHEN "+COLUMN_KIND+">=0 THEN "+COLUMN_MODIFIED+" END DESC";
        }
        else if (sortNote==2) {
            sql += " CASE WHEN "+COLUMN_KIND+"=-1 THEN "+COLUMN_SUBJECT+" END ASC,";
            sql += " CASE WHEN "+COLUMN_KIND+">=0 THEN "+COLUMN_SUBJECT+" END ASC";
        }
        else {
            sql += " CASE WHEN "+COLUMN_KIND+"=-1 THEN "+COLUMN_SUBJECT+" END ASC,";
            sql += " CASE WHEN "+COLUMN_KIND+">=0 THEN "+COLUMN_SUBJECT+" END DESC";
        }

        // With PAGE_LIMIT 20 and limitFrom 40 this returns the 41st to 60th matching notes. A
        // limitFrom of 0 adds no OFFSET.
        sql += " LIMIT "+NotepadDatabase.PAGE_LIMIT;

        if (limitFrom>0) {
            sql += " OFFSET "+limitFrom;
        }

        if (filterTxt.length() > 0) {
            cursor = db.rawQuery(sql, new String[]{"%"+filterTxt+"%"});
        }
        else {
            cursor = db.rawQuery(sql, null);
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                note = new Note();
                note.id = cursor.getLong(0);

                note.parentId = cursor.getLong(1);
                note.kind = cursor.getInt(2);
                note.subject = cursor.getString(3);
                note.created = cursor.getLong(4);
                note.content = cursor.getString(5);
                note.todo = cursor.getString(6);
                note.modified = cursor.getLong(7);

                result.add(note);
            }

            cursor.close();
        }

        db.close();

        return result;
    }

    /**
     * apply stores the value in memory at once and writes the file in the background.
     */
    static void savePrefInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        editor.putInt(key, value);

        editor.apply();
    }

    /**
     * Does nothing but close the connection when the trimmed subject is empty. A new note is
     * top-level (parent 0), created and modified both get the current time, and content is stored
     * untrimmed.
     */
    static void insertNote(SQLiteDatabase db, int kindNum, String subjectOfNote, String contentOfNote) {
        long currentTime = System.currentTimeMillis();
        String sql;

        subjectOfNote = subjectOfNote.trim();

        if (subjectOfNote.length() > 0) {
            sql = "INSERT INTO " + NotepadDatabase.TABLE_NOTES + " VALUES (null,0," + kindNum + ",?," + currentTime + ",?,?," + currentTime + ")";
            db.execSQL(sql, new String[]{subjectOfNote, contentOfNote, "0,0,"});
        }

        db.close();
    }

    /**
     * Removes only the kind row; no statement here touches notes, so notes keep their kind values.
     */
    static void deleteKind(SQLiteDatabase db, long kindNum) {
        String sql;

        sql = "DELETE FROM "+TABLE_KINDS+" WHERE "+COLUMN_KIND_NUM+"="+kindNum;

        db.execSQL(sql);

        db.close();
    }

    /**
     * Swaps the two kinds' aliases in place while nums and times stay, so notes pointing at either
     * kind keep their kind value while the names move.
     */
    static void swapKindOrder(SQLiteDatabase db, long kind1, long kind2) {
        String sql, alias1, alias2;
        Cursor cursor;

        alias1 = "";
        alias2 = "";

        sql = "SELECT "+NotepadDatabase.COLUMN_ALIAS+" FROM "+NotepadDatabase.TABLE_KINDS+" WHERE "+NotepadDatabase.COLUMN_KIND_NUM+"="+kind1;
        cursor = db.rawQuery(sql,null);
        if (cursor!=null && cursor.moveToFirst()) {
            alias1 = cursor.getString(0);
        }
        if (cursor != null) cursor.close();

        sql = "SELECT "+NotepadDatabase.COLUMN_ALIAS+" FROM "+NotepadDatabase.TABLE_KINDS+" WHERE "+NotepadDatabase.COLUMN_KIND_NUM+"="+kind2;
        cursor = db.rawQuery(sql,null);
        if (cursor!=null && cursor.moveToFirst()) {
            alias2 = cursor.getString(0);
        }
        if (cursor != null) cursor.close();

        // A kind that does not exist leaves its alias "", so the swap only happens when both rows
        // were found with non-empty aliases.
        if (alias1.length()>0 && alias2.length()>0) {
            sql = "UPDATE "+NotepadDatabase.TABLE_KINDS+" SET "+NotepadDatabase.COLUMN_ALIAS+"=? WHERE "+NotepadDatabase.COLUMN_KIND_NUM+"="+kind1;
            db.execSQL(sql, new String[]{alias2});

            sql = "UPDATE "+NotepadDatabase.TABLE_KINDS+" SET "+NotepadDatabase.COLUMN_ALIAS+"=? WHERE "+NotepadDatabase.COLUMN_KIND_NUM+"="+kind2;
            db.execSQL(sql, new String[]{alias1});
        }

        db.close();
    }

    static void setNoteTodo(SQLiteDatabase db, long noteNum, String todoStr) {
        String sql;

        todoStr = todoStr.trim();

        if (todoStr.length() > 0) {
            sql = "UPDATE " + NotepadDatabase.TABLE_NOTES + " SET " + NotepadDatabase.COLUMN_TODO + "=? WHERE " + NotepadDatabase.COLUMN_NOTE_NUM + "=" + noteNum;
            db.execSQL(sql, new String[]{todoStr});
        }

        db.close();
    }

    /**
     * Sets modified to now along with subject and content; a subject that trims to empty writes
     * nothing.
     */
    static void updateNote(SQLiteDatabase db, long noteNum, String subjectOfNote, String contentOfNote) {
        long currentTime = System.currentTimeMillis();
        String sql;

        subjectOfNote = subjectOfNote.trim();

        if (subjectOfNote.length() > 0) {
            sql = "UPDATE " + NotepadDatabase.TABLE_NOTES + " SET " +
                    NotepadDatabase.COLUMN_SUBJECT + "=?," + NotepadDatabase.COLUMN_CONTENT + "=?," +
                    NotepadDatabase.COLUMN_MODIFIED + "="+currentTime + " WHERE " + NotepadDatabase.COLUMN_NOTE_NUM + "=" + noteNum;

            db.execSQL(sql, new String[]{subjectOfNote, contentOfNote});
        }

        db.close();
    }

    /**
     * Issues one DELETE per id without a transaction; an empty list only closes the connection,
     * and repeated ids are harmless.
     */
    static void deleteNotes(SQLiteDatabase db, ArrayList<Long> noteNums) {
        String sql;
        for (long nn : noteNums) {
            sql = "DELETE FROM "+TABLE_NOTES+" WHERE "+COLUMN_NOTE_NUM+"="+nn;

            db.execSQL(sql);
        }

        db.close();
    }

    /**
     * One UPDATE per id sets kind to toKindNum; modified is left unchanged.
     */
    static void moveNotesToKind(SQLiteDatabase db, ArrayList<Long> noteNums, int toKindNum) {
        String sql;
        for (long nn : noteNums) {
            sql = "UPDATE "+TABLE_NOTES+" SET "+COLUMN_KIND+"="+toKindNum+" WHERE "+COLUMN_NOTE_NUM+"="+nn;

            db.execSQL(sql);
        }

        db.close();
    }

    /**
     * Returns false without writing for a name that trims to empty; otherwise inserts with created
     * and modified set to now.
     */
    static boolean insertKind(SQLiteDatabase db, String kindName) {
        String sql;
        long currentTime = System.currentTimeMillis();
        boolean result = true;

        kindName = kindName.trim();

        if (kindName.length() > 0) {
            sql = "INSERT INTO " + NotepadDatabase.TABLE_KINDS + " VALUES(null,?," + currentTime + "," + currentTime + ")";
            db.execSQL(sql, new String[]{kindName});

            // Closed only on this path, so a blank name leaves the connection open.
            db.close();
        }
        else result = false;

        return result;
    }

    /**
     * Renames the kind with this num and sets its modified time; false for a blank name, and then
     * the connection is not closed.
     */
    static boolean updateKind(SQLiteDatabase db, String kindName, long kindNum) {
        String sql;
        long currentTime = System.currentTimeMillis();
        boolean result = true;

        kindName = kindName.trim();

        if (kindName.length() > 0) {
            sql = "UPDATE "+TABLE_KINDS+" SET "+COLUMN_ALIAS+"=?,"+COLUMN_KIND_MODIFIED+"="+currentTime+" WHERE "+COLUMN_KIND_NUM+"="+kindNum;
            db.execSQL(sql, new String[]{kindName});

            db.close();
        }
        else result = false;

        return result;
    }

    /**
     * Asks a throwaway in-memory database, so the app's own file is never opened. Returns "" if
     * the query yields no row.
     */
    static String getSqliteVersion() {
        String result = "";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(":memory:", null);

        String sql = "SELECT sqlite_version() AS sqlite_version";

        Cursor cursor = db.rawQuery(sql,null);
        if (cursor.moveToNext()) {
            result = cursor.getString(0);
            cursor.close();
        }

        db.close();

        return result;
    }

    /**
     * Returns every kind with two counts. starCount is the number of notes with kind -1, the same
     * value on every row. noteCount is every note for the kind at position 0, and otherwise the
     * notes whose kind equals the kind's position, not its num.
     */
    static ArrayList<Kind> loadKindsWithCounts(SQLiteDatabase db) {
        ArrayList<Kind> result = new ArrayList<>();
        String sql;
        Kind kind;
        Cursor cursor;

        sql ="";
        sql += "WITH cte AS ";
        sql += "( ";
        sql += "SELECT a.*, ";
        // rowNum is the number of kinds with a num at or below this one, minus one. For nums 1, 3,
        // 4 it gives 0, 1, 2, so a kind deleted earlier shifts the positions of later kinds.
        sql += "(SELECT count("+COLUMN_KIND_NUM+") FROM "+TABLE_KINDS+" b WHERE a."+COLUMN_KIND_NUM+" >= b."+COLUMN_KIND_NUM+")-1 rowNum ";
        sql += "FROM "+TABLE_KINDS+" a ";
        sql += ") ";
        sql += "SELECT c.*, ";
        sql += "(SELECT count("+COLUMN_NOTE_NUM+") FROM "+TABLE_NOTES+" n WHERE n."+COLUMN_KIND+"=-1), ";
        // The c.rowNum=0 branch is true for every note row, so the first kind's count includes
        // child notes and all kinds.
        sql += "(SELECT count("+COLUMN_NOTE_NUM+") FROM "+TABLE_NOTES+" n WHERE c.rowNum=0 OR (n."+COLUMN_KIND+">0 AND n."+COLUMN_KIND+"=c.rowNum)) ";
        sql += "FROM cte c";

        cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                kind = new Kind();
                kind.num = cursor.getLong(0);
                kind.alias = cursor.getString(1);
                kind.created = cursor.getLong(2);
                kind.modified = cursor.getLong(3);
                // Column 4 is rowNum, which is only used inside the query; columns 5 and 6 are the
                // two counts.
                kind.starCount = cursor.getInt(5);
                kind.noteCount = cursor.getInt(6);

                result.add(kind);
            }

            cursor.close();
        }

        db.close();

        return result;
    }

    static void deleteNote(SQLiteDatabase db, long noteNum) {
        String sql;

        sql = "DELETE FROM "+TABLE_NOTES+" WHERE "+COLUMN_NOTE_NUM+"="+noteNum;

        db.execSQL(sql);

        db.close();
    }

    static void swapNotes(SQLiteDatabase db, long note1, long note2) {
        String sql, subject1, subject2, content1, content2, todo1, todo2;
        Cursor cursor;

        subject1 = "";
        content1 = "";
        todo1 = "";
        subject2 = "";
        content2 = "";
        todo2 = "";

        sql = "SELECT "+COLUMN_SUBJECT+","+COLUMN_CONTENT+","+COLUMN_TODO+" FROM "+TABLE_NOTES+" WHERE "+COLUMN_NOTE_NUM+"="+note1;
        cursor = db.rawQuery(sql,null);
        if (cursor!=null && cursor.moveToFirst()) {
            subject1 = cursor.getString(0);
            content1 = cursor.getString(1);
            todo1 = cursor.getString(2);
        }
        if (cursor != null) cursor.close();

        sql = "SELECT "+COLUMN_SUBJECT+","+COLUMN_CONTENT+","+COLUMN_TODO+" FROM "+TABLE_NOTES+" WHERE "+COLUMN_NOTE_NUM+"="+note2;
        cursor = db.rawQuery(sql,null);
        if (cursor!=null && cursor.moveToFirst()) {
            subject2 = cursor.getString(0);
            content2 = cursor.getString(1);
            todo2 = cursor.getString(2);
        }
        if (cursor != null) cursor.close();

        // An id with no row leaves its subject "", so nothing is written unless both notes were
        // found with non-empty subjects.
        if (subject1.length()>0 && subject2.length()>0) {
            long modified = System.currentTimeMillis();

            sql = "UPDATE "+TABLE_NOTES+" SET "+COLUMN_SUBJECT+"=?,"+COLUMN_CONTENT+"=?,"+COLUMN_TODO+"=?,"+COLUMN_MODIFIED+"="+modified+" " +
                    "WHERE "+COLUMN_NOTE_NUM+"="+note1;
            db.execSQL(sql, new String[]{subject2, content2, todo2});

            sql = "UPDATE "+TABLE_NOTES+" SET "+COLUMN_SUBJECT+"=?,"+COLUMN_CONTENT+"=?,"+COLUMN_TODO+"=?,"+COLUMN_MODIFIED+"="+modified+" " +
                    "WHERE "+COLUMN_NOTE_NUM+"="+note2;
            db.execSQL(sql, new String[]{subject1, content1, todo1});
        }

        db.close();
    }

    /**
     * Counts all rows, child notes included, and leaves the connection open.
     */
    static long countNotes(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, TABLE_NOTES);
    }
}
