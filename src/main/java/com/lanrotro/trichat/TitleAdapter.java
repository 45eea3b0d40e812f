/*
 * Pager adapter with three pages. Each page is a new SearchFragment that receives its index as the
 * "page_position" argument. instantiateItem records whatever fragment the pager attaches, so
 * getFragment can hand it back later. getFragment returns null for a position that has not been
 * instantiated yet.
 */
package com.lanrotro.trichat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

public class TitleAdapter extends FragmentPagerAdapter {

    /**
     * Calling getCount during field setup works because it returns a constant, so the array has 3
     * slots.
     */
    private Fragment[] frags = new Fragment[getCount()];

    public TitleAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt("page_position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    public SearchFragment getFragment(int position) {
        return (SearchFragment) frags[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d("DEBUG", "instantiateItem");
        // The base class may return a fragment the FragmentManager already holds instead of
        // calling getItem, which is why the result is cached here rather than in getItem.
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        frags[position] = createdFragment;
        return createdFragment;
    }


}
