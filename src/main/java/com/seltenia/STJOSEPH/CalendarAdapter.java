/*
 * Lays out one month as a grid of day cells and marks each day with the attendance rows loaded for
 * it. The Calendar passed in is kept by reference and set to day 1. When the owning screen moves
 * that same object to another month, refreshDays rebuilds the cell texts from it. setItems then
 * swaps in the rows, and getView matches them to cells by day text. A marked cell shows a label in
 * the row's colours and, when the row has details, opens a message dialog on tap.
 */
package com.seltenia.STJOSEPH;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {

    private Calendar month;
    /**
     * One text per grid cell: empty strings pad the week before day 1, then "1" up to the month's
     * last day, with no zero padding; getCount and getView read it directly.
     */
    public String[] days;
    private Context mContext;
    private Calendar selectedDate;
    /**
     * Rows whose first cell holds a day number, second the label and colours, third the details;
     * starts empty so getView can run before any data arrives.
     */
    private ArrayList<Model> items;
    /**
     * Offset used by refreshDays; at 0, a month starting on Sunday (DAY_OF_WEEK 1) gets no padding
     * cells.
     */
    static final int FIRST_DAY_OF_WEEK = 0;

    public CalendarAdapter(Context context, Calendar monthCalendar) {
        this.month = monthCalendar;
        // Cloned before the next line moves month to day 1, so the clone keeps the day it was
        // given.
        selectedDate = (Calendar) monthCalendar.clone();
        mContext = context;
        // Setting day 1 makes DAY_OF_WEEK in refreshDays the weekday of the first of the month,
        // and lets callers change only MONTH without rolling past a short month.
        this.month.set(Calendar.DAY_OF_MONTH, 1);
        this.items = new ArrayList<>();
        this.refreshDays();
    }

    /**
     * Stores the list reference, not a copy; the caller must call notifyDataSetChanged for the
     * grid to redraw.
     */
    public void setItems(ArrayList<Model> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return days.length;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView dayView;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.calendar_item, null);
        }
        dayView = (TextView) convertView.findViewById(R.id.date);
        final TextView tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
        // Recycled cells keep the previous day's label, colours and click listener, so every bind
        // resets them first.
        tvMessage.setText("");
        tvMessage.setBackgroundColor(Color.TRANSPARENT);
        tvMessage.setTextColor(Color.BLACK);
        tvMessage.setOnClickListener(null);
        tvMessage.setClickable(false);

        // Padding cells before day 1 stay blank and inert.
        if (days[position].equals("")) {
            dayView.setClickable(false);
            dayView.setFocusable(false);
            tvMessage.setClickable(false);
            tvMessage.setFocusable(false);
        } else {
            String details = "";
            for (int i = 0; i < items.size(); i++) {
                // Matching is exact text: a row dated "5" marks the fifth, while "05" matches
                // nothing. When several rows share a day, the last one's label and colours win,
                // but all their details accumulate.
                if (items.get(i).getCell1().equals(days[position])) {
                    // label, background colour and text colour
                    String clr = items.get(i).getCell2() + "\u0152\u0152";
                    String[] arrClr = clr.split("\u0152");
                    tvMessage.setClickable(true);
                    if (arrClr.length > 2) {
                        tvMessage.setBackgroundColor(Color.parseColor(arrClr[1]));
                        tvMessage.setTextColor(Color.parseColor(arrClr[2]));
                    }
                    if (arrClr.length > 0) {
                        tvMessage.setText(arrClr[0]);
                    }

                    // Each matching row adds a newline plus its details, with every "~" turned
                    // into a line break.
                    details = details + "\n" + items.get(i).getCell3().toString().replace("~", System.getProperty("line.separator"));
                }
            }
            // A newline alone per row means no details: one or two rows with empty details give
            // length 1 or 2, so no dialog is built and no click listener is set.
            if (details.length() > 2) {
                LayoutInflater factory = LayoutInflater.from(mContext);
                final View DialogView = factory.inflate(R.layout.search_by_name, null);
                TextInputLayout ltUser = (TextInputLayout) DialogView.findViewById(R.id.usernameWrapper);
                TextView tvMsg = (TextView) DialogView.findViewById(R.id.tvMessage);
                ltUser.setVisibility(View.GONE);
                tvMsg.setText(details);
                tvMsg.setVisibility(View.VISIBLE);
                // Built on every bind, but shown only when the label is tapped.
                final AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setView(DialogView)
                        .setTitle("Message")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
                tvMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.show();
                    }
                });
            }
        }
        dayView.setText(days[position]);
        String date = days[position];
        if (date.length() == 1) {
            date = "0" + date;
        }
        String monthStr = "" + (month.get(Calendar.MONTH) + 1);
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        return convertView;
    }

    /**
     * Rebuilds days from the shared month, which must already be on day 1. Example with a 30-day
     * month starting Wednesday (DAY_OF_WEEK 4): the array gets 30 + 4 - 1 = 33 cells. The first
     * loop blanks indices 0 to 3. The fill starts at j - 1 = 3 and overwrites index 3 with "1",
     * leaving three blanks and "30" at index 32.
     */
    public void refreshDays() {

        int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);


        int firstDay = month.get(Calendar.DAY_OF_WEEK);

        // A Sunday start gets exactly lastDay cells and, through j = 1, a fill that begins at
        // index 0.
        if (firstDay == 1) {
            days = new String[lastDay + (FIRST_DAY_OF_WEEK * 6)];
        } else {
            days = new String[lastDay + firstDay - (FIRST_DAY_OF_WEEK + 1)];
        }

        int j = FIRST_DAY_OF_WEEK;

        if (firstDay > 1) {
            for (j = 0; j < firstDay - FIRST_DAY_OF_WEEK; j++) {
                days[j] = "";
            }
        } else {
            j = 1;
        }
        int dayNumber = 1;
        for (int i = j - 1; i < days.length; i++) {
            days[i] = dayNumber + "";
            dayNumber++;

        }
    }

}
