/*
 * Schedules a one-off reminder alarm. The user picks a channel from a copy of Main.mediaList, a
 * date, a time and a title, and the add button sets an AlarmManager alarm that starts
 * ReminderService with those values as extras. The chosen moment is kept in reminderTimeMillis as
 * local midnight of selectedDate plus the time of day, and the date and time pickers each update
 * only their own part of it. pickerCalendar only seeds the pickers and is reset to one minute from
 * now each time a picker opens.
 */
package com.calraren.android.activity;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.calraren.android.R;
import com.calraren.android.service.ReminderService;

import app.list.adapter.MediaItem;
import app.list.adapter.MediaSpinnerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Reminder extends AppCompatActivity {
    /**
     * These stay empty when the channel list is empty, and are then sent as they are.
     */
    private String channelId = "";
    private String channelTitle = "";
    private Calendar pickerCalendar, selectedDate;
    /**
     * Epoch milliseconds of the alarm, equal to selectedDate's midnight plus the chosen hours and
     * minutes.
     */
    private long reminderTimeMillis = 0;

    private String formatTime(int hour, int minute) {
        // Zero-pads both parts with Locale.ENGLISH so the digits stay ASCII whatever the device
        // locale; 9 and 5 become "09" and "05".
        return getString(R.string.reminder_Time, String.format(Locale.ENGLISH, "%02d", hour), String.format(Locale.ENGLISH, "%02d", minute));
    }

    private String formatDate(int year, int month, int day) {
        // month is zero-based as in Calendar
        return getString(R.string.reminder_Date, String.format(Locale.ENGLISH, "%02d", day), String.format(Locale.ENGLISH, "%02d", month + 1), String.valueOf(year));
    }

    private void resetPickerCalendar() {
        pickerCalendar = Calendar.getInstance();
        // One minute ahead of now, so the untouched form points at the next minute; e.g. at
        // 10:15:40 the seed is 10:16:40, and the alarm lands at 10:16:00 once seconds are dropped.
        pickerCalendar.setTimeInMillis(System.currentTimeMillis() + 60 * 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Preferences
        SharedPreferences sp = this.getSharedPreferences("DB", Context.MODE_PRIVATE);
        if (sp.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }

        //View Settings
        setContentView(R.layout.activity_reminder);

        //Toolbar Settings
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        //Default Time
        resetPickerCalendar();

        // The list is copied, so the spinner and the position lookups below keep the list as it
        // was when the screen opened; the first entry is preselected.
        final List<MediaItem> mediaList = new ArrayList<>(Main.mediaList);
        if (mediaList.size() > 0) {
            channelId = mediaList.get(0).getId();
            channelTitle = mediaList.get(0).getName();
        }
        MediaSpinnerAdapter spinnerAdapter = new MediaSpinnerAdapter(this, mediaList);
        final AppCompatSpinner spinner = findViewById(R.id.reminderChannel);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                channelId = mediaList.get(position).getId();
                channelTitle = mediaList.get(position).getName();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final TextInputEditText reminderTitle = findViewById(R.id.reminderTitle);
        final TextView reminderDateSummary = findViewById(R.id.reminderDateSummary);
        final TextView reminderTimeSummary = findViewById(R.id.reminderTimeSummary);
        reminderDateSummary.setText(formatDate(pickerCalendar.get(Calendar.YEAR), pickerCalendar.get(Calendar.MONTH), pickerCalendar.get(Calendar.DAY_OF_MONTH)));
        reminderTimeSummary.setText(formatTime(pickerCalendar.get(Calendar.HOUR_OF_DAY), pickerCalendar.get(Calendar.MINUTE)));
        // A GregorianCalendar built from year, month and day is local midnight, so the seconds and
        // milliseconds of pickerCalendar are dropped here.
        selectedDate = new GregorianCalendar(pickerCalendar.get(Calendar.YEAR), pickerCalendar.get(Calendar.MONTH), pickerCalendar.get(Calendar.DAY_OF_MONTH));
        // Example: at 14:29:30 the seed is 14:30:30, which gives midnight plus (14*3600 +
        // 30*60)*1000 = 52,200,000 ms, that is 14:30:00. The int product is at most 86,340,000
        // (23:59), well inside int range.
        reminderTimeMillis = selectedDate.getTimeInMillis() + ((pickerCalendar.get(Calendar.HOUR_OF_DAY) * 3600) + (pickerCalendar.get(Calendar.MINUTE) * 60)) * 1000;
        LinearLayout reminderDateButton = findViewById(R.id.reminderDate);
        reminderDateButton.setOnClickListener(v -> {
            // Each opening resets the seed, so the dialog starts at today's date rather than at
            // the last selected one.
            resetPickerCalendar();
            DatePickerDialog datePicker = new DatePickerDialog(this, (view, year, month, day) -> {
                // keep the chosen time of day when the date changes
                long timeOfDay = reminderTimeMillis - selectedDate.getTimeInMillis();
                selectedDate = new GregorianCalendar(year, month, day);
                reminderTimeMillis = selectedDate.getTimeInMillis() + timeOfDay;
                reminderDateSummary.setText(formatDate(year, month, day));
            }, pickerCalendar.get(Calendar.YEAR), pickerCalendar.get(Calendar.MONTH), pickerCalendar.get(Calendar.DATE));
            // The dialog itself is passed as the click listener for both buttons, so it keeps its
            // built-in handling while showing custom labels.
            datePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.reminder_Select), datePicker);
            datePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.reminder_Cancel), datePicker);
            datePicker.show();
        });
        LinearLayout reminderTimeButton = findViewById(R.id.reminderTime);
        reminderTimeButton.setOnClickListener(v -> {
            resetPickerCalendar();
            TimePickerDialog timePicker = new TimePickerDialog(this, (view, hour, minute) -> {
                // Only the time part changes; the date part stays selectedDate's midnight.
                reminderTimeMillis = selectedDate.getTimeInMillis() + ((hour * 3600) + (minute * 60)) * 1000;
                reminderTimeSummary.setText(formatTime(hour, minute));
            }, pickerCalendar.get(Calendar.HOUR_OF_DAY), pickerCalendar.get(Calendar.MINUTE), true);
            timePicker.setButton(TimePickerDialog.BUTTON_POSITIVE, getString(R.string.reminder_Select), timePicker);
            timePicker.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.reminder_Cancel), timePicker);
            timePicker.show();
        });
        Button btnAdd = findViewById(R.id.reminderAdd);
        btnAdd.setOnClickListener(v -> {
            Editable title = reminderTitle.getText();
            // An empty title stops here with a toast; a title made only of spaces passes.
            if (title == null || title.toString().equals("")) {
                Toast.makeText(this, getString(R.string.reminder_Message_Required), Toast.LENGTH_SHORT).show();
                reminderTitle.requestFocus();
                return;
            }

            Intent intent = new Intent(this, ReminderService.class);
            intent.putExtra("reminder.channel.id", channelId);
            intent.putExtra("reminder.channel.title", channelTitle);
            intent.putExtra("reminder.user.message", title.toString());
            // The request code hashes channel, time and title, so reminders that differ in any of
            // them get separate PendingIntents, while an identical one replaces the earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getService(this, (channelId + reminderTimeMillis + title).hashCode(), intent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                // From KitKat on, set() may be deferred and batched, so setExact keeps the chosen
                // minute; on older versions set() already fires at the exact time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminderTimeMillis, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, reminderTimeMillis, pendingIntent);
                }
            }
            Toast.makeText(this, getString(R.string.reminder_Added), Toast.LENGTH_LONG).show();
            finish();
        });
    }
}
