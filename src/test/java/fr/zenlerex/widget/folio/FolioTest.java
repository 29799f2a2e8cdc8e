/*
 * Drives the two widget providers and MainActivity under Robolectric against a local HTTP hub,
 * then checks the text, colours, layouts and tap intents of the RemoteViews each widget last
 * published. One HubStub server is started for the class on a free port, and its address goes into
 * the "folio.hub" system property, from which the tests also build the URLs they expect. A typical
 * test binds a widget id, then sends an update broadcast, a resize broadcast or an activity
 * launch. It then waits in awaitWorkers, so background refresh threads end and main-looper posts
 * run, and inflates the result at a chosen size through shown. Shared preferences ("token",
 * "json_*", "at_*") carry state between steps, and hubDown makes fetches fail by stopping and
 * restarting the server on its old port.
 */
package fr.zenlerex.widget.folio;

import static android.appwidget.AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED;
import static android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_OPTIONS;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.HubStub;

@RunWith(RobolectricTestRunner.class)
public class FolioTest {
    /**
     * Static so one server serves every test; hubDown replaces the instance but keeps its port.
     */
    static HttpServer hub;
    /**
     * Matches the "url" field the hub returns, which it builds from the request's Host header plus
     * "folio/".
     */
    static String site;
    Application app;
    AppWidgetManager manager;

    @BeforeClass public static void startHub() throws Exception {
        // Port 0 lets the OS choose; the real port is read back on the next line.
        hub = HubStub.start(0);
        String base = "http://127.0.0.1:" + hub.getAddress().getPort() + "/";
        // apiUrlForEachVariant expects BaseWidget.apiUrl to start with this value, which is how
        // the app's requests reach the local server.
        System.setProperty("folio.hub", base);
        site = base + "folio/";
    }

