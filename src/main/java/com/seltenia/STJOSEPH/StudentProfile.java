/*
 * Shows the signed-in student's name, class, roll number and mobile number from saved preferences,
 * above three tabs of detail pages.
 */
package com.seltenia.STJOSEPH;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

public class StudentProfile extends Common {

    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_profile);

        // This is the same preferences file that the sign-in flow fills, and any missing key shows
        // as empty text.
        sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);

        ((TextView) findViewById(R.id.tvStudentName)).setText(sh.getString("StudentName", ""));
        ((TextView) findViewById(R.id.tvClassName)).setText(sh.getString("ClassName", ""));
        ((TextView) findViewById(R.id.tvRollNo)).setText(sh.getString("RollNo", ""));
        ((TextView) findViewById(R.id.tvMobileNo)).setText(sh.getString("MobileNo", ""));

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The count of 3 must match the three tab names set below.
        viewPager.setAdapter(new pagerAdapter(getSupportFragmentManager(), 3));
        // setupWithViewPager builds the tabs from the adapter, so the tab texts are set
        // afterwards. getTabAt returns null for an index past the adapter's count.
        tabLayout.setupWithViewPager(viewPager);

        String[] tabNames = {"Personal", "Contact", "Other"};
        for (int i = 0; i < tabNames.length; i++) {
            tabLayout.getTabAt(i).setText(tabNames[i]);
        }
    }
}
