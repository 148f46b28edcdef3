package de.braranex.androidsurvey.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import de.braranex.androidsurvey.R;
import de.braranex.androidsurvey.view.SignatureView;

/**
 * Full-screen pad on which a signature is drawn. Save writes it to the file the signature question
 * previews (see SignatureView.save) and closes the screen; back closes it without saving.
 */
public class SignatureActivity extends AppCompatActivity {

    /**
     * The work order's remote id, which names the directory the signature is stored in.
     */
    private static final String KEY_WORKORDERID = "WORKORDERID";
    private static final String KEY_QUESTIONID = "QUESTIONID";

    private SignatureView mSignatureView;
    private long mWorkOrderId;
    private String mQuestionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_pad);

        mWorkOrderId = getIntent().getLongExtra(KEY_WORKORDERID, 0);
        mQuestionId = getIntent().getStringExtra(KEY_QUESTIONID);

        mSignatureView = findViewById(R.id.signatureView);

        Button clearButton = findViewById(R.id.button_signature_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clear();
            }
        });

        Button saveButton = findViewById(R.id.button_signature_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.save(mWorkOrderId, mQuestionId);
                finish();
            }
        });
    }
}
