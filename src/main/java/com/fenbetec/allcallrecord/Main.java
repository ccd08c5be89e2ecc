/*
 * Hosts the app's main screen. On create it applies the saved language, starts the TService
 * recording service, builds the toolbar, navigation drawer, a four-tab pager of call-log fragments
 * and the banner and interstitial ads, then asks for any missing runtime permissions. The
 * select-all, delete and search menu actions are passed to whichever fragments are currently
 * showing, and updateMenuVisibility switches the menu between selection mode and search mode. The
 * four fragment fields are filled as a side effect of building TabPagerAdapter in setupViews, so
 * the handlers that use them need setupViews to have run first. The static refreshPending flag and
 * the background-loaded appConfig are picked up later, in onResume and in the exit flow.
 */
package com.fenbetec.allcallrecord;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.fenbetec.callwebservice.AdvApiClient;
import com.fenbetec.objects.Advertisement;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;

public class Main extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Set in onPause and never cleared, so the language check in onResume is skipped only on the
	 * first resume after onCreate.
	 */
	boolean paused = false;

	DrawerLayout drawerLayout;

	/**
	 * Request code for the Setting screen; onActivityResult matches it by the literal 1.
	 */
	final int requestCode = 1;
	/**
	 * Position in languageCodes of the language now applied; 0 means the device default language
	 * is used.
	 */
	int languageIndex = 0;
	String[] languageCodes;

	/**
	 * Static, so any code can ask for a reload; onResume clears it and flags all four fragments.
	 */
	public static boolean refreshPending;

	/**
	 * Stays null until fetchAppConfig parses a response; a status of 1 makes showExitDialog show
	 * it instead of the built-in exit dialog.
	 */
	private Advertisement appConfig;

	Toolbar toolbar;
	Button proButton, allButton, outgoingButton, receivedButton;
	SearchView searchView;
	TextView recordingStatusText, recordingStatusDesText;
	Switch recorderSwitch;

	ViewPager mViewPager;
	TabPagerAdapter pagerAdapter;
	PagerSlidingTabStrip tabStrip;
	MenuItem searchItem, allItem, deleteItem;

	AdView adView;
	com.facebook.ads.AdView fbAdView;

	/**
	 * Shown from the back-key exit path, while fbInterstitialAd and gmsInterstitialAd are used by
	 * showInterstitialAd.
	 */
	InterstitialAd interstitialAdv;
	InterstitialAd fbInterstitialAd;
	com.google.android.gms.ads.InterstitialAd gmsInterstitialAd;

	/**
	 * Assigned by the TabPagerAdapter constructor and null until setupViews has built the adapter.
	 */
	CallLogFragment allFragment, receivedFragment, outgoingFragment;
	CallLogFragment2 savedFragment;

	/**
	 * Last query kept across search open and close so it can be put back; null until the first
	 * submit or close.
	 */
	String searchQuery;


	/**
	 * Only sets the flags; no reload happens here, and every fragment field must already be set or
	 * this throws.
	 */
	public void markFragmentsForReload()
	{
		allFragment.needsRefresh = true;
		receivedFragment.needsRefresh = true;
		outgoingFragment.needsRefresh = true;
		savedFragment.needsRefresh = true;
	}

	Activity activity;

	LinearLayout rateButton, settingButton, cloudButton, shareButton;


	/**
	 * Keeps both status texts and the switch in step. setChecked fires the switch listener only
	 * when the state actually changes, so the call made from inside that listener does not
	 * recurse, but a call from elsewhere with a new value also saves that value.
	 */
	void updateRecordingStatus(boolean working)
	{
		if(working)
		{
			recordingStatusText.setText(getString(R.string.recordingEnable));
			recordingStatusDesText.setText(getString(R.string.recordingEnable_des));
			recorderSwitch.setChecked(true);
		}

		else
		{
			recordingStatusText.setText(getString(R.string.recordingDisable));
			recordingStatusDesText.setText(getString(R.string.recordingDisable_des));
			recorderSwitch.setChecked(false);
		}
	}


	/**
	 * Runs from onCreate and again from onResume after a language change, and each run makes new
	 * ad objects and a new adapter with four new fragments.
	 */
	void setupViews()
	{
		// One request object is reused for the AdMob banner and the AdMob interstitial.
		AdRequest adRequest = new AdRequest.Builder().build();

		adView = (AdView) findViewById(R.id.ad);
		adView.loadAd(adRequest);

		final LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.layoutAd);

		// Made in code and added to layoutAd only from onAdLoaded below, so nothing is shown for
		// it until it loads.
		fbAdView = new com.facebook.ads.AdView(this, getString(R.string.banner_ad_fan), AdSize.BANNER_HEIGHT_50);
		fbAdView.loadAd();

		// The Facebook banner replaces the AdMob banner once it has loaded
		fbAdView.setAdListener(new AdListener() {

			@Override
			public void onAdClicked(Ad ad) {
			}

			@Override
			public void onAdLoaded(Ad ad) {
				adContainer.addView(fbAdView);

				adView.setVisibility(View.GONE);
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				// If the Facebook banner fails, the AdMob banner stays or becomes visible instead.
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}

		});

		// Built from the same unit id string as fbInterstitialAd but kept as a separate object for
		// the exit path.
		interstitialAdv = new InterstitialAd(activity, getString(R.string.intr_ad_fan));
		interstitialAdv.loadAd();

		fbInterstitialAd = new InterstitialAd(activity, getString(R.string.intr_ad_fan));
		fbInterstitialAd.loadAd();

		gmsInterstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
		gmsInterstitialAd.setAdUnitId(getString(R.string.intr_ad_id));
		gmsInterstitialAd.loadAd(adRequest);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        setSupportActionBar(toolbar);

        AppSettings.setupToolbar(toolbar, activity);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

		mViewPager = (ViewPager) findViewById(R.id.pager);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Links the toolbar's navigation icon to the drawer; both description strings are
		// app_name.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);

		drawerLayout.setDrawerListener(drawerToggle);

		// Sets the icon to match the drawer's current open or closed state.
		drawerToggle.syncState();

		toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		// Building the adapter also creates the fragments and fills allFragment, receivedFragment,
		// outgoingFragment and savedFragment.
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

		mViewPager.setAdapter(pagerAdapter);

		tabStrip.setViewPager(mViewPager);

		proButton = (Button) findViewById(R.id.btnPro);
		allButton = (Button) findViewById(R.id.btnAll);
		outgoingButton = (Button) findViewById(R.id.btnOutgoing);
		receivedButton = (Button) findViewById(R.id.btnReceived);
		settingButton = (LinearLayout) findViewById(R.id.btnSetting);
		cloudButton = (LinearLayout) findViewById(R.id.btnCloud);
		shareButton = (LinearLayout) findViewById(R.id.btnShare);
		rateButton = (LinearLayout) findViewById(R.id.btnRate);

		// All eight drawer buttons go to onClick, which tells them apart by view id.
		proButton.setOnClickListener(this);
		outgoingButton.setOnClickListener(this);
		receivedButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		cloudButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		allButton.setOnClickListener(this);
		rateButton.setOnClickListener(this);

		recordingStatusText = (TextView) findViewById(R.id.txtRecordingStatus);
		recordingStatusDesText = (TextView) findViewById(R.id.txtRecordingStatusDes);
		recorderSwitch = (Switch) findViewById(R.id.switchRecorder);

		recorderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton sw, boolean status) {
				updateRecordingStatus(status);
				AppSettings.putBoolean(activity, AppSettings.KEY_RECORDING_ENABLED, status);
			}

		});
		
		// With no saved value this defaults to enabled. The listener is already attached, so if
		// the switch starts in the other state, the read value is written back to settings.
		updateRecordingStatus(AppSettings.getBoolean(activity, AppSettings.KEY_RECORDING_ENABLED, true));
	}


	/**
	 * true means selection mode: select-all and delete are shown, search is hidden and collapsed
	 * if it is open; false reverses this. Each item is null until onCreateOptionsMenu runs, and a
	 * missing one stops the nested checks, so the items after it keep their old visibility.
	 * searchView is assigned together with searchItem, so it is set whenever searchItem is.
	 */
	public void updateMenuVisibility(boolean status)
	{
		if(allItem != null)
		{
			allItem.setVisible(status);

			if(deleteItem != null)
			{
				deleteItem.setVisible(status);

				if(searchItem != null)
				{
					searchItem.setVisible(!status);

					if(status && searchView.isShown())
					{
						searchItem.collapseActionView();
					}
				}
			}
		}
	}


	/**
	 * Linear search that returns the first matching position. A saved code equal to
	 * languageCodes[2] gives 2, and a code found nowhere gives 0, the same as the default slot.
	 */
	int getLanguageIndex()
	{
		String appLanguageCode = AppSettings.getText(activity, AppSettings.KEY_LANGUAGE);

		for(int x = 0; x < languageCodes.length; x++)
		{
			if(appLanguageCode.equals(languageCodes[x]))
			{
				return x;
			}
		}

		return 0;
	}


	/**
	 * Prefers the Facebook interstitial, falls back to AdMob, and does nothing if neither has
	 * loaded; neither is reloaded after it is shown.
	 */
	void showInterstitialAd()
	{
		if(fbInterstitialAd != null && fbInterstitialAd.isAdLoaded())
		{
			fbInterstitialAd.show();
		}

		else
		{
			if(gmsInterstitialAd != null && gmsInterstitialAd.isLoaded())
			{
				gmsInterstitialAd.show();
			}
		}
	}


	/**
	 * If the server config has status 1, its advertisement replaces the dialog. Otherwise Rate
	 * opens this app's own store page and Exit finishes the activity; since the dialog is
	 * cancelable, dismissing it leaves the activity running.
	 */
	public void showExitDialog()
	{
		if(appConfig != null && appConfig.getStatus() == 1)
		{
			AppSettings.showAdvertisement(activity, appConfig);
		}

		else
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setTitle(getString(R.string.exit_app));

			alertDialog.setMessage(activity.getString(R.string.hint)).setCancelable(true)
			.setPositiveButton(activity.getString(R.string.rate), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String pName = activity.getPackageName();
					AppSettings.openStorePage(activity, pName);
				}
			}).setNegativeButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activity.finish();
				}
			});

			alertDialog.create().show();
		}
	}
	
	
	/**
	 * The network call runs off the main thread and onPostExecute runs on it, so appConfig is only
	 * written on the UI thread. On any failure the result stays the empty string, JSONObject then
	 * throws on parsing it, and appConfig stays null.
	 */
	void fetchAppConfig()
	{
		new AsyncTask<Void, Void, String>(){
			
            @Override
			protected String doInBackground(Void... params) {
            	String result = "";
            	
				try {
					AdvApiClient client = new AdvApiClient();
					
					String imeiResult = AppSettings.getDeviceId();
					
					result = client.fetchAdvs(AppSettings.getDefaultLanguage(), imeiResult, getPackageName());
				} catch (Exception e) {
					e.printStackTrace();
				}
            	
				return result;
			}

			@Override
            protected void onPostExecute(String result){
				try {
					JSONObject o = new JSONObject(result);
					
					appConfig = new Advertisement(o);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
			
			@Override
            protected void onPreExecute(){
				super.onPreExecute();
            }

		}.execute();
	}


	/**
	 * Holds a fixed set of four fragments made up front, so getItem returns the same instance each
	 * time. Tab 0 lists all calls (filterMode 0, with help shown), tab 1 received calls (2), tab 2
	 * outgoing calls (1), and tab 3 is the CallLogFragment2 saved list. As the custom tab provider
	 * it also builds the tab label views and recolours them on selection.
	 */
	public class TabPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.CustomTabProvider
	{
		Fragment[] mFragments = new Fragment[4];

		public Fragment getItem(int position) {
			return mFragments[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Fragments are kept in mFragments, so nothing is destroyed here
		}

		@Override
		public int getCount() {
			// Must match the length of mFragments and the labels in getCustomTabView.
			return 4;
		}

		@Override
		public Parcelable saveState() {
			// The fragments in mFragments are new with each activity, so no saved one is looked up
			return null;
		}

		TabPagerAdapter(FragmentManager fm) {
			super(fm);

			mFragments[0] = new CallLogFragment();
			mFragments[1] = new CallLogFragment();
			mFragments[2] = new CallLogFragment();
			mFragments[3] = new CallLogFragment2();

			allFragment = (CallLogFragment) mFragments[0];
			// filterMode values match the drawer buttons in onClick: 0 all, 1 outgoing, 2
			// received.
			allFragment.filterMode = 0;
			allFragment.showHelp = true;

			receivedFragment = (CallLogFragment) mFragments[1];
			receivedFragment.filterMode = 2;
			receivedFragment.showHelp = false;

			outgoingFragment = (CallLogFragment) mFragments[2];
			outgoingFragment.filterMode = 1;
			outgoingFragment.showHelp = false;

			savedFragment = (CallLogFragment2) mFragments[3];
		}


		@Override
		public View getCustomTabView(final ViewGroup container, final int position) {
			// Stays empty for any position above 3, giving a blank label.
			String dataText = "";

			LinearLayout v = (LinearLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.item_tab_layout, container, false);
			TextView nameTextView = (TextView) v.findViewById(R.id.txtName);

			if(position == 0)
			{
				dataText = getString(R.string.all_call);
			}

			else if(position == 1)
			{
				dataText = getString(R.string.received_call);
			}

			else if(position == 2)
			{
				dataText = getString(R.string.outgoing_call);
			}

			else if(position == 3)
			{
				dataText = getString(R.string.saved);
			}

			nameTextView.setText(dataText);

			// The position is stored so tabSelected can find the matching fragment.
			v.setTag(position);

			return v;
		}

		@Override
		public void tabSelected(View tabView) {
			TextView nameTextView = (TextView) tabView.findViewById(R.id.txtName);
			nameTextView.setTextColor(getResources().getColor(R.color.txt_tab_selected));

            // Only CallLogFragment exposes selectionMode here, so selecting the saved tab leaves
            // the menu as it was.
            if(mFragments[(int) tabView.getTag()] instanceof CallLogFragment)
            {
            	updateMenuVisibility(((CallLogFragment) mFragments[(int) tabView.getTag()]).selectionMode);
            }
		}

		@Override
		public void tabUnselected(View tabView) {
			TextView nameTextView = (TextView) tabView.findViewById(R.id.txtName);
			nameTextView.setTextColor(getResources().getColor(R.color.txt_tab_unselect));

		}

	}


	/**
	 * The All, Received and Outgoing buttons change the filter of tab 0 only and then refresh it.
	 * For example, Received sets tab 0's filterMode to 2, so the All tab lists received calls, and
	 * the pressed button is highlighted while the other two are reset.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnPro:
			AppSettings.openStorePage(activity, AppSettings.PRO_PACKAGE_NAME);

			drawerLayout.closeDrawers();

			break;

		case R.id.btnAll:
			((CallLogFragment)pagerAdapter.getItem(0)).filterMode = 0;
			((CallLogFragment)pagerAdapter.getItem(0)).refreshList();

			drawerLayout.closeDrawers();

			allButton.setBackgroundColor(getResources().getColor(R.color.menu_active));
			receivedButton.setBackgroundResource(R.drawable.bg_btn);
			outgoingButton.setBackgroundResource(R.drawable.bg_btn);

			break;

		case R.id.btnReceived:
			((CallLogFragment)pagerAdapter.getItem(0)).filterMode = 2;
			((CallLogFragment)pagerAdapter.getItem(0)).refreshList();

			drawerLayout.closeDrawers();

			receivedButton.setBackgroundColor(getResources().getColor(R.color.menu_active));
			outgoingButton.setBackgroundResource(R.drawable.bg_btn);
			allButton.setBackgroundResource(R.drawable.bg_btn);

			break;

		case R.id.btnOutgoing:
			((CallLogFragment)pagerAdapter.getItem(0)).filterMode = 1;
			((CallLogFragment)pagerAdapter.getItem(0)).refreshList();

			drawerLayout.closeDrawers();

			outgoingButton.setBackgroundColor(getResources().getColor(R.color.menu_active));
			receivedButton.setBackgroundResource(R.drawable.bg_btn);
			allButton.setBackgroundResource(R.drawable.bg_btn);

			break;

		case R.id.btnSetting:
			// Started for a result so onActivityResult can re-read the recording flag; the
			// interstitial is shown right after the screen is launched.
			startActivityForResult(new Intent(this, Setting.class), requestCode);

			drawerLayout.closeDrawers();

			showInterstitialAd();
			
			break;
		case R.id.btnCloud:
			startActivity(new Intent(this, Cloud.class));

			drawerLayout.closeDrawers();

			break;
		case R.id.btnRate:
			String pName = activity.getPackageName();
			AppSettings.openStorePage(activity, pName);

			drawerLayout.closeDrawers();

			break;
		case R.id.btnShare:
			AppSettings.shareApp(activity);

			drawerLayout.closeDrawers();

			break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are built again by setupViews, so no saved fragment is brought back beside them
		super.onCreate(null);

		activity = this;

		// Needed before getLanguageIndex, which reads this array.
		languageCodes = getResources().getStringArray(R.array.arr_language_code);
		
		languageIndex = getLanguageIndex();

		// Index 0 is treated as the device default, so languageCodes[0] is never applied directly;
		// any saved code not found in the array also lands here.
		String languageCode = languageIndex == 0 ? AppSettings.getDefaultLanguage() : languageCodes[languageIndex];

		// Runs before setContentView, so the layout is inflated only after the locale has been
		// set.
		AppSettings.setLocale(activity, languageCode);

		setContentView(R.layout.activity_main);

		Intent recordIntent = new Intent(this, TService.class);

		// The service is started on every create of this activity.
		startService(recordIntent);

		setupViews();
		fetchAppConfig();

		// If any one of the nine permissions is missing, all nine are requested together with
		// request code 0, which onRequestPermissionsResult handles.
		if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(activity, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED){
			
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.PROCESS_OUTGOING_CALLS,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.INTERNET,
					Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS, Manifest.permission.MODIFY_AUDIO_SETTINGS }, 0);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Stored for updateMenuVisibility, onKeyDown and onOptionsItemSelected; the menu starts
		// outside selection mode.
		allItem = menu.findItem(R.id.all);
		deleteItem = menu.findItem(R.id.del);
		searchItem = menu.findItem(R.id.search);

		allItem.setVisible(false);
		deleteItem.setVisible(false);
		searchItem.setVisible(true);

		searchView = (SearchView) searchItem.getActionView();

		searchView.setOnSearchClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Puts the remembered query back when search is opened again.
				searchView.setQuery(searchQuery, false);
			}

		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener(){

			@Override
			public boolean onClose() {
				// Saves the typed text on close, even if it was never submitted.
				searchQuery = searchView.getQuery().toString();
				return false;
			}

		});

		searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener()
		{

			@Override
			public boolean onQueryTextChange(String newText) {

				// Each fragment that reports isVisible gets the text, so more than one can be
				// filtered at once.
				if(allFragment.isVisible())
				{
					allFragment.search(newText);
				}

				if(receivedFragment.isVisible())
				{
					receivedFragment.search(newText);
				}

				if(outgoingFragment.isVisible())
				{
					outgoingFragment.search(newText);
				}

				if(savedFragment.isVisible())
				{
					savedFragment.search(newText);
				}

				// Returning true tells the SearchView that the change has been handled here.
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				// The search view is collapsed first, then the query is applied and remembered for
				// the next time search is opened.
				if(!searchView.isIconified())
				{
					searchView.setIconified(true);
				}

				searchItem.collapseActionView();

				if(allFragment.isVisible())
				{
					allFragment.search(query);
				}

				if(receivedFragment.isVisible())
				{
					receivedFragment.search(query);
				}

				if(outgoingFragment.isVisible())
				{
					outgoingFragment.search(query);
				}

				if(savedFragment.isVisible())
				{
					savedFragment.search(query);
				}

				searchQuery = query;

				return true;
			}

		});

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDestroy()
	{
		// Only the three Facebook ad objects are destroyed here.
		fbAdView.destroy();
		interstitialAdv.destroy();
		fbInterstitialAd.destroy();
        super.onDestroy();
	}


	/**
	 * Each back press undoes one layer: it closes an open drawer, then collapses search, then
	 * leaves selection mode (shown by allItem being visible), and only after that starts the exit
	 * flow. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean handled;

		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(drawerLayout.isDrawerOpen(Gravity.START))
			{
				drawerLayout.closeDrawers();
			}

			else if(searchView.isShown())
			{
				searchItem.collapseActionView();
			}

			else if(allItem.isVisible())
			{
				// Hides the selection actions before each showing fragment clears its own
				// selection.
				updateMenuVisibility(false);

				if(allFragment.isVisible())
				{
					allFragment.exitSelectionMode();
				}

				if(receivedFragment.isVisible())
				{
					receivedFragment.exitSelectionMode();
				}

				if(outgoingFragment.isVisible())
				{
					outgoingFragment.exitSelectionMode();
				}

				if(savedFragment.isVisible())
				{
					savedFragment.exitSelectionMode();
				}
			}

			else
			{
				// When the interstitial has loaded, it and the exit dialog are both shown.
				if(interstitialAdv != null && interstitialAdv.isAdLoaded())
				{
					interstitialAdv.show();

					showExitDialog();
				}

				else
				{
					showExitDialog();
				}
			}

			handled = true;
		}

		else
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}


	/**
	 * Unlike the isVisible checks used elsewhere, select-all uses getGlobalVisibleRect to pick
	 * fragments with an on-screen area. visibleRect is reused across the checks because only the
	 * boolean result matters. Delete asks for confirmation, deletes in each showing fragment, then
	 * leaves selection mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		if(item.getItemId() == allItem.getItemId())
		{
			Rect visibleRect = new Rect();

			if(allFragment.getView() != null && allFragment.getView().getGlobalVisibleRect(visibleRect))
			{
				allFragment.toggleSelectAll();
			}

			if(receivedFragment.getView() != null && receivedFragment.getView().getGlobalVisibleRect(visibleRect))
			{
				receivedFragment.toggleSelectAll();
			}

			if(outgoingFragment.getView() != null && outgoingFragment.getView().getGlobalVisibleRect(visibleRect))
			{
				outgoingFragment.toggleSelectAll();
			}

			if(savedFragment.getView() != null && savedFragment.getView().getGlobalVisibleRect(visibleRect))
			{
				savedFragment.toggleSelectAll();
			}
		}

		else if(item.getItemId() == deleteItem.getItemId())
		{
			new android.support.v7.app.AlertDialog.Builder(this, R.style.DialogStyle).setTitle(R.string.delete)
			.setMessage(R.string.delete_multi_record_hint).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					if(allFragment.isVisible())
					{
						allFragment.deleteSelected();
					}
					
					if(receivedFragment.isVisible())
					{
						receivedFragment.deleteSelected();
					}
					
					if(outgoingFragment.isVisible())
					{
						outgoingFragment.deleteSelected();
					}
					
					if(savedFragment.isVisible())
					{
						savedFragment.deleteSelected();
					}

					updateMenuVisibility(false);
					
					d.dismiss();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			}).create().show();

		}

		// Every item, whether or not it was handled above, is also passed on to the default
		// handling.
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {
		super.onPause();

		paused = true;
	}


	/**
	 * Code 0 is the request from onCreate. A single denied entry shows one toast; an empty result
	 * array leaves status true, so no toast is shown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode)
		{
		case 0:
			{
				boolean status = true;
				
				for(int x : grantResults)
				{
					if(x == PackageManager.PERMISSION_DENIED)
					{
						status = false;
					}
				}
				
				if(!status)
				{
					Toast.makeText(this, R.string.permission_denied_msg, Toast.LENGTH_SHORT).show();
				}
	
				break;
			}
		}
	}


	/**
	 * Case 1 is the Setting screen. The recording flag is re-read whatever the result code,
	 * because that screen can change it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
			case 1:
				updateRecordingStatus(AppSettings.getBoolean(activity, AppSettings.KEY_RECORDING_ENABLED, true));
				break;
		}
	}


	/**
	 * The language is checked only after a pause, and a pending refresh is handled after that
	 * check on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Reapply the language when it was changed while the activity was paused
		if(paused)
		{
			int newIndex = getLanguageIndex();
			
			if(newIndex != languageIndex)
			{
				languageIndex = newIndex;
				
				String languageCode = newIndex == 0 ? AppSettings.getDefaultLanguage() : languageCodes[newIndex];
				
				AppSettings.setLocale(activity, languageCode);
				
				recreate();
				
				// This runs on the old instance after recreate() has been requested, so views and
				// ads are built once more before the new instance takes over; the first banner goes.
				fbAdView.destroy();
				setContentView(R.layout.activity_main);
				
				setupViews();
			}
		}

		if (refreshPending)
		{
			refreshPending = false;

			markFragmentsForReload();
		}
	}


	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

}
