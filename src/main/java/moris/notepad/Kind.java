package moris.notepad;

/**
 * noteCount and starCount are filled only by loadKindsWithCounts; elsewhere they stay 0.
 */
class Kind {
    long num = 0;
    String alias = "";
    long created = 0;
    long modified = 0;
    long noteCount = 0;
    long starCount = 0;
    boolean selected = false;

    Kind() {
        num = 0;
        alias = "";
        created = 0;
        modified = 0;
        noteCount = 0;
        starCount = 0;
        selected = false;
    }
}
