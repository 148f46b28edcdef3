/*
 * Shows one free-text survey question whose answer field suggests completions, and reports the
 * trimmed text as the answer. Only setData_Legacy fills the view: it reads a Question from the
 * bundle, shows the title and description, applies a default value, and attaches suggestions
 * either from the question's fixed choice list or from a list loaded in the background from a
 * choices URL by RetrieveChoicesTask. For required questions a TextWatcher keeps the validity flag
 * in step with the text, and getAnswer returns text only while that flag is set. The background
 * task holds only a weak reference to the field, so it does nothing if the field is gone when
 * loading ends.
 */
package de.braranex.androidsurvey.questionview;

import DaltaTro.CRM;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.androidsurvey.models.Question;

import de.braranex.androidsurvey.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question view for free text input with auto-complete suggestions
 *
 */
public class AutoCompleteTextQuestionView extends QuestionView {
    /**
     * Shows the question title, with a "(*) " prefix for required questions; the title may carry
     * HTML, which is rendered.
     */
    protected TextView textview_q_title;
    /**
     * Filled by populateDescription from the question data.
     */
    protected TextView mDescription;
    /**
     * Holds the typed answer and is also the target of the suggestion adapter, whether the
     * suggestions come from the fixed list or from the background load.
     */
    protected AutoCompleteTextView editText_answer;

    /**
     * Builds the child views once; the find calls below work only because the layout is inflated
     * into this view first.
     */
    public AutoCompleteTextQuestionView(Context context) {
        super(context);

        // set the orientation
        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true the inflated views become children of this LinearLayout,
        // so findViewById on this view can see them.
        inflater.inflate(R.layout.questionview_autocompletetext, this, true);

        // find the question text view
        textview_q_title = findViewById(R.id.textview_q_title);

        // find the description text view
        mDescription = findViewById(R.id.textview_description);

        // find the auto-complete answer field
        editText_answer = findViewById(R.id.editText_answer);

    }


    /**
     * Leaves the view as it is; title, suggestions and validity are set only by setData_Legacy.
     */
    @Override
    public void setData(Bundle data) {
    }

