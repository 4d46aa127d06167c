/*
 * Supplies a ViewPager with fragments and tab titles, kept in two parallel lists that addFragment
 * fills in call order. FragmentPagerAdapter asks for each page, the page count and each tab label
 * by position, and every answer comes from those lists.
 */
package com.ralnerio.hub.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager of fragments with tab titles, in the order they are added.
 */
public class AdapterViewPager extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragmentList = new ArrayList<>();
    private ArrayList<String> titleList = new ArrayList<>();

    public AdapterViewPager(FragmentManager fragmentManager) {
        // With this behaviour only the page on screen reaches the resumed state, and neighbouring
        // pages stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Both lists grow together, so getItem and getPageTitle stay paired by index.
     */
    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
