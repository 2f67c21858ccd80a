package com.welberex.marketing.moregames;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welberex.marketing.R;

/**
 * A message field and a Send button that posts the message to the publisher server and closes.
 */
public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        final EditText message = (EditText) findViewById(R.id.feedback_message);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PublisherRequest.send("POST", "/feedback/" + getPackageName(),
                        message.getText().toString(), null);
                finish();
            }
        });
    }
}
