/*
 * Loads the intruder settings into switches, a count label and a mail field, and writes each back
 * as it changes. All switches save on every toggle through one listener that tells them apart by
 * identity. The count saves when picked from a dialog, and the mail address saves on pause. With
 * nothing stored, selfie, mute and mail are on, the count is three and the address is empty.
 */
package bellatro.lockapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.swipebacklayout.SwipeBackActivity;
import com.swipebacklayout.SwipeBackLayout;

import vault.goldclock.R;

/**
 * Intruder selfie settings read by the lock screen: isSelfie, tryCount, isMute, mailIntru and
 * mailIdIntru.
 */
public class IntruderSettingActivity extends SwipeBackActivity implements CompoundButton.OnCheckedChangeListener {
    SharedPreferences prefs;
    SwitchCompat selfieSwitch, muteSwitch, mailSwitch;
    TextView tryCountView;
    EditText mailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_intruder_settings);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        selfieSwitch = (SwitchCompat) findViewById(R.id.selfie_btn);
        muteSwitch = (SwitchCompat) findViewById(R.id.mute_btn);
        mailSwitch = (SwitchCompat) findViewById(R.id.mail_btn);
        tryCountView = (TextView) findViewById(R.id.tvTryCount);
        mailView = (EditText) findViewById(R.id.etMailId);

        // Values are set before the listeners are attached, so loading them does not write them
        // back.
        selfieSwitch.setChecked(prefs.getBoolean("isSelfie", true));
        muteSwitch.setChecked(prefs.getBoolean("isMute", true));
        mailSwitch.setChecked(prefs.getBoolean("mailIntru", true));
        tryCountView.setText("" + prefs.getInt("tryCount", 3));
        mailView.setText(prefs.getString("mailIdIntru", ""));
        selfieSwitch.setOnCheckedChangeListener(this);
        muteSwitch.setOnCheckedChangeListener(this);
        mailSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.rlTryCount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog index starts at zero, so the saved count is which+1; the third entry
                // saves 3.
                final CharSequence[] counts = {"1", "2", "3", "4"};
                new AlertDialog.Builder(IntruderSettingActivity.this).setTitle("Wrong attempts before selfie")
                        .setItems(counts, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putInt("tryCount", which + 1).commit();
                                tryCountView.setText(counts[which]);
                            }
                        }).create().show();
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any switch other than selfie or mute is taken to be the mail switch.
        String key = buttonView == selfieSwitch ? "isSelfie" : buttonView == muteSwitch ? "isMute" : "mailIntru";
        prefs.edit().putBoolean(key, isChecked).commit();
    }

    @Override
    protected void onPause() {
        // Saving in onPause covers leaving by back, home or the up button without a save action;
        // the address is trimmed but not checked.
        prefs.edit().putString("mailIdIntru", mailView.getText().toString().trim()).commit();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
