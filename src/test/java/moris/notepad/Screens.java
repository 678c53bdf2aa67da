/*
 * Static helpers that the test classes import to act as a user would. launch builds an activity to
 * its resumed state and drains the main looper. follow and handBack pair the intent that one
 * screen started for a result with the screen that answers it: follow peeks at that intent and
 * leaves it queued, and handBack consumes it. The dialog helpers act on whichever AlertDialog
 * opened last, and the list helpers lay out a ListView so that its rows exist as views.
 */
package moris.notepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** Drives the app's screens as a user does: launches, taps, dialogs and results handed back. */
final class Screens {

    /**
     * The private constructor means the class has no instances and is used only through its static
     * members.
     */
    private Screens() {
    }

    static SQLiteDatabase db() {
        // Each call constructs a new NotepadDatabase on the application context and asks it for
        // its writable database.
        return new NotepadDatabase(RuntimeEnvironment.getApplication()).writableDb();
    }

    /** Inserts a note through the app's own call, a few milliseconds after the one before. */
    static void note(int kind, String subject, String content) {
        NotepadDatabase.insertNote(db(), kind, subject, content);
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interrupt becomes an AssertionError, so the calling test fails without having to
            // declare a checked exception.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so that posted work such as dialogs or list
        // updates has finished before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that {@code from} asked for, with the very intent it sent. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // peek leaves the intent queued, so a later handBack can still take it from the same
        // activity.
        Intent sent = shadowOf(from).peekNextStartedActivityForResult().intent;
        // This fails at once and names the component that was actually started, rather than
        // launching the wrong screen.
        if (!sent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + sent.getComponent());
        }
        return launch(screen, sent);
    }

    /** Hands the result of a finished screen back to the one that started it. */
    static void handBack(Activity to, Activity finished) {
        // getNextStartedActivityForResult removes the intent, so each handBack answers one
        // request, which must still be queued from an earlier follow.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    static AlertDialog dialog() {
        // All the dialog helpers below act on whatever AlertDialog was shown most recently.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.input)).getText().toString();
    }

    static void press(int button) {
        // button is a DialogInterface button constant, normally the OK or CANCEL value declared at
        // the end of this class.
        dialog().getButton(button).performClick();
        idle();
    }

    static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static String[] items() {
        Adapter items = shadowOf(dialog()).getAdapter();
        String[] texts = new String[items.getCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = items.getItem(i).toString();
        }
        return texts;
    }

    static View row(ListView list, int position) {
        // A ListView has no child views until it is measured and laid out; the fixed 480 by 4000
        // size gives its rows room to be created.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Subtracting the first visible position turns an adapter position into a child index;
        // getChildAt returns null for a row that was not laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tap(ListView list, int position) {
        // The same number is passed as both the position and the id that the click listener
        // receives.
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    static void longPress(ListView list, int position) {
        // The registered long-click listener is called directly, with the laid-out row view.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        idle();
    }

    /** The ACTION_SEND text/plain intent inside the chooser that the activity started. */
    static Intent shared(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so each share can be checked only
        // once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share;
    }

    /** Submits a query through the main screen's search action. */
    static MenuItem search(MainActivity main, String query) {
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The action view must be expanded before setQuery; passing true submits the query, as
        // pressing search does.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, true);
        idle();
        return search;
    }

    /** The one highlighted run in a text view, e.g. the search query. */
    static String highlighted(TextView view) {
        Spanned text = (Spanned) view.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one colored span is required, so either no match or a second one fails the
        // calling test.
        assertEquals(1, spans.length);
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * These are the values that press expects for the dialog's buttons.
     */
    static final int OK = DialogInterface.BUTTON_POSITIVE;
    static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
