/*
 * Lets the user either set up a security question and answer, or, when started with the "confirm"
 * extra, answer the stored question to reach ManageSpaceActivity. onCreate reads the intent flags,
 * picks one of two layouts and wires the button to submitAnswer. In setup mode submitAnswer
 * validates the input and saves the question, the lowercased answer and the security flags to
 * default SharedPreferences, then proceedAfterSave moves on. A SoundPool is built and loaded in
 * onCreate, played on the first welcome only, and released in onDestroy. The isConfirm,
 * fromSetting and fromReset flags steer submitting, saving and back presses.
 */
package vault.goldclock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import bellatro.lockapps.AppDialogs;

public class SecurityQuestionsActivity extends android.support.v7.app.AppCompatActivity {

    SoundPool soundPool;
    /**
     * Sample id returned by soundPool.load in onCreate and passed to play.
     */
    int soundId;

    Spinner questionSpinner;
    /**
     * Ring-stream volume as a fraction of its maximum, halved, so it is always in 0 to 0.5.
     */
    float volume;
    /**
     * Taken from the "confirm" extra; it chooses the layout and whether submitAnswer checks an
     * answer or saves a new one.
     */
    boolean isConfirm;
    Button loginButton;
    TextView titleText;
    TextView questionText;
    EditText answerEdit, customQuestionEdit;
    ImageButton closeButton;
    SharedPreferences prefs;
    QuestionAdapter questionAdapter;
    SharedPreferences.Editor prefsEditor;
    String password;
    /**
     * When true, a successful save ends with a toast and finish instead of the intro flow.
     */
    boolean fromSetting = false;
    /**
     * Back presses counted inside the current two-second window.
     */
    int backPressCount = 0;
    boolean fromReset = false;
    boolean soundEnabled;
    /**
     * Set true by the load-complete listener registered in onCreate.
     */
    boolean soundLoaded;
    /**
     * Last spinner position; both save branches store it as question_position, and it stays 0
     * until a selection is reported.
     */
    int selectedPosition;
    TextView orTitle;

    /**
     * Plays the loaded sample once at priority 1, with no loop and normal rate, gated only by the
     * sound_flag preference.
     */
    private void playSound() {
        if (soundEnabled) {
            soundPool.play(soundId, volume, volume, 1, 0, 1f);
        }
    }

    /**
     * Fills the spinner with the seven resource questions through QuestionAdapter. It must run
     * after answerEdit and customQuestionEdit are found, because the listener writes to both.
     */
    private void setupQuestionSpinner() {
        this.questionSpinner = (Spinner) findViewById(R.id.spinnerCustom);
        ArrayList<String> questions = new ArrayList<String>();
        questions.add(getResources().getString(R.string.question1));
        questions.add(getResources().getString(R.string.question2));
        questions.add(getResources().getString(R.string.question3));
        questions.add(getResources().getString(R.string.question4));
        questions.add(getResources().getString(R.string.question5));
        questions.add(getResources().getString(R.string.question6));
        questions.add(getResources().getString(R.string.question7));
        this.questionAdapter = new QuestionAdapter(this, questions);
        this.questionSpinner.setAdapter(this.questionAdapter);
        this.questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                String str = adapterView.getItemAtPosition(i).toString();
                selectedPosition = i;
                // Copying the chosen question into the custom field means the custom branch of
                // submitAnswer saves that same text unless the user edits it.
                customQuestionEdit.setText(str);
                answerEdit.requestFocus();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }


