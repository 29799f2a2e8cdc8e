/*
 * Renders home-screen widgets from JSON cached in shared preferences, and refreshes that cache
 * from a web API on a background thread. Each subclass supplies a variant string. onUpdate first
 * paints every widget of that class from the cache, then refresh fetches, stores the JSON only
 * when its "ok" field is true, and repaints. The cached payloads and the saved token share one
 * preference file, keyed per variant. render picks a small or wide layout (or hands over both on
 * API 31+), and build fills it, choosing texts and tap targets from the payload's "mode".
 */
package fr.zenlerex.widget.folio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseWidget extends AppWidgetProvider {

    /**
     * The key selects URL parameters in apiUrl and suffixes the cache keys, so each variant keeps
     * its own cached payload and timestamp.
     */
    abstract String variant();

    static String lang() {
        // Any language starting with "fr" gives "fr"; every other locale falls back to "ru", which
        // also selects the UI strings in build and MainActivity.
        return Locale.getDefault().getLanguage().startsWith("fr") ? "fr" : "ru";
    }

    static SharedPreferences prefs(Context ctx) {
        // Holds "token", "json_<variant>" and "at_<variant>", and is read by both the widgets and
        // MainActivity.
        return ctx.getSharedPreferences("acme_widget", Context.MODE_PRIVATE);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Painting from cache first means the widget shows old data or the loading text before the
        // network answers.
        renderAll(context, getClass(), variant());           // быстро — из кэша
        // goAsync keeps the broadcast alive until refresh's thread calls finish; the application
        // context is used because the thread outlives this call.
        refresh(context.getApplicationContext(), getClass(), variant(), goAsync()); // в фоне
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        // A resize only re-renders from cache, with no fetch; before API 31 this is where the new
        // width chooses the layout.
        render(context, manager, appWidgetId, variant());
    }

    /** URL API виджета. Токен добавляется на устройстве. */
    static String apiUrl(Context ctx, String variant) throws Exception {
        String lang = BaseWidget.lang();
        String url = Cfg.HUB + "api/widget/" + Cfg.APP + "?lang=" + lang;
        // Example: French locale, variant "subscriber", saved token "w1.a.b" gives HUB +
        // "api/widget/folio?lang=fr&t=w1.a.b"; with no saved token it ends "&v=subscriber"
        // instead, and the empty variant adds no parameter.
        if ("subscriber".equals(variant)) {
            String token = prefs(ctx).getString("token", "");
            url += (token.length() > 0) ? ("&t=" + URLEncoder.encode(token, "UTF-8")) : "&v=subscriber";
        } else if ("client".equals(variant)) {
            url += "&v=client";
        }
        return url;
    }

    /** Фоновое обновление данных прямо с устройства. */
    static void refresh(Context ctx, Class<?> cls, String variant, BroadcastReceiver.PendingResult pr) {
        // Network I/O can't run on the main thread, so each refresh starts its own worker.
        new Thread(new Runnable() { public void run() {
            try {
                String json = fetch(apiUrl(ctx, variant));
                // A payload is stored only if it parses and "ok" is true; any failure (connection,
                // non-200 status, bad JSON) leaves the previous cache and timestamp in place.
                if (new JSONObject(json).optBoolean("ok")) {
                    prefs(ctx).edit().putString("json_" + variant, json)
                            .putLong("at_" + variant, System.currentTimeMillis()).apply();
                }
            } catch (Throwable ignore) { /* сохранён кеш */ }
            // The redraw runs whether or not the fetch worked, so a failed refresh still repaints
            // from the older cache.
            try { renderAll(ctx, cls, variant); } catch (Throwable ignore) {}
            // pr is null when MainActivity calls this; from onUpdate it ends the goAsync
            // broadcast, and it comes after rendering because the system may end the process once
            // it is finished.
            if (pr != null) pr.finish();
        }}).start();
    }

    static String fetch(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        // Connect and read are each limited to 8 seconds, so a stalled server throws instead of
        // holding the worker.
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "AcmeWidget-Android/1.0 (" + Cfg.APP + ")");
        try {
            // Any status other than 200 throws, which refresh handles like any other failure.
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
            // Reading stops once more than 256 KiB is buffered, and the bytes read so far are
            // returned as they are.
            while ((n = in.read(b)) > 0) { out.write(b, 0, n); if (out.size() > 256*1024) break; }
            return out.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    static void renderAll(Context ctx, Class<?> cls, String variant) {
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        // Only instances of the given provider class are updated, so each subclass redraws its own
        // widgets; with none placed, nothing happens.
        int[] ids = m.getAppWidgetIds(new ComponentName(ctx, cls));
        for (int id : ids) render(ctx, m, id, variant);
    }

    static void render(Context ctx, AppWidgetManager m, int id, String variant) {
        JSONObject data = null;
        // A missing or unparseable cache leaves data null, which build turns into the loading
        // state.
        try { String js = prefs(ctx).getString("json_" + variant, null); if (js != null) data = new JSONObject(js); }
        catch (Throwable ignore) {}

        RemoteViews views;
        // On API 31+ both layouts are passed keyed by size (110x110 small, 220x100 wide) and the
        // launcher shows whichever fits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Map<SizeF, RemoteViews> sizes = new HashMap<>();
            sizes.put(new SizeF(110f, 110f), build(ctx, R.layout.widget_small, data, variant, id, true));
            sizes.put(new SizeF(220f, 100f), build(ctx, R.layout.widget_wide, data, variant, id, false));
            views = new RemoteViews(sizes);
        } else {
            Bundle opts = m.getAppWidgetOptions(id);
            // Before API 31 the minimum width in dp decides once: under 200 is small, and missing
            // options default to 250, which gives wide; e.g. 180 gives small.
            int w = opts != null ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) : 250;
            boolean small = w < 200;
            views = build(ctx, small ? R.layout.widget_small : R.layout.widget_wide, data, variant, id, small);
        }
        m.updateAppWidget(id, views);
    }

    static PendingIntent open(Context ctx, String url, int reqCode) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code gets its
        // URL replaced, so codes must differ per target.
        return PendingIntent.getActivity(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent settings(Context ctx, int reqCode) {
        // Opens the token screen; NEW_TASK is needed because the launch comes from a widget, not
        // an activity.
        Intent i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static RemoteViews build(Context ctx, int layout, JSONObject d, String variant, int id, boolean small) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), layout);
        boolean fr = "fr".equals(lang());
        // Codes stay distinct per widget and layout: widget 7 gets 71 small and 72 wide, and the
        // wide CTA uses 77, so layouts built together on API 31+ don't overwrite each other's
        // intents.
        int pi = id * 10 + (small ? 1 : 2);

        v.setTextViewText(R.id.name, Cfg.NAME);
        // Without cached data, the localized loading text shows and a tap opens the main site; the
        // wide layout also hides the badge and the CTA.
        if (d == null) {
            v.setTextViewText(R.id.title, fr ? "Chargement…" : "Загрузка…");
            v.setViewVisibility(R.id.line, View.GONE);
            v.setOnClickPendingIntent(R.id.root, open(ctx, Cfg.URL, pi));
            if (!small) { v.setViewVisibility(R.id.badge, View.GONE); v.setViewVisibility(R.id.cta, View.GONE); }
            return v;
        }

        String mode = d.optString("mode");
        String cta = d.optString("cta");
        // Missing "url" falls back to Cfg.URL, and missing "ctaUrl" falls back to that url.
        String url = d.optString("url", Cfg.URL);
        String ctaUrl = d.optString("ctaUrl", url);

        if (!small) {
            v.setTextViewText(R.id.badge, d.optString("label"));
            v.setViewVisibility(R.id.badge, View.VISIBLE);
        }

        String title, line;
        JSONObject sub = d.optJSONObject("sub");
        JSONObject cli = d.optJSONObject("client");
        // "mode" picks one of three views: subscriber needs a "sub" object, client needs a
        // "client" object, and anything else, including a mode whose object is absent, shows the
        // generic tip.
        if ("subscriber".equals(mode) && sub != null) {
            title = sub.optString("title");
            line = sub.optString("line");
            if (!small) {
                // On the wide layout a labelled tip is appended: line "Paid", tipLabel "Tip", tip
                // "X" gives "Paid\nTip: X"; an empty line leaves just the tip.
                line = line.length() > 0 ? (line + "\n" + d.optString("tipLabel") + ": " + d.optString("tip"))
                        : d.optString("tip");
            }
            String state = sub.optString("state");
            // For these two states the whole widget leads to the settings screen and the CTA text
            // becomes a paste-the-token prompt.
            boolean needsToken = "no-token".equals(state) || "invalid".equals(state);
            if (needsToken) {
                v.setOnClickPendingIntent(R.id.root, settings(ctx, pi));
                cta = fr ? "Coller le jeton" : "Вставить токен";
            } else {
                v.setOnClickPendingIntent(R.id.root, open(ctx, sub.optString("actionUrl", url), pi));
            }
            v.setTextColor(R.id.title,
                "active".equals(state) ? ctx.getResources().getColor(R.color.w_acc)
                                       : ctx.getResources().getColor(R.color.w_text));
        } else if ("client".equals(mode) && cli != null) {
            String m = cli.optString("current", "");
            // A JSON null comes back from optString as the text "null", so it is treated like an
            // empty value and the tip is shown instead.
            title = (m.length() == 0 || "null".equals(m)) ? d.optString("tip") : m;
            JSONObject nc = cli.optJSONObject("nextClosed");
            line = nc != null ? nc.optString("text") : "";
            v.setOnClickPendingIntent(R.id.root, open(ctx, cli.optString("accountUrl", url), pi));
            v.setTextColor(R.id.title, ctx.getResources().getColor(R.color.w_text));
        } else {
            title = d.optString("tip");
            line = d.optString("upgrade", "");
            // The upgrade line appears only on the wide layout, and only when it is non-empty and
            // not "null".
            if (small || line.length() <= 0 || "null".equals(line)) line = "";
            v.setOnClickPendingIntent(R.id.root, open(ctx, url, pi));
            v.setTextColor(R.id.title, ctx.getResources().getColor(R.color.w_text));
        }
        v.setTextViewText(R.id.title, title);
        v.setTextViewText(R.id.line, line);
        // An empty line is hidden so that no blank row follows the title.
        v.setViewVisibility(R.id.line, line.length() > 0 ? View.VISIBLE : View.GONE);

        if (!small) {
            v.setTextViewText(R.id.cta, "→ " + cta);
            v.setViewVisibility(R.id.cta, View.VISIBLE);
            String state = (sub != null) ? sub.optString("state") : "";
            // The CTA target is decided apart from the root: in subscriber mode it goes to
            // settings when the token is missing or invalid, or when "sub" is absent; otherwise it
            // opens ctaUrl.
            if ("subscriber".equals(mode) && (sub == null || "no-token".equals(state) || "invalid".equals(state))) {
                v.setOnClickPendingIntent(R.id.cta, settings(ctx, pi + 5));
            } else {
                v.setOnClickPendingIntent(R.id.cta, open(ctx, ctaUrl, pi + 5));
            }
        }
        return v;
    }
}
