package moris.notepad;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsAllNotesAndAnEmptyList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Spinner spinner = activity.findViewById(R.id.spinner);
        TextView first = spinner.getSelectedView().findViewById(R.id.text);
        assertEquals("All notes", first.getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getCount());
    }
}
