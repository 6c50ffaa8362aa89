/*
 * Shows one participant's details and the actions available on them. onCreate reads the
 * ContactHeader from the fragment arguments and, after recreation, the ContactDetail from saved
 * state. While no detail is present, a wait layout is shown and onViewCreated fetches the contact
 * over REST. The parsed detail then replaces the placeholder with the view built by createView.
 * That view combines header data (photo, category codes, messaging flag) with detail data (name,
 * phones, cardcode) and wires the call, chat, add-contact and favorite buttons. The detail is
 * saved in onSaveInstanceState, so a recreated fragment skips the fetch.
 */
package ch.fenrezo.sef.participant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFFragment;
import ch.fenrezo.sef.cache.ImageCache;
import ch.fenrezo.sef.cache.SefCache;
import ch.fenrezo.sef.model.Contact;
import ch.fenrezo.sef.model.ContactDetail;
import ch.fenrezo.sef.model.ContactHeader;
import ch.fenrezo.sef.networking.NetworkingChatFragment;
import ch.fenrezo.sef.networking.NetworkingListFragment;
import ch.fenrezo.sef.profile.ProfileViewActivity;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.util.FavoriteManager;
import ch.fenrezo.sef.util.FilterHelper;
import ch.fenrezo.sef.util.LoginHelper;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

import com.google.gson.Gson;

public class ParticipantDetailFragment extends SEFFragment {

	private final String TAG = ParticipantDetailFragment.class.getSimpleName();

	/**
	 * Argument key the caller must supply; onCreate casts its value to ContactHeader.
	 */
	public static final String PARAM_NAME_CONTACT_HEADER = "contactHeader";
	/**
	 * Saved-state key for the fetched detail.
	 */
	private static final String PARAM_NAME_CONTACT_DETAIL = "contactDetail";

	/**
	 * Null until the fetch succeeds or saved state restores it; onCreateView and onViewCreated
	 * both branch on this.
	 */
	private ContactDetail contactDetail;

