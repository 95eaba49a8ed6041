package com.galtavia.backstage.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.galtavia.backstage.C2DMReceiver;
import com.galtavia.backstage.LocationProvider;
import com.galtavia.backstage.LoginManager;
import com.galtavia.backstage.MusicManager;
import com.galtavia.backstage.Preferences;
import com.galtavia.backstage.R;
import com.galtavia.backstage.SparkUpdateListener;
import com.galtavia.backstage.TermsOfServiceManager;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.NotificationsRequest;
import com.galtavia.backstage.api.SparkSendRequest;
import com.galtavia.backstage.api.XMLRequest;
import com.galtavia.backstage.data.ItemFactory;
import com.galtavia.backstage.ui.SettingsDialog;
import com.galtavia.backstage.ui.UpdateStatusDialog;
import com.galtavia.backstage.ui.pages.RefreshablePage;
import com.galtavia.backstage.ui.tabs.MembersTabPage;
import com.galtavia.backstage.ui.tabs.NavigatableTabPage;
import com.galtavia.backstage.ui.tabs.SparkTabPage;
import com.galtavia.backstage.util.HTTPQueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Main tab activity. It owns the app-wide managers, gates the tabs on login, polls or receives
 * notifications for badges, and routes activity results to their handlers.
 */
public class Backstage extends TabActivity implements TabHost.OnTabChangeListener, LoginManager.LoginResponseHandler
{
	/** Singletons local to the application */
	public static LoginManager loginManager;
	public static LocationProvider locationProvider;
	public static MusicManager musicManager;
	
	/**
	 * SHOW and HIDE match the saved show_location values 1 and 2. DECIDE_LATER is never saved.
	 */
	public enum ShowUserLocation
	{
		SHOW,
		HIDE,
		DECIDE_LATER,
	}
	protected ShowUserLocation showLocation;
	
	/** Display metrics */
	public static DisplayMetrics displayMetrics;
	
	/** Tab page that was currently selected; use this instead of getCurrentTabView(), as getCurrentTabView() could have changed to a subpage on the same tab! */
	protected int selectedTab;
	
	/** List of tab pages */
	protected ArrayList<NavigatableTabPage> tabPages;
	
	/** Handler used to incur periodic tasks */
	protected Handler periodicTasksHandler = new Handler();
	
	/** Request code for "onActivityResult" calls; bump it up before each activity call */
	protected int activityRequestCode;
	
	/** Activity results handler map, connected with the activityRequestCode id of every "onActivityResult" call */
	protected HashMap<Integer, ActivityResultHandler> activityResultHandlers = new HashMap<Integer, ActivityResultHandler>();
	
	/** Currently running notification request instance */
	protected NotificationsRequest pendingNotificationsRequest;
	
