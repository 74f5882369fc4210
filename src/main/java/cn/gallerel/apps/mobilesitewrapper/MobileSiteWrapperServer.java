package cn.gallerel.apps.mobilesitewrapper;

import android.net.Uri;

/**
 * The wrapper site's addresses
 */
class MobileSiteWrapperServer {

    private static final String WRAPPER_APP_ENV_PARAMETER = "env";

    /**
     * Build the url the wrapper opens
     *
     * @param String url The wrapper site's url
     * @param String env The wrapper app's environment, sent as the query parameter env
     */
    public static String buildWrapperServerUrl(String url, String env) {

        return Uri.parse(url).buildUpon()
            .appendQueryParameter(WRAPPER_APP_ENV_PARAMETER, env)
            .build()
            .toString();
    }
}
