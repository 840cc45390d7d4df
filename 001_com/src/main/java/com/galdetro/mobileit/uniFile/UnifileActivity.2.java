package com.galdetro.mobileit.unifile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.unifile.uielements.DialogObserver;
import com.galdetro.mobileit.unifilebase.models.GridItem;
import com.galdetro.mobileit.unifilebase.models.GridObserver;
import com.google.analytics.tracking.android.EasyTracker;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class UnifileActivity extends Activity implements GridObserver, DialogObserver, LicenseCancelObserver {

	static boolean changeSettings = false;
	public static String containerName = " ";
	Animation animation1;
	Context context;
	TextView header;
	DrawerLayout mDrawerLayout;
	GridAdapter adapter;
	EditText searchText;
	ListView providerList;
	View mDrawerLinear;
	EditText providerName, providerUri, providerUsername, providerPassword;
	Button addButtonSubmit, addproviderCancel;
	Switch useDomainCredentials;
	TextView providerNameTextview;
	TextView useDomainCredentialsText;
	TextView userNameAddProviderTextView, passwordAddProviderTextView, uriAddProviderTextview;
	static boolean isDrawerOpen = false;
	Animation animate_slide_in, animate_slide_out;
	Animation animate_rotate_left, animate_rotate_right;
	boolean searchVar = false;
	ImageButton addProviderButton;
	HashMap<String, String> supportedProviderCategory = new HashMap<String, String>();
	ArrayList<String> supportedProviderlist = new ArrayList<String>();

	DoubleClickListener itemClick = new DoubleClickListener() {

		@Override
		public void onDoubleClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
		}

		@Override
		public void onSingleClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
			final GridItem gridItem = (GridItem) adapter.getItem(arg2);
			view.startAnimation(animation1);

			// Item id "-3" marks the add-provider tile and toggles the drawer; every other item is
			// opened through loadView.
			if (gridItem.getItemId().equalsIgnoreCase("-3")) {
				//Add provider
				changeSettings = false;
				// The same tile closes the drawer when it is already open, so the add button
				// rotates back right here and left on opening.
				if (mDrawerLayout.isDrawerOpen(mDrawerLinear)) {
					mDrawerLayout.closeDrawers();
					mDrawerLinear.startAnimation(animate_slide_out);
					mDrawerLinear.setVisibility(View.VISIBLE);
					addProviderButton.startAnimation(animate_rotate_right);

				} else {
					String addProvider = context.getResources().getString(R.string.add_provider);
					header.setText(addProvider);
					mDrawerLayout.openDrawer(mDrawerLinear);
					mDrawerLinear.startAnimation(animate_slide_in);
					mDrawerLinear.setVisibility(View.VISIBLE);

					// Every form field is hidden and emptied so the drawer opens on the provider
					// list alone, with no values left from an earlier attempt.
					useDomainCredentials.setVisibility(View.GONE);
					useDomainCredentialsText.setVisibility(View.GONE);
					useDomainCredentialsText.setText("");

					providerUri.setVisibility(View.GONE);
					providerUri.setText("");

					providerUsername.setVisibility(View.GONE);
					providerUsername.setText("");

					providerPassword.setVisibility(View.GONE);
					providerPassword.setText("");

					addButtonSubmit.setVisibility(View.GONE);
					addproviderCancel.setVisibility(View.GONE);

					providerNameTextview.setVisibility(View.GONE);
					providerName.setVisibility(View.GONE);
					providerName.setText("");

					userNameAddProviderTextView.setVisibility(View.GONE);
					passwordAddProviderTextView.setVisibility(View.GONE);
					uriAddProviderTextview.setVisibility(View.GONE);

					providerList.setSelection(0);

					// Both collections are cleared before refilling so entries from an earlier
					// opening of the drawer do not remain.
					if (!supportedProviderlist.isEmpty()) {
						supportedProviderlist.clear();
					}
					if (!supportedProviderCategory.isEmpty()) {
						supportedProviderCategory.clear();
					}

					// A single space is the initial container name; while it holds, no providers
					// are loaded and an empty array reaches AddProviderList.
					if (!containerName.equalsIgnoreCase(" ")) {
						supportedProviderlist = getSupportedProvidersForContainer();

						// The fixed name-to-category map is used for the "Personal" container or
						// when the container supports no providers; it fills only the categories,
						// not supportedProviderlist.
						if (!containerName.equalsIgnoreCase("Personal") && !supportedProviderlist.isEmpty()) {
							getSupportedProviderCategory();
						} else {
							supportedProviderCategory.put("Google Drive", "Cloud");
							supportedProviderCategory.put("Dropbox", "Cloud");
							supportedProviderCategory.put("SkyDrive", "Cloud");
							supportedProviderCategory.put("Windows Share", "Network");
							supportedProviderCategory.put("FTP", "Network");
							supportedProviderCategory.put("SFTP", "Network");
							supportedProviderCategory.put("Box", "Cloud");
							supportedProviderCategory.put("SharePoint 2010/2013", "Network");
							supportedProviderCategory.put("WebDAV", "Network");
							supportedProviderCategory.put("SharePoint (Managed)", "Managed");
							supportedProviderCategory.put("WebDAV (Managed)", "Managed");
						}
					}

					AddProviderList(supportedProviderlist.toArray(new String[supportedProviderlist.size()]));
					addProviderButton.startAnimation(animate_rotate_left);
				}
			} else { // all other items other than add provider
				searchVar = false;

				loadView(gridItem.getItemName(), "", gridItem);
			}
		}

	};

	/*
	 * Google Analytics activity tracking
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// set listeners for search button(click listener, touch listener for List view and search)
	private View.OnClickListener SearchClickedListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Handle clicks
			searchVar = true;
			// The query is read before the field is cleared, because clear() empties the same
			// Editable.
			String searchStr = searchText.getText().toString();

			searchText.getText().clear();
			phoneKeyboardCheck();

			// A blank or whitespace-only query clears the field and sets searchVar but starts no
			// search.
			if (!searchStr.trim().equalsIgnoreCase("")) {
				searchData(searchStr);
			}
		}
	};

	private final View.OnTouchListener ListViewTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();

			switch (action) {
			// Blocking the parent from intercepting lets the list scroll inside a scrolling
			// parent; ACTION_UP hands scrolling back.
			case MotionEvent.ACTION_DOWN:
				// Disallow ScrollView to intercept touch events.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				break;

			case MotionEvent.ACTION_UP:
				// Allow ScrollView to intercept touch events.
				v.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}

			// Handle ListView touch events.
			v.onTouchEvent(event);
			// The event is consumed here after the view has handled it itself.
			return true;
		}
	};
}
