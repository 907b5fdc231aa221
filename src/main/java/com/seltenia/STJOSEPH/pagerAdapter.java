/*
 * Supplies the fragments for a tabbed pager, creating a new fragment each time one is requested.
 * Positions 0, 1 and 2 map to PersonalInfo, ContactInfo and OtherInfo. The tab count comes from
 * the constructor.
 */
package com.seltenia.STJOSEPH;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class pagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public pagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                PersonalInfo personalInfo = new PersonalInfo();
                return personalInfo;
            case 1:
                ContactInfo contactInfo = new ContactInfo();
                return contactInfo;
            case 2:
                OtherInfo otherInfo = new OtherInfo();
                return otherInfo;

            // Any position past 2 returns null, so the count passed in must not exceed 3.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
