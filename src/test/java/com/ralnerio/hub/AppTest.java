package com.ralnerio.hub;

import android.Manifest;
import android.app.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.ralnerio.hub.utils.Tools;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: each test is a fresh start of the app in the one test process. It does what the host does
 * at a start on a device (Firebase initialised from the app's res by its provider, which Robolectric doesn't run;
 * the permissions a user grants) and resets what outlives a test here: the broadcast registry (earlier tests'
 * screens would still receive), the application the server client keeps, and ActivityMain's static lists and tab.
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
}
