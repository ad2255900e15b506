/*
 * Tests Html65279, a WebView screen. They cover how it is opened from the home list, which URLs
 * its WebViewClient keeps in the WebView and which it hands to other apps, progress, reload and
 * back handling, downloads, and the geolocation permission flow. The helpers launch the screen and
 * idle the main looper, read the ShadowWebView and set private flags by reflection.
 * checkActivities(true) makes startActivity throw when no activity resolves, which drives the
 * fallback branches.
 */
package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * The extra holds a path under the bundled page folder: "/about.html" opens ABOUT.
     */
    private static final String PAGE_EXTRA = "com.mivorio.dev674155.app695224.NAVIGATION_PAGE";
    private static final String ABOUT = "file:///android_asset/Html65279/about.html";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling after setup runs work the screen posts during start-up, so loads and menu state are
     * settled before the assertions.
     */
    private Html65279 launch(Intent intent) {
        Html65279 screen = Robolectric.buildActivity(Html65279.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private Html65279 launch() {
        return launch(new Intent(app, Html65279.class));
    }

    private static ShadowWebView web(Html65279 screen) {
        return shadowOf(screen.webView);
    }

    /**
     * True means the screen dealt with the URL itself, by loading it or by starting another app.
     * False leaves the load to the WebView.
     */
    private static boolean follow(Html65279 screen, String url) {
        return web(screen).getWebViewClient().shouldOverrideUrlLoading(screen.webView, url);
    }

    /**
     * Throws NoSuchFieldException if the field is renamed, so the tests depend on the names
     * openExternally and geolocationEnabled.
     */
    private static void setFlag(Html65279 screen, String name, boolean value) throws Exception {
        java.lang.reflect.Field field = Html65279.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(screen, value);
    }

    /** A browser: it views https links of no particular type. */
    private void installBrowser() throws Exception {
        // The filter has a scheme but no MIME type, so it resolves plain https VIEW intents but
        // not ones typed application/pdf.
        ComponentName browser = new ComponentName("other.app", "other.app.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Removes and returns the oldest activity intent started through the application; null means
     * nothing was started since the last call.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    // Jobs, started as the program starts them

    @Test
    public void homeEntryOpensTheBundledStartPage() throws Exception {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.getListView();
        // The entry is found by class name in the resource array. The adapter label at the same
        // index and the screen's activityIndex must both line up with that position.
        int entry = java.util.Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Html65279");
        assertEquals("Web page", list.getAdapter().getItem(entry));
        list.performItemClick(null, entry, entry);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Html65279.class.getName(), started.getComponent().getClassName());

        Html65279 screen = launch(started);
        assertEquals("file:///android_asset/Html65279/index.html", web(screen).getLastLoadedUrl());
        assertEquals("Web page", screen.getTitle().toString());
        assertEquals(entry, screen.activityIndex);
        // open throws if the page is not packaged as an asset, so the check also proves the
        // bundled file exists.
        app.getAssets().open("Html65279/index.html").close();
    }

    @Test
    public void navigationPageExtraOpensThatBundledPage() throws Exception {
        Html65279 screen = launch(new Intent(app, Html65279.class).putExtra(PAGE_EXTRA, "/about.html"));
        assertEquals(ABOUT, web(screen).getLastLoadedUrl());
        app.getAssets().open("Html65279/about.html").close();
    }

    @Test
    public void bundledLinkLoadsInTheWebViewAndStoreLinkGoesToTheStore() {
        Html65279 screen = launch();
        assertTrue(follow(screen, ABOUT));
        assertEquals(ABOUT, web(screen).getLastLoadedUrl());
        assertNull(nextStarted());

        String store = "market://details?id=com.mivorio.dev674155.app695224";
        assertTrue(follow(screen, store));
        // The store URI goes to another app, while the WebView keeps showing ABOUT from the
        // previous follow.
        assertEquals(Uri.parse(store), nextStarted().getData());
        assertEquals(ABOUT, web(screen).getLastLoadedUrl());
    }

    @Test
    public void refreshItemShowsProgressWhileAPageLoadsAndReloads() {
        Html65279 screen = launch();
        // The client callbacks are called directly: the refresh item's action view is expanded
        // from page start until page finish.
        web(screen).getWebViewClient().onPageStarted(screen.webView, ABOUT, null);
        assertTrue(screen.refreshItem.isActionViewExpanded());
        web(screen).getWebViewClient().onPageFinished(screen.webView, ABOUT);
        assertFalse(screen.refreshItem.isActionViewExpanded());

        assertTrue(screen.onOptionsItemSelected(screen.refreshItem));
        assertEquals(1, web(screen).getReloadInvocations());
    }

    @Test
    public void backStepsThroughThePageHistoryFirst() {
        Html65279 screen = launch();
        // With history available, back goes to the previous page and the activity stays open.
        web(screen).setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(screen).getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void downloadIsOfferedToAViewerApp() {
        Html65279 screen = launch();
        // The arguments are url, user agent, content disposition, MIME type and content length.
        web(screen).getDownloadListener().onDownloadStart("https://www.example.com/a.pdf", "agent", "", "application/pdf", 10);
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void geolocationPromptIsRefusedWhileGeolocationIsOff() {
        Html65279 screen = launch();
        Answer answer = new Answer();
        // Geolocation is off unless set, so the callback gets false and no permission is
        // requested.
        web(screen).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com", answer);
        assertEquals(Boolean.FALSE, answer.allowed);
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void bannerHolderIsHandedToTheAdsAndGrowsOnATallScreen() {
        Html65279 screen = launch();
        View holder = screen.findViewById(R.id.contentAdLayout);
        // The holder height is 90 dp converted to pixels: for example, at density 2.0 that is
        // Math.round(180.0) = 180.
        assertEquals(Math.round(90 * screen.getResources().getDisplayMetrics().density), holder.getLayoutParams().height);
    }

    // Routing rules, one per kind of URL

    @Test
    public void telLinkOpensTheDialerOrSaysThereIsNone() {
        Html65279 screen = launch();
        assertTrue(follow(screen, "tel:+15555550100"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

        // From here no activity resolves, so a dial link shows the toast and the page stays on
        // index.html.
        shadowOf(app).checkActivities(true);
        assertTrue(follow(screen, "tel:+15555550100"));
        assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/Html65279/index.html", web(screen).getLastLoadedUrl());
    }

    @Test
    public void mailtoLinkGoesToAMailAppElseLoadsHere() {
        Html65279 screen = launch();
        assertTrue(follow(screen, "mailto:info@example.com"));
        assertEquals(Uri.parse("mailto:info@example.com"), nextStarted().getData());

        shadowOf(app).checkActivities(true);
        assertTrue(follow(screen, "mailto:info@example.com"));
        // With no mail app, the mailto URL itself is loaded into the WebView.
        assertEquals("mailto:info@example.com", web(screen).getLastLoadedUrl());
    }

    @Test
    public void outsideLinkLoadsHereUnlessLinksOpenExternally() throws Exception {
        Html65279 screen = launch();
        String outside = "https://www.example.com/";
        assertTrue(follow(screen, outside));
        assertEquals(outside, web(screen).getLastLoadedUrl());
        assertNull(nextStarted());

        setFlag(screen, "openExternally", true);
        assertTrue(follow(screen, "https://www.example.com/news"));
        assertEquals(Uri.parse("https://www.example.com/news"), nextStarted().getData());
        // Bundled pages stay in the WebView either way.
        assertTrue(follow(screen, ABOUT));
        assertEquals(ABOUT, web(screen).getLastLoadedUrl());
        assertNull(nextStarted());
        // With no app for the link, it loads here.
        shadowOf(app).checkActivities(true);
        assertTrue(follow(screen, "https://www.example.com/help"));
        assertEquals("https://www.example.com/help", web(screen).getLastLoadedUrl());
    }

    @Test
    public void blankPageReloadsTheLastLinkAndTheWebkitAssetIsLeftToTheWebView() {
        Html65279 screen = launch();
        follow(screen, ABOUT);
        // about:blank reloads the most recently followed link, here index.html. The webkit asset
        // path returns false, so the WebView loads it.
        follow(screen, "file:///android_asset/Html65279/index.html");
        assertTrue(follow(screen, "about:blank"));
        assertEquals("file:///android_asset/Html65279/index.html", web(screen).getLastLoadedUrl());
        assertFalse(follow(screen, "file:///android_asset/webkit/"));
    }

    @Test
    public void downloadWithoutAViewerAppGoesToUrlHelper() throws Exception {
        Html65279 screen = launch();
        // The typed viewer intent finds no activity, so the screen falls back to a plain VIEW of
        // the URL with no type, which the browser filter resolves.
        shadowOf(app).checkActivities(true);
        installBrowser();
        String url = "https://www.example.com/a.pdf";
        web(screen).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent browser = nextStarted();
        assertEquals(Uri.parse(url), browser.getData());
        assertNull(browser.getType());
    }

    // Geolocation permission branches (geolocation on)

    private static class Answer implements GeolocationPermissions.Callback {
        /**
         * Stays null until the screen calls invoke, so a pending prompt can be told apart from a
         * refused one.
         */
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            allowed = allow;
        }
    }

    private Answer prompt(Html65279 screen) throws Exception {
        setFlag(screen, "geolocationEnabled", true);
        Answer answer = new Answer();
        web(screen).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com", answer);
        return answer;
    }

    /**
     * Checks that request code 1 asked for fine location, then feeds the given result back as a
     * one-element grant array.
     */
    private static void answerRequest(Html65279 screen, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void heldPermissionAllowsTheOriginAtOnce() throws Exception {
        Html65279 screen = launch();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Boolean.TRUE, prompt(screen).allowed);
        // A permission that is already held answers true at once without any request.
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void requestedPermissionAnswersThePromptOnceGrantedOrDenied() throws Exception {
        Html65279 screen = launch();
        Answer answer = prompt(screen);
        // The prompt stays unanswered until the permission result arrives.
        assertNull(answer.allowed);
        answerRequest(screen, PackageManager.PERMISSION_GRANTED);
        assertEquals(Boolean.TRUE, answer.allowed);

        // A new prompt gets its own callback, and a denial answers it false.
        Answer second = prompt(screen);
        answerRequest(screen, PackageManager.PERMISSION_DENIED);
        assertEquals(Boolean.FALSE, second.allowed);
    }

    private static void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs whatever the button click posts to the main looper, such as the dialog's
        // dismissal handling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rationaleDialogAsksFirstThenRequestsOrDenies() throws Exception {
        Html65279 screen = launch();
        // With rationale on, a dialog comes first. The positive button leads to the request, while
        // the negative button or cancelling answers false without any request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Answer answer = prompt(screen);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(Dialog.BUTTON_POSITIVE);
        answerRequest(screen, PackageManager.PERMISSION_GRANTED);
        assertEquals(Boolean.TRUE, answer.allowed);

        Answer refused = prompt(screen);
        press(Dialog.BUTTON_NEGATIVE);
        assertEquals(Boolean.FALSE, refused.allowed);

        Answer cancelled = prompt(screen);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, cancelled.allowed);
    }
}
