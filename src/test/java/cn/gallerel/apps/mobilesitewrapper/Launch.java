/*
 * Resolves the launcher activity through the package manager as a home screen would, starts it
 * through Robolectric's full lifecycle, then reads its GCWebView from the mWebView field. It
 * prints the URL the view loaded, every JavaScript bridge registered on it and whether each
 * top-level child of the content view is visible. It asserts nothing, so it only reports what the
 * app shows at startup.
 */
package cn.gallerel.apps.mobilesitewrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.sdk.GCWebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, under Robolectric, and prints what the screen then holds:
 * mvn test -Dtest=Launch
 * (named so that the normal test run skips it)
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // The explicit package limits resolution to this app's own launcher entry, not any other
        // app on the Robolectric device.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when the manifest declares no MAIN/LAUNCHER activity, and
        // the next line then throws a NullPointerException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // Setting the component makes the intent explicit, like the one a launcher hands the
        // activity.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        // Drives the lifecycle through postResume, the state a user-launched activity reaches.
        Activity activity = Robolectric.buildActivity(activityClass, main)
            .create().start().resume().postResume().get();

        // The launcher activity must have a field named mWebView, or getField throws.
        GCWebView webView = ReflectionHelpers.getField(activity, "mWebView");
        ShadowWebView web = shadowOf(webView);
        // javascriptInterfaces is the shadow's map of the names given to addJavascriptInterface,
        // so every bridge is listed, not just the ones asked for by name.
        Map<String, Object> bridges = ReflectionHelpers.getField(web, "javascriptInterfaces");

        System.out.println("Launcher activity: " + launcher.activityInfo.name);
        System.out.println("GCWebView URL: " + web.getLastLoadedUrl());
        for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
            System.out.println("JavaScript interface: " + bridge.getKey() + " -> "
                               + bridge.getValue().getClass().getName());
        }
        // android.R.id.content is the container that setContentView fills, so its direct children
        // are the layout's top-level views.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            System.out.println(view.getClass().getSimpleName() + ": "
                               + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
    }
}
