package com.ralnerio.hub;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.ralnerio.hub.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: each test is a fresh start of the app in the one test process. It does what the host does
 * at a start on a device (Firebase initialised from the app's res by its provider, which Robolectric doesn't run;
 * the permissions a user grants) and resets what outlives a test here: the broadcast registry (earlier tests'
 * screens would still receive), the application the server client keeps, and ActivityMain's static lists and tab.
 * A test ends when the server has answered the app's requests and their callbacks ran, so no callback of its screens
 * lands in a later test (e.g. adding to ActivityMain's static lists after that test's reset).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshStartOfTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field context = Tools.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, app);
        ActivityMain.feedList.clear();
        ActivityMain.currentFeedSize = ActivityMain.activeFeedSize = ActivityMain.deadFeedSize = ActivityMain.currentNotificationSize = 0;
        ActivityMain.isFeedLoading = ActivityMain.isNotificationLoading = false;
        ActivityMain.notificationList.clear();
        ActivityMain.trendingProjects.clear();
        ActivityMain.recommendedUsers.clear();
        ActivityMain.badgeList.clear();
        ActivityMain.publishedProjectList.clear();
        ActivityMain.allTagList = null;
        ActivityMain.currentFragment = 2;
        ActivityOpportunities.isCurrentlyActive = true;
        ActivityOpportunities.fromStipend = ActivityOpportunities.toStipend = "Select";
        ActivityOpportunities.locationList.clear();
    }

    @After
    public void letTheAppsRequestsLand() throws Exception {
        requestsLanded();
    }

    /** Waits until the server has answered the app's requests and their callbacks ran. */
    static void requestsLanded() throws Exception {
        Object api = ReflectionHelpers.getStaticField(Tools.class, "api");
        if (api == null) return;
        Retrofit retrofit = ReflectionHelpers.getField(Proxy.getInvocationHandler(api), "this$0");
        Dispatcher d = ((OkHttpClient) retrofit.callFactory()).dispatcher();
        Run.until("the app's requests answered", () -> d.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
