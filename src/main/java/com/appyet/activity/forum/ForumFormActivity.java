/*
 * Gives subclasses a form screen. setUpForm inflates the layout, reads the module id and wires the
 * button to start a SendTask. The task reads four optional fields and calls send off the main
 * thread. A null result means success and calls onSent; any other result is shown as a toast.
 * Subclasses must call setUpForm from onCreate before appContext or moduleId are used.
 */
package com.appyet.activity.forum;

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
 * A screen that sends a form to the forum of ARG_MODULE_ID when its button is tapped: it
 * finishes once the forum accepts the form, and shows the forum's message when it refuses.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    protected void setUpForm(int layoutId, int titleId, int buttonId) {
        setContentView(layoutId);
        setTitle(titleId);
        appContext = (ApplicationContext) getApplicationContext();
        // Without ARG_MODULE_ID the default module is used.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", ModuleManager.DEFAULT_MODULE_ID);
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read on the main thread when the button is tapped, always in this
                // order, so send finds the user name, password, subject and text at indexes 0 to
                // 3.
                new SendTask().execute(field(R.id.user_name), field(R.id.password), field(R.id.subject), field(R.id.text));
            }
        });
    }

    /** The text of the form's field, or null where the form has no such field. */
    private String field(int id) {
        // findViewById gives null for an id that is not in this layout, which is how a missing
        // field becomes null.
        EditText field = findViewById(id);
        return field == null ? null : field.getText().toString();
    }

    /** Sends the form's fields (user name, password, subject, text); throws with the forum's message. */
    protected abstract void send(String... fields) throws Exception;

    /** Runs once the forum has accepted the form; finishes the screen. */
    protected void onSent() {
        finish();
    }

    /** Its result is null on success, else the message to show. */
    public class SendTask extends AsyncLoadTask<String, Void, String> {
        @Override
        public String doInBackground(String... fields) {
            try {
                // Runs on a worker thread, so send may block on the network.
                send(fields);
                return null;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                // An exception without a message shows the standard error text instead.
                return ex.getMessage() != null ? ex.getMessage() : getString(R.string.standard_error_message);
            }
        }

        @Override
        public void onPostExecute(String error) {
            // Runs on the main thread, where touching views and finishing the activity are
            // allowed.
            if (error == null) {
                onSent();
            } else {
                Toast.makeText(ForumFormActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
