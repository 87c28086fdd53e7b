package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.appyet.context.ModuleManager;
import com.metin.mobile.official.tv.R;

import app.support.AsyncLoadTask;
import app.util.ErrorLogger;

/**
 * Posts a new topic with a subject and text to ARG_FORUM_ID of ARG_MODULE_ID's forum. On success
 * it finishes with result code 1, which makes the topic list reload.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic);
        setTitle(R.string.new_topic);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", ModuleManager.DEFAULT_MODULE_ID);
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        findViewById(R.id.post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject = ((EditText) findViewById(R.id.subject)).getText().toString();
                String text = ((EditText) findViewById(R.id.text)).getText().toString();
                new PostTask(subject, text).execute();
            }
        });
    }

    /** Its result is null on success, else the message to show. */
    public class PostTask extends AsyncLoadTask<Void, Void, String> {
        public String subject;
        public String text;

        public PostTask(String subject, String text) {
            this.subject = subject;
            this.text = text;
        }

        @Override
        public String doInBackground(Void... params) {
            try {
                appContext.forumManager.newTopic(moduleId, forumId, subject, text);
                return null;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return ex.getMessage() != null ? ex.getMessage() : getString(R.string.standard_error_message);
            }
        }

        @Override
        public void onPostExecute(String error) {
            if (error == null) {
                setResult(1);
                finish();
            } else {
                Toast.makeText(ForumNewTopicActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
