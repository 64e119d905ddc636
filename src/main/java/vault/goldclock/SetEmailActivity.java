/*
 * Lets the user pick or type a recovery email and saves it as regEmail in default
 * SharedPreferences. onCreate fills the field from device accounts whose names look like email
 * addresses, or from a saved regEmail, and lists those accounts for tapping. The toolbar save item
 * checks the text against a stricter pattern before committing and finishing.
 */
package vault.goldclock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

public class SetEmailActivity extends AppCompatActivity {

    SharedPreferences.Editor prefsEditor;
    EditText emailEdit;
    Context context;
    boolean isFromReset;
    ListView emailList;

    private boolean isValidEmail(String str) {
        return Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(str).matches();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The keyboard stays hidden on open, so the account list can be seen first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.isFromReset = getIntent().getBooleanExtra("fromReset", false);
        setContentView(R.layout.layout_setmail);
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow reaches onOptionsItemSelected as android.R.id.home, which calls
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = defaultSharedPreferences.edit();
        ((TextView) findViewById(R.id.textView2)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.textView3)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(FileUtils.typeface);
        this.emailEdit = (EditText) findViewById(R.id.editText1);
        this.emailList = (ListView) findViewById(R.id.listView1);
        // Only account names matching Patterns.EMAIL_ADDRESS are offered; other account types are
        // skipped.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accountManager.getAccounts();
        final ArrayList emails = new ArrayList();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }
        // Drop duplicate account names
        ArrayList uniqueEmails = new ArrayList(new HashSet(emails));
        emails.clear();
        emails.addAll(uniqueEmails);
        // With accounts found, a normal start fills in one of them, while a reset shows the saved
        // regEmail only if it is longer than two characters. The return keeps the list visible.
        if (!emails.isEmpty()) {
            if (!this.isFromReset) {
                this.emailEdit.setText((CharSequence) emails.get(0));
            } else if (defaultSharedPreferences.getString("regEmail", "").length() > 2) {
                this.emailEdit.setText(defaultSharedPreferences.getString("regEmail", ""));
            }
            this.emailList.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.tv_email_raw_item, emails));
            this.emailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    emailEdit.setText((CharSequence) emails.get(i));
                }
            });
            return;
        }
        // No matching accounts: fill in a saved regEmail, then hide the list and its label,
        // textView4.
        if (defaultSharedPreferences.getString("regEmail", "").length() > 2) {
            this.emailEdit.setText(defaultSharedPreferences.getString("regEmail", ""));
        }
        this.emailList.setVisibility(View.GONE);
        findViewById(R.id.textView4).setVisibility(View.GONE);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_set_email, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, so each selection counts as handled here.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (menuItem.getItemId() == R.id.item_save) {
            String str = this.emailEdit.getText().toString().trim();
            // Trimmed text must be non-empty and pass isValidEmail; otherwise a toast is shown and
            // the screen stays open.
            if (str.length() < 1 || !isValidEmail(str)) {
                Toast.makeText(getApplicationContext(), "Please enter valid mail address", Toast.LENGTH_LONG).show();
            } else {
                this.prefsEditor.putString("regEmail", str);
                this.prefsEditor.commit();
                finish();
            }
        }
        return true;
    }

    protected void onPause() {
        // Applies the exit animation every time this activity pauses.
        overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onPause();
    }
}
