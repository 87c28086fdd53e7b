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
 * Signs in to the forum of ARG_MODULE_ID with a user name and password, and keeps the session's
 * tokens in the credential store, so that later loads sign in with them.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        setTitle(R.string.sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", ModuleManager.DEFAULT_MODULE_ID);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                new SignInTask(userName, password).execute();
            }
        });
    }

    /** Its result is null on success, else the message to show. */
    public class SignInTask extends AsyncLoadTask<Void, Void, String> {
        public String userName;
        public String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public String doInBackground(Void... params) {
            try {
                appContext.forumManager.signIn(moduleId, userName, password);
                appContext.credentialStore.storeTokens(appContext.forumManager.getForum(moduleId));
                return null;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return ex.getMessage() != null ? ex.getMessage() : getString(R.string.standard_error_message);
            }
        }

        @Override
        public void onPostExecute(String error) {
            if (error == null) {
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
