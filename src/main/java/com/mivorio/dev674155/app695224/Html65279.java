/*
 * Shows bundled HTML pages in a WebView, with a toolbar refresh item that signals while a page
 * loads. onCreate configures the WebView and installs UrlWebViewClient to route link clicks and
 * PermissionWebChromeClient to answer geolocation prompts. It then loads a page named in the
 * launching intent, or else a saved state, or else a default URL from resources. The client's page
 * callbacks set the shared loading flag, which onCreateOptionsMenu reads because the menu can be
 * built after a load has begun. A location prompt waiting on the runtime permission is parked in
 * pendingCallback and pendingOrigin until onRequestPermissionsResult answers it under request code
 * 1.
 */
package com.mivorio.dev674155.app695224;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html65279 extends MivorioActivity
{
    /**
     * Handles a clicked URL in a fixed order: UrlHelper gets the first chance, then the tel,
     * mailto, geo, market and vnd.youtube schemes go to other apps, and finally openExternally
     * decides between opening in an outside app and loading in this view.
     */
    private final class UrlWebViewClient extends WebViewClient
    {
        /**
         * Updated on each navigation this client loads or hands off; it replaces any later load of
         * about:blank.
         */
        String lastUrl = "";

        private UrlWebViewClient() {}

        public final void onLoadResource(WebView view, String url)
        {
        }

        public final void onPageFinished(WebView view, String url)
        {
            // Cleared so a menu built after the load does not show the indicator; collapsing
            // undoes the expand done by showRefreshIndicator.
            loading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies set by the finished page to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The flag is set before the indicator call because refreshItem is null until the menu
            // exists, and onCreateOptionsMenu then shows the indicator from this flag.
            loading = true;
            showRefreshIndicator();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true means this method consumed the click, either by handing it to another app
         * or by calling loadUrl itself; false lets the WebView load it. False is returned only for
         * the asset URL checked below while openExternally is false.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri;
            String scheme;
            Intent intent;
            if (url != null && !url.equals(""))
            {
                uri = Uri.parse(url);
                scheme = null;
                if (uri != null)
                {
                    scheme = uri.getScheme();
                }
                // The URL is taken only when canHandleUrl accepts it and handleUrl reports
                // success; otherwise the scheme checks still run.
                if (UrlHelper.canHandleUrl(url) && UrlHelper.handleUrl(Html65279.this, url))
                {
                    return true;
                }
                if (scheme != null)
                {
                    // DIAL opens the dialer with the number filled in and does not place a call.
                    // If no dialer exists, a toast is shown and true is still returned, so the
                    // WebView never tries to load tel: itself.
                    if (scheme.equals("tel"))
                    {
                        try
                        {
                            intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                    // When no installed app accepts these schemes, the URL is loaded in this
                    // WebView instead.
                    if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
                    {
                        try
                        {
                            intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                    if (scheme.equals("vnd.youtube"))
                    {
                        try
                        {
                            intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }
            boolean rv;
            // When set, non-asset URLs go to an outside app and fall back to this view if none can
            // take them. Asset URLs and any other failure also end up loaded here.
            if (openExternally)
            {
                try
                {
                    if (!URLUtil.isAssetUrl(url))
                        try
                        {
                            UrlHelper.openUrl(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        }
                        catch (ActivityNotFoundException e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
                catch (Exception e)
                {
                    view.loadUrl(url);
                    lastUrl = url;
                    rv = true;
                }
            }
            else
            {
                if (!url.equals("file:///android_asset/webkit/"))
                {
                    if (!url.equals("about:blank"))
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                    }
                    else
                    {
                        // a blank page reloads the last visited url
                        view.loadUrl(lastUrl);
                    }
                    rv = true;
                }
                else
                {
                    rv = false;
                }
            }
            return rv;
        }
    }

    /**
     * Static, so one checker serves every instance; isParentReachable queries it with "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	MenuItem refreshItem;
	/**
	 * Position of this class in activity_000_classes. It stays -1 until onCreate finds a match and
	 * stays -1 if the class is not listed.
	 */
	int activityIndex = -1;
	WebView webView;
	private int defaultIndex = -1;
	private boolean openExternally = false;
	private boolean loading = false;
    /**
     * When false, geolocation is left off in the WebView settings and every page prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a page's location prompt from the runtime permission request until
     * onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
	    
    // calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				// getMethod finds only a public method with no parameters. A missing method, or an
				// exception thrown inside it (wrapped in InvocationTargetException), is ignored,
				// so the call quietly does nothing.
				java.lang.reflect.Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view as a busy sign; does nothing before the menu is
	 * inflated.
	 */
	protected final void showRefreshIndicator()
	{
	    if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
	}
	
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Html65279_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{	
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{	
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{	
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Example: with package com.mivorio.dev674155.app695224 and an array entry "Html65279",
        // the full class name matches that entry and activityIndex takes its position. The first
        // match ends the search.
        if (activityIndex == -1)
        {
            String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            for (int i = 0; i < parentClassNames.length; ++i)
            {
                if (currentClassName.equals(packageName + parentClassNames[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }
				
		setToolbarTitle(R.string.Html65279_activity_title);
		
		// Must run before the CookieSyncManager.getInstance() calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);		
		webView.setWebChromeClient(new PermissionWebChromeClient());
		if (geolocationEnabled)
		{
		    webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);		
		webView.getSettings().setDatabaseEnabled(true);
		// The storage path is built from the package name under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From API 21 on: pages may mix secure and insecure content in compatibility mode, and
		// third-party cookies are accepted for this view.
		if (Build.VERSION.SDK_INT >= 21)
		{
    		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}		
		// With zoomEnabled true, pinch zoom works with the on-screen buttons hidden, and wide
		// pages open zoomed out to fit the screen width.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is offered to another app by URL and MIME type; when none matches,
		// UrlHelper.openUrl gets the URL.
		webView.setDownloadListener(new DownloadListener()
        {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    UrlHelper.openUrl(webView.getContext(), url);
                }
            }
        });

		String pageUrl = "";
		Intent launchingIntent = getIntent();
		if (launchingIntent != null)
		{
			pageUrl = launchingIntent.getStringExtra("com.mivorio.dev674155.app695224.NAVIGATION_PAGE");
		}
		if (pageUrl != null && !pageUrl.equals(""))
		{
			pageUrl = "file:///android_asset/Html65279" + pageUrl;
			webView.loadUrl(pageUrl);
		}
		else if (savedInstanceState != null)
		{
			// Restoring saved history happens only when the intent names no page.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html65279_webview_content));
		}									
		
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeps the item so the page callbacks can expand and collapse it. If a load began before
        // the menu existed, the indicator is shown now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            showRefreshIndicator();
        }
		return super.onCreateOptionsMenu(menu);		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean rv = false;
		// Back first steps through the WebView's history and leaves the activity only when there
		// is nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			rv = true;
		}
		else
		{   
			rv = super.onKeyDown(keyCode, event);
		}		
		return rv;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rv = false;
		switch (item.getItemId())
		{
		
		case R.id.refresh:
			if (webView != null)
			{
				// The reload fires onPageStarted, which shows the indicator again.
				webView.reload();
			}
			rv = true;
		break;
		
		default:
			rv = super.onOptionsItemSelected(item);
		}
		
		return rv;
	}
		
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Pauses the WebView through the reflective helper and stops cookie syncing until
		// onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
	    switch (requestCode)
	    {
    	    // Code 1 is the code PermissionWebChromeClient uses. Only the first result counts, and
    	    // retain is false, so the WebView asks again on the next prompt.
    	    case 1:
                if (pendingCallback != null && pendingOrigin != null)
                {
                    boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    pendingCallback.invoke(pendingOrigin, granted, false);
                    pendingCallback = null;
                    pendingOrigin = null;
                    break;
                }
                // no pending request: let the superclass handle it
    	    default:
    	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
	/**
	 * Allows local database quota to grow and decides each page's geolocation prompt.
	 */
	private final class PermissionWebChromeClient extends WebChromeClient
	{
        public final void onExceededDatabaseQuota(String url_string, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
        {
            // Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Three outcomes: geolocation off means deny, a permission already held means grant,
            // and otherwise the callback is parked and the permission is requested, after a
            // rationale dialog when the system asks for one.
            if (geolocationEnabled)
            {
                if (ContextCompat.checkSelfPermission(Html65279.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    pendingCallback = callback;
                    pendingOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html65279.this,
                            Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK requests the permission under code 1, and the answer arrives
                                // in onRequestPermissionsResult. Cancel denies the page at once.
                                switch (which)
                                {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html65279.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog without a button also denies the page.
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };
            
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html65279.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(onCancelListener);
                        builder
                            .create()
                            .show();
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(Html65279.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                }
                else
                {
                    // retain is false here too, so the grant is not remembered for the origin.
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();		
		// Resumes the WebView and restarts the cookie syncing that onPause stopped.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the WebView's history into the bundle; onCreate restores it when the intent names
		// no page.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();			
	}

    /**
     * Supplies the layout that holds webView1 and contentAdLayout, which onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }
}