	/** Periodic tasks to run once the user logs in */
	protected Runnable periodicTasks = new Runnable() {
		// Polls for notifications only while logged in and C2DM is not registered. Each run()
		// schedules the next one a minute later, whether or not it polled, until onDestroy.
		@Override
		public void run()
		{
		    if (loginManager.isLoggedIn() && !C2DMReceiver.isRegistered())
                checkNotifications();

		    periodicTasksHandler.postDelayed(periodicTasks, 60 * 1000); // schedule to run in a minute
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d("Backstage", "version 1.1.6.exported");
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// Create singletons
		musicManager = new MusicManager(this);
		loginManager = new LoginManager(this, this);
		locationProvider = new LocationProvider(this);
		
		setContentView(R.layout.main);
		getTabHost().setOnTabChangedListener(this);
		
		createTabsContents();
		
		// Disable tabs until the user logs in
		TabWidget tabWidget = getTabHost().getTabWidget();
		// Tabs stay disabled until onLoggedIn() enables them; onLoggedOut() disables them again.
		tabWidget.setEnabled(false);
		
		// Started last, because the login callbacks it leads to go through tabPages, which must
		// exist by then.
		ignite();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (loginManager.isLoggedIn())
		{
			checkNotifications();
			
    		// Cancel the pending notification
    		NotificationManager nman = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    		// Cancels the status bar notification with id 1, since the user is now looking at the
    		// app.
    		nman.cancel(1);
		}

		// Start listening for C2DM notification broadcasts
		registerReceiver(c2dmNotificationReceiver, new IntentFilter("com.galtavia.backstage.C2DM.Notification"));
		
		musicManager.asyncLoadLocalMusicFiles();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Cancel listening for C2DM broadcasts
		unregisterReceiver(c2dmNotificationReceiver);
	}
	
	/**
	 * Bind the Android resources with the tab pages
	 */
	private void createTabsContents()
	{
		// Add tabs
		tabPages = new ArrayList<NavigatableTabPage>();
		// The order of this list is fixed: getNewsTabPage() reads index 0, getMembersTabPage() index 3,
		// and the badges use tabs 0 and 3.
		tabPages.add(createTab("news", getString(R.string.News), R.drawable.tabbar_icons_1, R.id.tab_news));
		tabPages.add(createTab("band", "Nightglass", R.drawable.tabbar_icons_2, R.id.tab_band));
		tabPages.add(createTab("thewall", getString(R.string.The_Wall), R.drawable.tabbar_icons_3, R.id.tab_thewall));
		tabPages.add(createTab("members", getString(R.string.Members), R.drawable.tabbar_icons_4, R.id.tab_members));
		tabPages.add(createTab("music", getString(R.string.Music), R.drawable.tabbar_icons_5, R.id.tab_music));
		
		// Make backstage start always from the first tab even if tabs were loaded from a saved state
		getTabHost().setCurrentTab(0);
	}
	
	private void setTabBadgeText(int tabIndex, String txt)
	{
		TabHost tabHost = getTabHost();

		TextView badge = (TextView) tabHost.getTabWidget().getChildAt(tabIndex).findViewById(R.id.badge);
		if (badge != null)
        {
		    // A null text hides the badge. An indicator without a badge view is left alone.
		    if (txt == null)
		        badge.setVisibility(View.GONE);
		    else
		    {
    	        badge.setVisibility(View.VISIBLE);
    	        badge.setText(txt);
		    }
        }
	}
	
	/**
	 * Create a new tab.
	 * @param tabId Internal tab ID
	 * @param label String describing the tab
	 * @param iconResId Icon resource to display as the tab title icon
	 * @param resId ID of the tab layout resource that will be inflated into the current TabView when this tab is selected.  
	 * @return new tab view
	 */
	protected NavigatableTabPage createTab(String tabId, String label, int iconResId, int resId)
	{
		TabHost tabHost = getTabHost();
		
		LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View tabIndicator = factory.inflate(R.layout.tab_indicator_with_badge, tabHost.getTabWidget(), false);
		TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
		tv.setText(label); // Set the tab title label
		ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.icon);
		iconView.setImageResource(iconResId);
		tabHost.addTab(tabHost.newTabSpec(tabId).setIndicator(tabIndicator).setContent(resId));

		// The content view is looked up by its layout id. The cast assumes that element is a
		// NavigatableTabPage.
		return (NavigatableTabPage) findViewById(resId);
	}
	
	/**
	 * Return the tab page with the given ID
	 * @param tabIndex Tab index within tab widget
	 * @return Return the tab MainScreen object
	 * @throws RuntimeException
	 */
	protected NavigatableTabPage getTabPage(int tabIndex)
			throws RuntimeException
	{
		// Reads the page from the tab content container by index. Any other view type throws, and
		// onBackPressed() turns that into finish().
		View tabView = getTabHost().getTabContentView().getChildAt(tabIndex);
		if (!NavigatableTabPage.class.isInstance(tabView))
			throw new RuntimeException("Internal program error: tabview type is wrong");
		else
			return (NavigatableTabPage) tabView;
	}
	
	/**
	 * Return the News tab page
	 * @return Return the tab MainScreen object
	 */
	protected NavigatableTabPage getNewsTabPage()
	{
		return tabPages.get(0);
	}
	
	/**
	 * Return the Members tab page
	 * @return Return the tab MainScreen object
	 */
	protected NavigatableTabPage getMembersTabPage()
	{
		return tabPages.get(3);
	}

