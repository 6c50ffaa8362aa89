/*
 * Lets the user set a new password from two text fields. Done checks them, POSTs the new password
 * and closes on success, while Cancel closes without sending anything. The new password is written
 * to local preferences only after the server call succeeds, so a failed request leaves the stored
 * password as it was.
 */
package ch.fenrezo.sef.profile;

import android.os.Bundle;
import android.text.TextUtils;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.model.ChangePassword;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.rest.SefRestData;
import ch.fenrezo.sef.util.SefPreferences;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

public class ChangePasswordActivity extends SEFActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.change_password);

    showDoneCancel(new OnDoneListener()
    {
      @Override
      public void onDone()
      {
        save();
      }

      @Override
      public void onCancel()
      {
        finish();
      }
    });
  }

  private void save()
  {
    String password = getEditText(R.id.password);
    String passwordConfirm = getEditText(R.id.password_confirm);

    // The request is sent only if the password is non-empty and both fields match exactly, case
    // included. For example, "abc" and "abd", or two empty fields, show the error popup and send
    // nothing.
    if (!TextUtils.isEmpty(password) && password.equals(passwordConfirm))
    {
      ChangePassword changePassword = new ChangePassword();
      changePassword.setNewPassword(password);

      // The indicator is switched off again only on error. On success the activity finishes with
      // it still shown.
      setLoadingIndicator(true);

      getRestInterface().executePOST(getServiceLocator().getChangePassword(), new SefRestData(changePassword), new HttpRequestCallback()
      {
        @Override
        public void onSuccess(RESTResponse restResponse)
        {
          Tracking.log(Tracking.PASSWORT_GEAENDERT);
          // Every later call logs in with the stored password, so it takes the new one.
          new SefPreferences(ChangePasswordActivity.this).putString(SefPreferences.KEY_LOGIN_PASSWORD, password);
          finish();
        }

        @Override
        public void onError(RESTServiceError serviceError)
        {
          // The activity stays open with both fields unchanged, so Done can be pressed again to
          // retry.
          setLoadingIndicator(false);
          SefUtils.showPopup(ChangePasswordActivity.this, serviceError.getErrorMsg());
        }
      });
    }
    else
    {
      SefUtils.showPopup(this, R.string.pw_error);
    }
  }
}
