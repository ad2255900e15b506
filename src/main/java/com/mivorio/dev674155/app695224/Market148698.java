package com.mivorio.dev674155.app695224;

import android.content.Context;
import android.widget.Toast;

public class Market148698
{
    public void runIntent(Context context)
	{
		Context app = context.getApplicationContext();
		String sublink = app.getResources().getString(R.string.Market148698_sublink);
		if (UrlHelper.isAmazonMarket())
		{
			String asin = UrlHelper.getAmazonAppId(sublink);
			// An empty app id means no Amazon link can be built, so only a toast is shown.
			if (asin.length() > 0)
			{
				UrlHelper.openUrlWithFallback(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (UrlHelper.isAlternateMarket())
		{
			String url = UrlHelper.getAlternateMarketUrl(context, sublink);
			// A null or empty URL from UrlHelper means nothing is opened.
			if (url != null && !url.equals(""))
			{
				UrlHelper.openUrlWithFallback(context, url, url);
			}
		}
		else
		{
			String retry;
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
			{
				retry = "http://play.google.com/store/apps/" + sublink;
			}
			else if (sublink.startsWith("dev?"))
			{
				retry = "https://play.google.com/store/apps/" + sublink;
			}
			else
			{
				retry =	"http://play.google.com/store/" + sublink;
			}					
			UrlHelper.openUrlWithFallback(context, "market://" + sublink, retry);
		}
	}
}
