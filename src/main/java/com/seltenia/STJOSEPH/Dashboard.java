/*
 * Home screen that reads the signed-in student's saved details from the
 * "onmouseclick_UserInfo_app" preferences and shows them as a slide show of images, the school's
 * about text, and a drawer header with class, roll number, name and photo. The slide names come
 * from the "SlideImages" preference split on ";". That one array sets the pager's page count, the
 * row of indicator dots, and the point where a four-second timer wraps back to the first slide.
 * Page changes, whether from the timer or a swipe, update the dots and the shared currentPage.
 * Drawer items each open another screen.
 */
package com.seltenia.STJOSEPH;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Dashboard extends Common implements NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener {

ViewPager mViewPager;
ImageAdapter mCustomPagerAdapter;
String[] mResource;
private ImageView[] dots;
private int dotsCount;
private LinearLayout pager_indicator;
/**
 * Index of the slide the timer shows next; it is static, so it is shared by every instance of this
 * screen.
 */
private static int currentPage;
public ImageView img;
public String ImageName = "";
public TextView ClassName;
public TextView StudentName;
TextView tvAboutSchool;
Activity currentThis;
Timer swipeTimer;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dashboard);
    sh = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
    context = this;
    String value = sh.getString("SlideImages", "").toString();
    // Each ";"-separated name becomes one slide; with three names, getCount returns 3 and three
    // dots are drawn.
    mResource = value.split(";");
    TextView tvMessage=(TextView)findViewById(R.id.tvMessage);
    tvMessage.setText(Html.fromHtml("<u><b>Message</b></u>"));


    mCustomPagerAdapter = new ImageAdapter(this);
        mViewPager = (ViewPager) findViewById(R.id.pager);
    mViewPager.setAdapter(mCustomPagerAdapter);
    pager_indicator = (LinearLayout) findViewById(R.id.viewPagerCountDots);
    mViewPager.setCurrentItem(0);
    mViewPager.setOnPageChangeListener(this);
    // Builds the dots only after the adapter is set, since the dot count is read from the adapter.
    setUiPageViewController();
    // The Handler is created here on the main thread, so posting to it moves each timer tick from
    // the Timer's background thread onto the UI thread, where the pager may be changed.
    final Handler handler = new Handler();
    final Runnable Update = new Runnable() {
        @Override
        public void run() {
            // Wraps to the first slide: with 3 slides, showing index 2 sets currentPage to 3, so
            // the next run resets it to 0.
            if (currentPage == mResource.length) {
                currentPage = 0;
            }
            // Post-increment passes the current index and then moves on; onPageSelected then sets
            // the same value again from the page actually shown.
            mViewPager.setCurrentItem(currentPage++, true);
        }
    };

    swipeTimer = new Timer();
    // First tick after 4000 ms, then every 4000 ms until onDestroy cancels the timer.
    swipeTimer.schedule(new TimerTask() {
        @Override
        public void run() {
            handler.post(Update);
        }
    }, 4000, 4000);


    tvAboutSchool = (TextView) findViewById(R.id.tvAboutSchool);
    // Literal backslash-r sequences become newlines, literal backslash-n sequences are dropped,
    // and any leftover backslashes are removed. The order matters, since stripping backslashes
    // first would leave stray r and n letters. The result is then rendered as HTML.
    tvAboutSchool.setText(Html.fromHtml(sh.getString("AboutSchool", "").replaceAll("\\\\r", "\n").replaceAll("\\\\n", "").replaceAll("\\\\", "")));

    currentThis = this;
    IsConnected();


    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    // The toggle ties the toolbar's home button to opening and closing the drawer; syncState sets
    // its icon to match the drawer's current state.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.setDrawerListener(toggle);
    toggle.syncState();

    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);
    View header = navigationView.getHeaderView(0);
    ClassName = (TextView) header.findViewById(R.id.txtClassName);
    StudentName = (TextView) header.findViewById(R.id.txtStudent);
    // Missing preference values show as empty text rather than failing.
    ClassName.setText("Class : " + sh.getString("ClassName", "") + ",  Roll No.: " + sh.getString("RollNo", ""));
    StudentName.setText(sh.getString("StudentName", ""));
    img = (ImageView) header.findViewById(R.id.imgProfilePic);
    ImageName = sh.getString("ImageURL", "");
    ImageLoad imgload = new ImageLoad(Common.DIR_NAME, ImageName, img, context);
    imgload.execute("");

}

