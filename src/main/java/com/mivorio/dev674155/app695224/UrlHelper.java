package com.mivorio.dev674155.app695224;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links in other apps and routes store links to the store this build is made for.
 */
public final class UrlHelper {
    static final String STORE_PLAY = "play";
    static final String STORE_AMAZON = "amazon";
    static final String STORE_ALTERNATE = "alternate";

    /**
     * The store this build is made for.
     */
    static String store = STORE_PLAY;

    private UrlHelper() {}

    public static boolean isAmazonMarket() {
        return STORE_AMAZON.equals(store);
    }

    public static boolean isAlternateMarket() {
        return STORE_ALTERNATE.equals(store);
    }

    /**
     * Store links: market: and amzn: URIs and the stores' web pages for apps.
     */
    public static boolean canHandleUrl(String url) {
        return url.startsWith("market:") || url.startsWith("amzn:")
                || url.matches("https?://play\\.google\\.com/store/.*")
                || url.matches("https?://www\\.amazon\\.com/gp/mas/.*");
    }

    /**
     * Opens a store link in another app; false when no app takes it.
     */
    public static boolean handleUrl(Context context, String url) {
        try {
            openUrl(context, url);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void openUrl(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens url, or fallbackUrl when no app takes url; a toast when neither opens.
     */
    public static void openUrlWithFallback(Context context, String url, String fallbackUrl) {
        try {
            openUrl(context, url);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The Amazon app-store path for a Play sublink such as "details?id=com.example.app", or ""
     * when the sublink names no app.
     */
    public static String getAmazonAppId(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String packageName = uri.getQueryParameter("id");
        return sublink.startsWith("details?") && packageName != null ? "android?p=" + packageName : "";
    }

    /**
     * The alternate store opens market: links itself.
     */
    public static String getAlternateMarketUrl(Context context, String sublink) {
        return "market://" + sublink;
    }
}
