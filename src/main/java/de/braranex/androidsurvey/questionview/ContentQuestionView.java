/*
 * Shows a Component's HTML in a WebView with the title and description collapsed, and always
 * counts as valid with an empty answer. setData takes the Component from the bundle, uses its key
 * as the question key, hides the two text views and loads the HTML as base64 data; setData_Legacy
 * leaves the view empty.
 */
package de.braranex.androidsurvey.questionview;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidadvance.androidsurvey.models.Question;
import com.androidadvance.androidsurvey.models.component.Component;

import de.braranex.androidsurvey.R;

public class ContentQuestionView extends QuestionView {

    protected boolean checkValidity() {
        return true;
    }

    protected boolean checkValidity(Component q_data) {
        return true;
    }

    @Override
    public String getAnswer() {
        return "";
    }

    private TextView mTitleTextView;
    private TextView mDescription;
    private WebView mWebView;
    private Question q_data;

    public ContentQuestionView(Context context) { // inflar aqui o layout..
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.questionview_content, this, true);
        mTitleTextView =  findViewById(R.id.textview_q_title);
        mDescription =  findViewById(R.id.textview_description);
        mWebView =  findViewById(R.id.webView);
    }

    @Override
    public void setData(Bundle b) {
        Component component = (Component) b.getSerializable(KEY_DATA);
        // Without a Component the key, texts and WebView are left as they were.
        if (component == null) {
            return;
        }
        setQuestionKey(component.getKey());
        mTitleTextView.setText("");
        // Zero height and empty text hide the title and description while keeping the layout's
        // views in place.
        mTitleTextView.setHeight(0);
        mDescription.setText("");
        mDescription.setHeight(0);

        String unencodedHtml = component.getHtml();
        // Base64 with the "base64" encoding argument hands the markup to loadData unchanged, so
        // characters such as '#' or '%' are not read as URL syntax; getBytes uses the platform
        // default charset.
        String encodedHtml = Base64.encodeToString(unencodedHtml.getBytes(), Base64.NO_PADDING);
        mWebView.loadData(encodedHtml, "text/html", "base64");
    }

    @Override
    public void setData_Legacy(Bundle b) {
    }
}