    /**
     * Fills the view from the Question stored under KEY_DATA, then hides the soft keyboard. The
     * keyboard step runs even when no Question is present.
     */
    @Override
    public void setData_Legacy(Bundle data) {

        // get the question data from the bundle
        Question q_data = (Question) data.getSerializable(KEY_DATA);
        // Starts as the plain title and may gain the required-question prefix before it is shown.
        String title;
        // With no Question in the bundle the view keeps the empty widgets from the constructor and
        // only the keyboard is hidden.
        if (q_data != null) {
            title = q_data.getQuestionTitle();
            // The key is taken from the raw title before the prefix is added, so a required title
            // "Name" still gives the key "Name".
            setQuestionKey(title);

            // For a required title "Name" the text shown becomes "(*) Name".
            if (q_data.getRequired()) {
                title = "(*) " + title;
            }

            // and then put the question in the view
            textview_q_title.setText(Html.fromHtml(title));

            // description
            populateDescription(q_data, mDescription);

            // An empty default string is skipped. A non-empty default marks the answer valid right
            // away, for optional and required questions alike.
            if (q_data.getDefaultValue() != null && q_data.getDefaultValue().length() > 0) {
                editText_answer.setText(q_data.getDefaultValue());
                setValid(true);
            }

            // A fixed choice list takes priority; the choices URL is only used when that list is
            // missing or empty.
            if (q_data.getChoices() != null && !q_data.getChoices().isEmpty()) {
                // Suggestions come from this list as given, in the order of the question's
                // choices.
                List<String> choicesList = q_data.getChoices();
                // Uses the platform's one-line dropdown row layout for each suggestion.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, choicesList);
                editText_answer.setAdapter(adapter);
            } else if (q_data.getChoicesUrl() != null && q_data.getChoicesUrl().length() > 0) {
                // The task receives only the answer field, not this view, and keeps it through a
                // weak reference.
                RetrieveChoicesTask task = new RetrieveChoicesTask(editText_answer);
                // Only the first argument is read in doInBackground, so exactly one URL is passed.
                // The result is applied later on the UI thread, so suggestions can appear after
                // the user has started typing.
                task.execute(q_data.getChoicesUrl());
            }


            // if the question is a required question, then it is valid at first only with a default
            if (q_data.getRequired()) {
                // This runs after the default-value step, so a required question starts valid
                // only when a default was filled in. The watcher is attached only after setText,
                // so the default text does not fire it; later edits keep the validity in step.
                setValid(editText_answer.getText().toString().trim().length() > 0);

                // then, lets listen for changes, and validate it
                editText_answer.addTextChangedListener(new TextWatcher() {

                    // Unused callback; validity is checked only once the edit is complete.
                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    // Unused callback; afterTextChanged does the work.
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    // Runs after each edit, including selecting a suggestion, which also replaces
                    // the text.
                    @Override
                    public void afterTextChanged(Editable s) {
                        // if this is a valid response, then lets mark it as valid
                        if (s.toString().trim().length() > 0) {
                            // Whitespace only does not count, as getAnswer trims it to "".
                            setValid(true);
                        } else {
                            // Clearing the field, or leaving only spaces, makes a required answer
                            // invalid again, so getAnswer then returns "".
                            setValid(false);
                        }
                    }
                });
            }

        }

        // lets also hide the keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests hiding with no extra conditions; the token is the window this view is
        // attached to.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }


    /**
     * Returns the trimmed text if the answer is valid, otherwise an empty string
     */
    @Override
    public String getAnswer() {

        // Validity gates the answer: while the flag is false the typed text is ignored.
        if (isValid()) {
            // Leading and trailing spaces are removed, so "  Berlin " is returned as "Berlin".
            return editText_answer.getText().toString().trim();
        } else {
            return "";
        }
    }

    // loads the suggestion list in the background and sets it on the text view
    static class RetrieveChoicesTask extends AsyncTask<String, Void, List<String>> {

        /**
         * Carries a failure from the background thread to onPostExecute; a non-null value there
         * selects the error branch.
         */
        private Exception exception;

        /**
         * A weak reference means a pending load does not keep the answer field alive; if it was
         * released, the result is dropped.
         */
        private final WeakReference<AutoCompleteTextView> weakTextView;

        /**
         * Only wraps the field; no work starts until execute is called.
         */
        RetrieveChoicesTask(AutoCompleteTextView textView) {
            this.weakTextView = new WeakReference<AutoCompleteTextView>(textView);
        }


        /**
         * Runs off the UI thread and must not touch views. Any exception, including a missing
         * "content" key or a malformed entry, is stored and turned into a null result, so failures
         * are never thrown out of the task.
         */
        @Override
        protected List<String> doInBackground(String... urls) {
            try {
                // Cleared first so the field describes only this run.
                exception = null;
                String url = urls[0];
                // Only the "name" column is requested, the same key jsonArrayToList reads from
                // each entry.
                String columns[] = {"name"};
                // The URL and the column list are passed on; the returned object must hold its
                // rows in a "content" array.
                JSONObject jsonObject = CRM.getInvArray(url, Arrays.asList(columns));
                Log.d(AutoCompleteTextView.class.getName(), "Loaded values: " + jsonObject);
                // getJSONArray throws a JSONException when "content" is missing or is not an
                // array, which ends in the catch below.
                JSONArray jsonArray = jsonObject.getJSONArray("content");
                return jsonArrayToList(jsonArray);
            } catch (Exception e) {
                exception = e;
                // The null result always comes together with a non-null exception, which
                // onPostExecute checks first.
                return null;
            }
        }

        /**
         * Runs on the UI thread after doInBackground, so it may update the field and show a Toast.
         */
        @Override
        protected void onPostExecute(List<String> values) {
            // The field may have been released while loading, in which case this returns null.
            AutoCompleteTextView textView = this.weakTextView.get();
            // the view may already be gone
            if (textView == null) {
                // Nothing is shown and nothing is logged when the field is gone, even if loading
                // failed.
                return;
            }
            // The field's own context is used for the Toast and the adapter because the task keeps
            // no other context.
            Context context = textView.getContext();
            // On failure the field keeps whatever adapter it had before, and the user sees a long
            // Toast with the exception message.
            if (this.exception != null) {
                Toast.makeText(context, "Could not load values: " + this.exception.getMessage(), Toast.LENGTH_LONG).show();
                // The stack trace is written into a string so the whole trace can go into a single
                // debug log entry.
                StringWriter sw = new StringWriter();
                this.exception.printStackTrace(new PrintWriter(sw));
                String exceptionStackTraceAsString = sw.toString();
                Log.d(AutoCompleteTextView.class.getName(), "Could not load values: " + this.exception.getMessage());
                Log.d(AutoCompleteTextView.class.getName(), "Could not load values: " + exceptionStackTraceAsString);
            } else {
                // Here the exception is null, so values is the list built by jsonArrayToList,
                // possibly empty.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, values);
                textView.setAdapter(adapter);
            }
        }

        /**
         * Turns an array of objects into their "name" strings in order, e.g.
         * [{"name":"A"},{"name":"B"}] gives ["A","B"]. An entry that is not an object, or lacks
         * "name", throws a JSONException, which doInBackground catches so the whole load fails. A
         * null array gives an empty list.
         */
        private List<String> jsonArrayToList(JSONArray jArray) throws JSONException {
            ArrayList<String> listdata = new ArrayList<String>();
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    listdata.add(jArray.getJSONObject(i).getString("name"));
                }
            }
            return listdata;
        }
    }

    private static final String[] VALUES = new String[]{
            "1; Afghanistan; 38,041,754; 652,860; 58",
            "2; Albania; 2,880,917; 27,400; 105",
            "3; Algeria; 43,053,054; 2,381,740; 18",
            "4; Andorra; 77,142; 470; 164",
            "5; Angola; 31,825,295; 1,246,700; 26",
            "6; Antigua and Barbuda; 97,118; 440; 221",
            "7; Argentina; 44,780,677; 2,736,690; 16",
            "8; Armenia; 2,957,731; 28,470; 104",
            "9; Australia; 25,203,198; 7,682,300; 3",
            "10; Austria; 8,955,102; 82,409; 109",
            "11; Azerbaijan; 10,047,718; 82,658; 122",
            "12; Bahamas; 389,482; 10,010; 39",
            "13; Bahrain; 1,641,172; 760; 2,159",
            "14; Bangladesh; 163,046,161; 130,170; 1,253",
            "15; Barbados; 287,025; 430; 668",
            "16; Belarus; 9,452,411; 202,910; 47",
            "17; Belgium; 11,539,328; 30,280; 381",
            "18; Belize; 390,353; 22,810; 17",
            "19; Benin; 11,801,151; 112,760; 105",
            "20; Bhutan; 763,092; 38,117; 20",
            "21; Bolivia; 11,513,100; 1,083,300; 11",
            "22; Bosnia and Herzegovina; 3,301,000; 51,000; 65",
            "23; Botswana; 2,303,697; 566,730; 4",
            "24; Brazil; 211,049,527; 8,358,140; 25",
            "25; Brunei; 433,285; 5,270; 82",
            "26; Bulgaria; 7,000,119; 108,560; 64",
            "27; Burkina Faso; 20,321,378; 273,600; 74",
            "28; Burundi; 11,530,580; 25,680; 449",
            "29; C\u00f4te d'Ivoire; 25,716,544; 318,000; 81",
            "30; Cabo Verde; 549,935; 4,030; 136",
            "31; Cambodia; 16,486,542; 176,520; 93",
            "32; Cameroon; 25,876,380; 472,710; 55",
            "33; Canada; 37,411,047; 9,093,510; 4",
            "34; Central African Republic; 4,745,185; 622,980; 8",
            "35; Chad; 15,946,876; 1,259,200; 13",
            "36; Chile; 18,952,038; 743,532; 25",
            "37; China; 1,433,783,686; 9,388,211; 153",
            "38; Colombia; 50,339,443; 1,109,500; 45",
            "39; Comoros; 850,886; 1,861; 457",
            "40; Congo (Congo-Brazzaville); 5,380,508; 341,500; 16",
            "41; Costa Rica; 5,047,561; 51,060; 99",
            "42; Croatia; 4,130,304; 55,960; 74",
            "43; Cuba; 11,333,483; 106,440; 106",
            "44; Cyprus; 1,198,575; 9,240; 130",
            "45; Czechia (Czech Republic); 10,689,209; 77,240; 138",
            "46; Democratic Republic of the Congo; 86,790,567; 2,267,050; 38",
            "47; Denmark; 5,771,876; 42,430; 136",
            "48; Djibouti; 973,560; 23,180; 42",
            "49; Dominica; 71,808; 750; 96",
            "50; Dominican Republic; 10,738,958; 48,320; 222",
            "51; Ecuador; 17,373,662; 248,360; 70",
            "52; Egypt; 100,388,073; 995,450; 101",
            "53; El Salvador; 6,453,553; 20,720; 311",
            "54; Equatorial Guinea; 1,355,986; 28,050; 48",
            "55; Eritrea; 3,497,117; 101,000; 35",
            "56; Estonia; 1,325,648; 42,390; 31",
            "57; Eswatini (fmr. \"Swaziland\"); 1,148,130; 17,200; 67",
            "58; Ethiopia; 112,078,730; 1,000,000; 112",
            "59; Fiji; 889,953; 18,270; 49",
            "60; Finland; 5,532,156; 303,890; 18",
            "61; France; 65,129,728; 547,557; 119",
            "62; Gabon; 2,172,579; 257,670; 8",
            "63; Gambia; 2,347,706; 10,120; 232",
            "64; Georgia; 3,996,765; 69,490; 58",
            "65; Germany; 83,517,045; 348,560; 240",
            "66; Ghana; 30,417,856; 227,540; 134",
            "67; Greece; 10,473,455; 128,900; 81",
            "68; Grenada; 112,003; 340; 329",
            "69; Guatemala; 17,581,472; 107,160; 164",
            "70; Guinea; 12,771,246; 245,720; 52",
            "71; Guinea-Bissau; 1,920,922; 28,120; 68",
            "72; Guyana; 782,766; 196,850; 4",
            "73; Haiti; 11,263,077; 27,560; 409",
            "74; Holy See; 799; 0; 1,998",
            "75; Honduras; 9,746,117; 111,890; 87",
            "76; Hungary; 9,684,679; 90,530; 107",
            "77; Iceland; 339,031; 100,250; 3",
            "78; India; 1,366,417,754; 2,973,190; 460",
            "79; Indonesia; 270,625,568; 1,811,570; 149",
            "80; Iran; 82,913,906; 1,628,550; 51",
            "81; Iraq; 39,309,783; 434,320; 91",
            "82; Ireland; 4,882,495; 68,890; 71",
            "83; Israel; 8,519,377; 21,640; 394",
            "84; Italy; 60,550,075; 294,140; 206",
            "85; Jamaica; 2,948,279; 10,830; 272",
            "86; Japan; 126,860,301; 364,555; 348",
            "87; Jordan; 10,101,694; 88,780; 114",
            "88; Kazakhstan; 18,551,427; 2,699,700; 7",
            "89; Kenya; 52,573,973; 569,140; 92",
            "90; Kiribati; 117,606; 810; 145",
            "91; Kuwait; 4,207,083; 17,820; 236",
            "92; Kyrgyzstan; 6,415,850; 191,800; 33",
            "93; Laos; 7,169,455; 230,800; 31",
            "94; Latvia; 1,906,743; 62,200; 31",
            "95; Lebanon; 6,855,713; 10,230; 670",
            "96; Lesotho; 2,125,268; 30,360; 70",
            "97; Liberia; 4,937,374; 96,320; 51",
            "98; Libya; 6,777,452; 1,759,540; 4",
            "99; Liechtenstein; 38,019; 160; 238",
            "100; Lithuania; 2,759,627; 62,674; 44",
            "101; Luxembourg; 615,729; 2,590; 238",
            "102; Madagascar; 26,969,307; 581,795; 46",
            "103; Malawi; 18,628,747; 94,280; 198",
            "104; Malaysia; 31,949,777; 328,550; 97",
            "105; Maldives; 530,953; 300; 1,770",
            "106; Mali; 19,658,031; 1,220,190; 16",
            "107; Malta; 440,372; 320; 1,376",
            "108; Marshall Islands; 58,791; 180; 327",
            "109; Mauritania; 4,525,696; 1,030,700; 4",
            "110; Mauritius; 1,269,668; 2,030; 625",
            "111; Mexico; 127,575,529; 1,943,950; 66",
            "112; Micronesia; 113,815; 700; 163",
            "113; Moldova; 4,043,263; 32,850; 123",
            "114; Monaco; 38,964; 1; 26,150",
            "115; Mongolia; 3,225,167; 1,553,560; 2",
            "116; Montenegro; 627,987; 13,450; 47",
            "117; Morocco; 36,471,769; 446,300; 82",
            "118; Mozambique; 30,366,036; 786,380; 39",
            "119; Myanmar (formerly Burma); 54,045,420; 653,290; 83",
            "120; Namibia; 2,494,530; 823,290; 3",
            "121; Nauru; 10,756; 20; 538",
            "122; Nepal; 28,608,710; 143,350; 200",
            "123; Netherlands; 17,097,130; 33,720; 507",
            "124; New Zealand; 4,783,063; 263,310; 18",
            "125; Nicaragua; 6,545,502; 120,340; 54",
            "126; Niger; 23,310,715; 1,266,700; 18",
            "127; Nigeria; 200,963,599; 910,770; 221",
            "128; North Korea; 25,666,161; 120,410; 213",
            "129; North Macedonia; 2,083,459; 25,220; 83",
            "130; Norway; 5,378,857; 365,268; 15",
            "131; Oman; 4,974,986; 309,500; 16",
            "132; Pakistan; 216,565,318; 770,880; 281",
            "133; Palau; 18,008; 460; 39",
            "134; Palestine State; 4,981,420; 6,020; 827",
            "135; Panama; 4,246,439; 74,340; 57",
            "136; Papua New Guinea; 8,776,109; 452,860; 19",
            "137; Paraguay; 7,044,636; 397,300; 18",
            "138; Peru; 32,510,453; 1,280,000; 25",
            "139; Philippines; 108,116,615; 298,170; 363",
            "140; Poland; 37,887,768; 306,230; 124",
            "141; Portugal; 10,226,187; 91,590; 112",
            "142; Qatar; 2,832,067; 11,610; 244",
            "143; Romania; 19,364,557; 230,170; 84",
            "144; Russia; 145,872,256; 16,376,870; 9",
            "145; Rwanda; 12,626,950; 24,670; 512",
            "146; Saint Kitts and Nevis; 52,823; 260; 203",
            "147; Saint Lucia; 182,790; 610; 300",
            "148; Saint Vincent and the Grenadines; 110,589; 390; 284",
            "149; Samoa; 197,097; 2,830; 70",
            "150; San Marino; 33,860; 60; 564",
            "151; Sao Tome and Principe; 215,056; 960; 224",
            "152; Saudi Arabia; 34,268,528; 2,149,690; 16",
            "153; Senegal; 16,296,364; 192,530; 85",
            "154; Serbia; 8,772,235; 87,460; 100",
            "155; Seychelles; 97,739; 460; 212",
            "156; Sierra Leone; 7,813,215; 72,180; 108",
            "157; Singapore; 5,804,337; 700; 8,292",
            "158; Slovakia; 5,457,013; 48,088; 113",
            "159; Slovenia; 2,078,654; 20,140; 103",
            "160; Solomon Islands; 669,823; 27,990; 24",
            "161; Somalia; 15,442,905; 627,340; 25",
            "162; South Africa; 58,558,270; 1,213,090; 48",
            "163; South Korea; 51,225,308; 97,230; 527",
            "164; South Sudan; 11,062,113; 610,952; 18",
            "165; Spain; 46,736,776; 498,800; 94",
            "166; Sri Lanka; 21,323,733; 62,710; 340",
            "167; Sudan; 42,813,238; 1,765,048; 24",
            "168; Suriname; 581,372; 156,000; 4",
            "169; Sweden; 10,036,379; 410,340; 24",
            "170; Switzerland; 8,591,365; 39,516; 217",
            "171; Syria; 17,070,135; 183,630; 93",
            "172; Tajikistan; 9,321,018; 139,960; 67",
            "173; Tanzania; 58,005,463; 885,800; 65",
            "174; Thailand; 69,625,582; 510,890; 136",
            "175; Timor-Leste; 1,293,119; 14,870; 87",
            "176; Togo; 8,082,366; 54,390; 149",
            "177; Tonga; 104,494; 720; 145",
            "178; Trinidad and Tobago; 1,394,973; 5,130; 272",
            "179; Tunisia; 11,694,719; 155,360; 75",
            "180; Turkey; 83,429,615; 769,630; 108",
            "181; Turkmenistan; 5,942,089; 469,930; 13",
            "182; Tuvalu; 11,646; 30; 388",
            "183; Uganda; 44,269,594; 199,810; 222",
            "184; Ukraine; 43,993,638; 579,320; 76",
            "185; United Arab Emirates; 9,770,529; 83,600; 117",
            "186; United Kingdom; 67,530,172; 241,930; 279",
            "187; United States of America; 329,064,917; 9,147,420; 36",
            "188; Uruguay; 3,461,734; 175,020; 20",
            "189; Uzbekistan; 32,981,716; 425,400; 78",
            "190; Vanuatu; 299,882; 12,190; 25",
            "191; Venezuela; 28,515,829; 882,050; 32",
            "192; Vietnam; 96,462,106; 310,070; 311",
            "193; Yemen; 29,161,922; 527,970; 55",
            "194; Zambia; 17,861,030; 743,390; 24",
            "195; Zimbabwe; 14,645,468; 386,850; 38"
    };

    private static final String[] COUNTRIES = new String[]{
            "1 Belgium", "2 France", "3 Italy", "4 Germany", "Belgium", "France", "Italy", "Germany", "Spain"
    };
}