	private ContactHeader contactHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must exist and hold a header, because later code dereferences
		// contactHeader without a null check.
		contactHeader = (ContactHeader) getArguments().getSerializable(
				PARAM_NAME_CONTACT_HEADER);
		if (savedInstanceState != null) {
			contactDetail = (ContactDetail) savedInstanceState
					.getSerializable(PARAM_NAME_CONTACT_DETAIL);
		}
		Tracking.log(Tracking.TEILNEHMER_DETAILS);
	}

	@Override
	public void onResume() {
		super.onResume();
		getSEFActivity().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (contactDetail == null) {
			return inflater.inflate(R.layout.wait, container, false);
		} else {
			return createView();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(PARAM_NAME_CONTACT_DETAIL, contactDetail);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (contactDetail == null) {
			// The contact is requested by the header's cardcode and only when no detail was
			// restored.
			getRestInterface().executeGET(
					getServiceLocator().getSefContact(
							contactHeader.getCardcode()),
					new HttpRequestCallback() {

						@Override
						public void onSuccess(RESTResponse response) {
							// The response body is a Contact JSON; only its nested detail is kept.
							contactDetail = new Gson().fromJson(
									response.getEntityContent(), Contact.class).getContactDetail();
							// The root is the wait layout inflated in onCreateView, so it must be
							// a ViewGroup; its children are swapped for the built view.
							ViewGroup fragView = (ViewGroup) getView();
							fragView.removeAllViews();
							fragView.addView(createView());
						}

						@Override
						public void onError(RESTServiceError serviceError) {
							((ViewGroup) getView()).removeAllViews();
							// On failure, detail stays null, so a later onViewCreated requests the
							// contact again.
							SefUtils.showPopup(getActivity(),
									serviceError.getErrorMsg());
						}
					});
		}
	}

	/**
	 * Requires contactDetail to be non-null; both callers ensure this.
	 */
	private View createView() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View mainView = inflater.inflate(R.layout.participant_detail,
				null);
		ViewGroup content = (ViewGroup) mainView.findViewById(R.id.content);

		// Loads the photo by cardcode through the cache callback. The decode only tests that the
		// file is a readable bitmap, and the ImageView then loads the URI itself; a file that
		// fails to decode leaves the layout's default image.
		ImageCache.getInstance().getImage(contactHeader.getCardcode(),
				new ImageCache.ImageCacheCallback() {

					@Override
					public void setImageFile(Uri fileUri) {
						Bitmap bmp = BitmapFactory.decodeFile(fileUri
								.getPath());
						if (bmp != null) {
							ImageView iv = (ImageView) mainView
									.findViewById(R.id.photo);
							iv.setImageURI(fileUri);
						}
					}
				});

		setText(mainView, R.id.name, contactDetail.getName());
		setText(mainView, R.id.company, contactDetail.getCompany());
		setText(mainView, R.id.function, contactDetail.getFunction());

		initMoneyhouseLink(mainView);
		// Each category code is shown as its display name, looked up under the given filter key.
		createItem(inflater, content, R.string.industry,
				contactHeader.getIndustryCode(), "Industry");
		createItem(inflater, content, R.string.export,
				contactHeader.getExportCode(), "Export");
		createItem(inflater, content, R.string.revenue,
				contactHeader.getRevenueCode(), "Turnover");
		createItem(inflater, content, R.string.size,
				contactHeader.getSizeCode(), "Size");
		content.addView(inflater.inflate(R.layout.separator, content, false));
		
		// Calling is disabled only when both numbers are null or empty, so an enabled button
		// guarantees at least one number.
		if ((contactDetail.getMobile() == null || contactDetail.getMobile().equals(""))
				&& (contactDetail.getPhone() == null || contactDetail.getPhone().equals("")))
		{
			mainView.findViewById(R.id.buttonCall).setEnabled(false);
		}

		long cardcode = LoginHelper.getCardcode(getActivity());
		// Messaging is disabled when the header forbids it or when the contact is the logged-in
		// user (same cardcode).
		if (!contactHeader.isAvailableForMessaging() || contactDetail.getCardcode() == cardcode) {
			mainView.findViewById(R.id.buttonSendMsg).setEnabled(false);
		}
		
		updateButtonFavoriteText(mainView);
		addButtonCallback(mainView);
		
		
		return mainView;
	}

	private String getFormattedEmail(String email) {
		if (email != null) {
			if (email.length()>25)
			{
				int pos = email.indexOf("@");
				if (pos>0)
				{
					StringBuilder str = new StringBuilder(email).insert(pos, '\n');
					email = str.toString();
				}
			}
		}

		return email;
	}
	
	/**
	 * Sets the label from the current favorite state; it runs once when the view is built and
	 * again after each toggle.
	 */
	private void updateButtonFavoriteText(View v) {
		Button btn = (Button) v.findViewById(R.id.buttonFavorite);
		boolean isFavorite = FavoriteManager.getInstance(getActivity()).isFavorite(contactDetail.getCardcode());
		btn.setText(isFavorite ? R.string.remove_from_favs : R.string.add_to_favs);
	}
	
	private void addButtonCallback(View v) {
		v.findViewById(R.id.buttonCall).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// With both numbers set, the user picks one in a popup. Otherwise the
						// non-empty one is dialled.
						if (contactDetail.getMobile() != null && !contactDetail.getMobile().equals("")
								&& contactDetail.getPhone() != null && !contactDetail.getPhone().equals(""))
						{
							choosePhoneNumberAndCall(v);
						}
						else
						{
							if (contactDetail.getMobile() != null && !contactDetail.getMobile().equals(""))
							{
								callPhone(contactDetail.getMobile());
							}
							else
							{
								// Reached only when mobile is empty; because the button is
								// enabled, the phone number is then non-empty.
								callPhone(contactDetail.getPhone());
							}
						}
					}
				});

		v.findViewById(R.id.buttonSendMsg).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {		
						NetworkingChatFragment fragment = NetworkingListFragment
								.createChatFragment(contactDetail.getCardcode(), contactDetail.getName());
						replaceFragment(fragment);
					}
				});

		v.findViewById(R.id.buttonAddContact).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Tracking.log(Tracking.KONTAKT_SPEICHERN);
						try {
							// ACTION_INSERT opens the contacts editor prefilled with these values:
							// the phone as a work number and the mobile as a secondary mobile
							// number.
							Intent intent = new Intent(
									Intent.ACTION_INSERT,
									ContactsContract.Contacts.CONTENT_URI);
							intent.putExtra(
									ContactsContract.Intents.Insert.NAME,
									contactDetail.getName());
							intent.putExtra(
									ContactsContract.Intents.Insert.COMPANY,
									contactDetail.getCompany());
							intent.putExtra(
									ContactsContract.Intents.Insert.PHONE,
									contactDetail.getPhone());
							intent.putExtra(
				                    ContactsContract.Intents.Insert.PHONE_TYPE,
				                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
							intent.putExtra(
				                    ContactsContract.Intents.Insert.SECONDARY_PHONE,
				                    contactDetail.getMobile());
							intent.putExtra(
				                    ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
				                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
							intent.putExtra(
									ContactsContract.Intents.Insert.EMAIL,
									contactDetail.getEmail());
							startActivity(intent);
						} catch (Exception e) {
							// Any exception, such as no app handling the insert intent, ends here
							// instead of crashing.
							SefUtils.showPopup(getActivity(), R.string.error_insert_contact);
						}
					}

				});

		v.findViewById(R.id.buttonFavorite)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Here v is the favorite button itself. findViewById on a view returns
						// that view when its id matches, so updateButtonFavoriteText still finds
						// the button.
						FavoriteManager.getInstance(getActivity())
								.toggleFavorite(contactDetail.getCardcode());
						updateButtonFavoriteText(v);
					}
				});
	}
	
	/**
	 * Lets the user pick between both numbers in a centered popup. Making it focusable and giving
	 * it a background drawable lets a touch outside dismiss it.
	 */
	private void choosePhoneNumberAndCall(View v)
	{
		View popupView = getActivity().getLayoutInflater().inflate(R.layout.contact_details_phonenumber_popup, null);
		final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		Button buttonMobile = (Button)popupView.findViewById(R.id.contact_details_mobile);
		Button buttonPhone = (Button)popupView.findViewById(R.id.contact_details_phone);
		buttonMobile.setText(contactDetail.getMobile());
		buttonPhone.setText(contactDetail.getPhone());
		
		buttonMobile.setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						callPhone(contactDetail.getMobile());
						popupWindow.dismiss();
					}
				});
		
		buttonPhone.setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						callPhone(contactDetail.getPhone());
						popupWindow.dismiss();
					}
				});
		
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * ACTION_CALL places the call directly rather than opening the dialer, which needs the call
	 * permission.
	 */
	private void callPhone(String phone)
	{
		Tracking.log(Tracking.ANRUF_STARTEN);
		Intent intent = new Intent(Intent.ACTION_CALL,
				Uri.parse("tel:" + phone));
		
		startActivity(intent);
	}

	/**
	 * Adds one label/value row. Example: R.string.size gives a label such as "Size:". A code with
	 * no matching name in the filter config shows the no-data text.
	 */
	private void createItem(LayoutInflater inflater, ViewGroup vg,
			int labelResId, String value, String filterKey) {
		View v = inflater.inflate(R.layout.profile_view_item, vg, false);

		setText(v, R.id.label, getString(labelResId) + ":");
		String txt = FilterHelper.getFilterItemName(SefCache.getInstance()
				.getFilterConfig(), filterKey, value);
		setText(v, R.id.value, txt == null ? getString(R.string.no_data) : txt);
		vg.addView(v);
	}

	/**
	 * Tapping the hrInfo view opens the external company page for the loaded detail.
	 */
	private void initMoneyhouseLink(View v) {

		v.findViewById(R.id.hrInfo).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {	
						ProfileViewActivity.openMoneyhousePage(getActivity(), contactDetail);
					}

				});

	}

}
