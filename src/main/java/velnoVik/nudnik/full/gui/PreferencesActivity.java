/*
 * Shows the app's settings screen, backed by a named SharedPreferences file, and turns clicks on
 * certain entries into actions: resetting the calendar app setting, opening the event carousel,
 * choosing the calendars to watch, firing a test alert, picking a vibration pattern, and switching
 * the ongoing next-event notice. onPreferenceTreeClick picks the action by comparing the clicked
 * key with string resources, and each action runs in its own helper. Calendar choice reads
 * calendars from a content provider, marks those already stored through CalendarInfoDao, and
 * rewrites that store on OK. Both vibration dialogs end in NudnikTools.setVibrationPatternChoice.
 */
package velnoVik.nudnik.full.gui;

import velnoVik.nudnik.full.R;
import velnoVik.nudnik.full.persistence.exceptions.DBException;
import velnoVik.nudnik.full.tools.NudnikContext;
import velnoVik.nudnik.full.tools.NudnikTools;
import velnoVik.nudnik.full.tools.calendar.CalendarEventEntity;
import velnoVik.nudnik.full.tools.calendar.CalendarInfoDao;
import velnoVik.nudnik.full.tools.calendar.CalendarInfoEntity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PreferencesActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The application context is stored in NudnikContext first, ahead of the preference setup
        // below.
        NudnikContext.setContext(getApplicationContext());

        // The file name must be set before the XML is loaded, so the preferences declared in
        // R.xml.nudnik read and write NudnikTools.PREFS_NAME rather than the default file.
        getPreferenceManager().setSharedPreferencesName(NudnikTools.PREFS_NAME);
        addPreferencesFromResource(R.xml.nudnik);
        // This registration is paired with the removal in onDestroy; the listener method itself
        // has an empty body.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Keys are compared one after another against string resources; a key matching none of
        // them falls through to the return with no action.
        if (preference.getKey().equals(
                getString(R.string.nudnik_reset_calendar_app_settings))) {
            NudnikTools.resetCalendarPackage(this);
            Toast.makeText(this, R.string.nudnik_reseting_calendar_app, Toast.LENGTH_LONG).show();
        }
        else if (preference.getKey().equals(
                getString(R.string.nudnik_event_show))) {
            startActivity(new Intent(this, CarouselActivity.class));
        }
        else if (preference.getKey().equals(
                getString(R.string.nudnik_calendar_choice_key))) {
            showChooseCalendarsDialog();
        }
        else if (preference.getKey().equals(
                getString(R.string.nudnik_test_notification_key))) {
            startTestNotification();
        }
        else if (preference.getKey().equals(
                getString(R.string.nudnik_vibration_patterns_key))) {
            showChooseVibrationPatternDialog();
        }
        else if (preference.getKey().equals(
                getString(R.string.nudnik_ongoing_next_event_key))) {
            if (NudnikTools.ShouldShowUpcomingEvent(this)) {
                //Making sure we don't start more then one looper
                NudnikTools.clearReminder(this);
                
                //Re-Starting EventLookerAlarm
                NudnikTools.startEventLookerAlarm(this);
            }
            else {
                // With the upcoming-event display switched off, the notification posted under id
                // -1 is removed; no alarm is touched in this branch.
                NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(-1);
            }
        }
        // false is returned for every key, including those acted on above, so the click is
        // reported as not handled here.
        return false;
    }
    
    private void showChooseVibrationPatternDialog()
    {
        // The list opens with the row at the index returned by getVibrationPatternChoice already
        // checked, and the result is read only when OK is pressed.
        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.nudnik_icon)
                .setTitle(R.string.nudnik_vibration_patterns)
                .setSingleChoiceItems(R.array.nudnik_vibrator_patterns_choice,
                        NudnikTools.getVibrationPatternChoice(this), new DialogInterface.OnClickListener() {
                            // Nothing is saved on a tap; the list view keeps the checked row and
                            // the OK handler reads it from there.
                            public void onClick(DialogInterface dialog, int whichButton)
                            {

                            }
                        })
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        AlertDialog d = (AlertDialog)dialog;
                        // The checked row is used as an index into the values array, so the choice
                        // and values arrays must hold matching entries at the same positions;
                        // checking row 2 stores Integer.parseInt of the values entry at 2.
                        Integer selectedButton = d.getListView().getCheckedItemPosition();
                        String[] mValuesArray = getResources().getStringArray(R.array.nudnik_vibrator_patterns_values);
                        NudnikTools.setVibrationPatternChoice(
                                Integer.parseInt(mValuesArray[selectedButton]),
                                getApplicationContext());
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .setNeutralButton(R.string.alert_dialog_user_defined, new DialogInterface.OnClickListener() {
                    // Pressing the neutral button closes this dialog and opens the free-entry
                    // picker in its place.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showPersonnalizedChooseVibrationPatternDialog();
                    }
                })
                .create();
        dialog.show();
    }
    
    private void showPersonnalizedChooseVibrationPatternDialog()
    {
        //Really building a personnalized CustomPicker here...
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.nudnik_icon)
                .setTitle(R.string.nudnik_vibration_patterns);
        final ViewGroup chooseTimeViewGroup =
                (ViewGroup)((LayoutInflater)getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_picker, null);
        dialogBuilder.setView(chooseTimeViewGroup);

        ((TextView)chooseTimeViewGroup.findViewById(R.id.TextView_CustomPicker)
                ).setText(R.string.alert_dialog_vibration_pattern_in_millis);

        final EditText edtText = (EditText)chooseTimeViewGroup.findViewById(R.id.EditText_CustomPicker);

        // Each button steps the value shown in the field by 10, whether typed or stepped; with
        // nothing usable in the field it steps the last value it showed, starting at 200.
        Integer number = 200;
        edtText.setText(number.toString());

        Button btnPls = (Button)chooseTimeViewGroup.findViewById(R.id.ButtonPlus);
        // Each button keeps its own last value in its tag, so the two do not share it: after
        // typing 500 and pressing plus the field shows 510, but clearing the field and then
        // pressing minus steps minus's tag of 200 down to 190.
        btnPls.setTag(number);
        btnPls.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Integer number;
                try {
                    number = Integer.valueOf(edtText.getText().toString());
                } catch (NumberFormatException e) {
                    number = (Integer)v.getTag();
                }
                // No bounds are applied, so repeated presses can take the value to zero or below;
                // a typed number too large for an int fails to parse and the tag is used instead.
                number += 10;
                edtText.setText(number.toString());
                v.setTag(number);
            }
        });

        Button btnMns = (Button)chooseTimeViewGroup.findViewById(R.id.ButtonMinus);
        btnMns.setTag(number);
        btnMns.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Integer number;
                try {
                    number = Integer.valueOf(edtText.getText().toString());
                } catch (NumberFormatException e) {
                    number = (Integer)v.getTag();
                }
                // Mirrors the plus button with the opposite step, falling back to its own tag
                // rather than plus's.
                number -= 10;
                edtText.setText(number.toString());
                v.setTag(number);
            }
        });

        dialogBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                int vib;
                try {
                    // The whole text must parse as an integer: "250" stores 250, while "" or "2.5"
                    // leaves the stored choice unchanged.
                    vib = Integer.parseInt(edtText.getText().toString());
                } catch (NumberFormatException e) {
                    //Nothing usable was typed in, keep the current choice
                    return;
                }
                // The typed value goes through the same setter as the preset list's OK button.
                NudnikTools.setVibrationPatternChoice(vib, getApplicationContext());
            }
        });
        dialogBuilder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });
                dialogBuilder.create();
        // show builds a dialog from the builder's settings and displays it.
        dialogBuilder.show();
    }
    
    private void startTestNotification() {
        // A test event with id -123456 starts one second and ends two seconds from now; with now
        // at 50,000 ms it starts at 51,000 and ends at 52,000. Its reminder time comes from the
        // entity and is passed to scheduelAlarm in epoch milliseconds.
        long now = Calendar.getInstance().getTimeInMillis();
        CalendarEventEntity eventEntity = new CalendarEventEntity(
                -123456, "Test...", 
                1000 + now, 2000 + now,
                0, "Test Desc", 0, "Test Location", this);
        Date d = eventEntity.getAbsoluteReminderTime();
        NudnikTools.scheduelAlarm(d.getTime(), eventEntity, this);
    }
    
    private void    showChooseCalendarsDialog() {
        final ArrayList<CalendarInfoEntity> calendars = new ArrayList<CalendarInfoEntity>();
        
        ContentResolver resolver = getContentResolver(); 
        // Only the _id and displayName columns are requested, with no selection or sort order, so
        // rows arrive in the order the provider gives them.
        Cursor cursor = resolver.query(Uri.parse(
                getString(R.string.content_calendar_info)), 
                new String[] { "_id", "displayName" },
                null, null, null);
        while (cursor.moveToNext()) {
            // _id is read as text and parsed to an int for the entity; a non-numeric value would
            // throw NumberFormatException here.
            String _id = cursor.getString(0);
            String displayName = cursor.getString(1);
            CalendarInfoEntity calendarInfoEntity = 
                    new CalendarInfoEntity(Integer.parseInt(_id), displayName);
            calendars.add(calendarInfoEntity);
        }
        cursor.close();
        final int size = calendars.size();
        String[] strArray = new String[size];
        // checkedItems follows each row's state as the user toggles it, starting equal to
        // initBool; it is final so the listeners below can read and change it.
        final ArrayList<Boolean>    checkedItems = new ArrayList<Boolean>(size);
        
        // If loading fails, the user is told and the dialog is not opened, so its OK cannot
        // erase the remembered choice.
        final CalendarInfoDao   calendarInfoDao = new CalendarInfoDao();
        ArrayList<CalendarInfoEntity> calendarInfoArrayList = new ArrayList<CalendarInfoEntity>();
        try {
            calendarInfoArrayList = calendarInfoDao.getAll();
        } catch (DBException e1) {
            e1.printStackTrace();
            Toast.makeText(this, R.string.nudnik_calendar_choice_error, Toast.LENGTH_LONG).show();
            return;
        }
        
        //Init the boolean array with what we 
        //already remembered for this calendar info.
        boolean[] initBool = new boolean[size];
        // Each provider calendar is compared by calId equality with every stored entry, so 3
        // calendars and 2 stored entries take six comparisons; a stored id the provider no longer
        // lists marks nothing.
        int calInfoSize = calendarInfoArrayList.size();
        for (int i = 0; i < size; i++) {
            strArray[i] = calendars.get(i).getDisplayName();
            initBool[i] = false;
            checkedItems.add(i, false);
            for (int j = 0; j < calInfoSize; j++) {
                if (calendars.get(i).getCalId().equals(
                     calendarInfoArrayList.get(j).getCalId())) {
                    initBool[i] = true;
                    checkedItems.set(i, true);
                }
            }
        }
        
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.nudnik_icon)
       .setTitle(R.string.nudnik_calendar_choice_summary)
       .setMultiChoiceItems(
               strArray, initBool, new DialogInterface.OnMultiChoiceClickListener() {
              public void onClick(DialogInterface dialog, int whichButton,
                  boolean isChecked) {
                // whichButton is the row index, which matches positions in calendars, strArray and
                // checkedItems.
                checkedItems.set(whichButton, isChecked);
              }
            })
       .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The table is dropped and recreated, then only the checked calendars are
                    // stored, so it holds exactly the current choice. A DBException stops the
                    // loop, leaving only the calendars stored before it, and the user is told.
                    calendarInfoDao.dropTable();
                    calendarInfoDao.createTable();
                    for (int i = 0; i < size; ++i) {
                        if (checkedItems.get(i)) {
                            calendarInfoDao.persistEntity(
                                    calendars.get(i));
                        }
                    }
                } catch (DBException e) {
                    e.printStackTrace();
                    Toast.makeText(PreferencesActivity.this, R.string.nudnik_calendar_choice_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        })
        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            // Cancel discards the toggles; the stored table keeps its previous contents.
            public void onClick(DialogInterface dialog, int id) {
              }
        })
        .create().show();
        
    }
    
    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy undoes the registration made in onCreate.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Required by the implemented listener interface; preference changes are not acted on here.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        
    }
}