    /**
     * In confirm mode, compares the typed answer with the stored one and opens ManageSpaceActivity
     * on a match. Otherwise it validates the answer and stores it, with either the typed custom
     * question or the spinner item, then calls proceedAfterSave.
     */
    public void submitAnswer(boolean confirm) {
        String typed;
        String answer;

        if (confirm) {
            // Trimming and lowercasing here matches how setup stores the answer, so typing "  Rex
            // " matches a stored "rex". If no answer was stored, the getString default is compared
            // instead.
            typed = answerEdit.getText().toString().trim().toLowerCase();
            answer = this.prefs.getString(ClockActivity.answerKey, "Hello");
            if (answer.equals(typed)) {
                Intent intent = new Intent(getApplicationContext(), ManageSpaceActivity.class);
                intent.putExtra("CHANGE", true);
                intent.putExtra("FromSecurityWay", true);
                startActivity(intent);
                finish();
                // Called after finish so that these animations apply to this activity's exit.
                overridePendingTransition(R.anim.calc_shrinktomiddle, R.anim.calc_grow_from_middle);
                return;
            }
            Toast.makeText(getApplicationContext(), "SORRY ! Incorrect Answer", Toast.LENGTH_SHORT).show();
            return;
        }

        // validateAnswer also shows or clears the error on the answer field.
        boolean validateAnswer = validateAnswer();
        typed = answerEdit.getText().toString().trim().toLowerCase();

        if (!validateAnswer) {
            Toast.makeText(getApplicationContext(), "Invalid answer!", Toast.LENGTH_SHORT).show();
        } else if (this.customQuestionEdit.getText().toString().isEmpty()) {
            this.prefsEditor.putString(ClockActivity.answerKey, typed);
            this.prefsEditor.putBoolean(ClockActivity.securityKey, true);
            this.prefsEditor.putBoolean("security_exist", true);
            this.prefsEditor.putString("question", this.questionAdapter.getItem(this.selectedPosition).toString());
            this.prefsEditor.putInt("question_position", this.selectedPosition);
            // commit writes synchronously, so the values are on disk before proceedAfterSave
            // starts the next activity.
            this.prefsEditor.commit();
            proceedAfterSave();
        } else {
            this.prefsEditor.putString(ClockActivity.answerKey, typed);
            this.prefsEditor.putBoolean(ClockActivity.securityKey, true);
            this.prefsEditor.putBoolean("security_exist", true);
            this.prefsEditor.putString("question", this.customQuestionEdit.getText().toString());
            this.prefsEditor.putInt("question_position", this.selectedPosition);
            this.prefsEditor.commit();
            proceedAfterSave();
        }
    }

