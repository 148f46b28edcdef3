/*
 * Asks for a date, a time or both through picker dialogs opened by tapping two non-focusable text
 * fields, and answers with millisecond values. The date callback stores local midnight of the
 * picked day in utcDateMillis, and the time callback stores today's midnight plus the picked hour
 * and minute in utcTimeMillis. getAnswer combines the two according to mType, and Long.MIN_VALUE
 * marks a value not yet picked. setData (Component) and setData_Legacy (Question, with an optional
 * numeric default) set the title, description and required flag, then write both field texts from
 * the stored values.
 */
package de.braranex.androidsurvey.questionview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Component;
import com.google.gson.JsonElement;

import de.braranex.androidsurvey.Formatter;
import de.braranex.androidsurvey.R;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeLegacyQuestionView extends QuestionView
        implements android.app.DatePickerDialog.OnDateSetListener,
        android.app.TimePickerDialog.OnTimeSetListener {

    public static final int TYPE_DAY = 1;
    /**
     * TYPE_DAY and TYPE_DATE share the value 1, so either one selects the date-only layout and the
     * date-only answer.
     */
    public static final int TYPE_DATE = 1;
    public static final int TYPE_TIME = 2;
    public static final int TYPE_DATETIME = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000; // ms/day

    /**
     * The one-argument constructor keeps this, showing both fields and answering with the combined
     * value.
     */
    private int mType = TYPE_DATETIME;
    /**
     * Set only by a required question; it makes each picker callback also check the other field's
     * text before marking the question valid.
     */
    private boolean mMandatory = false;

    protected TextView textview_q_title;
    protected TextView mDescription;
    protected EditText mDateEdittext;
    protected EditText mTimeEdittext;
    /**
     * Local midnight of the picked day in ms since the epoch; Long.MIN_VALUE until a date is
     * picked or a default is read.
     */
    private long utcDateMillis = Long.MIN_VALUE; // UTC
    /**
     * Today's date at the picked hour and minute, so subtracting today's midnight leaves the time
     * of day.
     */
    private long utcTimeMillis = Long.MIN_VALUE; // UTC
    
    public DateTimeLegacyQuestionView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_datetime_legacy, this, true);
        textview_q_title =  findViewById(R.id.textview_q_title);
        mDescription = findViewById(R.id.textview_description);

        mDateEdittext = findViewById(R.id.editText_date);
        mTimeEdittext = findViewById(R.id.editText_answer);

        if (mDateEdittext != null) {
            // Not focusable, so a tap runs the click listener to open the dialog instead of
            // editing text.
            mDateEdittext.setFocusable(false);
            mDateEdittext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar myCalendar = Calendar.getInstance();
                    // With no stored date the dialog opens on today; otherwise it opens on the
                    // stored day.
                    if (utcDateMillis == Long.MIN_VALUE) {
                        TimeZone tz = TimeZone.getDefault();
                        long nowUTC = myCalendar.getTimeInMillis();
                        long nowToday = System.currentTimeMillis();
                        myCalendar.setTimeInMillis(nowToday); // no date chosen yet: open at the current time
                    } else {
                        myCalendar.setTimeInMillis(utcDateMillis); // use UTC for datepicker dialog
                    }
                    DatePickerDialog datePickerDialog =
                        new DatePickerDialog(getContext(), DateTimeLegacyQuestionView.this,
                                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }
            });
        }

        if (mTimeEdittext != null) {
            mTimeEdittext.setFocusable(false);
            mTimeEdittext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar myCalendar = Calendar.getInstance();
                    TimeZone tz = TimeZone.getDefault();
                    long nowUTC = myCalendar.getTimeInMillis();
                    long offset = 0;
                    // With no stored time the calendar keeps the current time, so the dialog opens
                    // at now; otherwise it opens at the stored hour and minute.
                    if (utcTimeMillis != Long.MIN_VALUE) {
                        myCalendar.setTimeInMillis(utcTimeMillis + offset); // use UTC for timepicker dialog
                    }
                    TimePickerDialog timePickerDialog =
                        new TimePickerDialog(getContext(), DateTimeLegacyQuestionView.this,
                                myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE),
                                DateFormat.is24HourFormat(getContext()));
                    timePickerDialog.show();
                }
            });
        }
    }

    /**
     * Shows only the fields the type needs; any value other than 1 or 2 shows both, and the
     * visibility is left alone if either field is missing from the layout.
     */
    public DateTimeLegacyQuestionView(Context context, int type) {
        this(context);
        mType = type;
        if (mDateEdittext != null && mTimeEdittext != null) {
            if (type == TYPE_DATE) {
                mDateEdittext.setVisibility(View.VISIBLE);
                mTimeEdittext.setVisibility(View.GONE);
            } else if (type == TYPE_TIME) {
                mDateEdittext.setVisibility(View.GONE);
                mTimeEdittext.setVisibility(View.VISIBLE);
            } else {
                mDateEdittext.setVisibility(View.VISIBLE);
                mTimeEdittext.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        TimeZone tz = TimeZone.getDefault();
        java.util.Calendar myCalendar = Calendar.getInstance();
        long nowUTC = myCalendar.getTimeInMillis();
        long offset = (utcDateMillis != Long.MIN_VALUE) ? tz.getOffset(utcDateMillis) : tz.getOffset(nowUTC);
        // Resetting to the epoch first clears the milliseconds, so picking 5 March gives exactly
        // 00:00:00.000 local time on that day.
        myCalendar.setTimeInMillis(0);
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        long dateMillis = myCalendar.getTimeInMillis();
        String text = formatDate(dateMillis);
        mDateEdittext.setText(text);
        utcDateMillis = dateMillis;
        // When both fields are needed, picking a date only makes a required question valid if the
        // time field already has text; otherwise any pick makes it valid.
        if (mMandatory && mType != TYPE_DATE) {
            boolean valid = (mTimeEdittext.getText().length()>0)?true:false;
            setValid(valid);
        } else {
            setValid(true);
        }
    }

    /**
     * Reads today's day, month and year, resets to the epoch to clear milliseconds, then sets them
     * back with a zero time, the same steps onDateSet uses for a picked day.
     */
    public static long todayMidnightMillis() {
        Calendar myCalendar = Calendar.getInstance();
        final int dom = myCalendar.get(Calendar.DAY_OF_MONTH);
        final int month = myCalendar.get(Calendar.MONTH);
        final int year = myCalendar.get(Calendar.YEAR);
        myCalendar.setTimeInMillis(0);
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, month);
        myCalendar.set(Calendar.DAY_OF_MONTH, dom);
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        return myCalendar.getTimeInMillis();
    }

    /**
     * onDateSet and both setData methods build date text through this, so every date field text
     * comes from Formatter.
     */
    public String formatDate(long millis) {
        return Formatter.formatDateTextView(getContext(), millis);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        TimeZone tz = TimeZone.getDefault();
        java.util.Calendar myCalendar = Calendar.getInstance();
        long nowUTC = myCalendar.getTimeInMillis();
        long offset = ((mType == TYPE_DATETIME) && (utcDateMillis != Long.MIN_VALUE)) ? tz.getOffset(utcDateMillis) : tz.getOffset(nowUTC);
        // Anchoring on today's midnight makes utcTimeMillis − todayMidnightMillis() the time of
        // day, e.g. 09:30 is midnight + 34,200,000 ms.
        myCalendar.setTimeInMillis(todayMidnightMillis()); // set to today at midnight
        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        myCalendar.set(Calendar.MINUTE, minute);
        // test output
        TimeZone tzUTC = TimeZone.getTimeZone("UTC");
        Calendar myCalendarUTC = Calendar.getInstance(tzUTC);
        myCalendarUTC.setTimeInMillis(0);
        myCalendarUTC.set(Calendar.HOUR_OF_DAY, hourOfDay-1);
        myCalendarUTC.set(Calendar.MINUTE, minute);
        long timeUTC = myCalendarUTC.getTimeInMillis();

        long timeMillis = myCalendar.getTimeInMillis();
        String text = Formatter.formatTimeTextView(getContext(), timeMillis);
        utcTimeMillis = timeMillis;
        mTimeEdittext.setText(text);
        // Mirror of onDateSet: a required question that needs both fields becomes valid only if
        // the date field has text.
        if (mMandatory && mType != TYPE_TIME) {
            boolean valid = (mDateEdittext.getText().length()>0)?true:false;
            setValid(valid);
        } else {
            setValid(true);
        }
    }

    @Override
    public void setData(Bundle b) {
        Component q_data = (Component) b.getSerializable(KEY_DATA);

        // Only a required Component starts invalid and sets mMandatory; otherwise validity stays
        // as QuestionView sets it.
        if (q_data != null && q_data.isRequired()) {
            setValid(false);
            mMandatory = q_data.isRequired();
        }

        if (q_data != null) {
            setQuestionKey(q_data.getKey());
            String title = q_data.getLabel();
            // A required Component without a label gets an empty one, so its title still shows
            // "(*) ".
            if (q_data.isRequired() && title == null) {
                title = "";
            }
            // A non-required Component without a label hides the title view entirely.
            if (title == null) {
                textview_q_title.setVisibility(GONE);
            } else {
                if (q_data.isRequired()) {
                    title = "(*) " + title;
                }
                // Html.fromHtml renders any markup in the label.
                textview_q_title.setText(Html.fromHtml(title));
            }
            populateDescription(q_data, mDescription);
        }

        TimeZone tz = TimeZone.getDefault();
        java.util.Calendar myCalendar = Calendar.getInstance();
        long now = myCalendar.getTimeInMillis(); // use UTC time, not local
        long offset = 0; // get current time everywhere

        // Texts come from the stored values, which only the pickers and the legacy default change,
        // so calling setData again keeps earlier picks; an unset value passes Long.MIN_VALUE to
        // the formatter.
        mDateEdittext.setText(formatDate((utcDateMillis != Long.MIN_VALUE)?(utcDateMillis+offset):utcDateMillis));
        mTimeEdittext.setText(Formatter.formatTimeTextView(getContext(), (utcTimeMillis != Long.MIN_VALUE)?(utcTimeMillis+offset):utcTimeMillis));

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard showing for this window when the question is filled in.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

    }
    @Override
    public void setData_Legacy(Bundle b) {
        Question q_data = (Question) b.getSerializable(KEY_DATA);

        if (q_data != null && q_data.getRequired()) {
            setValid(false);
            mMandatory = q_data.getRequired();
        }

        if (q_data != null) {
            String title = q_data.getQuestionTitle();
            // The legacy key is the raw title, before the "(*) " prefix.
            setQuestionKey(title);
            if (q_data.getRequired()) {
                title = "(*) " + title;
            }
            textview_q_title.setText(Html.fromHtml(title));
            populateDescription(q_data, mDescription);

            /* sets defaultValue */
            String defaultValue = q_data.getDefaultValue();
            if ((defaultValue != null) && (defaultValue.length() > 0 )) {
                try {
                    // A default value is read as epoch milliseconds and split as the pickers store
                    // it: the date as its midnight, the time as its time of day on today's date;
                    // text that is not a number is ignored and the field stays unset.
                    long defaultMillis = Long.parseLong(defaultValue);
                    Calendar defaultCalendar = Calendar.getInstance();
                    defaultCalendar.setTimeInMillis(defaultMillis);
                    defaultCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    defaultCalendar.set(Calendar.MINUTE, 0);
                    defaultCalendar.set(Calendar.SECOND, 0);
                    defaultCalendar.set(Calendar.MILLISECOND, 0);
                    utcDateMillis = defaultCalendar.getTimeInMillis();
                    // E.g. a default of 5 March 14:15 gives utcDateMillis = 5 March 00:00, a
                    // difference of 51,300,000 ms, so utcTimeMillis becomes 14:15 today.
                    utcTimeMillis = todayMidnightMillis() + defaultMillis - utcDateMillis;
                    // A parsed default counts as an answer, so a required question starts valid.
                    setValid(true);
                } catch (NumberFormatException nfe) {
                }

            }
        }
        TimeZone tz = TimeZone.getDefault();
        java.util.Calendar myCalendar = Calendar.getInstance();
        long now = myCalendar.getTimeInMillis(); // use UTC time, not local
        long offset = 0; // get current time everywhere

        mDateEdittext.setText(formatDate((utcDateMillis != Long.MIN_VALUE)?(utcDateMillis+offset):utcDateMillis));
        mTimeEdittext.setText(Formatter.formatTimeTextView(getContext(), (utcTimeMillis != Long.MIN_VALUE)?(utcTimeMillis+offset):utcTimeMillis));

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Answers are millisecond counts as decimal strings. For date and time, date + time − today's
     * midnight moves the time-of-day offset onto the picked date, e.g. midnight on the picked day
     * plus today's 09:30 minus today's midnight gives 09:30 on the picked day; with no time picked
     * the answer is the date alone.
     */
    @Override
    public String getAnswer() {
        String retVal = "";
        // An invalid question answers "", whatever was picked.
        if (isValid()) {
            switch (mType) {
                case TYPE_DATE : retVal += ""+utcDateMillis; break;
                case TYPE_TIME : retVal += ""+utcTimeMillis; break;
                // Used for TYPE_DATETIME and any other unmatched type; a missing time falls back
                // to the date alone.
                default : retVal += ""+((utcTimeMillis == Long.MIN_VALUE) ? utcDateMillis : (utcDateMillis+utcTimeMillis - todayMidnightMillis())); break;
            }

        }
        return retVal;
    }
    @Override
    public JsonElement getJsonElement(){
        return super.getJsonElement();
    }
}
