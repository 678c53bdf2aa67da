/*
 * Backs a list view of Kind rows held in the package-visible kinds list, which callers fill and
 * the adapter only reads. getView reuses a recycled row view when one is given, colours the first
 * row apart from the rest, and shows each kind's alias and its counts.
 */
package moris.notepad;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class KindAdapter extends BaseAdapter {
    private Context context;
    /**
     * Filled directly by callers; after changing it, the list view only redraws once the adapter
     * is told its data changed.
     */
    ArrayList<Kind> kinds;

    KindAdapter(Context context) {
        this.context = context;
        kinds = new ArrayList<>();
    }

    public Kind getKind(int position) {
        return kinds.get(position);
    }

    public int getCount() {
        return kinds.size();
    }

    public Object getItem(int position) {
        return getKind(position);
    }

    /**
     * The row position doubles as the id, so ids are not stable across reordering of kinds.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;

        Kind kind = getKind(position);

        if (view==null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_kind_item, viewGroup, false);
        }

        // Both branches set the colour because a recycled view may come from the other kind of row
        // and would keep its old background.
        if (position==0) view.setBackgroundColor(ContextCompat.getColor(context, R.color.noticeBody));
        else view.setBackgroundColor(ContextCompat.getColor(context, R.color.normalBody));

        TextView view1 = view.findViewById(R.id.text);
        if (view1!=null) view1.setText(kind.alias);

        view1 = view.findViewById(R.id.info);

        if (view1!=null) {
            String number = "";
            // Row 0 shows only noteCount. Other rows prefix a positive starCount, so 2 and 5
            // give "2+5".
            if (position>0 && kind.starCount>0) number = kind.starCount +"+";
            number += kind.noteCount;
            view1.setText(number);
        }

        return view;
    }
}