	@Override
	protected void onDestroy()
	{
		periodicTasksHandler.removeCallbacks(periodicTasks);
		super.onDestroy();
	}
	

	/**
	 * Open the Terms Of Service dialog if the conditions need to be accepted, then contact the login manager
	 */
	private void ignite()
	{
		TermsOfServiceManager.acceptIfNotAccepted(

			this,
			
			new TermsOfServiceManager.ResponseHandler() {
				/**
				 * Open the user login dialog occurring after that the conditions were accepted (or had been accepted already)
				 */
				@Override
				public void onAccept()
				{
					loginManager.displayLoginOptionsDialog();
					loginManager.doAutoLogin(Backstage.this);
				}

				/**
				 * Closing the application if the terms and conditions were not accepted
				 */
				@Override
				public void onReject()
				{
					finish();
				}
			}
			
		);
	}
	

	/* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.appmenu, menu);
        return true;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
        // Refresh is enabled only when the selected tab's page implements RefreshablePage.
        if (refreshMenuItem != null && RefreshablePage.class.isInstance(getTabPage(selectedTab)))
            refreshMenuItem.setEnabled(true);
        else if (refreshMenuItem != null)
            refreshMenuItem.setEnabled(false);
        
        return true;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_refresh:
                if (RefreshablePage.class.isInstance(getTabPage(selectedTab)))
                    ((RefreshablePage) getTabPage(selectedTab)).refreshContent();
                
                return true;
            case R.id.menu_settings:
                final SettingsDialog dlg = new SettingsDialog(this, getPreferences(MODE_PRIVATE));
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                        // show_location is 0 for undecided, 1 for show and 2 for hide. Location is
                        // sent only when the setting changed and is now 1.
                        int newShowLocation = getPreferences(MODE_PRIVATE).getInt(Preferences.KEY_SHOW_LOCATION, Preferences.UNDECIDED_SHOW_LOCATION);
                        if (dlg.isLocationPrefChanged && newShowLocation == Preferences.SHOW_LOCATION)
                            updateYourLocation();
                    }
                });
                dlg.show();
                return true;
            case R.id.menu_logout:
                // Go back to the first tab before logging out, so the next session starts there.
                getTabHost().setCurrentTab(0);
                loginManager.logout();
                return true;
            case R.id.menu_resetapp:
                // Clears terms acceptance and saved credentials, so the next launch asks for both
                // again.
                TermsOfServiceManager.clearAcceptance(Backstage.this);
                loginManager.clearLoginCredentials();
                finish();
                return true;
                
            case R.id.menu_testnotif:
                // Sends a made-up C2DM RECEIVE intent straight to a new receiver instance, so it
                // takes the same path as a pushed message.
                C2DMReceiver c2dm = new C2DMReceiver();
                
                Intent notif = new Intent("com.google.android.c2dm.intent.RECEIVE");
                notif.putExtra("payload", "<notification><message>This is a test notification!</message></notification>");
                
                c2dm.onReceive(this, notif);
                
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /* (non-Javadoc)
     * @see com.galtavia.backstage.LoginManager.LoginResponseHandler#onLoggedIn()
     */
    @Override
    public void onLoggedIn(String username, String nickname)
    {
        // Enable tabs now that the user has logged in
        TabWidget tabWidget = getTabHost().getTabWidget();
        tabWidget.setEnabled(true);
        
        // Notify the tabs of the successful login
        Iterator<NavigatableTabPage> iter = tabPages.iterator();
        while (iter.hasNext())
        {
            NavigatableTabPage page = iter.next();
            // Only pages that implement LoginResponseHandler are told of the login.
            if (LoginManager.LoginResponseHandler.class.isInstance(page))
                ((LoginManager.LoginResponseHandler) page).onLoggedIn(username, nickname);
        }
        
        showYourLocationDialog();
        
        // Check C2DM
        boolean c2dmEnabled = getSharedPreferences(Preferences.SHARED_PREFS_KEY, MODE_PRIVATE).getBoolean(Preferences.C2DM_USE_SERVICE, true);
        if (c2dmEnabled)
            C2DMReceiver.registerIfNecessary(this);
        
        // Start periodic tasks
        periodicTasks.run();
        
        // Indicate that <onLoggedIn> was just called, so auto refresh at <notificationsRequestHandler.onSuccess>
        // shouldn't be done. Otherwise, we end up in infinite refresh!
        noAutomaticContentRefresh = true;
        
        // Get new private messages and band wall posts badge count immediately; no point
        // for the user to wait for an extra while minute
        checkNotifications();
    }
    