    @AfterClass public static void stopHub() { hub.stop(0); }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
    }

    // ── the start: a placed widget paints its loading text, and the settings screen opens ──

    @Config(qualifiers = "fr")
    @Test public void appStartsWithTheLoadingWidgetAndTheTokenField() throws Exception {
        // The hub is stopped during the first update, so the fetch fails with nothing cached and
        // the widget keeps its French loading text. Child 3 of the settings column is the token
        // field.
        hubDown(() -> update(FreeWidget.class, 1));
        assertEquals("Chargement…", text(shown(1, 110, 110), R.id.title));
        assertTrue(launch().getChildAt(3) instanceof EditText);
    }

    // ── the widgets as their update broadcast starts them ──

    @Test public void freeWidgetShowsTheGenericTipFromTheHub() throws Exception {
        int id = update(FreeWidget.class, 1);
        View small = shown(id, 110, 110), wide = shown(id, 250, 110);
        // The hub picks the tip by day of year, so only membership in the Russian list (the
        // default locale here) is checked.
        assertTrue(Arrays.asList(HubStub.TIPS[1]).contains(text(small, R.id.title)));
        assertEquals("Folio", text(small, R.id.name));
        // At 110 dp the small layout hides the upgrade line; the 250 dp view shows badge, line and
        // cta.
        assertEquals(View.GONE, small.findViewById(R.id.line).getVisibility());
        assertEquals("Бесплатно", text(wide, R.id.badge));
        assertEquals("Подписка следит за неоплаченными счетами.", text(wide, R.id.line));
        assertEquals("→ Подписаться", text(wide, R.id.cta));
        // The body opens the hub's url, while the call to action opens its ctaUrl (site +
        // "#pricing").
        assertEquals(site, tap(wide, R.id.root).getDataString());
        assertEquals(site + "#pricing", tap(wide, R.id.cta).getDataString());
    }

    @Test public void subscriberWidgetShowsEachStateInRussian() throws Exception {
        subscriberStates("Нет токена", "Неверный токен", "Подписка не активна", "Подписка активна", "→ Вставить токен");
    }

    @Config(qualifiers = "fr")
    @Test public void subscriberWidgetShowsEachStateInFrench() throws Exception {
        subscriberStates("Aucun jeton", "Jeton invalide", "Abonnement inactif", "Abonnement actif", "→ Coller le jeton");
        // Under the fr qualifier the free widget asks with lang=fr and gets a tip from the French
        // list.
        int id = update(FreeWidget.class, 2);
        assertTrue(Arrays.asList(HubStub.TIPS[0]).contains(text(shown(id, 110, 110), R.id.title)));
    }

    /**
     * Walks one SecondWidget through four token states in order: none, malformed, well-formed but
     * unpaid, and paid.
     */
    void subscriberStates(String noToken, String invalid, String unpaid, String active, String paste) throws Exception {
        int id = update(SecondWidget.class, 3);
        View wide = shown(id, 250, 110);
        assertEquals(noToken, text(wide, R.id.title));
        assertEquals(paste, text(wide, R.id.cta));
        // With no token, both the body and the call to action open MainActivity rather than a web
        // page.
        assertEquals(MainActivity.class.getName(), tap(wide, R.id.root).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), tap(wide, R.id.cta).getComponent().getClassName());

        // "w1.broken" has one segment after "w1.", not two, so the hub's token pattern rejects it
        // as invalid.
        BaseWidget.prefs(app).edit().putString("token", "w1.broken").apply();
        assertEquals(invalid, text(shown(update(SecondWidget.class, id), 110, 110), R.id.title));

        // "w1.unpaid.x" fits the three-part pattern but is not in HubStub.PAID, so the hub reports
        // it unpaid.
        BaseWidget.prefs(app).edit().putString("token", "w1.unpaid.x").apply();
        View small = shown(update(SecondWidget.class, id), 110, 110);
        assertEquals(unpaid, text(small, R.id.title));
        // Unpaid titles use w_text and active titles use w_acc, so the colour tells the two states
        // apart.
        assertEquals(app.getColor(R.color.w_text), ((TextView) small.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(site + "#pricing", tap(small, R.id.root).getDataString());

        // PAID is static and is never cleared here, so this token stays paid for the rest of the
        // JVM run; the French run adds the same value again, which the set ignores.
        HubStub.PAID.add("w1.paid.x");
        BaseWidget.prefs(app).edit().putString("token", "w1.paid.x").apply();
        small = shown(update(SecondWidget.class, id), 110, 110);
        assertEquals(active, text(small, R.id.title));
        assertEquals(app.getColor(R.color.w_acc), ((TextView) small.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(site + "account", tap(small, R.id.root).getDataString());
    }

    @Test public void failedRefreshKeepsTheOlderCache() throws Exception {
        int id = update(FreeWidget.class, 4);
        // FreeWidget stores its cache under the keys "json_" and "at_", with an empty variant
        // suffix.
        String json = BaseWidget.prefs(app).getString("json_", null);
        long at = BaseWidget.prefs(app).getLong("at_", 0);
        // With the hub down the refresh fails; the asserts below require that neither the cached
        // JSON nor its timestamp is overwritten and that the old tip still renders.
        hubDown(() -> update(FreeWidget.class, id));
        assertEquals(json, BaseWidget.prefs(app).getString("json_", null));
        assertEquals(at, BaseWidget.prefs(app).getLong("at_", 0));
        assertTrue(Arrays.asList(HubStub.TIPS[1]).contains(text(shown(id, 110, 110), R.id.title)));
        // The hub answers any path other than /api/widget/folio with 404, which fetch must turn
        // into an exception whose message is "HTTP 404".
        Exception notFound = assertThrows(Exception.class,
                () -> BaseWidget.fetch(System.getProperty("folio.hub") + "api/widget/other"));
        assertEquals("HTTP 404", notFound.getMessage());
    }

    @Test public void apiUrlForEachVariant() throws Exception {
        String base = System.getProperty("folio.hub") + "api/widget/folio?lang=ru";
        // An empty variant adds no v parameter.
        assertEquals(base, BaseWidget.apiUrl(app, ""));
        assertEquals(base + "&v=client", BaseWidget.apiUrl(app, "client"));
        assertEquals(base + "&v=subscriber", BaseWidget.apiUrl(app, "subscriber"));
        BaseWidget.prefs(app).edit().putString("token", "w1.a b+c").apply();
        // Once a token is stored it replaces the v parameter and is form-encoded: "w1.a b+c"
        // becomes "w1.a+b%2Bc".
        assertEquals(base + "&t=w1.a+b%2Bc", BaseWidget.apiUrl(app, "subscriber"));
    }

    // ── build's modes: a resize renders from the cache alone ──

    @Test public void resizeRendersFromCacheWithoutFetching() throws Exception {
        // Binding without an update broadcast starts no fetch, and commit writes the cache
        // synchronously before the resize reads it.
        int id = place(FreeWidget.class, 5);
        BaseWidget.prefs(app).edit().putString("json_", "{\"ok\":true,\"tip\":\"T\",\"label\":\"L\"}").commit();
        awaitWorkers(() -> resize(FreeWidget.class, id, 250));
        // "at_" stays absent, which shows the resize rendered from the cache without a successful
        // fetch.
        assertFalse(BaseWidget.prefs(app).contains("at_"));
        assertEquals("T", text(shown(id, 110, 110), R.id.title));
        assertEquals("L", text(shown(id, 250, 110), R.id.badge));
        // The sized RemoteViews give the small layout at 110×110 and the wide one at 220×100.
        assertEquals(R.layout.widget_small, lastViews(id).getRemoteViewsToApply(app, new SizeF(110, 110)).getLayoutId());
        assertEquals(R.layout.widget_wide, lastViews(id).getRemoteViewsToApply(app, new SizeF(220, 100)).getLayoutId());

        int sdk = Build.VERSION.SDK_INT;
        // Before API 31 a widget cannot carry size-mapped RemoteViews, so the provider must pick
        // one layout from OPTION_APPWIDGET_MIN_WIDTH: 180 gives small and 200 gives wide.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            resize(FreeWidget.class, id, 180);
            assertEquals(R.layout.widget_small, lastViews(id).getLayoutId());
            resize(FreeWidget.class, id, 200);
            assertEquals(R.layout.widget_wide, lastViews(id).getLayoutId());
        } finally {
            // Restoring SDK_INT in finally keeps the forced value from leaking into later tests in
            // the same JVM.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test public void buildFillsEachModeFromCache() throws Exception {
        int id = place(SecondWidget.class, 6);
        // With no mode, a null upgrade and no ctaUrl, the line is hidden and the call to action
        // falls back to Cfg.URL.
        cache(id, "{\"ok\":true,\"tip\":\"T\",\"label\":\"L\",\"cta\":\"C\",\"upgrade\":null}");
        View wide = shown(id, 250, 110);
        assertEquals("T", text(wide, R.id.title));
        assertEquals(View.GONE, wide.findViewById(R.id.line).getVisibility());
        assertEquals(Cfg.URL, tap(wide, R.id.cta).getDataString());

        // Subscriber mode without a sub object shows the tip as the title and sends the call to
        // action to MainActivity.
        cache(id, "{\"ok\":true,\"mode\":\"subscriber\",\"tip\":\"T\",\"tipLabel\":\"Tip\",\"url\":\"https://u/\"}");
        wide = shown(id, 250, 110);
        assertEquals("T", text(wide, R.id.title));
        assertEquals(MainActivity.class.getName(), tap(wide, R.id.cta).getComponent().getClassName());

        // With sub present, the wide line is sub.line + "\n" + tipLabel + ": " + tip ("Paid\nTip:
        // X"), while the small view shows only "Paid".
        cache(id, "{\"ok\":true,\"mode\":\"subscriber\",\"tip\":\"X\",\"tipLabel\":\"Tip\",\"url\":\"https://u/\","
                + "\"sub\":{\"state\":\"active\",\"title\":\"A\",\"line\":\"Paid\"}}");
        wide = shown(id, 250, 110);
        assertEquals("Paid\nTip: X", text(wide, R.id.line));
        assertEquals("Paid", text(shown(id, 110, 110), R.id.line));
        // The JSON has no actionUrl or ctaUrl, and both taps open the top-level url.
        assertEquals("https://u/", tap(wide, R.id.root).getDataString());
        assertEquals("https://u/", tap(wide, R.id.cta).getDataString());

        // Client mode takes the title from client.current, the line from nextClosed.text and the
        // body link from accountUrl.
        cache(id, "{\"ok\":true,\"mode\":\"client\",\"tip\":\"T\",\"client\":{\"current\":\"M\","
                + "\"nextClosed\":{\"text\":\"N\"},\"accountUrl\":\"https://acc/\"}}");
        wide = shown(id, 250, 110);
        assertEquals("M", text(wide, R.id.title));
        assertEquals("N", text(wide, R.id.line));
        assertEquals("https://acc/", tap(wide, R.id.root).getDataString());

        // A null current falls back to the tip and hides the line.
        cache(id, "{\"ok\":true,\"mode\":\"client\",\"tip\":\"T\",\"client\":{\"current\":null}}");
        wide = shown(id, 250, 110);
        assertEquals("T", text(wide, R.id.title));
        assertEquals(View.GONE, wide.findViewById(R.id.line).getVisibility());
    }

    /**
     * Writes "json_subscriber", the key SecondWidget reads, with commit so the value is in place
     * before the resize renders from it.
     */
    void cache(int id, String json) {
        BaseWidget.prefs(app).edit().putString("json_subscriber", json).commit();
        resize(SecondWidget.class, id, 250);
    }

    // ── the settings screen ──

    @Test public void settingsScreenChecksAndSavesTheToken() throws Exception {
        BaseWidget.prefs(app).edit().putString("token", "w1.old.x").putString("json_subscriber", "{}").apply();
        int id = place(SecondWidget.class, 8);
        LinearLayout root = launch();
        // The column holds the title at 0, the description at 1, the token field at 3, the save
        // button at 4 and three links at 5 to 7.
        assertEquals("Folio — виджет", ((TextView) root.getChildAt(0)).getText().toString());
        String desc = ((TextView) root.getChildAt(1)).getText().toString();
        assertTrue(desc.contains("«Folio — советы»") && desc.contains("«Folio — подписка»"));
        EditText input = (EditText) root.getChildAt(3);
        assertEquals("w1.old.x", input.getText().toString());

        // "w1.a" has only two parts; saving it shows the invalid toast and leaves both the old
        // token and the stale cache in place.
        input.setText("w1.a");
        root.getChildAt(4).performClick();
        assertEquals("Неверный токен", ShadowToast.getTextOfLatestToast());
        assertEquals("w1.old.x", BaseWidget.prefs(app).getString("token", null));
        assertEquals("{}", BaseWidget.prefs(app).getString("json_subscriber", null));

        // The padded token is saved trimmed and the subscriber cache is cleared. With the hub down
        // the refresh then has no cache to draw, so the Russian loading text shows.
        input.setText(" w1.new.y ");
        hubDown(() -> awaitWorkers(() -> root.getChildAt(4).performClick()));
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        assertEquals("w1.new.y", BaseWidget.prefs(app).getString("token", null));
        assertNull(BaseWidget.prefs(app).getString("json_subscriber", null));
        assertEquals("Загрузка…", text(shown(id, 110, 110), R.id.title));

        // With the hub back up the same token is fetched again and, being well-formed but not
        // paid, reads as inactive.
        awaitWorkers(() -> root.getChildAt(4).performClick());
        assertEquals("Подписка не активна", text(shown(id, 110, 110), R.id.title));

        // An empty field is stored as "" rather than removed. The widget then shows the no-token
        // state, which the hub gives only when no t parameter is sent, because a "t=" would fail
        // its pattern as invalid.
        input.setText("");
        awaitWorkers(() -> root.getChildAt(4).performClick());
        assertEquals("", BaseWidget.prefs(app).getString("token", null));
        assertEquals("Нет токена", text(shown(id, 110, 110), R.id.title));
    }

    @Config(qualifiers = "fr")
    @Test public void settingsLinksOpenTheirPages() throws Exception {
        LinearLayout root = launch();
        // The links at children 5, 6 and 7 open these pages in order, each as an ACTION_VIEW
        // intent.
        String[] urls = {site + "#token", Cfg.URL, site};
        for (int i = 0; i < urls.length; i++) {
            root.getChildAt(5 + i).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(urls[i], opened.getDataString());
        }
    }

    @Test public void openingTheAppRefreshesTheFreeWidget() throws Exception {
        // The widget is only bound, so the tip can come only from the refresh that launching the
        // activity starts.
        int id = place(FreeWidget.class, 9);
        launch();
        assertTrue(Arrays.asList(HubStub.TIPS[1]).contains(text(shown(id, 110, 110), R.id.title)));
    }

    // ── helpers ──

    /** Starts MainActivity through onResume, waits for the refresh it starts, and gives its column. */
    LinearLayout launch() throws Exception {
        // One-element array, because the lambda cannot assign a local variable.
        ViewGroup[] content = new ViewGroup[1];
        awaitWorkers(() -> content[0] = Robolectric.setupActivity(MainActivity.class).findViewById(android.R.id.content));
        // The content view's first child is a ScrollView whose only inspected child is the
        // settings column.
        return (LinearLayout) ((ScrollView) content[0].getChildAt(0)).getChildAt(0);
    }

    int place(Class<?> provider, int id) {
        // Registers the id with the provider in the shadow manager without sending any broadcast.
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(app, provider));
        return id;
    }

    /** Places the widget, sends it APPWIDGET_UPDATE as the launcher does, and waits for its refresh. */
    int update(Class<?> provider, int id) throws Exception {
        place(provider, id);
        // The explicit component delivers the broadcast to that provider alone.
        awaitWorkers(() -> app.sendBroadcast(new Intent(ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, provider)).putExtra(EXTRA_APPWIDGET_IDS, new int[] {id})));
        return id;
    }

    /**
     * Stores the new min width on the manager, delivers OPTIONS_CHANGED by idling the main looper,
     * and does not wait for threads; callers that need that wrap it in awaitWorkers.
     */
    void resize(Class<?> provider, int id, int minWidth) {
        Bundle options = new Bundle();
        options.putInt(OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        manager.updateAppWidgetOptions(id, options);
        app.sendBroadcast(new Intent(ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(app, provider))
                .putExtra(EXTRA_APPWIDGET_ID, id).putExtra(EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike Runnable, lets steps throw checked exceptions.
     */
    interface Step { void run() throws Exception; }

    /** Runs the step, then waits for the refresh threads that it started. */
    static void awaitWorkers(Step step) throws Exception {
        // Snapshot of live threads; after the step, only new threads with default names
        // ("Thread-N") are joined, for up to 20 s each, so pool or custom-named threads are not
        // awaited.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        step.run();
        // Idling first runs main-thread posts that may themselves start threads; the second idle
        // delivers what those threads posted back.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().matches("Thread-\\d+")) t.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the step with the hub stopped, then starts it again on the same port. */
    static void hubDown(Step step) throws Exception {
        // Reusing the port keeps the folio.hub property and site valid, and finally restarts the
        // server even if the step throws.
        int port = hub.getAddress().getPort();
        hub.stop(0);
        try {
            step.run();
        } finally {
            hub = HubStub.start(port);
        }
    }

    RemoteViews lastViews(int id) {
        // Reads the Robolectric shadow's private fields by reflection, so these field names must
        // match that shadow.
        Map<Integer, Object> infos = ReflectionHelpers.getField(shadowOf(manager), "widgetInfos");
        return ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
    }

    /** The widget as a launcher shows it at the given size in dp. */
    View shown(int id, float width, float height) {
        // Applying with a SizeF picks among size-mapped layouts as a launcher would; the
        // FrameLayout is only the inflation parent.
        return lastViews(id).apply(app, new FrameLayout(app), null, new SizeF(width, height));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the view and gives the activity intent that its PendingIntent started. */
    Intent tap(View root, int id) {
        // The click fires the view's PendingIntent; getNextStartedActivity removes the intent from
        // the queue, so each tap's result is read once.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
