package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        UrlHelper.store = UrlHelper.STORE_PLAY;
    }

    private Intent click(int position) {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.getListView();
        list.performItemClick(null, position, position);
        return shadowOf(app).getNextStartedActivity();
    }

    private int entry(String className) {
        return java.util.Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    @Test
    public void everyHomeEntryHasATitleOfItsOwn() {
        ListView list = Robolectric.buildActivity(Activity000.class).setup().get().getListView();
        java.util.Set<Object> titles = new java.util.HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i));
        }
        assertEquals(app.getResources().getStringArray(R.array.activity_000_classes).length, titles.size());
    }

    @Test
    public void storeEntryOpensThePlayLink() {
        assertEquals("market://details?id=com.mivorio.dev674155.app695224",
                click(entry("Market148698")).getData().toString());
    }

    @Test
    public void playLinkFallsBackToTheWebPageWhenNoStoreAppIsThere() {
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Mivorio"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), click(entry("Market148699")).getData());
    }

    @Test
    public void amazonBuildOpensTheAmazonStoreOrSaysItCannot() {
        UrlHelper.store = UrlHelper.STORE_AMAZON;
        assertEquals("amzn://apps/android?p=com.mivorio.dev674155.app695224",
                click(entry("Market148698")).getData().toString());
        // A developer link names no app, so the Amazon branch has nothing to open.
        click(entry("Market148699"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreGetsTheMarketLink() {
        UrlHelper.store = UrlHelper.STORE_ALTERNATE;
        assertEquals("market://developer?id=Mivorio", click(entry("Market148699")).getData().toString());
    }
}
