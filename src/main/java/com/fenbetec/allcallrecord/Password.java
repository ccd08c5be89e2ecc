/*
 * Gates a screen behind a six-character password that AppSettings stores under PASSWORD_KEY, in
 * the mode passed in the launching intent. setupViews reads the mode, sets the prompt and lock
 * icon, and installs a text watcher that acts whenever the field reaches exactly passwordLength
 * characters. The boolean fields record which step of the flow is current, and each later full
 * entry branches on them. Setting asks for the password twice and compares the two entries;
 * changing first checks the stored password and then runs the same two-entry step; any other mode
 * compares once against the stored value. Success either returns a LOCK_KEY result to the caller
 * and finishes, or, outside disable mode, opens Main.
 */
package com.fenbetec.allcallrecord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Password extends AppCompatActivity {

    private EditText passwordInput;
    private TextView descriptionText;
    private ImageView lockIcon;
    private Activity activity;
    /**
     * Only an entry of exactly this length is handled; shorter input does nothing, and the field
     * is cleared after each handled entry so counting starts again from zero.
     */
    private int passwordLength = 6;

    /**
     * settingNew chooses the fresh-password path over the change path; neither it nor
     * changingPassword is read while settingPassword is false.
     */
    boolean settingNew = false;
    /**
     * Set once the first of two entries has been taken and only ever set to true here, so after a
     * mismatch the next full entry is still compared with the same firstInput.
     */
    boolean confirming = false;
    /**
     * Set after the old password is accepted in change mode, which moves later entries into the
     * two-entry step.
     */
    boolean changingPassword = false;
    boolean settingPassword = false;

    /**
     * firstInput holds the first entry, or the entry checked against the store; savedPassword
     * holds either the second entry or the stored value, depending on the path taken.
     */
    String firstInput = "";
    String savedPassword = "";

    int mode = 0;

    void setupViews() {

        activity = this;

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.password);
        toolBar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolBar);

        AppSettings.setupToolbar(toolBar, activity);

        lockIcon = (ImageView) findViewById(R.id.imgLock);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Defaults to 0 when the intent has no EXTRA_MODE; any value other than MODE_SET or
        // MODE_CHANGE falls into the single-check branch below.
        mode = getIntent().getIntExtra(AppSettings.EXTRA_MODE, 0);

        descriptionText = (TextView) findViewById(R.id.txtDesPassword);  //password description

        passwordInput = (EditText) findViewById(R.id.edtPassword);

        if (mode == AppSettings.MODE_SET) {
            settingPassword = true;
            settingNew = true;
            descriptionText.setText(getString(R.string.new_password));
            lockIcon.setImageResource(R.drawable.icon_lock);
        } else if (mode == AppSettings.MODE_CHANGE) {
            settingPassword = true;
            settingNew = false;
            descriptionText.setText(getString(R.string.old_password));
            lockIcon.setImageResource(R.drawable.icon_unlock);
        } else {
            descriptionText.setText(getString(R.string.your_password));
            lockIcon.setImageResource(R.drawable.icon_unlock);
        }

        // handle the input as soon as it reaches the full password length
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {

                // Calling setText("") from inside this method re-enters it with length 0, which
                // this check ignores, so clearing the field here does not loop.
                if (str.length() == passwordLength) {
                    if (settingPassword) {
                        if (settingNew) {
                            if (confirming) {
                                savedPassword = str.toString();
                                if (verifyPassword(true, firstInput, savedPassword)) {
                                    AppSettings.putText(activity, AppSettings.PASSWORD_KEY, savedPassword);
                                    onPasswordSet();
                                }
                            } else {
                                // First of two entries: clear the field, switch the prompt and
                                // keep the value for comparison with the next full entry.
                                passwordInput.setText("");
                                descriptionText.setText(getString(R.string.re_password));
                                confirming = true;
                                firstInput = str.toString();
                            }
                        } else {
                            // Change mode after the old password was accepted: the same two-entry
                            // step as setting a new password.
                            if (changingPassword) {
                                if (confirming) {
                                    savedPassword = str.toString();
                                    if (verifyPassword(true, firstInput, savedPassword)) {
                                        AppSettings.putText(activity, AppSettings.PASSWORD_KEY, savedPassword);
                                        onPasswordSet();
                                    }
                                } else {
                                    passwordInput.setText("");
                                    descriptionText.setText(getString(R.string.re_password));
                                    confirming = true;
                                    firstInput = str.toString();
                                }
                            } else {
                                // Change mode, first step: the entry must equal the stored
                                // password before a new one can be typed; a wrong entry only shows
                                // a toast and clears the field.
                                firstInput = str.toString();
                                savedPassword = AppSettings.getText(activity, AppSettings.PASSWORD_KEY);
                                if (verifyPassword(false, firstInput, savedPassword)) {
                                    descriptionText.setText(getString(R.string.new_password));
                                    lockIcon.setImageResource(R.drawable.icon_lock);
                                    passwordInput.setText("");
                                    changingPassword = true;
                                }
                            }
                        }

                    } else {
                        firstInput = str.toString();
                        savedPassword = AppSettings.getText(activity, AppSettings.PASSWORD_KEY);

                        if (verifyPassword(false, firstInput, savedPassword)) {

                            // Disable mode hands LOCK_KEY false back to the caller; other modes,
                            // such as verify at launch, open Main instead, and both finish this
                            // screen.
                            if (mode == AppSettings.MODE_DISABLE) {
                                Intent i = new Intent();
                                i.putExtra(AppSettings.LOCK_KEY, false);
                                setResult(Activity.RESULT_OK, i);
                                finish();

                            } else {
                                Intent i = new Intent();
                                i.setClass(activity, Main.class);
                                startActivity(i);
                                finish();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Compares first with second; reConfirm only picks the message, two new entries that differ
     * versus a wrong password. On mismatch it clears the field and returns false, leaving every
     * flag as it was.
     */
    boolean verifyPassword(boolean reConfirm, String first, String second) {
        if (reConfirm) {
            if (!first.equals(second)) {
                Toast.makeText(activity, getString(R.string.password_not_match), Toast.LENGTH_LONG).show();
                passwordInput.setText("");
                return false;
            }
        } else {
            if (!first.equals(second)) {
                Toast.makeText(activity, getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
                passwordInput.setText("");
                return false;
            }
        }

        return true;
    }

    /**
     * Reached only after the new password has been written, so a caller that stores the returned
     * LOCK_KEY true turns the lock on together with the new password.
     */
    void onPasswordSet() {
        Toast.makeText(activity, getString(R.string.set_password_success), Toast.LENGTH_SHORT).show();
        Intent i = new Intent();
        i.putExtra(AppSettings.LOCK_KEY, true);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password);

        // setupViews looks up the toolbar and fields by id, so the layout must be set first.
        setupViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.share:
                AppSettings.shareApp(activity);
                break;

            // The up arrow acts as back, which finishes without setting a result, so a caller
            // waiting for one gets no intent.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
