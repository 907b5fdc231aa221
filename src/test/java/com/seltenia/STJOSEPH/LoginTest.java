package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

    @Test
    public void goodCredentialsOpenDashboardWithStoredDetails() {
        Dashboard d = signIn();
        SharedPreferences sh = RuntimeEnvironment.getApplication()
                .getSharedPreferences("onmouseclick_UserInfo_app", Context.MODE_PRIVATE);
        assertEquals("101", sh.getString("UserID", ""));
        assertEquals("slide_campus_front.jpg;slide_annual_day.jpg;", sh.getString("SlideImages", ""));
        assertEquals("Aarav Mehta", text(d.findViewById(R.id.nav_view), R.id.txtStudent));
    }
}
