/*
 * Lets the user pick a date by vertical swipes across three screen columns: the left changes the
 * year, the middle the month and the right the day. Each swipe edits one Calendar, keeps the date
 * valid, updates three TextSwitchers and speaks the changed field. The Calendar starts at
 * defaultValue in onCreate, where the full date is spoken once; a single tap speaks it again, and
 * getDate reads the same Calendar back.
 */
package com.elvator.support.app;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextSwitcher;

import com.elvator.common.SoundEffectType;
import com.elvator.common.Speaker;
import com.elvator.support.R;
import com.elvator.support.text.Formatter;

import java.util.Calendar;
import java.util.Date;

public class DatePickDialog extends FullScreenDialog {
    private final String promptText;
    private final Date defaultValue;
    /**
     * Holds the current selection, including the time of day carried over from defaultValue;
     * before onCreate it holds the time of construction.
     */
    private final Calendar calendar = Calendar.getInstance();
    private TextSwitcher mYearSwitcher;
    private TextSwitcher mMonthSwitcher;
    private TextSwitcher mDaySwitcher;
    /**
     * Screen width in pixels, set in onCreate; its thirds divide the year, month and day columns.
     */
    private int Width = 0;

    public DatePickDialog(Context context, String promptText, Date defaultValue) {
        super(context);
        this.promptText = promptText;
        this.defaultValue = defaultValue;
    }

    public Date getDate() {
        return calendar.getTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date);
        mYearSwitcher = (TextSwitcher) findViewById(R.id.year);
        // The dialog itself supplies the views each switcher animates between.
        mYearSwitcher.setFactory(this);
        mMonthSwitcher = (TextSwitcher) findViewById(R.id.month);
        mMonthSwitcher.setFactory(this);
        mDaySwitcher = (TextSwitcher) findViewById(R.id.day);
        mDaySwitcher.setFactory(this);
        // Must precede refreshDate(true) so the first display and speech show defaultValue.
        calendar.setTime(defaultValue);
        refreshDate(true);
        compatIceCream(R.id.RelativeLayout);
        Width = this.getContext().getResources().getDisplayMetrics().widthPixels;

    }

    @Override
    public void onScrollDown(int scrollPoint) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (scrollPoint <= Width / 3) {
            // The year floor is 1900; at 1900 it stays and is still announced.
            year = year <= 1900 ? 1900 : (year - 1);
            Speaker.getInstance().playEffect(SoundEffectType.EFFECT_TYPE_LINE_SWITCH);
            Speaker.getInstance().speak(year + "年");
        } else if (scrollPoint > Width / 3 && scrollPoint <= Width * 2 / 3) {
            // The month wraps from January to December without changing the year.
            if (month == Calendar.JANUARY) {
                month = Calendar.DECEMBER;
            } else {
                month--;
            }
            Speaker.getInstance().playEffect(SoundEffectType.EFFECT_TYPE_LINE_SWITCH);
            Speaker.getInstance().speak((month + 1) + "月");
        } else if (scrollPoint > Width * 2 / 3) {
            // Day 1 wraps to the last day of the current month, e.g. 1 Feb 2024 becomes 29 Feb.
            if (day == 1) {
                day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            } else {
                day--;
            }
            Speaker.getInstance().playEffect(SoundEffectType.EFFECT_TYPE_LINE_SWITCH);
            Speaker.getInstance().speak(day + "日");
        }
        // The day is reset to 1 before setting year and month so the lenient Calendar cannot roll
        // over; 31 Jan moved straight to February would otherwise land in early March.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        // Clamps the day to the new month's length, e.g. 31 Mar 2024 scrolled back to February
        // becomes 29 Feb; this adjustment is not spoken.
        day = day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : day;
        calendar.set(Calendar.DAY_OF_MONTH, day);
        refreshDate(false);
    }

    @Override
    public void onScrollUp(int scrollPoint) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        if (scrollPoint <= Width / 3) {
            // The year ceiling is 2050, kept in the same way as the floor.
            year = year >= 2050 ? 2050 : (year + 1);
            Speaker.getInstance().playEffect(SoundEffectType.EFFECT_TYPE_LINE_SWITCH);
            Speaker.getInstance().speak(year + "年");
        } else if (scrollPoint > Width / 3 && scrollPoint <= Width * 2 / 3) {
            if (month == Calendar.DECEMBER) {
                month = Calendar.JANUARY;
            } else {
                month++;
            }
            Speaker.getInstance().playEffect(SoundEffectType.EFFECT_TYPE_LINE_SWITCH);
            Speaker.getInstance().speak((month + 1) + "月");
        } else if (scrollPoint > Width * 2 / 3) {
            // The last day of the month wraps to 1, e.g. 30 Apr becomes 1 Apr.
            if (day == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                day = 1;
            } else {
                day++;
            }
            Speaker.getInstance().playEffect(SoundEffectType.EFFECT_TYPE_LINE_SWITCH);
            Speaker.getInstance().speak(day + "日");
        }
        // Same rollover guard and clamp as in onScrollDown, e.g. 29 Feb 2024 moved to 2025 becomes
        // 28 Feb.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        day = day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : day;
        calendar.set(Calendar.DAY_OF_MONTH, day);
        refreshDate(false);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Speaker.getInstance().speak(Formatter.formatDate(calendar.getTimeInMillis()));
        return false;
    }

    @Override
    public String optCancelText() {
        return "左划取消";
    }

    @Override
    public String optOkText() {
        return "右划确认";
    }

    @Override
    public String optPromptText() {
        // Appends fixed swipe instructions naming the three columns to the caller's prompt.
        return promptText + "上下滑动,左侧选择年份,中间选择月份,右侧选择日期";
    }

    /**
     * The month is shown plus 1 because Calendar.MONTH counts from 0. Only onCreate passes true;
     * the scroll handlers speak just the field they changed.
     */
    public void refreshDate(boolean speak) {
        mYearSwitcher.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        mMonthSwitcher.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
        mDaySwitcher.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        if (speak) {
            Speaker.getInstance().speak(Formatter.formatDate(calendar.getTimeInMillis()));
        }
    }

}
