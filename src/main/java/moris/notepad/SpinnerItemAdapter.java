/*
 * Supplies spinner rows for a list of Kind entries: the closed spinner shows an entry's alias and
 * counts in white, while each dropdown row adds padding, alternating background shades and a
 * highlight color for entries whose selected flag is set. Both views reuse a recycled row when one
 * is given and format the counts as "(N)" or "(S+N)".
 */
package moris.notepad;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class SpinnerItemAdapter extends ArrayAdapter<Kind> {

    /**
     * Resource id 0 is passed because both view methods inflate layout_spin_item themselves
     * instead of relying on ArrayAdapter's own inflation.
     */
    SpinnerItemAdapter(Context context, ArrayList<Kind> kinds) {
        super(context, 0, kinds);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Kind kind = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_spin_item, parent, false);
        }
        // Padding is set on every call, since a recycled row may come from elsewhere; setPadding
        // takes raw pixels.
        convertView.setPadding(LEFT_PADDING, TOP_PADDING, RIGHT_PADDING, BOTTOM_PADDING);
        // Odd positions get the second controller color, so rows 0, 2, 4 share one shade and rows
        // 1, 3 the other.
        if (position % 2 == 1) convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorController2));
        else convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorController));
        TextView tv1 = convertView.findViewById(R.id.text);
        if (tv1 != null && kind != null) {
            tv1.setText(kind.alias);
            if (kind.selected) tv1.setTextColor(ContextCompat.getColor(getContext(), R.color.colorEnable));
            else tv1.setTextColor(ContextCompat.getColor(getContext(), R.color.colorActionText));
        }
        TextView tv2 = convertView.findViewById(R.id.notes);
        if (tv2 != null && kind != null) {
            String strCount = "(";
            // Position 0 never shows a star count; with starCount 3 and noteCount 10, position 2
            // shows "(3+10)" but position 0 shows "(10)".
            if (position > 0 && kind.starCount > 0) {
                strCount = strCount + String.valueOf(kind.starCount) + "+";
            }
            tv2.setText(strCount + String.valueOf(kind.noteCount) + ")");
            tv2.setTextColor(ContextCompat.getColor(getContext(), R.color.colorActionText));
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Kind kind = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_spin_item, parent, false);
        }
        TextView tv1 = convertView.findViewById(R.id.text);
        if (tv1 != null && kind != null) {
            tv1.setTextColor(Color.WHITE);
            tv1.setText(kind.alias);
        }
        TextView tv2 = convertView.findViewById(R.id.notes);
        if (tv2 != null && kind != null) {
            String strCount = "(";
            tv2.setTextColor(Color.WHITE);
            if (position > 0 && kind.starCount > 0) {
                strCount = strCount + String.valueOf(kind.starCount) + "+";
            }
            tv2.setText(strCount + String.valueOf(kind.noteCount) + ")");
        }
        return convertView;
    }

    /**
     * Pixel padding for all four sides of each dropdown row.
     */
    private static final int LEFT_PADDING = 24;
    private static final int TOP_PADDING = 24;
    private static final int RIGHT_PADDING = 24;
    private static final int BOTTOM_PADDING = 24;
}
