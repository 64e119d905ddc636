/*
 * Stand-in for the lock-pattern library's LockPatternActivity (library not served here), for its
 * create action only: the pattern is drawn twice and, when both match, stored (SHA-1 form) where
 * PasscodeHelper.PasscodeStorage reads it; the result is RESULT_OK.
 */
package bellatro.lockapps.lockpattern;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import patternlock.security.PasscodeHelper;

public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".CREATE_PATTERN";
    static final int MIN_CELLS = 4;

    TextView infoText;
    LockPatternView patternView;
    String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(getIntent().getIntExtra("colorCode", 0xFF303F9F));
        infoText = new TextView(this);
        infoText.setTextColor(0xFFFFFFFF);
        infoText.setGravity(Gravity.CENTER);
        infoText.setPadding(16, 32, 16, 32);
        infoText.setText("Draw an unlock pattern (at least " + MIN_CELLS + " dots)");
        layout.addView(infoText);
        patternView = new LockPatternView(this);
        layout.addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);

        patternView.setOnPatternListener(new LockPatternView.PatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                onPatternDrawn(pattern);
            }
        });
    }

    void onPatternDrawn(List<LockPatternView.Cell> pattern) {
        if (pattern.size() < MIN_CELLS) {
            infoText.setText("Connect at least " + MIN_CELLS + " dots. Try again");
            patternView.setDisplayMode(LockPatternView.PatternDisplayMode.Wrong);
            return;
        }
        String hash = PatternUtils.hashPattern(pattern);
        if (firstPattern == null) {
            firstPattern = hash;
            infoText.setText("Draw the pattern again to confirm");
            patternView.clearPattern();
        } else if (firstPattern.equals(hash)) {
            PasscodeHelper.PasscodeStorage.setStoredPasscode(this, hash.toCharArray());
            setResult(RESULT_OK);
            finish();
        } else {
            firstPattern = null;
            infoText.setText("The patterns differ. Draw an unlock pattern");
            patternView.setDisplayMode(LockPatternView.PatternDisplayMode.Wrong);
        }
    }
}
