/*
 * Login screen. doLogin checks the email format and a minimum password length locally, logs out,
 * sends the login request and waits for its result. On success it opens MainActivity and logs an
 * analytics event. The result callback is posted to the main looper before it touches the progress
 * bar, alerts or activities. The other buttons open sign-up, return to StartActivity, open the
 * terms and privacy pages in a browser, or prompt for an email for a password reset.
 */
package com.cylevel.ihomecontrol;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.HashMap;

public class LoginActivity extends AnalyticsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Button loginButton = (Button) findViewById(R.id.buttonLogin);
        // The login button is drawn with rounded corners in the green colour; cancel gets the
        // light grey colour below.
        HomeCenter.roundCornersWithColor(loginButton, R.color.green);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        HomeCenter.roundCornersWithColor(cancelButton, R.color.light_gray);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() removes the login screen from the back stack, so Back from
                // StartActivity does not return here.
                startActivity(new android.content.Intent(getApplicationContext(), StartActivity.class));
                finish();
            }
        });

        ((Button) findViewById(R.id.buttonTermsOfService)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/terms_and_conditions")));
            }
        });

        ((Button) findViewById(R.id.buttonPrivacyPolicy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy_policy")));
            }
        });

        ((Button) findViewById(R.id.buttonSignUp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up also replaces this screen instead of stacking on top of it.
                startActivity(new android.content.Intent(getApplicationContext(), SignUpActivity.class));
                finish();
            }
        });

        ((Button) findViewById(R.id.buttonForgotPassword)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordButtonAction();
            }
        });

        // The staging label appears only in staging mode; otherwise it keeps its layout
        // visibility.
        if (HomeCenter.isStagingMode()) {
            findViewById(R.id.textViewStaging).setVisibility(View.VISIBLE);
        }
    }

    void doLogin()
    {
        // Both fields are trimmed, so the length check counts the password without surrounding
        // spaces. For example "  abcdefg " has 7 characters and is rejected.
        final String email = ((EditText)findViewById(R.id.editTextEmail)).getText().toString().trim();
        final String password = ((EditText)findViewById(R.id.editTextPassword)).getText().toString().trim();

        if (!iHomeAPI.isValidEmail(email))
            HomeCenter.alert(this, "The email format entered is not valid. Please use a valid email address.");
        else if (password.length() < 8)
            HomeCenter.alert(this, "Password too short. Please use 8 characters or more.");
        else {
            // The progress bar appears only after validation passes; validation failures only
            // raise an alert.
            final ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
            pb.setVisibility(ProgressBar.VISIBLE);

            // Logout runs before every login request, whatever that request returns.
            HomeCenter.logout();

            iHomeAPI.login(email, password, new CompletionHandler() {
                @Override
                public void handle(final Object login) {
                    // The login result is handled on the main looper because it changes views,
                    // shows alerts and starts activities.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            pb.setVisibility(ProgressBar.INVISIBLE);

                            // JSON.error returns null for any result that is not a JSON wrapper,
                            // so such a result is treated as a successful login.
                            String error = JSON.error(login);
                            if (error != null) HomeCenter.alert(LoginActivity.this, error);
                            else {
                                // Sets the flag that MainActivity.onResume reads through
                                // CloudStatusAPI to decide whether to check cloud status.
                                CloudStatusAPI.setNeedToCheckStatusWithAlert(true);
                                startActivity(new android.content.Intent(getApplicationContext(), MainActivity.class));
                                finish();

                                // The analytics event is still logged after finish(), because
                                // finish() does not stop the running code.
                                HashMap<FabricAttribute, Object> attributes = new HashMap<>();
                                attributes.put(FabricAttribute.Type, FabricValue.Login);
                                FabricAnalytics.logEvent(FabricEvent.Authentication, attributes);
                            }
                        }
                    });
                }
            });
        }
    }

    protected void forgotPasswordButtonAction()
    {
        // The prompt shows a text field for an email address with a "Reset" button; its completion
        // receives the entered text, or null when the prompt is dismissed.
        HomeCenter.textAlertWithCompletion(this,
                "Reset your password",
                "Please enter your email address",
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                "Reset",
                new CompletionHandler() {
            @Override
            public void handle(Object o) {
                if (o == null) {
                    // The user cancelled the password reset
                    return;
                }

                final String email = (String)o;
                // An invalid address only raises an alert and sends no request.
                if (!iHomeAPI.isValidEmail(email))
                    HomeCenter.alert(LoginActivity.this, "The email format entered is not valid. Please use a valid email address.");
                else {
                    iHomeAPI.resetPassword(email, new CompletionHandler() {
                        @Override
                        public void handle(Object o) {
                            // Any error message from the reset response is shown as it is;
                            // otherwise the confirmation names the address the email was sent to.
                            String error = JSON.error(o);
                            if (error != null) HomeCenter.alert(LoginActivity.this, error);
                            else {
                                HomeCenter.alert(LoginActivity.this,
                                        String.format("Your password has been reset. You will be receiving an email to %s, with a link to a web page in which you can enter a new password.",
                                                email));
                            }
                        }
                    });
                }
            }
        });
    }
}
