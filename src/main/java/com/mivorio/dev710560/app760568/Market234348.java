/*
 * Opens the store page named by a string resource, choosing the Amazon store, an alternate store
 * or Google Play. For Amazon and Google Play it builds a store-scheme link and a web link and
 * passes both to MarketUtils.openLink.
 */
package com.mivorio.dev710560.app760568;

import android.content.Context;
import android.widget.Toast;

public class Market234348  {

    public void runIntent(final Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market234348_sublink);
        if (MarketUtils.isAmazonStore()) { // Amazon app store
            String packageName = MarketUtils.extractPackageName(link);
            // An empty package name shows a toast and opens nothing.
            if (packageName.length() > 0) {
                final String amazonPrefix = "amzn://apps/";
                final String amazonHttpPrefix = "http://www.amazon.com/gp/mas/dl/";
                MarketUtils.openLink(context, amazonPrefix + packageName, amazonHttpPrefix + packageName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else
        if (MarketUtils.isAlternateStore()) {
            link = MarketUtils.getAlternateStoreLink(context, link);
            // A null or empty alternate link does nothing, with no message to the user.
            if (link != null && !link.equals("")) {
                MarketUtils.openLink(context, link, link);
            }
        } else { // Google Play
            final String googlePrefix = "market://";
            final String googleHttpPrefix = "http://play.google.com/store/";
            // details? and developer? links go under the web apps path, so details?id=x becomes
            // the market scheme plus details?id=x and the store web prefix plus apps/details?id=x.
            if (link.startsWith("details?") || link.startsWith("developer?")) {
                MarketUtils.openLink(context, googlePrefix + link, googleHttpPrefix + "apps/" + link);
            } else if (link.startsWith("dev?")) {
                // dev? links also go under apps, but the web form uses https.
                MarketUtils.openLink(context, googlePrefix + link, "https://play.google.com/store/apps/" + link);
            } else { // other links go directly under the store root
                MarketUtils.openLink(context, googlePrefix + link, googleHttpPrefix + link);
            }
        }
    }

}
