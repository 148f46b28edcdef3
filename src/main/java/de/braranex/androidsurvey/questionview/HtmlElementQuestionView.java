/*
 * Shows one HTML element in a WebView, with the title and description text collapsed. setData
 * reads a Component from the bundle, takes its key as the question key and loads a self-closing
 * tag built from the component's tag. The answer is always empty and both validity checks return
 * true.
 */
package de.braranex.androidsurvey.questionview;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.TextView;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Component;

import de.braranex.androidsurvey.R;

public class HtmlElementQuestionView extends QuestionView {
    private TextView mTitleTextView;
    private TextView mDescription;
    private WebView  mWebView;
    private Question q_data;

    public HtmlElementQuestionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_htmlelement, this, true);

        mTitleTextView = findViewById(R.id.textview_q_title);
        mDescription = findViewById(R.id.textview_description);
        mWebView = findViewById(R.id.webView);
    }

    @Override
    public void setData(Bundle bundle) {
        Component q_data = (Component) bundle.getSerializable(KEY_DATA);
        // With no component in the bundle, the views stay exactly as inflated.
        if (q_data == null) {
            return;
        }

        this.setQuestionKey(q_data.getKey());

        mTitleTextView.setText("");
        // Height 0 collapses both text views so only the WebView takes space.
        mTitleTextView.setHeight(0);
        mDescription.setText("");
        mDescription.setHeight(0);

        // For example, a tag of "hr" gives the markup "<hr />".
        String html = "<" + q_data.getTag() + " />";
        // The markup is base64-encoded so loadData can be told to decode it through its "base64"
        // encoding argument.
        String encodedHtml = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
        mWebView.loadData(encodedHtml, "text/html", "base64");
    }

    @Override
    public String getAnswer() {
        return "";
    }

    protected boolean checkValidity(Component q_data) {
        return true;
    }

    protected boolean checkValidity() {
        return true;
    }

    @Override
    public void setData_Legacy(Bundle bundle) {
    }

}