    /**
     * For API 21 and later: game-usage sonification attributes, with at most six streams playing
     * at once.
     */
    @TargetApi(21)
    protected void createSoundPoolWithAttributes() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(6).build();
    }

    /**
     * Pre-21 constructor: ten streams on the music stream; srcQuality 0.
     */
    protected void createSoundPoolLegacy() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * From settings, only confirms and closes. Otherwise it makes sure the vault folders exist,
     * opens InitialActivity, greets once, and saves the intro flags and the passcode carried in
     * from the intent.
     */
    public void proceedAfterSave() {
        if (fromSetting) {
            Toast.makeText(getApplicationContext(), "Successfully Change Question & Answer", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        AppDialogs.ensureVaultFolders(this);
        AppDialogs.createFVaultFolders(this);
        Intent intent = new Intent(getApplicationContext(), InitialActivity.class);
        intent.putExtra("value", true);
        startActivity(intent);
        // welcome is set true below, so the sound and toast appear only on the first completed
        // setup.
        if (!this.prefs.getBoolean("welcome", false)) {
            playSound();
            Toast.makeText(getApplicationContext(), "Welcome!", Toast.LENGTH_SHORT).show();
        }
        prefsEditor.putBoolean("byIntro", true);
        prefsEditor.putBoolean("welcome", true);
        // password comes from the "password" extra read in onCreate's setup branch.
        prefsEditor.putString("passcode", password);
        prefsEditor.commit();
        finish();
        overridePendingTransition(R.anim.calc_grow_from_middle, R.anim.calc_shrinktomiddle);
    }

    /**
     * Whitespace-only input counts as empty. Clearing the error on success removes a message left
     * from an earlier failed try.
     */
    public boolean validateAnswer() {
        boolean success = true;
        if (this.answerEdit.getText().toString().trim().isEmpty()) {
            this.answerEdit.setError("Invalid answer !");
            success = false;
        } else {
            this.answerEdit.setError(null);
        }
        return success;
    }

    /**
     * Checked in order: a reset flow simply closes, confirm mode returns to ManageSpaceActivity,
     * and otherwise a double press is needed to exit.
     */
    @Override
    public void onBackPressed() {

        if (this.fromReset) {
            overridePendingTransition(android.R.anim.fade_out, R.anim.activity_enter_animation);
            finish();
            return;
        }
        if (this.isConfirm) {
            startActivity(new Intent(getApplicationContext(), ManageSpaceActivity.class));
            finish();
            overridePendingTransition(R.anim.calc_grow_from_middle, R.anim.calc_shrinktomiddle);
            return;
        }
        // A second press within two seconds closes the whole app
        this.backPressCount++;
        Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
        // On the second press, broadcasts CLEAR_STACK, finishes and ends the process.
        if (this.backPressCount == 2) {
            Intent intent = new Intent();
            intent.setAction("CLEAR_STACK");
            sendBroadcast(intent);
            finish();
            System.exit(0);
        }
        // Each press schedules a reset after 2000 ms. Presses at 0 s and 1.5 s reach 2 and exit; a
        // press at 2.5 s finds the count reset to 0 and only raises it to 1.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                backPressCount = 0;
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Released here because onCreate always builds a pool, which holds native resources until
        // released.
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The float cast avoids integer division, which would give 0 below maximum volume.
        // Example: ring 5 of 7 gives 5/7/2 ≈ 0.357.
        volume = audioManager.getStreamVolume(
                AudioManager.STREAM_RING) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)/2;

        //Call API-level-specific methods :|
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createSoundPoolWithAttributes();
        } else {
            createSoundPoolLegacy();
        }

        // Registered before load so that the completion callback for this sample is received.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        soundEnabled = prefs.getBoolean("sound_flag", true);
        soundId = soundPool.load(this, R.raw.open_locker_sound, 1);

        // The three extras fix the mode for the lifetime of this activity; all default to false.
        isConfirm = getIntent().getBooleanExtra("confirm", false);
        fromSetting = getIntent().getBooleanExtra("fromSetting", false);
        fromReset = getIntent().getBooleanExtra("fromReset", false);
        if (isConfirm) {
            setContentView(R.layout.activity_security_confirm);
            loginButton = findViewById(R.id.btn_login);
            questionText = findViewById(R.id.questionSel);
            titleText = findViewById(R.id.TITLE);
            answerEdit = findViewById(R.id.answer);
            closeButton = findViewById(R.id.close);
            questionText.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            // Reads the stored question and answer (or the getString defaults if absent) and
            // writes them back together with both security flags, so security reads as set from
            // here on.
            String question = this.prefs.getString("question", "----/");
            String answer = this.prefs.getString(ClockActivity.answerKey, "----//");
            this.prefsEditor.putString("question", question);
            this.prefsEditor.putString(ClockActivity.answerKey, answer);
            this.prefsEditor.putBoolean(ClockActivity.securityKey, true);
            this.prefsEditor.putBoolean("security_exist", true);
            this.prefsEditor.commit();
            this.questionText.setText(question);
            this.answerEdit.requestFocus();

            // Registered after the requestFocus above, so it reacts only to later focus gains; it
            // forces the soft keyboard and ignores any exception.
            answerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        } catch (Exception unused) {
                        }
                    }
                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitAnswer(isConfirm);
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes this screen and opens ManageSpaceActivity without checking an answer.
                    finish();
                    Intent launchNextActivity = new Intent(getApplicationContext(), ManageSpaceActivity.class);
                    startActivity(launchNextActivity);
                }
            });
        } else {
            password = getIntent().getStringExtra("password");


            setContentView(R.layout.activity_security_go);
            loginButton = findViewById(R.id.btn_login);
            titleText = findViewById(R.id.TITLE);
            answerEdit = findViewById(R.id.answer);
            customQuestionEdit = findViewById(R.id.custom_question);
            orTitle = findViewById(R.id.or_title);
            // In a reset flow the same submit path runs, only relabelled.
            if (fromReset) {
                loginButton.setText("Change");
            }

            setupQuestionSpinner();
            questionSpinner.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            customQuestionEdit.setVisibility(View.VISIBLE);
            answerEdit.setFocusable(true);

            orTitle.setVisibility(View.VISIBLE);

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitAnswer(isConfirm);
                }
            });

            // Gives the answer field initial focus unless the custom-question field already holds
            // it.
            if (!customQuestionEdit.hasFocus())
                answerEdit.requestFocus();


            customQuestionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        Log.e("onFocus", "get focus");
                        customQuestionEdit.requestFocus();
                        ((EditText) v).selectAll();
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(customQuestionEdit, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception unused) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Serves the question list to the spinner by position, with the position as the item id, and
     * builds a new TextView on every call.
     */
    public class QuestionAdapter extends BaseAdapter {

        private ArrayList<String> questions;


        public int getCount() {
            return questions.size();
        }

        public QuestionAdapter(Context context, ArrayList<String> arrayList) {
            this.questions = arrayList;
        }

        /**
         * Drop-down rows are left-aligned, and setSingleLine(false) is posted so that long
         * questions can wrap.
         */
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            final TextView textView = new TextView(SecurityQuestionsActivity.this);
            textView.setPadding(16, 16, 16, 16);
            textView.setTextSize(17.0f);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setText(questions.get(i));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setSingleLine(false);
                }
            });
            return textView;
        }

        public Object getItem(int i) {
            return questions.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * The closed spinner shows the centred selected question with a down-arrow drawable on its
         * right.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView textView = new TextView(SecurityQuestionsActivity.this);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(16, 16, 16, 16);
            textView.setTextSize(16.0f);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_black, 0);
            textView.setText(questions.get(i));
            textView.setTextColor(Color.parseColor("#000000"));
            return textView;
        }
    }
}
