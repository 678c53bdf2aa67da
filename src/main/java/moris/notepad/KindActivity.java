/*
 * Lets the user manage note categories, called kinds, listed through KindAdapter: a tap renames
 * one, a long press deletes it or swaps its order with a neighbour, and the add button creates one
 * up to the categoryMax limit. Each change is written to NotepadDatabase first, and then
 * refreshList rereads the kinds, the count label and the add button tint. The menu can also back
 * up or restore the whole database file by copying bytes to or from a document the user picks, and
 * it reopens the database after a restore. It also edits three display preferences. Leaving by the
 * back key or the home arrow returns RESULT_OK to the caller.
 */
package moris.notepad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KindActivity extends AppCompatActivity
{
    /**
     * A successful restore replaces this with a new instance. Dialog listeners read the field when
     * clicked, so they use the reopened database.
     */
    private NotepadDatabase db;
    /**
     * Shows how many kinds exist against the limit. The null check in refreshList covers a layout
     * without this view.
     */
    private TextView textInfo;
    /**
     * refreshList retints this to show whether another kind can be added.
     */
    private ImageView imageViewAdd;
    /**
     * This is created in onCreate only when the list view exists, and every other method assumes
     * it is set.
     */
    private KindAdapter kindAdapter;

    /**
     * Takes a kind id, not a list position; the only caller passes item[0], which holds kind.num.
     * Nothing is deleted unless OK is pressed.
     */
    private void deleteKind(final long kindNum)
    {
        // No dialog is built once the activity is finishing.
        if (!isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = View.inflate(this, R.layout.dialog_view, null);
            TextView textViewInput = dialogView.findViewById(R.id.input);
            textViewInput.setText(getString(R.string.deleteItem));
            builder.setView(dialogView);
            // Cancel has nothing to do, because the button itself closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The database is changed first and refreshList then rereads it, because the
                    // adapter keeps no edits of its own.
                    NotepadDatabase.deleteKind(db.writableDb(),  kindNum);
                    refreshList();
                }
            });
            builder.show();
        }
    }

    private void importFile(Uri fromUri)
    {
        // A restore writes the chosen file over the app's own database file.
        Uri toUri = NotepadDatabase.DATABASE_URI;
        boolean copied = copyFile(fromUri, toUri);
        if (copied)
        {
            // A new NotepadDatabase is made only after a complete copy, so later calls use an
            // instance created after the file was replaced. On failure the old instance stays.
            db = new NotepadDatabase(KindActivity.this);
            refreshList();
        }
    }

    private boolean copyFile(Uri fromUri, Uri toUri)
    {
        boolean status = false;
        // The copy works in 1 KB chunks. Each write uses the byte count actually read, so a last
        // chunk of, say, 300 bytes is written as 300.
        byte[] buffer = new byte[1024];
        ParcelFileDescriptor parcelFileDescriptorIn = null;
        ParcelFileDescriptor parcelFileDescriptorOut = null;
        try
        {
            // Both opens share one try. If the input fails to open, the output is never opened. If
            // the output fails, the input stays open for the cleanup below.
            parcelFileDescriptorIn = getContentResolver().openFileDescriptor(fromUri, "r");
            parcelFileDescriptorOut = getContentResolver().openFileDescriptor(toUri, "w");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // A missing descriptor means an open failed, so the copy is skipped and a failure toast is
        // shown.
        if ((parcelFileDescriptorIn != null) && (parcelFileDescriptorOut != null))
        {
	        FileDescriptor fileIn = parcelFileDescriptorIn.getFileDescriptor();
	        FileDescriptor fileOut = parcelFileDescriptorOut.getFileDescriptor();
	        try
	        {
	            FileInputStream in = new FileInputStream(fileIn);
	            FileOutputStream out = new FileOutputStream(fileOut);
	            int read = 0;
	            while ((read = in.read(buffer)) != -1) 
	            {
	                out.write(buffer, 0, read);
	            }
	            in.close();
                out.close();
                parcelFileDescriptorIn.close();
                parcelFileDescriptorOut.close();
                // Success is reported only after the data is copied and every stream and
                // descriptor has closed without error.
                NoteUtils.showToast(getBaseContext(), R.string.success);
                status = true;
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            // A read, write or close error ends up here and leaves status false, so importFile
	            // keeps the current database instance.
	            NoteUtils.showToast(getBaseContext(), R.string.failed);
	        }
        }
        else
        {
            NoteUtils.showToast(getBaseContext(), R.string.failed);
        }

        // A descriptor left open by a failed open or copy is closed here; a closed one stays so.
        try
        {
            if (parcelFileDescriptorIn != null) parcelFileDescriptorIn.close();
            if (parcelFileDescriptorOut != null) parcelFileDescriptorOut.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // This is true only when the whole copy and the closes succeeded.
        return status;
    }

    private void exportFile(Uri toUri)
    {
        // A backup copies the app's database file out to the chosen destination. copyFile reports
        // the outcome by toast, and its return value is not used here.
        Uri fromUri = NotepadDatabase.DATABASE_URI;
        copyFile(fromUri, toUri);
    }

    private void showEditDialog(final int position)
    {
        if (!isFinishing())
        {
            Kind kind = kindAdapter.getKind(position);
            // The kind num is captured when the dialog opens, and Save updates that id rather than
            // a list position.
            final long kindNum = kind.num;
            AlertDialog.Builder editAlert = new AlertDialog.Builder(this);
            View dialogEdit = View.inflate(this, R.layout.dialog_edit, null);

            final EditText editTextInput = dialogEdit.findViewById(R.id.input);
            // The current alias is both the starting text and the hint, so the old name stays
            // visible if the field is cleared.
            editTextInput.setText(kind.alias);
            editTextInput.setHint(kind.alias);

            editAlert.setView(dialogEdit);
            editAlert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            editAlert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    String editItem = editTextInput.getText().toString();
                    // The list reloads only when updateKind reports a change.
                    if (NotepadDatabase.updateKind(db.writableDb(),  editItem, kindNum))
                    {
                        refreshList();
                    }
                }
            });
            AlertDialog dialog = editAlert.show();
            Window window = dialog.getWindow();
            if (window != null)
            {
                // Clearing these flags lets the dialog window take focus and reach the input
                // method. Together with the next line, this opens the soft keyboard for the
                // EditText right away.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            // The cursor goes after the last character of the prefilled alias, for example at 5
            // for a five-letter name. An empty alias is left alone.
            int length = editTextInput.getText().length();
            if (length > 0) editTextInput.setSelection(length);
        }
    }

    private void showItemOptions(int position)
    {
        if (!isFinishing())
        {
            Kind kind = kindAdapter.getKind(position);
            // Holds this kind's num, then the previous kind's num, then the next kind's num. A
            // value of -1 means there is no neighbour on that side, so only a num above -1 is
            // offered for exchange.
            final long[] item = new long[3];
            item[0] = kind.num;

            long previousNum = -1;
            long nextNum = -1;
            final int count = kindAdapter.getCount();
            // With only one kind there are no neighbours. The first row gets only a next
            // neighbour, and the last row gets only a previous one.
            if (count >= 2)
            {
                if ((position > 0) && (position <= (count - 1)))
                {
                    Kind previous = kindAdapter.getKind(position - 1);
                    previousNum = previous.num;
                }
            }
            if (count >= 2)
            {
                if ((position >= 0) && (position < (count - 1)))
                {
                    Kind next = kindAdapter.getKind(position + 1);
                    nextNum = next.num;
                }
            }
            item[1] = previousNum;
            item[2] = nextNum;

            // The menu order is delete, then exchange with the previous kind if there is one, then
            // exchange with the next kind if there is one. This gives one to three entries.
            List<CharSequence> cs = new ArrayList<>();
            final String deleteFormat = getString(R.string.deleteThe);
            String msg1 = kindAdapter.getKind(position).alias;
            cs.add(String.format(deleteFormat, msg1));

            final String exchangeFormat = getString(R.string.exchangeWith);
            if (item[1] > -1)
            {
                String msg2 = kindAdapter.getKind(position - 1).alias;
                cs.add(String.format(exchangeFormat, msg2));
            }
            if (item[2] > -1)
            {
                String msg3 = kindAdapter.getKind(position + 1).alias;
                cs.add(String.format(exchangeFormat, msg3));
            }
            CharSequence[] msg = {};
            msg = cs.toArray(msg);
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setItems(msg, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Delete goes through the confirmation dialog in deleteKind rather than acting
                    // at once.
                    if (which == 0) deleteKind(item[0]);
                    else if (which == 1)
                    {
                        // Entry 1 is the previous neighbour unless there is none, in which case it
                        // is the next. Entry 2 exists only when both neighbours do, and it always
                        // swaps with the next. Example: on the first of three kinds the menu is
                        // delete plus exchange, and entry 1 swaps with the second kind.
                        if ((item[1] == -1) && (item[2] > -1))
                        {
                            NotepadDatabase.swapKindOrder(db.writableDb(),  item[0], item[2]);
                        }
                        else NotepadDatabase.swapKindOrder(db.writableDb(),  item[0], item[1]);
                        refreshList();
                    }
                    else
                    {
                        NotepadDatabase.swapKindOrder(db.writableDb(),  item[0], item[2]);
                        refreshList();
                    }
                }
            });
            AlertDialog alertDialog = adb.create();
            alertDialog.show();
        }
    }

    private void showOptionsDialog()
    {
        Dialog dialog;
        // From Lollipop on, the dialog uses the Material alert theme; earlier versions get the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            //noinspection deprecation
            dialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else dialog = new Dialog(this);

        // Android requires window features to be requested before content is set, so the title bar
        // is removed first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_option);

        AppCompatRadioButton sort_radio_1 = dialog.findViewById(R.id.radio1);
        AppCompatRadioButton sort_radio_2 = dialog.findViewById(R.id.radio2);
        AppCompatRadioButton sort_radio_3 = dialog.findViewById(R.id.radio3);
        AppCompatRadioButton sort_radio_4 = dialog.findViewById(R.id.radio4);

        AppCompatRadioButton date_view_radio_1 = dialog.findViewById(R.id.radio5);
        AppCompatRadioButton date_view_radio_2 = dialog.findViewById(R.id.radio6);

        AppCompatRadioButton date_type_radio_1 = dialog.findViewById(R.id.radio7);
        AppCompatRadioButton date_type_radio_2 = dialog.findViewById(R.id.radio8);
        AppCompatRadioButton date_type_radio_3 = dialog.findViewById(R.id.radio9);

        // Each stored value checks its matching radio button. A value outside the known range
        // leaves that group with nothing checked.
        final int sort_note = NotepadDatabase.readPrefInt(this, NotepadDatabase.KEY_SORT_NOTE);
        if (sort_note == 0) sort_radio_1.setChecked(true);
        else if (sort_note == 1) sort_radio_2.setChecked(true);
        else if (sort_note == 2) sort_radio_3.setChecked(true);
        else if (sort_note == 3) sort_radio_4.setChecked(true);

        final int date_view = NotepadDatabase.readPrefInt(this, NotepadDatabase.KEY_DATE_VIEW);
        if (date_view == 0) date_view_radio_1.setChecked(true);
        else if (date_view == 1) date_view_radio_2.setChecked(true);

        final int date_type = NotepadDatabase.readPrefInt(this, NotepadDatabase.KEY_DATE_TYPE);
        if (date_type == 0) date_type_radio_1.setChecked(true);
        else if (date_type == 1) date_type_radio_2.setChecked(true);
        else if (date_type == 2) date_type_radio_3.setChecked(true);

        ImageView imageViewApply = dialog.findViewById(R.id.apply);
        NoteUtils.setTintedImage(this, imageViewApply, R.drawable.ic_action_save, R.color.alertButton);
        imageViewApply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing is saved until apply is tapped. A group with no checked button falls
                // back to its last option, so sort saves 3, date view saves 1 and date type saves
                // 2.
                int index;
                if (sort_radio_1.isChecked()) index = 0;
                else if (sort_radio_2.isChecked()) index = 1;
                else if (sort_radio_3.isChecked()) index = 2;
                else index = 3;

                int date_index;
                if (date_view_radio_1.isChecked()) date_index = 0;
                else date_index = 1;

                int date_type_index;
                if (date_type_radio_1.isChecked()) date_type_index = 0;
                else if (date_type_radio_2.isChecked()) date_type_index = 1;
                else date_type_index = 2;

                NotepadDatabase.savePrefInt(KindActivity.this, NotepadDatabase.KEY_SORT_NOTE, index);
                NotepadDatabase.savePrefInt(KindActivity.this, NotepadDatabase.KEY_DATE_VIEW, date_index);
                NotepadDatabase.savePrefInt(KindActivity.this, NotepadDatabase.KEY_DATE_TYPE, date_type_index);
                // Closing the dialog any other way keeps the stored preferences as they were.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showBackupDialog()
    {
        if (!isFinishing())
        {
            // Entry 0 backs up and entry 1 restores. On KitKat and later, both continue in
            // onActivityResult.
            CharSequence[] choiceList = new CharSequence[2];
            choiceList[0] = getString(R.string.backup);
            choiceList[1] = getString(R.string.restore);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setItems(choiceList, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    if (item == 0) pickBackupFile();
                    else if (item == 1) pickRestoreFile();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    private void showAddDialog()
    {
        if (!isFinishing())
        {
            // The limit is tested again when the dialog is requested, so the dialog does not open
            // while the list holds categoryMax kinds.
            final int max = getResources().getInteger(R.integer.categoryMax);
            if (kindAdapter.getCount() < max)
            {
                AlertDialog.Builder addAlert = new AlertDialog.Builder(this);
                View dialogAdd = View.inflate(this, R.layout.dialog_edit, null);
                final EditText editTextInput = dialogAdd.findViewById(R.id.input);
                editTextInput.setText("");
                String alias = getResources().getString(R.string.alias);
                editTextInput.setHint(alias);

                addAlert.setView(dialogAdd);
                addAlert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });
                addAlert.setPositiveButton(R.string.add, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String put = editTextInput.getText().toString();
                        // The typed text is passed on as it is, and the list reloads only when
                        // insertKind returns true.
                        if (NotepadDatabase.insertKind(db.writableDb(),  put))
                        {
                            refreshList();
                        }
                    }
                });
                AlertDialog dialog = addAlert.show();
                Window window = dialog.getWindow();
                if (window != null)
                {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        }
    }

    private void refreshList()
    {
        // On Lollipop and later, one call loads the kinds with their counts. Earlier versions load
        // the kinds and then fill in the counts with separate queries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            kindAdapter.kinds = NotepadDatabase.loadKindsWithCounts(db.writableDb());
            kindAdapter.notifyDataSetChanged();
        }
        else
        {
            kindAdapter.kinds = NotepadDatabase.loadKinds(db.writableDb());
            // The count for kind -1 is the same for every row, so it is queried once and copied
            // into each kind's starCount.
            long starCount = NotepadDatabase.countNotesByKind(db.writableDb(), -1);
            // Row 0 gets the total note count, and each other row gets countNotesByKind with its
            // list index.
            for (int i = 0; i < kindAdapter.getCount(); i++)
            {
                if (i == 0) kindAdapter.getKind(i).noteCount = NotepadDatabase.countNotes(db.writableDb());
                else kindAdapter.getKind(i).noteCount = NotepadDatabase.countNotesByKind(db.writableDb(), i);
                kindAdapter.getKind(i).starCount = starCount;
            }
            kindAdapter.notifyDataSetChanged();
        }

        int max = getResources().getInteger(R.integer.categoryMax);
        if (textInfo != null)
        {
            // This shows used slots against the limit: for example, 4 kinds with a categoryMax of
            // 10 gives 4/10.
            textInfo.setText(kindAdapter.getCount() + "/" + max);
        }
        if (imageViewAdd != null)
        {
            // The tint uses the count that was just loaded, so the button switches to colorDisable
            // once the limit is reached.
            NoteUtils.setTintedImage(this, imageViewAdd, R.drawable.ic_action_new, getAddButtonColor());
        }
    }

    private void pickRestoreFile()
    {
        // KitKat and later use the system picker for any openable file. Request code 1 sends the
        // chosen URI to importFile through onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            try
            {
                startActivityForResult(intent, 1);
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            File file;
            // Earlier versions use a fixed file named DATABASE_NAME at the root of external
            // storage.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + NotepadDatabase.DATABASE_NAME;
            file = new File(filePath);
            // A missing file shows fileNotFound, and a file that exists but cannot be read shows
            // accessDenied. Only an existing, readable file is imported.
            if (!file.exists() || file.canRead())
            {
                if (file.exists())
                {
                    Uri uri = Uri.fromFile(new File(filePath));
                    KindActivity.this.importFile(uri);
                }
                else NoteUtils.showToast(getBaseContext(), R.string.fileNotFound);
            }
            else NoteUtils.showToast(getBaseContext(), R.string.accessDenied);
        }
    }

    private void pickBackupFile()
    {
        // Request code 2 opens the system create-document screen with DATABASE_NAME as the
        // suggested title, and onActivityResult passes the chosen URI to exportFile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, NotepadDatabase.DATABASE_NAME);
            try
            {
                startActivityForResult(intent, 2);
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            File file;
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + NotepadDatabase.DATABASE_NAME;
            file = new File(filePath);
            // An existing writable file is overwritten and a missing file is created first. An
            // existing file that cannot be written shows accessDenied.
            if (!file.exists() || file.canWrite())
            {
                if (file.exists())
                {
                    Uri uri = Uri.fromFile(new File(filePath));
                    KindActivity.this.exportFile(uri);
                }
                else
                {
                    try
                    {
                        boolean created = file.createNewFile();
                        // When createNewFile returns false, nothing is exported and no message is
                        // shown.
                        if (created)
                        {
                            Uri uri = Uri.fromFile(new File(filePath));
                            KindActivity.this.exportFile(uri);
                        }
                    }
                    catch (IOException e)
                    {
                        NoteUtils.showToast(getBaseContext(), R.string.createFileFail);
                    }
                }
            }
            else NoteUtils.showToast(getBaseContext(), R.string.accessDenied);
        }
    }

    private int getAddButtonColor()
    {
        // refreshList passes this colour resource to tint the add button.
        return this.canAddKind() ? R.color.colorEnable : R.color.colorDisable;
    }

    private boolean canAddKind()
    {
        final int max = getResources().getInteger(R.integer.categoryMax);
        return (kindAdapter.getCount() < max);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled picker does nothing. Request 1 comes from pickRestoreFile and request 2 from
        // pickBackupFile, and any other result code is ignored.
        if (resultCode != RESULT_CANCELED)
        {
            if ((requestCode == 1) && (resultCode == RESULT_OK))
            {
                if (resultData != null)
                {
                    Uri resultUri = null;
                    try
                    {
                        resultUri = resultData.getData();
                    }
                    catch (NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                    if (resultUri != null)
                    {
                        KindActivity.this.importFile(resultUri);
                    }
                    else NoteUtils.showToast(getBaseContext(), R.string.failed);
                }
                else NoteUtils.showToast(getBaseContext(), R.string.failed);
            }
            else if ((requestCode == 2) && (resultCode == RESULT_OK))
            {
                if (resultData != null)
                {
                    Uri resultUri = null;
                    try
                    {
                        resultUri = resultData.getData();
                    }
                    catch (NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                    if (resultUri != null)
                    {
                        KindActivity.this.exportFile(resultUri);
                    }
                    else NoteUtils.showToast(getBaseContext(), R.string.failed);
                }
                else NoteUtils.showToast(getBaseContext(), R.string.failed);
            }
        }
    }

    /**
     * The View parameter fits the signature Android requires of an XML onClick handler. At the
     * limit, a tap does nothing.
     */
    public void onAddKind(View view)
    {
        if (this.canAddKind())
        {
            showAddDialog();
        }
        // else .. do nothing.
    }

    @Override
    public void onBackPressed()
    {
        // The result is set before super finishes the activity, and the empty Intent carries no
        // data.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kind);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar act = getSupportActionBar();
        if (act != null)
        {
            act.setHomeAsUpIndicator(R.drawable.ic_action_back);
            act.setDisplayHomeAsUpEnabled(true);
            act.setDisplayShowTitleEnabled(false);
        }

        // The database, views and adapter are set up here, before onCreateOptionsMenu triggers the
        // first refreshList.
        db = new NotepadDatabase(KindActivity.this);
        textInfo = findViewById(R.id.info);
        imageViewAdd = findViewById(R.id.add);

        TextView textVersion = findViewById(R.id.version);
        if (textVersion != null)
        {
            String sVersion = "";
            sVersion = sVersion + "v1.181" + " (";
            sVersion = sVersion + "OS v" + Build.VERSION.RELEASE + ", ";
            sVersion = sVersion + "DB v" + NotepadDatabase.getSqliteVersion() + ")";
            textVersion.setText(sVersion);
        }

        ListView listView = findViewById(R.id.listView);
        if (listView != null)
        {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
                {
                    showEditDialog(position);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id)
                {
                    // Returning true consumes the long press, so no item click follows it.
                    showItemOptions(position);
                    return true;
                }
            });
            kindAdapter = new KindAdapter(this);
            listView.setAdapter(kindAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_kind, menu);
        // The list is first filled here, once the options menu exists, rather than in onCreate.
        refreshList();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.action_backup:
                showBackupDialog();
                break;
            case R.id.action_option:
                showOptionsDialog();
                break;
            case android.R.id.home:
                // The toolbar's home arrow goes through onBackPressed, so it returns the same
                // RESULT_OK as the back key.
                onBackPressed();
                break;
            default:
                // Items not handled here go to the superclass, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
