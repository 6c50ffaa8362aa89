/*
 * Lets the user request a password reset for an email address. The Done action checks the typed
 * text against the platform's email pattern and then POSTs a ResetPassword body. Success records a
 * tracking goal and shows a confirmation popup through showPopupAndFinish; errors show a popup and
 * leave the form open. Cancel finishes the activity without sending anything.
 */
package ch.fenrezo.sef.login;

import android.os.Bundle;
import android.util.Patterns;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.model.ResetPassword;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.rest.SefRestData;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

public class ResetPasswordActivity extends SEFActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reset_password);

        // SEFActivity's done/cancel bar is the only trigger for resetPassword here.
        showDoneCancel(new OnDoneListener() {

            @Override
            public void onDone() {
                resetPassword();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    public void resetPassword() {
        String email = getEditText(R.id.email);

        // The matcher must match the whole string, so an empty field or text with surrounding
        // spaces fails, and no request is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            SefUtils.showPopup(this, R.string.invalid_email_txt);
        } else {
            ResetPassword resetPassword = new ResetPassword();
            resetPassword.setEmail(email);

            // The indicator is turned on only after validation passes; onComplete turns it off
            // again.
            setLoadingIndicator(true);
            getRestInterface().executePOST(getServiceLocator().getResetPassword(), new SefRestData(resetPassword), new HttpRequestCallback() {

                @Override
                public void onSuccess(RESTResponse response) {
                    // Goal password forgotten
                    Tracking.log(Tracking.PASSWORT_ANGEFORDERT);

                    // Uses the same popup-and-finish helper as StartActivity, with a confirmation
                    // title and the "you get mail" text.
                    SefUtils.showPopupAndFinish(ResetPasswordActivity.this, R.string.reset_password_confirm_title, R.string.you_get_mail);
                }

                @Override
                public void onError(RESTServiceError serviceError) {
                    int errorText;

                    // Network failures show the service's message; every other error type shows
                    // the same generic reset-error text.
                    if (serviceError.getType() == RESTServiceError.Type.NO_NETWORK) {
                        errorText = serviceError.getErrorMsg();
                    } else {
                        errorText = R.string.error_pw_reset;
                    }

                    SefUtils.showPopup(ResetPasswordActivity.this, R.string.error_title, errorText);
                }

                @Override
                public void onComplete() {
                    setLoadingIndicator(false);
                }
            });
        }
    }
}