    /* (non-Javadoc)
     * @see com.galtavia.backstage.LoginManager.LoginResponseHandler#onLoginFailed()
     */
    @Override
    public void onLoginFailed()
    {
        // If login is cancelled, close the application
        finish();
    }

    @Override
    public void onLoggedOut()
    {
        // Unregisters push first, so no more pushed notifications arrive for the logged-out user.
        C2DMReceiver.unregister(this);

        // Disable tabs now that the user is logged out
        TabWidget tabWidget = getTabHost().getTabWidget();
        tabWidget.setEnabled(false);
        
        // Notify the tabs
        Iterator<NavigatableTabPage> iter = tabPages.iterator();
        while (iter.hasNext())
        {
            NavigatableTabPage page = iter.next();
            if (LoginManager.LoginResponseHandler.class.isInstance(page))
                ((LoginManager.LoginResponseHandler) page).onLoggedOut();
        }
        
        // Wipes all currently cached items of the server, after logout user
        ItemFactory.clearCache();
        
        // Just display the dialog, do not login automatically at this point since that
        // was the user wish to log out.
        loginManager.displayLoginOptionsDialog();
    }
    
    //// General-use dialogs ////
    
    /** Not implemented yet'ish dialog */
    @Deprecated
    public static void notImplemented(Context context)
    {
        new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Sorry")
            .setMessage("Not implemented")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            })
            .show();
    }
    
    /**
     * Ask the user whether to show their location, unless already decided, then show the welcome dialog
     */
    protected void showYourLocationDialog()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        // 1 means show and 2 means hide; either choice skips the question. Only 1 sends the
        // location now.
        if (prefs.getInt(Preferences.KEY_SHOW_LOCATION, Preferences.UNDECIDED_SHOW_LOCATION) != Preferences.UNDECIDED_SHOW_LOCATION)
        {
            if (prefs.getInt(Preferences.KEY_SHOW_LOCATION, Preferences.UNDECIDED_SHOW_LOCATION) == Preferences.SHOW_LOCATION)
                updateYourLocation();
            
            // The welcome dialog always follows, whether the question is skipped, answered or
            // cancelled.
            showWelcomeDialogIfNeeded();
            
            return;
        }

        final Dialog dlg = new Dialog(this);
        
        dlg.setTitle("Show my location?");
        dlg.setContentView(R.layout.dlg_startup_showlocation);
        
        final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dlg.dismiss();
				
				// Save the privacy setting
				SharedPreferences.Editor prefsEditor = getPreferences(MODE_PRIVATE).edit();
				switch (v.getId())
				{
					case R.id.btn_yes:
						prefsEditor.putInt(Preferences.KEY_SHOW_LOCATION, Preferences.SHOW_LOCATION);
						showLocation = ShowUserLocation.SHOW;
						updateYourLocation();
						break;
					case R.id.btn_no:
						prefsEditor.putInt(Preferences.KEY_SHOW_LOCATION, Preferences.HIDE_LOCATION);
						showLocation = ShowUserLocation.HIDE;
						break;
					// Decide later is not saved, so show_location stays 0 and the question comes
					// back on the next login.
					default:
						showLocation = ShowUserLocation.DECIDE_LATER;
						break;
				}
				prefsEditor.commit();
				
				showWelcomeDialogIfNeeded();
			}
		};
		
		// Dismissing with back counts as decide later.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				showLocation = ShowUserLocation.DECIDE_LATER;
				showWelcomeDialogIfNeeded();
			}
		});
        
        Button btn;
        btn = (Button) dlg.findViewById(R.id.btn_yes);
        btn.setOnClickListener(listener);
        
        btn = (Button) dlg.findViewById(R.id.btn_no);
        btn.setOnClickListener(listener);
        
        btn = (Button) dlg.findViewById(R.id.btn_decide_later);
        btn.setOnClickListener(listener);
        
        dlg.show();
    }
    
    // Send location update
    private void updateYourLocation()
    {
		locationProvider.asyncGetLocation(this, new LocationProvider.LocationProviderListener() {
			@Override
			public void onLocation(Location location)
			{
				sendLocationUpdate(location);
			}
			
			@Override
			public void onFailed(int reason)
			{
				// A failed fix is only logged; no update is sent and the user is not told.
				Log.e("Backstage", "location update failed, error #" + reason);
			}
			
			@Override
			public LocationProvider.Precision getWantedPrecision()
			{
				// Network precision is enough for the city-level fields sent with the update.
				return LocationProvider.Precision.NETWORK_PRECISION;
			}
		});
    }
    
    // Send location update
    protected void sendLocationUpdate(final Location location)
    {
        APIRequestManager.perform(new XMLRequest()
        {
            @Override
            public String getParams()
            {
                HTTPQueryBuilder params =
                    new HTTPQueryBuilder()
                    .add("latitude", String.format(Locale.US, "%.6f", location.getLatitude()))
                    .add("longitude", String.format(Locale.US, "%.6f", location.getLongitude()));
                
                Geocoder gc = new Geocoder(Backstage.this);
                try
                {
                    // Only the first geocoder match is used. Address fields that are null are left
                    // out of the query.
                    List<Address> addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0)
                    {
                        Address address = addresses.get(0);
                        Log.d("Backstage", address.toString());
                        if (address.getLocality() != null)
                            params.add("city", address.getLocality());
                        if (address.getCountryName() != null)
                            params.add("country", address.getCountryName());
                        if (address.getAdminArea() != null)
                            params.add("state", address.getAdminArea());
                        if (address.getSubAdminArea() != null)
                            params.add("subAdministrativeArea", address.getSubAdminArea());
                    }
                }
                catch (IOException e)
                {
                    // On a geocoder error, only latitude and longitude are sent.
                    e.printStackTrace();
                }
                
                return params.toString();
            }

    
            @Override
            public String getCommand()
            {
                return "updateProfileGpsLocation";
            }
        },
        
        new BackgroundHttpRequest.ResponseHandler()
        {
            @Override
            public void onSuccess(BackgroundHttpRequest apiRequest)
            {
                Log.d("Backstage", "location update successful");
            }
            
            @Override
            public void onFailure(BackgroundHttpRequest apiRequest, String reason)
            {
                Log.d("Backstage", "location update failed");
            }
        });
    }
    
    protected void showWelcomeDialogIfNeeded()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        // Checks whether the key exists, not its value. Once saved, the dialog never shows again
        // unless the preferences are cleared.
        if (prefs.contains(Preferences.KEY_NO_WELCOME_DIALOG))
            return;
        
        final Dialog dlg = new Dialog(this);
        
        dlg.setTitle("Hello");
        dlg.setContentView(R.layout.dlg_startup_welcome);
        
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View vw)
            {
                dlg.dismiss();
                
                // Not now has no case here and only dismisses, so the dialog comes back on the
                // next login.
                switch (vw.getId())
                {
                    case R.id.btn_update_status:
                        final UpdateStatusDialog statusDialog = new UpdateStatusDialog(Backstage.this);
                        statusDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                // Notify the tabs
                                Iterator<NavigatableTabPage> iter = tabPages.iterator();
                                while (iter.hasNext())
                                {
                                    NavigatableTabPage page = iter.next();
                                    if (MembersTabPage.class.isInstance(page))
                                    {
                                        MembersTabPage memberstab = (MembersTabPage) page;
                                        // Calling onLoggedIn with null names makes the members
                                        // page reload, so it shows the new status.
                                        memberstab.onLoggedIn(null, null);
                                    }
                                }
                            }
                        });
                        statusDialog.show();
                        break;
                    case R.id.btn_no_more_welcome:
                        // Remember this preference
                        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putBoolean(Preferences.KEY_NO_WELCOME_DIALOG, true);
                        prefsEditor.commit();
                        break;
                }
            }
        };
        
        Button btn;
        
        btn = (Button) dlg.findViewById(R.id.btn_update_status);
        btn.setOnClickListener(listener);
        
        btn = (Button) dlg.findViewById(R.id.btn_no_more_welcome);
        btn.setOnClickListener(listener);
        
        btn = (Button) dlg.findViewById(R.id.btn_not_now);
        btn.setOnClickListener(listener);
        
        dlg.show();
    }
    
    //// Global game functions ////
    
    public static void openNewPostAndMusicPlayer(Context context)
    {
        // Posting needs a logged-in user; without one, the call is only logged.
        if (loginManager.getLoggedInUser() == null)
        {
            // Should not normally happen
            Log.e("Backstage", "openNewPostAndMusicPlayer() invoked anonymously!");
        }
        else
        {
            Intent i = new Intent(context, NewPostAndMusicActivity.class);
            // The location and moderator extras are added only when called from Backstage, because
            // they depend on its preferences.
            if (Backstage.class.isInstance(context))
            {
                Backstage backstage = (Backstage) context;
                
                if (backstage.getPreferences(Activity.MODE_PRIVATE).getInt(Preferences.KEY_SHOW_LOCATION, Preferences.UNDECIDED_SHOW_LOCATION) == Preferences.SHOW_LOCATION)
                    i.putExtra("com.galtavia.backstage.LOCATION_ENABLED", true);
                i.putExtra(NewPostAndMusicActivity.INTENT_IS_MODERATOR, loginManager.getLoggedInUser().isModerator());
            }
            ((Activity) context).startActivityForResult(i, R.id.activity_post_message);
        }
    }
    
    public static void openNewPost(Context context, long replyToUserId, String replyToUsername)
    {
        Intent i = new Intent(context, NewPostAndMusicActivity.class);
        i.putExtra("com.galtavia.backstage.USER_ID", replyToUserId);
        i.putExtra(NewPostAndMusicActivity.INTENT_USERNAME, replyToUsername);
        
        // Unlike openNewPostAndMusicPlayer(), this does not check for a logged-in user.
        if (Backstage.class.isInstance(context))
        {
            Backstage backstage = (Backstage) context;
            
            if (backstage.getPreferences(Activity.MODE_PRIVATE).getInt(Preferences.KEY_SHOW_LOCATION, Preferences.UNDECIDED_SHOW_LOCATION) == Preferences.SHOW_LOCATION)
                i.putExtra("com.galtavia.backstage.LOCATION_ENABLED", true);
        }

        ((Activity) context).startActivityForResult(i, R.id.activity_post_message);
    }
    
    //// Tab layout event handlers ////
    
    /**
     * Called when a new tab has been selected
     */
	@Override
	public void onTabChanged(String tabId)
	{
        // selectedTab still holds the old index here, so the page being left is deactivated before
        // the new index is read.
        NavigatableTabPage tab = getTabPage(selectedTab);
        tab.onPageDeactivate();
		
        // onTabChanged runs only on a change, so this is the newly selected tab.
        selectedTab = getTabHost().getCurrentTab();
        tab = getTabPage(selectedTab);
		tab.onPageActivate();
	}
	
	@Override
    public void onBackPressed()
    {
		try
        {
		    NavigatableTabPage tab = getTabPage(getTabHost().getCurrentTab());
            
            // Back first closes a subpage inside the current tab. It finishes only at the tab's
            // root page.
            if (tab.canGoBack())
                tab.closeCurrentPage();
            // Otherwise, quit
            else
                finish();
        }
        catch (RuntimeException ex) // if the tab view is not a <NavigatableTabPage>
        {
            finish();
            return;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Intercept the back button, because onBackPressed() doesn't get called on old Android devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            onBackPressed();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    //// Activation of new pages ////
    
    /**
     * Opens a given page and move to this new child window
     * @param vw Per Android standards, the top View of the new window
     * @param prevPageName Short label describing the parent page that will be displayed at the top of the new page
     * @throws RuntimeException 
     */
    public static void displayPage(View vw, String prevPageName)
    	throws RuntimeException
    {
        Context context = vw.getContext();
        // Pages can open only inside Backstage, because they go into the selected tab's navigation
        // stack.
        if (!Backstage.class.isInstance(context))
            throw new RuntimeException("Internal program error: invalid context (" + context + ") to run new subpage");
        
        Backstage backstage = (Backstage) context;
        
        // Open the new page
        backstage.getTabPage(backstage.selectedTab).displayPage(vw, prevPageName);
    }
    
    /**
     * Opens a given page and move to this new child window
     * @param vw Per Android standards, the top View of the new window
     * @throws RuntimeException Unable to load the page inside the TabView
     */
    public static void displayPage(View vw)
    	throws RuntimeException
    {
        displayPage(vw, vw.getContext().getString(R.string.Back));
    }
    
    /**
     * Run a new activity with the intention of getting a result from it. When the activity has produced a result, it will call {@link #onActivityResult(int, int, Intent)} back with the given result handler.
     * @param context
     * @param newActivity
     * @param handler
     * @return Request code for the requested action
     */
    public static int requestResultFromActivity(Context context, Intent newActivity, ActivityResultHandler handler)
    {
        if (!Backstage.class.isInstance(context))
            throw new RuntimeException("Internal program error: request without Backstage activity");
        Backstage backstage = (Backstage) context;
        
        // Codes come from a counter on this Backstage instance, starting at 1. Each call gets a
        // new code, and the handler is stored under it.
        backstage.activityRequestCode++;
        backstage.startActivityForResult(newActivity, backstage.activityRequestCode);
        backstage.activityResultHandlers.put(backstage.activityRequestCode, handler);
        
        return backstage.activityRequestCode;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ActivityResultHandler handler = activityResultHandlers.get(requestCode);
        if (handler != null)
        {
            // Removed before the call, so each handler runs at most once.
            activityResultHandlers.remove(requestCode);
            handler.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            // Codes with no handler fall back to the fixed resource-id request codes used by the
            // post and Facebook flows.
            if (requestCode == R.id.activity_post_message && resultCode == Activity.RESULT_OK)
            {
                notifySparkUpdate(this, data);
                
                // Prompt the user from the side
                Toast.makeText(this, R.string.Message_posted, Toast.LENGTH_SHORT).show();
            }
            else if (requestCode == R.id.activity_facebook_auth)
                loginManager.facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }
    
    public static interface ActivityResultHandler
    {
        /** See {@link Activity#onActivityResult(int, int, Intent)} as well. */
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
   
    
    //// Tab updates ////
    
    /**
     * Notifies the tabs listening for spark updates, then switches to the tab the spark was posted to.
     * @param context
     */
    public static void notifySparkUpdate(Context context, Intent data)
    {
        if (!Backstage.class.isInstance(context))
            throw new RuntimeException("Internal program error: request without Backstage activity");
        Backstage backstage = (Backstage) context;
        
        // Inform the tabs of a change in the spark
        long sparkId = 0;
        int sparkDestination = 0;
        if (data != null)
        {
            sparkId = data.getLongExtra("com.galtavia.backstage.SPARK_ID", 0);
            sparkDestination = data.getIntExtra("com.galtavia.backstage.SPARK_DESTINATION", 0);
            
            long pmReceiverId = data.getLongExtra("com.galtavia.backstage.USER_ID", 0);
            // A private message reply returns early; no tab is notified or switched.
            if (pmReceiverId != 0)
                return; // TODO: maybe handle this case
        }
        
        Iterator<NavigatableTabPage> iter = backstage.tabPages.iterator();
        while (iter.hasNext())
        {
            NavigatableTabPage page = iter.next();
            if (SparkUpdateListener.class.isInstance(page))
                ((SparkUpdateListener) page).sparkUpdated(null, sparkId, true);
        }
        
        // Set the wall as active - should rather be done by each page individually if needed
        if (data != null)
        	if (sparkDestination == SparkSendRequest.SPARK_DESTINATION_WALL)
        		backstage.getTabHost().setCurrentTabByTag("thewall");
        	else
        		backstage.getTabHost().setCurrentTabByTag("news");
    }
    
    
    //// Notifications ////
    
    protected void checkNotifications()
    {
        // At most one notifications request is in flight; calls made while one is pending are
        // dropped.
        if (pendingNotificationsRequest == null)
        {
            pendingNotificationsRequest = new NotificationsRequest();
            APIRequestManager.perform(pendingNotificationsRequest, notificationsRequestHandler);
        }
    }
    
    public static void requestNotifications(Context context)
    {
        // Contexts other than Backstage are ignored without an error.
        if (Backstage.class.isInstance(context))
        {
            Backstage backstage = (Backstage) context;
            
            backstage.checkNotifications();
        }
    }
    
    /** Set to true when <onLoggedIn> is called, so auto refresh at <notificationsRequestHandler.onSuccess>
     * shouldn't be done there. Otherwise, we end up in infinite refresh! */
    protected boolean noAutomaticContentRefresh;

    /** Notifications get request responses handler */
    protected BackgroundHttpRequest.ResponseHandler notificationsRequestHandler = new BackgroundHttpRequest.ResponseHandler()
    {
        @Override
        public void onSuccess(BackgroundHttpRequest apiRequest)
        {
            NotificationsRequest req = (NotificationsRequest) apiRequest;
            
            // Cleared first so a later checkNotifications() can start a new request. The failure
            // branch clears it too; if neither branch runs, polling stops sending requests.
            pendingNotificationsRequest = null;
            
            // assume newBandMessages is the counter for wall posts
            int newBandMessages = req.getNewBandMessagesCount();

            // Band message count goes on the badge of tab 0 (news); a count of 0 or less hides the
            // badge.
            if (newBandMessages > 0)
            {
                setTabBadgeText(0, String.format("%d", newBandMessages));
                
                // The flag is set in onLoggedIn() right after the tabs were told of the login, so
                // the first response after login only sets the badge and does not reload the news
                // tab a second time.
                if (!noAutomaticContentRefresh)
                {
                    NavigatableTabPage newsTab = getNewsTabPage();
                    if (SparkTabPage.class.isInstance(newsTab))
                    {
                    	SparkTabPage news = (SparkTabPage) newsTab;
                    	news.refreshContent();
                    }
                }
            }
            else
                setTabBadgeText(0, null);
            
            // Reset on every response, success or failure, so only the first response after a
            // login skips the refresh.
            noAutomaticContentRefresh = false;
                
            String badgeText = null;
            int newPrivateMessages = req.getNewPrivateMessagesCount();
            if (newPrivateMessages > 0)
                badgeText = String.format("%d", newPrivateMessages);
            // Private message count goes on tab 3 (members) and the members page inbox badge; null
            // hides both.
            setTabBadgeText(3, badgeText);
            
            NavigatableTabPage membersTab = getMembersTabPage();
            if (MembersTabPage.class.isInstance(membersTab)) {
            	MembersTabPage members = (MembersTabPage) membersTab;
            
                members.setInboxBadge(badgeText);
            }
            
            // Refresh the members tab if it is the one being shown
            NavigatableTabPage currentTab = getTabPage(selectedTab);
            // Uses selectedTab, not getCurrentTab(), so a subpage open on the members tab still
            // counts as that tab.
            if (MembersTabPage.class.isInstance(currentTab)) {
                MembersTabPage currentPage = (MembersTabPage) currentTab;
                currentPage.refresh();
            }
        }
        
        @Override
        public void onFailure(BackgroundHttpRequest apiRequest, String reason)
        {
            Log.e("Backstage", "failed to get new notifications, reason: " + reason);
            pendingNotificationsRequest = null;
            
            noAutomaticContentRefresh = false;
        }
    };
    
    /** Notification for app events broadcasted via C2DM */
    protected BroadcastReceiver c2dmNotificationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("Backstage", "C2DM notified of new message");
            checkNotifications();
        }
    };
}
