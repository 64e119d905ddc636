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
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.isFromReset = getIntent().getBooleanExtra("fromReset", false);
        setContentView(R.layout.layout_setmail);
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = defaultSharedPreferences.edit();
        ((TextView) findViewById(R.id.textView2)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.textView3)).setTypeface(FileUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(FileUtils.typeface);
        this.emailEdit = (EditText) findViewById(R.id.editText1);
        this.emailList = (ListView) findViewById(R.id.listView1);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accountManager.getAccounts();
        ArrayList arrayList = new ArrayList();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                arrayList.add(account.name);
            }
        }
        // Drop duplicate account names
        ArrayList arrayList2 = new ArrayList(new HashSet(arrayList));
        arrayList.clear();
        arrayList.addAll(arrayList2);
        ListView listView = (ListView) findViewById(R.id.listView1);
        final ArrayList arrayList3 = arrayList;
        if (!arrayList.isEmpty()) {
            if (!this.isFromReset) {
                this.emailEdit.setText((CharSequence) arrayList.get(0));
            } else if (defaultSharedPreferences.getString("regEmail", "").length() > 2) {
                EditText editText = this.emailEdit;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("");
                stringBuilder.append(defaultSharedPreferences.getString("regEmail", ""));
                editText.setText(stringBuilder.toString());
            }
            listView.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.tv_email_raw_item, arrayList));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    emailEdit.setText((CharSequence) arrayList3.get(i));
                }
            });
            return;
        }
        if (defaultSharedPreferences.getString("regEmail", "").length() > 2) {
            EditText editText2 = this.emailEdit;
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("");
            stringBuilder2.append(defaultSharedPreferences.getString("regEmail", ""));
            editText2.setText(stringBuilder2.toString());
        }
        listView.setVisibility(View.GONE);
        findViewById(R.id.textView4).setVisibility(View.GONE);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_set_email, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (menuItem.getItemId() == R.id.item_save) {
            String str = this.emailEdit.getText().toString().trim();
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
        overridePendingTransition(0, R.anim.activity_exit_anim);
        super.onPause();
    }
}
