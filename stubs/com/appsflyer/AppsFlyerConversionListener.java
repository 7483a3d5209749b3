// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerConversionListener), which no registry
// serves: the conversion and attribution callbacks the app registers.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
