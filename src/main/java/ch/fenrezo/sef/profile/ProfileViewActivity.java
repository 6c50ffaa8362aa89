/*
 * Shows the signed-in user's profile. On first creation it starts two GET requests in parallel,
 * one for the contact list and one for the user's own contact, and merges them once both callbacks
 * have arrived. The merge copies the user's industry, export, revenue and size codes from the
 * matching list entry onto the detail. The merged ContactDetail is kept in the field contact,
 * saved across recreation so a restored activity skips the network, and passed to the edit screen.
 * The photo is refreshed on every resume, and a locally uploaded file is preferred over the image
 * cache.
 */
package ch.fenrezo.sef.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.fenrezo.sef.MainActivity;
import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.cache.ImageCache;
import ch.fenrezo.sef.cache.SefCache;
import ch.fenrezo.sef.model.Contact;
import ch.fenrezo.sef.model.ContactDetail;
import ch.fenrezo.sef.model.ContactHeader;
import ch.fenrezo.sef.model.Participants;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.util.FilterHelper;
import ch.fenrezo.sef.util.LoginHelper;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

import com.google.gson.Gson;

public class ProfileViewActivity extends SEFActivity {

	private static final String TAG = "ProfileViewActivity";

    private static final String KEY_CONTACT = "contact";

    /**
     * Null until the merge in checkforLastResponse succeeds or a saved state restores it.
     * showScreen and the edit menu item both read it.
     */
    private ContactDetail contact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Tracking.log(Tracking.MEIN_PROFIL);

		this.setDisplayHomeAsUpEnabled(true);

        // A recreated instance reuses the saved contact, so a rotation does not reload from the
        // server.
        if(savedInstanceState!=null) {
            contact = (ContactDetail) savedInstanceState.getSerializable(KEY_CONTACT);
        }