/**
 * Maps each drawer item id to the screen it opens, and an id not listed opens nothing. In every
 * case the drawer is closed and true is returned, so the item is shown as selected.
 */
@Override
public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    if (id == R.id.nav_SchoolCalendar) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.SchoolCalendar_CalView.class));
    } else if (id == R.id.nav_NoticeBoard) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.NoticeBoard.class));
    } else if (id == R.id.nav_Attendance) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.CalendarView.class));
    } else if (id == R.id.nav_Homework) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.HomeWork.class));
    } else if (id == R.id.nav_Examination) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.Examination.class));
    } else if (id == R.id.nav_FeeHistory) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.FeeHistory.class));
    } else if (id == R.id.nav_IssuedBook) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.IssuedBook.class));
    } else if (id == R.id.nav_CheckBookAvailability) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.CheckBookAvailability.class));
    } else if (id == R.id.nav_OnmouseclickTutorial) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.OnmouseclickTutorial.class));
    } else if (id == R.id.nav_SchoolTutorial) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.TutorialBySchool.class));
    } else if (id == R.id.nav_Leave) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.Leave.class));
    } else if (id == R.id.nav_Classwork) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.class_work.class));
    }else if (id == R.id.nav_Sms) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.SMSCenter.class));
    }else if (id == R.id.nav_AddFeedback) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.AddFeedBack.class));
    }else if (id == R.id.nav_PhotoGallery) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.PhotoGallery.class));
    }else if (id == R.id.nav_FeeBalance) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.FeeDueList.class));
    }
    else if (id == R.id.nav_Liveclass) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.LiveClass.class));
    }

    else if (id == R.id.nav_TimeTable) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.TimeTable_Download.class));
    }
    else if (id == R.id.nav_OnineExam) {
        startActivity(new Intent(Dashboard.this, com.seltenia.STJOSEPH.ExamList.class));
    }

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
}

/**
 * Pager adapter over mResource. Each page inflates pager_item, starts ImageLoad for that slide's
 * name into the page's image view, and is added to the container; destroyItem removes pages as the
 * pager drops them.
 */
class ImageAdapter extends PagerAdapter {
    Context mContext;
    LayoutInflater mLayoutInflater;

    public ImageAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mResource.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Relies on pager_item's root view being a LinearLayout, since that view is the object
        // instantiateItem returns; destroyItem makes the same cast.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.pager_item, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        ImageLoad imgload = new ImageLoad(Common.DIR_NAME, mResource[position], imageView, mContext);
        imgload.execute("");
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
@Override
public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

}
@Override
public void onPageSelected(int position) {
    // Resets every dot, then marks the selected one; dots has one entry per page, so position is
    // in range.
    for (int i = 0; i < dotsCount; i++) {
        dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
    }
    dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
    // Records the position after the shown one, which the auto-advance shows on its next run.
    currentPage = position + 1;
}

@Override
public void onPageScrollStateChanged(int state) {
}

private void setUiPageViewController() {

    // The dot count is fixed here from the adapter, and mResource is not reassigned later in this
    // class, so dots and pages stay in step.
    dotsCount = mCustomPagerAdapter.getCount();
    dots = new ImageView[dotsCount];

    for (int i = 0; i < dotsCount; i++) {
        dots[i] = new ImageView(this);
        dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Spaces the dots 4 pixels apart on each side.
        params.setMargins(4, 0, 4, 0);

        pager_indicator.addView(dots[i], params);
    }

    // Marks the first dot to match setCurrentItem(0); this needs at least one slide so that
    // dots[0] exists.
    dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
}
@Override
protected void onDestroy() {
    // The timer's thread would otherwise keep running, holding this screen and moving currentPage.
    swipeTimer.cancel();
    super.onDestroy();
}
/**
 * Back only closes an open drawer; super.onBackPressed is not called, so with the drawer closed
 * nothing happens.
 */
@Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }
}
