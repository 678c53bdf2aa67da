/*
 * Backs a ListView of the notes in the notes list, building each row from a Note and the current
 * search query. getView colours the row by kind and shows the subject either as a checkbox label
 * or as plain text, depending on the list's choice mode. It also fills one of two date slots
 * according to two stored preferences. Selection lives in each Note's checked flag: setAllChecked
 * writes it, getCheckedIds reads it, and rows show it after notifyDataSetChanged.
 */
package moris.notepad;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;

class NoteAdapter extends BaseAdapter {

    /**
     * The list the adapter displays. After changing it, callers must call notifyDataSetChanged for
     * the rows to follow.
     */
    ArrayList<Note> notes;
    /** 하이라이트 탐색용 */
    String query = "";
    private Context context;

    NoteAdapter(Context context) {
        this.context = context;
        this.notes = new ArrayList<>();
        query = "";
    }

    /** 현재 체크(선택)된 아이템 ID를 찾는다 */
    ArrayList<Long> getCheckedIds() {
        // Collects note ids in list order and returns an empty list when nothing is checked.
        ArrayList<Long> result = new ArrayList<>();
        for (Note note : notes) {
            if (note.checked) {
                result.add(note.id);
            }
        }
        return result;
    }

    /** 표시용 날짜 String 만들기 */
    private String formatDate(long dateSource, boolean bAlternate) {
        // If getISO3Language throws MissingResourceException, both stay "", which sends the format
        // to the final day-month-year branch.
        String country = "";
        String language = "";
        try {
            country = Locale.getDefault().getCountry();
            language = Locale.getDefault().getISO3Language();
        } catch (MissingResourceException ignored) {
        }
        String format = "";
        // Example: with the Korean locale and bAlternate true the pattern is "yy.MM.dd E\na
        // KK:mm", which puts the time on a second line. With bAlternate false the two parts are
        // joined by ", " instead.
        if (language.equals("kor") || language.equals("jpn") || language.equals("hun") ||
            language.equals("lav") || language.equals("swe") || language.equals("mon") ||
            language.equals("dan") || language.equals("lit") || language.equals("ara") ||
            language.equals("nep") || language.equals("chi") || language.equals("zho")) {
            format = "yy.MM.dd E";
            if (bAlternate) {
                // alternate
                format += "\na KK:mm";
            } else {
                // single
                format += ", a KK:mm";
            }
        } else if (language.equals("eng") &&
                   (country.equals("US") || country.equals("CA") || country.equals("PH"))) {
            // English in the US, Canada and the Philippines puts the month before the day.
            format = "E MM.dd.yy";
            if (bAlternate) {
                format += "\nKK:mm a";
            } else {
                format += ", KK:mm a";
            }
        } else {
            format = "E dd.MM.yy";
            if (bAlternate) {
                format += "\nKK:mm a";
            } else {
                format += ", KK:mm a";
            }
        }
        // Formats with the default locale, so day names and the am/pm marker are localized. KK is
        // the 0-11 hour.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormat.format(new Date(dateSource));
    }

    public Note getNote(int index) {
        return (notes.get(index));
    }

    void setAllChecked(boolean bChecked) {
        // An empty list skips notifyDataSetChanged entirely.
        if (getCount() > 0) {
            for (Note note_to_check : notes) {
                note_to_check.checked = bChecked;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int i) {
        return (getNote(i));
    }

    @Override
    public long getItemId(int i) {
        // The item id is the row position, not Note.id. Use getCheckedIds when note ids are
        // needed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // The passed view is reused when given and inflated otherwise. Every field below is set
        // again on each call, so a recycled row keeps nothing from its previous note.
        Note note = getNote(i);
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.layout_list_item, parent, false);
        }
        // 배경 칼라
        if (note.kind < 0) {
            // A negative kind gets the notice background, matching the header colour in
            // NoteReadFragment.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.noticeBody));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.normalBody));
        }
        // 단일 선택 모드에서는 체크박스를 감추고 텍스트를 보여준다
        ListView listView = (ListView) parent;
        // checkbox
        CheckBox objCheckBox = view.findViewById(R.id.check);
        if (objCheckBox != null) {
            objCheckBox.setText(NoteUtils.toHighlightedHtml(note.subject, query));
            // The checkbox is neither clickable nor focusable, so taps reach the list row. Its
            // tick only mirrors note.checked.
            objCheckBox.setClickable(false);
            objCheckBox.setFocusable(false);
            objCheckBox.setChecked(note.checked);
            // In single-choice mode the checkbox is GONE and the plain text is shown. In other
            // modes the text is INVISIBLE, so it still holds its space under the checkbox.
            if (listView != null && listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                objCheckBox.setVisibility(View.GONE);
            } else {
                objCheckBox.setVisibility(View.VISIBLE);
            }
        }
        // text
        TextView objText = view.findViewById(R.id.text);
        if (objText != null) {
            objText.setText(NoteUtils.toHighlightedHtml(note.subject, query));
            if (listView != null && listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                objText.setVisibility(View.VISIBLE);
            } else {
                objText.setVisibility(View.INVISIBLE);
            }
        }
        // date
        TextView objDate = view.findViewById(R.id.date);
        TextView objDate_alt = view.findViewById(R.id.date2);
        if (objDate != null && objDate_alt != null) {
            // date_view 0 puts a two-line date in the wide date slot. Any other value shrinks that
            // slot to 12 dp and puts a one-line date in date2. date_type 0 shows created, 1 shows
            // modified, and any other value shows no date.
            int date_view = NotepadDatabase.readPrefInt(context, NotepadDatabase.KEY_DATE_VIEW);
            int date_type = NotepadDatabase.readPrefInt(context, NotepadDatabase.KEY_DATE_TYPE);
            ViewGroup.LayoutParams lp = objDate.getLayoutParams();
            if (date_view == 0) {
                // alternate mode
                if (date_type == 0) {
                    // show created date
                    objDate.setText(formatDate(note.created, true));
                    // Example: with date_view 0 and date_type 1, date shows the modified time on
                    // two lines and is widened to 124 dp, while date2 is cleared.
                    lp.width = NoteUtils.dpToPx(context, 124);
                } else if (date_type == 1) {
                    // show modified date
                    objDate.setText(formatDate(note.modified, true));
                    lp.width = NoteUtils.dpToPx(context, 124);
                } else {
                    objDate.setText("");
                    lp.width = NoteUtils.dpToPx(context, 12);
                }
                objDate.setLayoutParams(lp);
                objDate_alt.setText("");
            } else {
                // single mode
                objDate.setText("");
                lp.width = NoteUtils.dpToPx(context, 12);
                objDate.setLayoutParams(lp);
                if (date_type == 0) {
                    // show created date
                    objDate_alt.setText(formatDate(note.created, false));
                } else if (date_type == 1) {
                    // show modified date
                    objDate_alt.setText(formatDate(note.modified, false));
                } else {
                    objDate_alt.setText("");
                }
            }
        }
        // info
        TextView objInfo = view.findViewById(R.id.info);
        if (objInfo != null) {
            // info is not parceled, so this shows whatever the caller set on this Note instance.
            objInfo.setText(note.info);
        }
        return view;
    }
}