        if(contact == null) {
            // The wait layout stays until checkforLastResponse either calls showScreen or shows an
            // error popup and finishes the activity.
            setContentView(R.layout.wait);
            loadData();
        }
        else {
            showScreen();
        }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Runs on every resume, so a picture changed in ProfilePictureActivity appears on return.
	    // When the current layout has no photo view, the null checks in showPicture skip setting
	    // it.
	    showPicture();
	}

    /**
     * Helper class which stores the responses of the requests
     *
     */
    private class ResponsesInfo {
        private ContactDetail contactDetail;
        private ContactHeader[] contactHeaders;
        /**
         * Holds the error that arrived last. A failed request leaves its own result field null.
         */
        private RESTServiceError serviceError;
        /**
         * Incremented once per finished request, whether it succeeded or failed.
         * checkforLastResponse acts only when the count reaches 2.
         */
        private int count = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If contact is still null, the restored instance finds nothing and loads again.
        outState.putSerializable(KEY_CONTACT, contact);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for edit while the profile is loading, so that click is not consumed.
        boolean retValue = false;
		switch (item.getItemId()) {
			case R.id.action_logout:
				logout();
                retValue = true;
				break;
			case R.id.action_change_password:
				Intent i = new Intent(this, ChangePasswordActivity.class);
				startActivity(i);
                retValue = true;
				break;
			case R.id.action_edit:
                // Editing is ignored until the profile is loaded, since there is nothing to pass
                // yet.
                if(contact!=null) {
                    i = new Intent(this, ProfileEditActivity.class);
                    i.putExtra(KEY_CONTACT, contact);
                    startActivity(i);
                    retValue = true;
                }
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.are_you_sure_title)
                .setMessage(R.string.are_you_sure_logout);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                doLogout();
            }
        });

        // A null listener just dismisses the dialog.
        builder.setNegativeButton(android.R.string.no, null);

        builder.create().show();
    }

    @SuppressLint("NewApi")
    private void doLogout() {
        // Clears the stored login values first, then replaces this activity with MainActivity.
        LoginHelper.clearLoginPrefValues(this);
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        // Calling overridePendingTransition(0, 0) after both finish and startActivity suppresses
        // the exit and the entry animation.
        overridePendingTransition(0, 0);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    /**
     * Load the Contact details of the user
     */
    private void loadData() {

        // Shared by both callbacks. Both run on the main thread, through RESTCall.onPostExecute or
        // synchronously in the offline path, so count++ needs no synchronisation.
        final ResponsesInfo responseInfo = new ResponsesInfo();
        // Load the contacts
        getRestInterface().executeGET(getServiceLocator().getSefContacts(), new HttpRequestCallback() {

            @Override
            public void onSuccess(RESTResponse response) {
                // Parses the body as Participants and keeps its header array. An exception thrown
                // here is caught and logged by RESTCall.onPostExecute.
                responseInfo.contactHeaders = (new Gson().fromJson(response.getEntityContent(), Participants.class)).getContactHeaders();
                responseInfo.count++;
                checkforLastResponse(responseInfo);
            }

            @Override
            public void onError(RESTServiceError serviceError) {
                responseInfo.serviceError = serviceError;
                responseInfo.count++;
                checkforLastResponse(responseInfo);
            }
            
        });

        // Load the Contact detail of the user
        long cardcode = LoginHelper.getCardcode(this);
        getRestInterface().executeGET(getServiceLocator().getSefContact(cardcode), new HttpRequestCallback() {

            @Override
            public void onSuccess(RESTResponse response) {
                // Unwraps the Contact envelope to its ContactDetail.
                responseInfo.contactDetail = (new Gson().fromJson(response.getEntityContent(), Contact.class)).getContactDetail();
                responseInfo.count++;
                checkforLastResponse(responseInfo);
            }

            @Override
            public void onError(RESTServiceError serviceError) {
                responseInfo.serviceError = serviceError;
                responseInfo.count++;
                checkforLastResponse(responseInfo);
            }

        });
    }

    /**
     * If all responses are finished, all other calls can be done. 
     * @param responseInfo Helper class to store the responses
     */
    private void checkforLastResponse(ResponsesInfo responseInfo) {
        // Any lower count means the other request is still pending.
        if(responseInfo.count==2) {
            // A single failure leaves one field null and leads to the error popup, even when the
            // other request succeeded.
            if(responseInfo.contactDetail != null && responseInfo.contactHeaders != null) {
                contact = responseInfo.contactDetail;

                // get filter details from header
                long cardcode = LoginHelper.getCardcode(this);
                ContactHeader[] headers = responseInfo.contactHeaders;
                // Linear search for the header whose card code equals the user's. The break means
                // the first match wins. If no header matches, the four filter codes from the
                // detail response are left unchanged.
                for (ContactHeader contactHeader: headers) {
                    if(contactHeader.getCardcode()==cardcode) {
                        contact.setIndustry(contactHeader.getIndustryCode());
                        contact.setExport(contactHeader.getExportCode());
                        contact.setRevenue(contactHeader.getRevenueCode());
                        contact.setSize(contactHeader.getSizeCode());
                        break;
                    }
                }
                showScreen();
            }
            else {
                // Both calls may succeed and still give no detail or no headers.
                SefUtils.showPopupAndFinish(this, responseInfo.serviceError != null
                        ? responseInfo.serviceError.getErrorMsg() : R.string.error_communication);
            }
        }
    }

    /**
     * Show it all
     */
    private void showScreen() {
        // Replaces the wait layout. showPicture must run after this because it looks up R.id.photo
        // in the new layout.
        setContentView(R.layout.profile_view);
        showPicture();

        setText(R.id.name, contact.getName());
        setText(R.id.company, contact.getCompany());
        setText(R.id.function, contact.getFunction());

        initMoneyhouseLink();

        ViewGroup content = (ViewGroup) findViewById(R.id.content);
        createItem(content, R.string.phone, contact.getPhone());
        createItem(content, R.string.mobile, contact.getMobile());
        String email = getFormattedEmail(contact.getEmail());
        createItem(content, R.string.email, email);
        createItem(content, R.string.street, contact.getStreet());
        createItem(content, R.string.plz_city, contact.getZipAndCity());

        // Separators bracket the four filter rows.
        content.addView(getLayoutInflater().inflate(R.layout.separator, content, false));
        // The string key selects the filter category in the cached filter config, and FilterHelper
        // turns the stored code into its display name.
        createItem(content, R.string.industry, contact.getIndustryCode(), "Industry");
        createItem(content, R.string.export, contact.getExportCode(), "Export");
        createItem(content, R.string.revenue, contact.getRevenueCode(), "Turnover");
        createItem(content, R.string.size, contact.getSizeCode(), "Size");
        content.addView(getLayoutInflater().inflate(R.layout.separator, content, false));
    }

    private String getFormattedEmail(String email) {
        if (email!=null && email.length() > 25) {
            // Add a line break at the position of @
            int pos = email.indexOf("@");
            if (pos > 0) {
                StringBuilder sb = new StringBuilder(email)
                        .insert(pos, '\n');
                return sb.toString();
            }
        }
        return email;
    }

    /**
     * Show Picture
     */
	private void showPicture() {
        // First show latest uploaded picture
        Uri pictureUri = ProfilePictureActivity.getProfilePictureUri();
        ImageView iv = (ImageView) findViewById(R.id.photo);

        // A local file is used only when it exists and the photo view is present. Otherwise the
        // image cache is asked.
        if (SefUtils.doesFileExist(pictureUri) && iv != null) {
            // Only show the image if it can be decoded
            Bitmap bmp = BitmapFactory.decodeFile(pictureUri.getPath());
            if (bmp != null) {
                // Clearing the drawable first resets the view's stored URI, so setImageURI reloads
                // even when the URI is unchanged and the file was replaced.
                iv.setImageDrawable(null);
                iv.setImageURI(pictureUri);
            }

        } else {
            // Otherwise load the picture from the image cache
            ImageCache.getInstance().getImage(LoginHelper.getCardcode(this), new ImageCache.ImageCacheCallback() {
                @Override
                public void setImageFile(Uri fileUri) {
                    Bitmap bmp = BitmapFactory.decodeFile(fileUri.getPath());
                    if (bmp != null) {
                        ImageView iv =(ImageView) findViewById(R.id.photo);
                        if (iv != null) {
                            iv.setImageURI(fileUri);
                        }
                    }
                }
            });
        }

    }

	private void initMoneyhouseLink() {
        View moneyhousePageOpener = findViewById(R.id.hrInfo);
        moneyhousePageOpener.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field at click time, so the link uses whatever contact is current
                // then.
                openMoneyhousePage(ProfileViewActivity.this, contact);
            }
        });
	}

    /**
     * Opens the moneyhouse link in a browser
     * @param activity Activity to create the intent
     * @param contact Contact to create Moneyhouse Url
     */
    public static void openMoneyhousePage(Activity activity, ContactDetail contact) {
        // Log to Tracking
        Tracking.log(Tracking.AUFRUF_MONEYHOUSE);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createMoneyhouseUrl(contact)));
        activity.startActivity(browserIntent);

    }

	private static String createMoneyhouseUrl(ContactDetail contact) {
		// First and last name are URL-encoded and joined with a hyphen in q. For example, "Jean
		// Paul" and "Example" give q=Jean%20Paul-Example. The company is appended as cn only when
		// it is non-empty.
		String firstname = Uri.encode(contact.getFirstname());
		String lastname = Uri.encode(contact.getLastname());
		
		String url = String.format("http://m.moneyhouse.ch/search?q=%s-%s", firstname, lastname);
		if (!TextUtils.isEmpty(contact.getCompany())) {
			String company = Uri.encode(contact.getCompany());
			url += String.format("&cn=%s", company);
		}
		
		return url;
	}

    private void createItem(ViewGroup vg, int labelResId, String value, String filterKey) {
        // Converts the filter code to its display text, then delegates to the plain overload.
        String txt = FilterHelper.getFilterItemName(SefCache.getInstance().getFilterConfig(), filterKey, value);
        createItem(vg, labelResId, txt);
    }

    private void createItem(ViewGroup vg, int labelResId, String value) {
		View v = getLayoutInflater().inflate(R.layout.profile_view_item, vg, false);
		
		setText(v, R.id.label, getString(labelResId) + ":");
        // A null or empty value shows the no_data string instead.
        setText(v, R.id.value, (value == null || value.equals("")) ? getString(R.string.no_data) : value);
		
		vg.addView(v);
	}
	
}
