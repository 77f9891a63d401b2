/*
 * Tracks which activities are created, started and resumed through lifecycle callbacks registered
 * before each test. After the test it calls each remaining step through Robolectric's
 * instrumentation, lets the main looper finish, and then resets static state by reflection.
 */
package app.core.resources;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;

import com.telvevel.logocore.helpers.AchievementDetector;
import com.telvevel.logocore.helpers.PackDownloadHelper;
import com.telvevel.logocore.helpers.ads.AdManager;
import com.telvevel.logocore.views.dialogs.QueuedDialog;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the application as Robolectric starts it for every test (it takes the manifest's
 * application with a "Test" prefix when there is one). Robolectric runs all tests in one process,
 * so this does the system's part at the end of each test: the activities the test left open are
 * paused, stopped and destroyed, the newest first, and what the app keeps for the whole process is
 * dropped, as the next test's new process would not have it.
 */
public class TestAppContextHolder extends AppContextHolder implements TestLifecycleApplication, Application.ActivityLifecycleCallbacks {

    /**
     * An activity joins a list when it enters a stage and leaves it when it leaves that stage, so
     * each list holds exactly the activities still in that state.
     */
    private final List<Activity> created = new ArrayList<>();
    private final List<Activity> started = new ArrayList<>();
    private final List<Activity> resumed = new ArrayList<>();

    @Override
    public void beforeTest(Method method) {
        // Registering here, before the test body runs, lets every activity the test starts be
        // recorded.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        // All pauses come before any stop and all stops before any destroy, so each activity goes
        // through the steps in the system's order.
        for (Activity activity : newestFirst(resumed)) system.callActivityOnPause(activity);
        for (Activity activity : newestFirst(started)) system.callActivityOnStop(activity);
        for (Activity activity : newestFirst(created)) system.callActivityOnDestroy(activity);
        // Runs whatever the destroy calls posted to the main looper before static state is reset,
        // so that work cannot refill it afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        dropProcessState();
    }

    /**
     * Drops what the app keeps for the whole process, as a new process starts without it: the
     * achievements and dialogs waiting to be shown, the ad pacing clocks and counters, and the
     * packs counted as downloaded.
     */
    public static void dropProcessState() {
        // pendingQueue is cleared by name, while the other three classes are handled generically
        // below.
        AchievementDetector.pendingQueue.clear();
        try {
            for (Class<?> owner : new Class<?>[] {QueuedDialog.class, AdManager.class, PackDownloadHelper.class}) {
                for (Field field : owner.getDeclaredFields()) {
                    // Only static fields that are not final and not synthetic are touched; a
                    // static final collection is therefore left as it is.
                    if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    // A collection is emptied in place, so other code still holding the same
                    // object sees it empty. Any other field gets numeric zero or null.
                    if (field.get(null) instanceof Collection) ((Collection<?>) field.get(null)).clear();
                    else field.set(null, field.getType().isPrimitive() ? 0 : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the test fails rather than
            // letting the next one start with stale state.
            throw new AssertionError(e);
        }
    }

    private static List<Activity> newestFirst(List<Activity> activities) {
        // The pause, stop and destroy callbacks remove activities from these same lists, so the
        // loops iterate over a copy.
        List<Activity> copy = new ArrayList<>(activities);
        Collections.reverse(copy);
        return copy;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        created.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed.add(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A paused activity is no longer resumed, so afterTest will not pause it a second time.
        resumed.remove(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        created.remove(activity);
    }
}
