/*
 * Checks that MainActivity sends the Student button to Login and the Staff button to StaffLogin.
 * The Staff choice is saved as UserType in the "onmouseclick_userType" preferences. A stored
 * "Student" type opens Login without any click.
 */
package com.seltenia.STJOSEPH;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestBase {

    @Test
    public void studentOpensLoginAndStaffOpensStaffLogin() {
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.btnStudent);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.btnStaff);
        assertEquals(StaffLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Only the Staff press is checked for the stored UserType value.
        assertEquals("Staff", RuntimeEnvironment.getApplication()
                .getSharedPreferences("onmouseclick_userType", Context.MODE_PRIVATE).getString("UserType", ""));
    }

    @Test
    public void storedStudentTypeGoesStraightToLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("onmouseclick_userType", Context.MODE_PRIVATE)
                .edit().putString("UserType", "Student").commit();
        // With UserType already "Student", the next started activity is Login straight after
        // start.
        MainActivity main = start(MainActivity.class, null);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
