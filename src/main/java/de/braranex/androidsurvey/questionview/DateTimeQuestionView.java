/*
 * Shows a date, time or date-and-time question whose value is picked through platform dialogs
 * rather than typed. mCalendar holds the chosen instant and starts at Long.MIN_VALUE, which the
 * click handler and formatDateTimeForJson treat as "nothing picked yet". A tap opens a date dialog
 * or, for time-only questions, a time dialog. The date listener chains into the time dialog for
 * date-and-time questions, and each listener writes the display text and then calls checkValidity.
 * getAnswer and getJsonElement format the same calendar with mJsonFormat, which setFormatForJson
 * picks from mType.
 */
package de.braranex.androidsurvey.questionview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.androidadvance.androidsurvey.models.component.Component;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import de.braranex.androidsurvey.Formatter;
import de.braranex.androidsurvey.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTimeQuestionView extends QuestionView {

    /**
     * TYPE_DAY and TYPE_DATE share the value 1, so setFormatForJson's TYPE_DAY case also handles
     * date-only questions created with TYPE_DATE.
     */
    public final static int TYPE_DAY = 1;
    public final static int TYPE_TIME = 2;
    public final static int TYPE_DATE = 1;
    public final static int TYPE_DATETIME = 3;


    /**
     * Passed to every Formatter call as its fallback text.
     */
    public static final String DEFAULT_TEXT = "-";
    
    public static final String FORMIO_TIME_FORMAT = "HH:mm:ss";
    public static final String FORMIO_DATE_FORMAT = "MM/dd/yyyy";
    /**
     * Used from API level 24 upward; below that setFormatForJson uses the ZZZZZ variant defined
     * next.
     */
    public static final String FORMIO_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public static final String FORMIO_DATETIME_FORMAT_PRENOUGAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";


    protected EditText mDateTimeEdittext;
    protected TextView textview_q_title;
    protected TextView mDescription;

    /**
     * Defaults to date-and-time; only the two-argument constructor changes it.
     */
    private int mType = TYPE_DATETIME;
    private SimpleDateFormat mJsonFormat;
    /**
     * Set only by setData, and only to true; while false, checkValidity always reports valid.
     */
    private boolean mMandatory = false;


    private final View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A first tap still finds the unset sentinel, so the dialogs start at the current
            // moment with seconds cleared rather than at the sentinel instant.
            if (mCalendar.getTimeInMillis() == Long.MIN_VALUE) {
                 mCalendar = Calendar.getInstance();
                 mCalendar.set(Calendar.SECOND, 0);
            }

            // Only date-only and date-and-time questions open the date dialog; every other type
            // goes straight to the time dialog.
            if (mType == TYPE_DATETIME || mType == TYPE_DATE)
            {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), mDateSetListener, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
            else
            {
                // The final true selects the 24-hour clock.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), mTimeSetListener, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }

        }
    };

    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // Only the date fields change here, so the time of day already in mCalendar is kept
            // and pre-fills the following time dialog.
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, monthOfYear);
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // For date-and-time questions the time dialog writes the text itself; the text is
            // written here only for date-only questions.
            if (mType == TYPE_DATETIME || mType == TYPE_TIME) {
                new TimePickerDialog(getContext(), mTimeSetListener, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true).show();
            }
            else
            {
                mDateTimeEdittext.setText(formatDateTime(mCalendar.getTimeInMillis()));
            }
            // For date-and-time this runs before a time is chosen, so it sees the text already in
            // the field; onTimeSet checks again after writing.
            checkValidity();
        }
    };

    /**
     * Validity rests on the display text, not on mCalendar: a mandatory question counts as
     * answered once the field is non-empty.
     */
    public void checkValidity()
    {
        if (mMandatory)
        {
            if (mDateTimeEdittext.getText().length() > 0) {
                setValid(true);
            } else {
                setValid(false);
            }
        }
        else
        {
            setValid(true);
        }
    }

    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            // The dialogs pick no seconds, so seconds are held at zero; picking 14 and 5 gives
            // "14:05:00" in the time JSON format.
            mCalendar.set(Calendar.SECOND, 0);

            mDateTimeEdittext.setText(formatDateTime(mCalendar.getTimeInMillis()));
            checkValidity();
        }
    };

    /**
     * Chooses the Formatter method from mType; anything other than TYPE_DATE or TYPE_TIME,
     * TYPE_DATETIME included, gets the combined date-and-time text.
     */
    public String formatDateTime(long currentTimeZoneMillis)
    {
        if (mType == TYPE_DATE)
        {
            return Formatter.formatDateTextView(getContext(), currentTimeZoneMillis, DEFAULT_TEXT);
        }
        if (mType == TYPE_TIME)
        {
            return Formatter.formatTimeTextView(getContext(), currentTimeZoneMillis, DEFAULT_TEXT);
        }
        else
        {
            return Formatter.formatDateTimeTextView(getContext(), currentTimeZoneMillis, DEFAULT_TEXT);
        }

    }

    /**
     * The chosen instant, shared by the click and picker listeners and read by both formatters;
     * Long.MIN_VALUE means nothing has been picked.
     */
    private Calendar mCalendar;

    public DateTimeQuestionView(Context context)
    {
        super(context);

        // Runs while mType still holds its default, so this builds the date-and-time format; the
        // two-argument constructor repeats the call after setting its type.
        setFormatForJson();
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(Long.MIN_VALUE);

        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_datetime, this, true);

        textview_q_title = findViewById(R.id.textview_q_title);
        mDescription = findViewById(R.id.textview_description);

        mDateTimeEdittext = findViewById(R.id.editText_datetime);

        if (mDateTimeEdittext != null)
        {
            // Not focusable, so a tap opens the pickers instead of the keyboard; all text in the
            // field comes from the listeners.
            mDateTimeEdittext.setFocusable(false);
            mDateTimeEdittext.setOnClickListener(mOnClickListener);
        }
    }

    public DateTimeQuestionView(Context context, int type)
    {
        this(context);
        // The format must be rebuilt after this assignment, because this(context) already built
        // mJsonFormat for the default type.
        mType = type;
        setFormatForJson();
    }

    @Override
    public void setData(Bundle args)
    {
        Component q_data = (Component) args.getSerializable(KEY_DATA);

        if (q_data != null)
        {
            // mMandatory is only ever switched on here; a non-required component leaves it and the
            // current validity unchanged.
            if (q_data.isRequired())
            {
                mMandatory = q_data.isRequired();
                // A required question starts invalid until something is picked.
                setValid(!mMandatory);
            }
        }

        if (q_data != null)
        {
            setQuestionKey(q_data.getKey());
            String title = q_data.getLabel();

            // A required question without a label still shows a title, which then reads only "(*)
            // ".
            if ((q_data.isRequired()) && (title == null))
            {
                title = "";
            }

            // Only a non-required question with no label hides its title.
            if (title == null)
            {
                textview_q_title.setVisibility(View.GONE);
            }
            else
            {
                if (q_data.isRequired()) {
                    title = "(*) " + title;
                }
                textview_q_title.setText(Html.fromHtml(title));
            }

            populateDescription(q_data, mDescription);
        }

        // On a fresh view mCalendar still holds the sentinel, so the field shows whatever
        // Formatter returns for it.
        mDateTimeEdittext.setText(formatDateTime(mCalendar.getTimeInMillis()));

        // The picker field never uses the soft keyboard, so any keyboard left open is hidden.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

    }

    @Override
    public void setData_Legacy(Bundle args)
    {}


    @Override
    public String getAnswer()
    {
        // An invalid question answers "", which getJsonElement turns into no JSON value at all.
        if (isValid())
        {
            return formatDateTimeForJson();
        }
        else
        {
            return "";
        }
    }

    private void setFormatForJson()
    {
        // TYPE_DAY also matches TYPE_DATE; every other type, TYPE_DATETIME included, falls to the
        // default branch.
        switch (mType)
        {
            case TYPE_DAY:
                mJsonFormat = new SimpleDateFormat(FORMIO_DATE_FORMAT, Locale.getDefault());
                break;
            case TYPE_TIME:
                mJsonFormat = new SimpleDateFormat(FORMIO_TIME_FORMAT, Locale.getDefault());
                break;
            default:
                // The offset pattern is chosen by platform level: XXX from API 24 upward, ZZZZZ
                // below.
                if (Build.VERSION.SDK_INT >= 24) {
                    mJsonFormat = new SimpleDateFormat(FORMIO_DATETIME_FORMAT, Locale.getDefault());
                } else {
                    mJsonFormat = new SimpleDateFormat(FORMIO_DATETIME_FORMAT_PRENOUGAT, Locale.getDefault());
                }
                break;
        }
    }

    /**
     * The answer is the chosen instant in mJsonFormat, for example "03/15/2024" for a day. The
     * unset sentinel gives "".
     */
    private String formatDateTimeForJson()
    {
        long ts = mCalendar.getTimeInMillis();
        if (ts == Long.MIN_VALUE)
        {
            return "";
        }
        else
        {
            return mJsonFormat.format(mCalendar.getTime());
        }
    }

    @Override
    public JsonElement getJsonElement()
    {
        // Returns null rather than an empty primitive, so an unanswered or invalid question
        // contributes no JSON value.
        JsonElement result = null;
        String jValue = getAnswer();
        if ((jValue != null) && (jValue.length() > 0))
        {
            result = new JsonPrimitive(jValue);
        }
        return result;
    }
}
