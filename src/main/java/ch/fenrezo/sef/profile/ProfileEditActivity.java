/*
 * Edits the user's contact profile in a form built at runtime, and can upload a new profile
 * picture. The original contact from the intent stays unchanged as a baseline, while every text
 * field and category picker writes straight into the copy newContact through an OnChangedListener.
 * A picture returned by ProfilePictureActivity is kept as bytes in newPicture, and both newContact
 * and newPicture are carried across recreation in the saved state. Done stores the two
 * notification checkboxes in preferences, then either finishes or sends the changes. The picture
 * is sent first (PUT), and the profile (POST) is sent from its success callback only when fields
 * changed.
 */
package ch.fenrezo.sef.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.cache.SefCache;
import ch.fenrezo.sef.model.ContactDetail;
import ch.fenrezo.sef.model.FilterConfig;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.rest.SefRestData;
import ch.fenrezo.sef.util.FilterHelper;
import ch.fenrezo.sef.util.SefLog;
import ch.fenrezo.sef.util.SefPreferences;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProfileEditActivity extends SEFActivity
{
  /**
   * Callback that copies a field's new value into the matching setter of newContact.
   */
  private interface OnChangedListener
  {
    void onChange(String value);
  }

  /**
   * Extra key under which the caller must pass the ContactDetail to edit.
   */
  public static final String KEY_CONTACT = "contact";
  private static final String KEY_NEW_CONTACT = "newContact";
  private static final String KEY_NEW_PICTURE = "newPicture";

  /**
   * Original contact as received. It is never written to and serves only as the baseline for
   * ProfileHelper.hasDataChanged.
   */
  private ContactDetail contact;
  /**
   * Working copy that every field edits, and the object posted to the server.
   */
  private ContactDetail newContact;
  /**
   * Bytes of a newly chosen picture, or null if none was chosen. A non-null value is what makes
   * Done upload a picture.
   */
  private byte[] newPicture;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wait);

    // The contact extra is required. A fresh start clones it, and every field takes its initial
    // text and category code from that edited copy.
    contact = (ContactDetail)getIntent().getSerializableExtra(KEY_CONTACT);

    // On recreation the edited copy and the chosen picture come from the bundle rather than from a
    // new clone, so earlier edits are kept. The fields are then built from these restored values.
    if (savedInstanceState != null)
    {
      newContact = (ContactDetail)savedInstanceState.getSerializable(KEY_NEW_CONTACT);
      newPicture = savedInstanceState.getByteArray(KEY_NEW_PICTURE);
    }
    else
    {
      // Editing a clone leaves contact untouched, so Done can tell whether anything changed.
      newContact = contact.clone();
    }

    showScreen();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // Both values are stored so that onCreate can restore them after a recreation.
    bundle.putSerializable(KEY_NEW_CONTACT, newContact);
    bundle.putByteArray(KEY_NEW_PICTURE, newPicture);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only RESULT_OK is handled. A cancelled pick leaves the previous picture and newPicture as
    // they were. The request code is not checked, and the only request started here uses 0.
    if (resultCode == RESULT_OK)
    {
      newPicture = data.getByteArrayExtra("data");
      // The returned bytes are decoded once for display. The same bytes are uploaded unchanged on
      // Done.
      Bitmap bitmap = BitmapFactory.decodeByteArray(newPicture, 0, newPicture.length);
      ImageView iv = (ImageView)findViewById(R.id.photo);
      iv.setImageBitmap(bitmap);
    }
  }

  private void showScreen()
  {
    // Replaces the wait layout. The order of the create calls below sets the order of the sections
    // on screen.
    setContentView(R.layout.profile_edit);
    ViewGroup content = (ViewGroup)findViewById(R.id.content);

    createPhotoPart(content);
    createNameAndTitle(content);
    createContactData(content);
    createCompanyData(content);
    createCategories(content);
    createReleaseData(content);
    createPushNotification(content);
    createBeaconSupport(content);

    showDoneCancel(new OnDoneListener()
    {
      @Override
      public void onDone()
      {
        onClickDone();
      }

      @Override
      public void onCancel()
      {
        finish();
      }
    });
  }

  private void createPhotoPart(ViewGroup content)
  {
    createTitle(content, R.string.profileimage);

    View v = getLayoutInflater().inflate(R.layout.profile_edit_photo, content, false);
    content.addView(v);

    // The image is chosen in order of priority: layout default, then the stored photo file, then a
    // picture picked in this session, which overrides both.
    Uri pictureUri = ProfilePictureActivity.getProfilePictureUri();

    // The stored photo is shown only if its file exists. Otherwise the layout's default image
    // stays. A picture chosen before a recreation is shown instead, as Done uploads it.
    if (SefUtils.doesFileExist(pictureUri))
    {
      ImageView iv = (ImageView)v.findViewById(R.id.photo);
      iv.setImageURI(pictureUri);
    }
    if (newPicture != null)
    {
      ((ImageView)v.findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeByteArray(newPicture, 0, newPicture.length));
    }

    Button btn = (Button)v.findViewById(R.id.button);
    btn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(ProfileEditActivity.this, ProfilePictureActivity.class);
        // The result comes back in onActivityResult with request code 0.
        startActivityForResult(intent, 0);
      }
    });
  }

  private void createNameAndTitle(ViewGroup content)
  {
    createTitle(content, R.string.name_and_title);

    // Each field starts from newContact's current value and writes every later change back to it
    // through the listener.
    createText(content, R.string.title, newContact.getTitle(), InputType.TYPE_CLASS_TEXT |
      InputType.TYPE_TEXT_FLAG_CAP_WORDS, new OnChangedListener()
        {
          @Override
          public void onChange(String value)
          {
            newContact.setTitle(value);
          }
        });

    createText(content, R.string.firstname, newContact.getFirstname(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setFirstname(value);
      }
    });

    createText(content, R.string.lastname, newContact.getLastname(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setLastname(value);
      }
    });

    createText(content, R.string.function, newContact.getFunction(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setFunction(value);
      }
    });
  }

  private void createContactData(ViewGroup content)
  {
    createTitle(content, R.string.contactdata);

    // Phone-class input, so the keyboard offers digits and dial symbols. The value stays a plain
    // string.
    createText(content, R.string.phone, newContact.getPhone(), InputType.TYPE_CLASS_PHONE, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setPhone(value);
      }
    });

    createText(content, R.string.mobile, newContact.getMobile(), InputType.TYPE_CLASS_PHONE, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setMobile(value);
      }
    });

    createText(content, R.string.email, newContact.getEmail(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
      new OnChangedListener()
      {
        @Override
        public void onChange(String value)
        {
          newContact.setEmail(value);
        }
      });
  }

  private void createCompanyData(ViewGroup content)
  {
    createTitle(content, R.string.compdata);

    createText(content, R.string.comp_name, newContact.getCompany(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setCompany(value);
      }
    });

    createText(content, R.string.street, newContact.getStreet(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setStreet(value);
      }
    });

    createText(content, R.string.pobox, newContact.getPoBox(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setPoBox(value);
      }
    });

    // Numeric input for the postal code. It is still stored as a string, so leading zeros are
    // kept.
    createText(content, R.string.zip, newContact.getZip(), InputType.TYPE_CLASS_NUMBER, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setZip(value);
      }
    });

    createText(content, R.string.city, newContact.getCity(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setCity(value);
      }
    });

    createText(content, R.string.country, newContact.getCountry(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setCountry(value);
      }
    });
  }

  private void createCategories(ViewGroup content)
  {
    createTitle(content, R.string.profile_category);

    // Each picker gets the stored category code plus a filter key. The key selects the list of
    // choices from the cached filter config, and the setter receives the chosen item's filter
    // value, not its display name.
    createCategoryItem(content, R.string.industry, newContact.getIndustryCode(), "Industry", new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setIndustry(value);
      }
    });

    createSeparator(content);

    createCategoryItem(content, R.string.export, newContact.getExportCode(), "Export", new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setExport(value);
      }
    });

    createSeparator(content);

    createCategoryItem(content, R.string.size, newContact.getSizeCode(), "Size", new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setSize(value);
      }
    });

    createSeparator(content);

    // The revenue picker reads its choices under the key "Turnover".
    createCategoryItem(content, R.string.revenue, newContact.getRevenueCode(), "Turnover", new OnChangedListener()
    {
      @Override
      public void onChange(String value)
      {
        newContact.setRevenue(value);
      }
    });
  }

  private void createReleaseData(ViewGroup content)
  {
    createTitle(content, R.string.profile_release_data);

    // Reuses the category row layout, but only its title is set. The tap opens
    // ProfileReleaseActivity without expecting a result.
    View v = getLayoutInflater().inflate(R.layout.profile_edit_category, content, false);
    content.addView(v);

    setText(v, R.id.title, getString(R.string.release_my_data));

    v.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(ProfileEditActivity.this, ProfileReleaseActivity.class);
        startActivity(intent);
      }
    });
  }

  private void createPushNotification(ViewGroup content)
  {
    createTitle(content, R.string.push_notification_title);

    View v = getLayoutInflater().inflate(R.layout.profile_edit_notification, content, false);
    content.addView(v);

    setText(v, R.id.title, getString(R.string.profile_gcm_show));

    SefPreferences sefPrefs = new SefPreferences(this);
    CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
    // The checkbox shows the stored preference. A change is saved only in onClickDone, so Cancel
    // discards it.
    checkBox.setChecked(sefPrefs.getBoolean("GcmAllowed"));

    createSeparator(content);
  }

  private void createBeaconSupport(ViewGroup content)
  {
    createTitle(content, R.string.beacon_notification_title);

    View v = getLayoutInflater().inflate(R.layout.profile_edit_beacons, content, false);
    content.addView(v);

    setText(v, R.id.beacon_title, getString(R.string.profile_beacon_show));

    SefPreferences sefPrefs = new SefPreferences(this);
    CheckBox checkBox = (CheckBox)v.findViewById(R.id.beacon_checkbox);
    // Same pattern as the push checkbox, under the key "BeaconsAllowed" and read back in
    // onClickDone by the id beacon_checkbox.
    checkBox.setChecked(sefPrefs.getBoolean("BeaconsAllowed"));

    createSeparator(content);
  }

  private void createTitle(ViewGroup vg, int resId)
  {
    View v = getLayoutInflater().inflate(R.layout.profile_edit_title, vg, false);
    vg.addView(v);
    setText(v, R.id.title, getString(resId));
  }

  /**
   * Inflates one text field, adds it to vg and wires it to the listener. The returned EditText is
   * not used by the callers here.
   */
  private EditText createText(ViewGroup vg, int hintResId, String value, int inputType, final OnChangedListener listener)
  {
    EditText editText = (EditText)getLayoutInflater().inflate(R.layout.profile_edit_text, vg, false);
    vg.addView(editText);

    editText.setHint(hintResId);
    editText.setText(value);
    editText.setInputType(inputType);
    // The watcher is attached after setText, so filling in the initial value does not call the
    // listener. Only user edits, and any text restored by the system later, reach newContact.
    editText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // Each change passes the full current text, so the setter always holds the latest value
        // and never a partial one.
        listener.onChange(s.toString());
      }
    });

    return editText;
  }

  private void createCategoryItem(ViewGroup vg, final int resId, String value, final String filterKey, final OnChangedListener listener)
  {
    final View v = getLayoutInflater().inflate(R.layout.profile_edit_category, vg, false);
    vg.addView(v);
    setText(v, R.id.title, getString(resId));

    // Turns the stored code into the display name found in the cached filter config for this
    // filter key.
    String displayValue = FilterHelper.getFilterItemName(SefCache.getInstance().getFilterConfig(), filterKey, value);
    setText(v, R.id.value, displayValue);

    v.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
        builder.setTitle(resId);

        // The config and item list are read when the row is tapped, so the dialog shows whatever
        // the cache holds at that moment.
        FilterConfig filterConfig = SefCache.getInstance().getFilterConfig();
        final FilterConfig.FilterItem[] filterItems = FilterHelper.getFilterItems(filterConfig, filterKey);
        String[] filterItemsName = FilterHelper.getFilterItemsName(filterItems);

        builder.setItems(filterItemsName, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // which indexes filterItems, and getFilterItemsName builds the names array from that
            // same array, so a position in the dialog maps to the item at the same index.
            FilterConfig.FilterItem filterItem = filterItems[which];
            // The model gets the item's filter value, while the row shows its name. This matches
            // how the row's initial text was derived from the code.
            listener.onChange(filterItem.getFilterValue());
            String filterItemName = FilterHelper.getFilterItemName(filterItem);
            setText(v, R.id.value, filterItemName);
            dialog.dismiss();
          }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
      }
    });
  }

  private void createSeparator(ViewGroup vg)
  {
    View v = getLayoutInflater().inflate(R.layout.separator_thin, vg, false);
    vg.addView(v);
  }

  /**
   * Handles Done. The checkbox preferences are written first, so they are kept whether or not the
   * network calls that follow succeed.
   */
  private void onClickDone()
  {
    SefPreferences sefPrefs = new SefPreferences(this);
    sefPrefs.putBoolean("GcmAllowed", ((CompoundButton)findViewById(R.id.checkbox)).isChecked());
    sefPrefs.putBoolean("BeaconsAllowed", ((CompoundButton)findViewById(R.id.beacon_checkbox)).isChecked());

    final boolean hasDataChanged = ProfileHelper.hasDataChanged(contact, newContact);

    // Cases: nothing changed and no picture, finish at once. A picture, sendPicture, which chains
    // the profile POST if fields changed. Only fields changed, sendProfileChange directly.
    if (!hasDataChanged && newPicture == null)
    {
      finish();
    }
    else
    {
      setLoadingIndicator(true);

      if (newPicture != null)
      {
        sendPicture(newPicture, hasDataChanged);
      }
      else
      {
        sendProfileChange();
      }
    }
  }

  private void sendPicture(final byte[] picture, final boolean hasDataChanged)
  {
    // Uploads the raw picture bytes by PUT. Success triggers the rest of the save, and failure
    // stops it.
    getRestInterface().executePUT(getServiceLocator().getPutProfilePicture(), new SefRestData(picture), new HttpRequestCallback()
    {
      @Override
      public void onSuccess(RESTResponse response)
      {
        // The local copy is written only after the upload succeeds, so the photo shown by
        // createPhotoPart changes only when the PUT went through.
        savePicture(picture);
        Tracking.log(Tracking.PROFILBILD_GEAENDERT);

        // The loading indicator stays on while the profile POST runs, and sendProfileChange
        // switches it off in both of its callbacks.
        if (hasDataChanged)
        {
          sendProfileChange();
        }
        else
        {
          setLoadingIndicator(false);
          SefUtils.showPopupAndFinish(ProfileEditActivity.this, R.string.thank_you, R.string.profile_data_updated);
        }
      }

      @Override
      public void onError(RESTServiceError serviceError)
      {
        // After a failed picture upload the profile is not sent. The activity stays open with
        // newPicture still set, so pressing Done again retries both steps.
        setLoadingIndicator(false);
        SefUtils.showPopup(ProfileEditActivity.this, serviceError.getErrorMsg());
      }
    });
  }

  private void sendProfileChange()
  {
    // Posts the whole edited contact, not just the changed fields.
    getRestInterface().executePOST(getServiceLocator().getProfile(), new SefRestData(newContact), new HttpRequestCallback()
    {
      @Override
      public void onSuccess(RESTResponse response)
      {
        setLoadingIndicator(false);
        SefUtils.showPopupAndFinish(ProfileEditActivity.this, R.string.thank_you, R.string.profile_data_updated);
      }

      @Override
      public void onError(RESTServiceError serviceError)
      {
        setLoadingIndicator(false);
        SefUtils.showPopup(ProfileEditActivity.this, serviceError.getErrorMsg());
      }
    });
  }

  /**
   * Overwrites the file behind the profile picture URI with the uploaded bytes. An IOException is
   * tracked and logged but not shown to the user, since the upload has already succeeded.
   */
  private void savePicture(byte[] picture)
  {
    try
    {
      Uri pictureUri = ProfilePictureActivity.getProfilePictureUri();
      // try-with-resources closes the stream even if write or flush throws. The exception then
      // reaches the catch below.
      try (OutputStream byteStream = new FileOutputStream(pictureUri.getPath()))
      {
        byteStream.write(picture);
        byteStream.flush();
      }
    }
    catch (IOException exc)
    {
      Tracking.log(Tracking.FEHLER_PROFILBILD_SPEICHERN);
      SefLog.error("ProfileEditActivity", exc.getMessage(), exc);
    }
  }
}
