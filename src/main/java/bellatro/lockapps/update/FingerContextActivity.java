/*
 * Invisible activity that starts AppLockService unless the intent's forContext extra is true, then
 * finishes immediately without showing anything.
 */
package bellatro.lockapps.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class FingerContextActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        Log.e("=====Activity======","=========");
        boolean ctx=getIntent().getBooleanExtra("forContext",false);
        if(!ctx)
            startService(new Intent(this,AppLockService.class));
        finish();
        super.onCreate(icicle);
    }
}
