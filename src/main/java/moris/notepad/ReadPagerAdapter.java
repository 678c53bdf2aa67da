package moris.notepad;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages are backed by the caller's list. instantiateItem writes the live fragment back into that
 * same list.
 */
class ReadPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<NoteReadFragment> fragments;

    ReadPagerAdapter(FragmentManager fm, ArrayList<NoteReadFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    /** 각 페이지별 구분을 위한 일련번호 전달. POSITION_NONE을 리턴하기만 하면 된다(-2) */
    @Override
    public int getItemPosition(Object object) {
        // Every object gets the same answer, so no page keeps a fixed position across data
        // changes.
        return (POSITION_NONE);
    }

    /** Returns the fragment to display for a particular page */
    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    /** 프래그먼트를 생성하고 그 ArrayList에 해당되는 슬롯에 넣기 */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The instance returned may differ from the one stored in the list. Writing it back keeps
        // getFragment pointing at the fragment actually displayed.
        Object obj = super.instantiateItem(container, position);
        NoteReadFragment fragment = (NoteReadFragment) obj;
        // position must already be a valid index, because set never grows the list. Every item
        // must be a NoteReadFragment for the cast above.
        fragments.set(position, fragment);
        return obj;
    }

    /** # of pages */
    @Override
    public int getCount() {
        return (fragments.size());
    }

    public NoteReadFragment getFragment(int index) {
        return (fragments.get(index));
    }
}
