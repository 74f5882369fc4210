package cn.gallerel.apps.mobilesitewrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obdera.sdk.GCWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobileSiteWrapperTest {

    @Test
    public void launchOpensTheWrapperSiteWithBothBridges() {
        MobileSiteWrapper activity = Robolectric.buildActivity(MobileSiteWrapper.class).setup().get();
        GCWebView webView = ReflectionHelpers.getField(activity, "mWebView");
        ShadowWebView web = shadowOf(webView);

        assertSame(activity.findViewById(R.id.progress), activity.getProgressBar());
        assertNotNull(activity.getProgressBar());
        assertEquals("http://wrapper-site.example/api/_mobileSiteWrapperApp/wrapperAppInitEntry"
                     + "?env=wrapperApp%40android%2F1.1", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("JsInterface"));
        assertTrue(web.getJavascriptInterface("android_webView_javascriptInterface")
                   instanceof MobileSiteWrapperJavascriptInterface);
    }
}
