/*
 * On create it stores itself in the static instance and opens ManageSpaceActivity with byFake and
 * CHANGE set. The clock then finishes it through getInstance() with onFakePasswordSaved or
 * onFakeSetupCancelled. If the user comes back here some other way, onRestart finishes it.
 */
package vault.goldclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sets or changes the fake passcode that opens the decoy vault. It opens the clock in set-up mode
 * (byFake, CHANGE) through ManageSpaceActivity and closes when the clock is done with it.
 */
public class FakePasswordActivity extends Activity {
    /**
     * Set in onCreate and never cleared here, so getInstance can return an activity that has
     * already finished.
     */
    static FakePasswordActivity instance;

    public static FakePasswordActivity getInstance() {
        return instance;
    }

    public void onFakePasswordSaved() {
        finish();
    }

    public void onFakeSetupCancelled() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Intent intent = new Intent(getApplicationContext(), ManageSpaceActivity.class);
        intent.putExtra("byFake", true);
        intent.putExtra("CHANGE", true);
        startActivity(intent);
    }

    @Override
    protected void onRestart() {
        // back from the clock without a new fake passcode
        super.onRestart();
        finish();
    }
}
