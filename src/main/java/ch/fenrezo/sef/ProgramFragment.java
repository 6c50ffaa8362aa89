/*
 * Shows a waiting layout, fetches the event info as JSON over REST, and then replaces the spinner
 * with a two-column grid of program tiles. Gson parses the response into SefInfo, filterItems
 * drops null entries and sorts the rest, and ProgramAdapter builds one tile per item. Each tile's
 * title follows the device language. Calendar and profile tiles open their activities for
 * participants and otherwise send the user to registration. All other tiles push a
 * SEFFragmentWebView whose URL also follows the device language.
 */
package ch.fenrezo.sef;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ch.fenrezo.sef.agenda.AgendaActivity;
import ch.fenrezo.sef.login.RegistrationActivity;
import ch.fenrezo.sef.model.SefInfo;
import ch.fenrezo.sef.profile.ProfilePictureActivity;
import ch.fenrezo.sef.profile.ProfileViewActivity;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.util.LoginHelper;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProgramFragment extends SEFFragment {
	private String							TAG	= "ProgramFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Logs the overview visit once per fragment creation, not on each resume.
		// setHasOptionsMenu is what makes the framework call onCreateOptionsMenu below.
		Tracking.log(Tracking.PROGRAMM_UEBERSICHT);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only a placeholder. onViewCreated starts the request, and its callback clears this
		// layout and inserts the real grid.
		return inflater.inflate(R.layout.wait, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		// The request is issued each time the view is created, so returning from the back stack
		// loads the items again. Both callbacks act on the captured root view.
		getRestInterface().executeGET(getServiceLocator().getSefInfos(), new HttpRequestCallback() {
			@Override
			public void onSuccess(RESTResponse restResponse) {
				Log.i(TAG, "onSucess: ");
				// The raw entity text is mapped onto SefInfo by field names, with no further
				// validation here.
				SefInfo sefInfo = new Gson().fromJson(restResponse.getEntityContent(), SefInfo.class);
				Log.i(TAG, "sefInfo: " + sefInfo);
				SefInfo.SefInfoItem[] items = filterItems(sefInfo.getItems());
				// This logs the unfiltered length. With 5 items of which 1 is null, the log says 5
				// while the grid shows 4.
				Log.i(TAG, "Got sef items with: " + sefInfo.getItems().length);
				// The cast relies on the root of R.layout.wait being a ViewGroup. It must be one
				// to hold the grid.
				ViewGroup fragView = (ViewGroup) view;
				Log.i(TAG, "Got fragView");
				// Clearing first removes the wait indicator, so the grid is the only child.
				fragView.removeAllViews();
				fragView.addView(createView(items));

			}

			@Override
			public void onError(RESTServiceError serviceError) {
				((ViewGroup) view).removeAllViews();
				SefUtils.showPopup(getActivity(), serviceError.getErrorMsg());
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Delegates to the hosting activity so its own menu items appear while this fragment is
		// shown.
		getActivity().onCreateOptionsMenu(menu);
	}

	/**
	 * Keeps non-null entries in their original order and then sorts them. Arrays.sort on objects
	 * uses natural ordering, so SefInfoItem must be Comparable. An empty input yields an empty
	 * array and an empty grid.
	 */
	private SefInfo.SefInfoItem[] filterItems(SefInfo.SefInfoItem[] items) {
		List<SefInfo.SefInfoItem> newList = new ArrayList<SefInfo.SefInfoItem>();
		for (SefInfo.SefInfoItem item : items) {
			if (item != null) {
				newList.add(item);
			}
		}

		// sort after removing nulls, sorting null entries would fail
		SefInfo.SefInfoItem[] filtered = newList.toArray(new SefInfo.SefInfoItem[newList.size()]);
		Arrays.sort(filtered);
		return filtered;
	}

	private View createView(SefInfo.SefInfoItem[] items) {
		View v;

		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent. The caller adds the returned view to the fragment's root.
		v = vi.inflate(R.layout.program_grid_tab, null);

		GridView gridview = (GridView) v.findViewById(R.id.grid);
		// With half the screen width per column the grid shows two tiles per row. For example,
		// 1080 px gives 540 px columns.
		gridview.setColumnWidth(getColumnWidth());
		ProgramAdapter adapter = new ProgramAdapter(items);
		gridview.setAdapter(adapter);

		return v;
	}

	private int getColumnWidth() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		// Uses the full display width, not the width of the fragment's container. Integer division
		// drops an odd pixel: 1081 gives 540.
		return width / 2;
	}

	/**
	 * Backs the grid with the filtered, sorted array. Positions index straight into that array.
	 */
	private class ProgramAdapter extends BaseAdapter {
		private SefInfo.SefInfoItem[]	items;

		public ProgramAdapter(SefInfo.SefInfoItem[] items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since items carry no id of their own here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final SefInfo.SefInfoItem item = items[position];

			// Each call inflates a fresh tile and sets all of its state below, so no state is
			// carried between positions.
			View viewItem = inflater.inflate(R.layout.program_grid_tab_item, null);

			ImageView iv = (ImageView) viewItem.findViewById(R.id.tab_image);
			// Remote images load asynchronously through Universal Image Loader, cached in memory
			// and on disc. Tiles without a URL keep the layout's default image.
			if (item.getImageUrl() != null) {
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
						.build();
				ImageLoader.getInstance().displayImage(item.getImageUrl(), iv, options);
			}
			// The profile tile shows the locally stored profile picture when that file exists,
			// otherwise the bundled head drawable. Decoding errors are only logged, leaving
			// whatever image was set before.
			if (item.isProfile()) {
				Uri pictureUri = ProfilePictureActivity.getProfilePictureUri();
				if (SefUtils.doesFileExist(pictureUri)) {
					try {
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), pictureUri);
						iv.setImageBitmap(bitmap);
					} catch (FileNotFoundException e) {
						Log.e(TAG, e.toString());
					} catch (IOException e) {
						Log.e(TAG, e.toString());
					}
				} else {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.head));
				}
			}
			// The image takes two thirds of the column width minus 20 px. For 540 px columns that
			// is (540 - 20) * 2 / 3 = 346 px with integer division.
			iv.getLayoutParams().height = (getColumnWidth() -20) * 2 / 3;
			
			TextView tv = (TextView) viewItem.findViewById(R.id.tab_label);
			// Only German and French get their own title. Every other language, including unset,
			// falls back to English. createFragment picks the URL by the same rule.
			if (Locale.getDefault().getLanguage().equals("de")) {
				tv.setText(item.getTitleDe());
			} else if (Locale.getDefault().getLanguage().equals("fr")) {
				tv.setText(item.getTitleFr());
			} else {
				tv.setText(item.getTitleEn());
			}
			
			

			// Calendar and profile tiles depend on being logged in as a participant. For
			// participants the tile opens the matching activity directly and stays clickable
			// regardless of isActive.
			if (item.isCalendar() || item.isProfile()) {
                if (LoginHelper.isParticipant(getActivity())) {
                    if (item.isCalendar()) {
                        viewItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), AgendaActivity.class);
                                startActivity(intent);
                            }
                        });
                    } else if (item.isProfile()) {
                        viewItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ProfileViewActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    // For non-participants the tile is greyed out by a translucent white overlay
                    // (alpha 150 of 255) and a grey label.
                    viewItem.setEnabled(item.isActive());
                    tv.setTextColor(Color.GRAY);
                    iv.setColorFilter(new PorterDuffColorFilter(Color.argb(150, 255, 255, 255), PorterDuff.Mode.SRC_OVER));

                    viewItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                            intent.putExtra("isSendResult", true);

                            // Started through the activity, so the result with request code 102
                            // goes to the activity's onActivityResult and not to this fragment.
                            getActivity().startActivityForResult(intent, 102);
                        }
                    });

                }
            } else {
                viewItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The German title is logged whatever the device language, so tracking
                        // entries are comparable across locales.
                        Tracking.log(Tracking.AUFRUF_PROGRAMM_SEITE, item.getTitleDe());
                        replaceFragment(createFragment(item));
                    }
                });
                // Inactive web tiles keep their click listener but are disabled and drawn lighter.
                // isEnabled below also makes the GridView treat them as not clickable.
                if (!item.isActive()) {
                    viewItem.setEnabled(item.isActive());
                    tv.setTextColor(Color.LTGRAY);
                    iv.setColorFilter(new PorterDuffColorFilter(Color.argb(150, 255, 255, 255), PorterDuff.Mode.SRC_OVER));
                }
            }

			return viewItem;
		}

		@Override
		public boolean isEnabled(int position) {
			// Reports enablement per position from isActive. This applies to calendar and profile
			// tiles too, even when their view was not disabled.
			return items[position].isActive();
		}

		/**
		 * Passes the language-specific content URL as an argument. German uses getContentUrl,
		 * French getContentUrlFr and all others getContentUrlEn.
		 */
		private SEFFragment createFragment(SefInfo.SefInfoItem item) {
			SEFFragmentWebView fragment = new SEFFragmentWebView();

			Bundle bundle = new Bundle();
			if (Locale.getDefault().getLanguage().equals("de")) {
				bundle.putString(SEFFragmentWebView.PARAM_NAME_URL, item.getContentUrl());
			} else if (Locale.getDefault().getLanguage().equals("fr")) {
				bundle.putString(SEFFragmentWebView.PARAM_NAME_URL, item.getContentUrlFr());
			} else {
				bundle.putString(SEFFragmentWebView.PARAM_NAME_URL, item.getContentUrlEn());
			}
			fragment.setArguments(bundle);
			return fragment;
		}
	}
}
