/*
 * Writes a text file to the cache directory and sends ViewActivity the ACTION_VIEW intent that
 * another app would send for it. The tests check the title, path, subject and content it shows,
 * how it handles the storage permission request and refusal, the failure title for intents it does
 * not take, and its long-press menu for sharing and copying. granted gives the storage permissions
 * before launch so that the file loads at once; a plain launch without them makes the activity ask
 * first and show nothing until the answer arrives.
 */
package moris.notepad;

import static moris.notepad.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {

    /**
     * The order matters, because the request's permissions are compared with this array element by
     * element.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The intent another app sends to view a text file. */
    private static Intent viewOf(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The intent carries a file Uri typed text/plain, which is the combination the viewer
        // loads.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
    }

    private static ViewActivity granted(Intent intent) {
        // Granting before launch lets the viewer read the file during startup without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return launch(ViewActivity.class, intent);
    }

    @Test
    public void showsATextFileWithItsNameAndPath() throws Exception {
        Intent intent = viewOf("shopping_list.txt", "milk\neggs");
        ViewActivity viewer = granted(intent);
        assertEquals("shopping_list.txt", text(viewer, R.id.title));
        assertEquals(intent.getData().getPath(), text(viewer, R.id.info));
        // The subject is the file name with underscores turned into spaces and ".txt" dropped, and
        // the content gains a trailing newline.
        assertEquals("shopping list", text(viewer, R.id.subject));
        assertEquals("milk\neggs\n", text(viewer, R.id.content));
    }

    @Test
    public void asksForStorageAndClosesOnRefusal() throws Exception {
        Intent intent = viewOf("shopping_list.txt", "milk\neggs");
        ViewActivity refused = launch(ViewActivity.class, intent);
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        // 177 is the request code the viewer asks with, and the test answers using the same code.
        assertEquals(177, asked.requestCode);
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        // Until the permission result arrives, nothing has been loaded.
        assertEquals("", text(refused, R.id.content));
        // A single denial closes the viewer, even though the other permission was granted.
        refused.onRequestPermissionsResult(177, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(refused.isFinishing());

        // A fresh launch whose answer grants both permissions loads the file and stays open.
        ViewActivity allowed = launch(ViewActivity.class, intent);
        allowed.onRequestPermissionsResult(177, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(allowed.isFinishing());
        assertEquals("milk\neggs\n", text(allowed, R.id.content));
    }

    @Test
    public void otherIntentsShowTheLoadFailure() throws Exception {
        Intent html = viewOf("page.html", "<p>hi</p>");
        html.setDataAndType(html.getData(), "text/html");
        assertEquals("Could not load the file", text(granted(html), R.id.title));
        // The second case has a type but no data Uri, and it fails the same way as the text/html
        // file.
        assertEquals("Could not load the file",
                text(granted(new Intent(Intent.ACTION_VIEW).setType("text/plain")), R.id.title));
    }

    @Test
    public void contextMenuSharesAndCopiesTheText() throws Exception {
        ViewActivity viewer = granted(viewOf("shopping_list.txt", "milk\neggs"));
        // A long-press on the note layout opens the two-item menu: Share is item 0 and Copy is
        // item 1.
        viewer.findViewById(R.id.noteLayout).performLongClick();
        idle();
        assertArrayEquals(new String[]{"Share", "Copy"}, items());
        pick(0);
        Intent share = shared(viewer);
        // The share carries the derived subject and the text with its trailing newline.
        assertEquals("shopping list", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("milk\neggs\n", share.getStringExtra(Intent.EXTRA_TEXT));

        viewer.findViewById(R.id.noteLayout).performLongClick();
        idle();
        pick(1);
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("milk\neggs\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyFileIsNeitherSharedNorCopied() throws Exception {
        ViewActivity viewer = granted(viewOf("empty.txt", ""));
        for (int item = 0; item < 2; item++) {
            // The toast is reset on each round, so the "Failed" seen is from this pick and not the
            // previous one.
            ShadowToast.reset();
            viewer.findViewById(R.id.noteLayout).performLongClick();
            idle();
            pick(item);
            assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        }
        // Neither choice started an activity or put anything on the clipboard.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
    }
}
