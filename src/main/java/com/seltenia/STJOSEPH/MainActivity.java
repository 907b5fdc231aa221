/*
 * Start screen that lets the user pick student or staff login and remembers the choice in the
 * onmouseclick_userType preferences. A stored choice of Student sends the user straight to Login
 * at launch, while a stored Staff choice leads nowhere automatically. Login's back key clears this
 * file, so the shortcut lasts only until the user backs out of Login.
 */
package com.seltenia.STJOSEPH;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class MainActivity extends Common {

    SharedPreferences shared;

    ImageButton btnStudnet, btnStaff;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);


        shared = getSharedPreferences("onmouseclick_userType", MODE_PRIVATE); /*Assign Object*/

        // The buttons are still set up after Login starts, so they work when the user comes back
        // to this screen.
        if (shared.getString("UserType", "").equals("Student")) {
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("UserType", "Student");
            editor.commit();

            Intent i = new Intent(getApplicationContext(), Login.class);

            startActivity(i);


        }

        btnStudnet = (ImageButton) findViewById(R.id.btnStudent);
        btnStudnet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = shared.edit();
                editor.putString("UserType", "Student");
                editor.commit();

                Intent i = new Intent(getApplicationContext(), Login.class);

                startActivity(i);
            }
        });

        btnStaff = (ImageButton) findViewById(R.id.btnStaff);
        btnStaff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = shared.edit();
                editor.putString("UserType", "Staff");
                editor.commit();

                // Staff go to a separate login activity, and nothing on this screen forwards them
                // there at launch.
                Intent i = new Intent(getApplicationContext(), StaffLogin.class);

                startActivity(i);
            }
        });
    }
}
