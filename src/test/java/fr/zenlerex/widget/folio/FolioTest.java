package fr.zenlerex.widget.folio;

import static android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FolioTest {
    Application app;
    AppWidgetManager manager;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
    }

    // ── the start: a placed widget paints its loading text, and the settings screen opens ──

    @Config(qualifiers = "fr")
    @Test public void appStartsWithTheLoadingWidgetAndTheTokenField() throws Exception {
        update(FreeWidget.class, 1);
        assertEquals("Chargement…", text(shown(1, 110, 110), R.id.title));
        assertTrue(launch().getChildAt(3) instanceof EditText);
    }

    // ── helpers ──

    /** Starts MainActivity through onResume, waits for the refresh it starts, and gives its column. */
    LinearLayout launch() throws Exception {
        ViewGroup[] content = new ViewGroup[1];
        awaitWorkers(() -> content[0] = Robolectric.setupActivity(MainActivity.class).findViewById(android.R.id.content));
        return (LinearLayout) ((ScrollView) content[0].getChildAt(0)).getChildAt(0);
    }

    int place(Class<?> provider, int id) {
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(app, provider));
        return id;
    }

    /** Places the widget, sends it APPWIDGET_UPDATE as the launcher does, and waits for its refresh. */
    int update(Class<?> provider, int id) throws Exception {
        place(provider, id);
        awaitWorkers(() -> app.sendBroadcast(new Intent(ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, provider)).putExtra(EXTRA_APPWIDGET_IDS, new int[] {id})));
        return id;
    }

    interface Step { void run() throws Exception; }

    /** Runs the step, then waits for the refresh threads that it started. */
    static void awaitWorkers(Step step) throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        step.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().matches("Thread-\\d+")) t.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    RemoteViews lastViews(int id) {
        Map<Integer, Object> infos = ReflectionHelpers.getField(shadowOf(manager), "widgetInfos");
        return ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
    }

    /** The widget as a launcher shows it at the given size in dp. */
    View shown(int id, float width, float height) {
        return lastViews(id).apply(app, new FrameLayout(app), null, new SizeF(width, height));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
