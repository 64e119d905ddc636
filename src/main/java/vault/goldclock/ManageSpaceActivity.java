/*
 * Redirects at once to another screen of this package, picked by the saved cmpName preference, and
 * closes itself. CHANGE and byFake are always passed as explicit true or false values,
 * FromSecurityWay only when it was set, and the target starts in a new task.
 */
package vault.goldclock;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ManageSpaceActivity extends Activity {

    boolean animEnabled;
    boolean change;
    public boolean byFake=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        byFake=getIntent().getBooleanExtra("byFake",false);
        animEnabled = getIntent().getBooleanExtra("animEnable", false);
        change=getIntent().getBooleanExtra("CHANGE",false);
        boolean secWay=getIntent().getBooleanExtra("FromSecurityWay",false);

        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to ClockActivityMain until cmpName has been saved, so the redirect always has
        // a class to start.
        String cmpName=preferences.getString("cmpName",
                "vault.goldclock.ClockActivityMain");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), cmpName));
        if (change)
            intent.putExtra("CHANGE", true);
        else
            intent.putExtra("CHANGE", false);
        if(secWay){
            intent.putExtra("FromSecurityWay",true);
        }
        if (byFake)
            intent.putExtra("byFake", true);
        else
            intent.putExtra("byFake", false);
        // Finishing inside onCreate without setting a layout means nothing of this screen is
        // shown; the optional shrink and grow transition plays into the target.
        finish();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (animEnabled)
            overridePendingTransition(R.anim.calc_shrinktomiddle, R.anim.calc_grow_from_middle);
        super.onCreate(savedInstanceState);
    }
}
