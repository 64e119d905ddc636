/*
 * Shows an introduction screen, with a small-screen layout chosen from the display size. The start
 * button records "byIntro" and opens the activity named by the "cmpName" preference. onCreate must
 * create prefs and editor before setupViews, because both the click handler and onBackPressed
 * write through the shared editor.
 */
package vault.goldclock;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.intro.IntroHelper;

public class IntroductionActivity extends android.support.v7.app.AppCompatActivity {

    Button startButton;
    TextView  stepOneText;
    String stepOneLabel;
    SharedPreferences.Editor editor;
    public SharedPreferences prefs;
    IntroHelper helper;

    public void setupViews() {
        stepOneText = (TextView) findViewById(R.id.step_one);
        stepOneLabel = getResources().getString(R.string.step_one);
        startButton = (Button) findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean("byIntro", true);
                editor.commit();
                // The target class comes from "cmpName", defaulting to
                // vault.goldclock.ClockActivityMain, and is resolved inside this package. The flag
                // is committed before the next screen starts.
                String className = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cmpName", "vault.goldclock.ClockActivityMain");
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(
                        getPackageName(),className));
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Backing out before "welcome" is set clears "byIntro"; once "welcome" is true, the flag
        // is left as it is.
        if (!prefs.getBoolean("welcome", false)) {
            editor.putBoolean("byIntro", false);
            editor.commit();
        }
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The small layout applies only when both sides fit: 480×854 qualifies, but 480×960 and
        // 540×900 do not.
        if ((width<=480)&&(height<=900)){
            setContentView(R.layout.introduction_layout_smallscreen);
        }
        else{ setContentView(R.layout.introduction_layout);}
        helper = new IntroHelper(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();
        setupViews();
    }
}
