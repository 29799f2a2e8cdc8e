/*
 * Builds, in code, a settings screen where the user saves a subscriber token and opens related
 * links. Colors follow the system night mode, and texts follow lang(). Saving checks the token
 * format, stores it, drops the cached subscriber payload and starts a refresh of the second
 * widget. Every resume refreshes the free widget.
 */
package fr.zenlerex.widget.folio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean fr = "fr".equals(BaseWidget.lang());
        boolean dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        int bg = Color.parseColor(dark ? "#121110" : "#f3f0eb");
        int fg = Color.parseColor(dark ? "#efebe5" : "#1d1b19");
        int muted = Color.parseColor(dark ? "#a8a29a" : "#5f5a54");
        // 20 dp converted to pixels with the screen density, e.g. 40 px at density 2.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(bg);
        // Keeps the content clear of the status and navigation bars.
        scroll.setFitsSystemWindows(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);

        TextView title = new TextView(this);
        title.setText(Cfg.NAME + (fr ? " — widget" : " — виджет"));
        title.setTextSize(24);
        title.setTextColor(fg);
        root.addView(title);

        TextView desc = new TextView(this);
        desc.setTextColor(muted);
        desc.setTextSize(15);
        desc.setPadding(0, pad / 2, 0, pad / 2);
        desc.setText(fr
                ? "Appui long sur l'écran d'accueil → Widgets → " + Cfg.NAME
                   + ". Deux widgets : « " + getString(R.string.widget_free) + " » et « "
                   + getString(R.string.widget_second) + " »."
                : "Долгое нажатие на главном экране → Виджеты → " + Cfg.NAME
                   + ". Виджеты: «" + getString(R.string.widget_free) + "» и «"
                   + getString(R.string.widget_second) + "».");
        root.addView(desc);

        // ── поле ввода токена ──
        TextView tlabel = new TextView(this);
        tlabel.setTextColor(fg); tlabel.setTextSize(16);
        tlabel.setText(fr
                ? "Jeton d'abonné (w1.…) — reste uniquement sur ce téléphone :"
                : "Токен абонента (w1.…) — хранится только на этом телефоне:");
        root.addView(tlabel);

        final EditText input = new EditText(this);
        // The visible-password variation shows the characters as typed instead of masking them.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Multi-line, so a long token wraps instead of scrolling out of view.
        input.setSingleLine(false);
        input.setTextColor(fg);
        input.setHintTextColor(muted);
        input.setHint("w1.…");
        // Prefilled with the stored token so an existing one can be checked or edited.
        input.setText(BaseWidget.prefs(this).getString("token", ""));
        root.addView(input);

        Button save = new Button(this);
        save.setText(fr ? "Enregistrer" : "Сохранить");
        root.addView(save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String token = input.getText().toString().trim();
                // проверяем формат w1.…
                if (token.length() > 0 && !token.matches("^w1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")) {
                    Toast.makeText(MainActivity.this, fr ? "Jeton invalide" : "Неверный токен",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Removing the subscriber cache means that, if the following fetch fails, the
                // redraw shows the loading state instead of data fetched with the previous token.
                BaseWidget.prefs(MainActivity.this).edit()
                        .putString("token", token).remove("json_subscriber").apply();
                // сразу обновить второй виджет с новым токеном
                BaseWidget.refresh(MainActivity.this.getApplicationContext(),
                        SecondWidget.class, "subscriber", null);
                Toast.makeText(MainActivity.this,
                        fr ? "Enregistré" : "Сохранено", Toast.LENGTH_SHORT).show();
            }
        });

        addLink(root, fr ? "Obtenir mon jeton" : "Получить токен",
                Cfg.HUB + Cfg.APP + "/#token");
        addLink(root, fr ? "Ouvrir " + Cfg.NAME : "Открыть " + Cfg.NAME, Cfg.URL);
        addLink(root, fr ? "Aide et iPhone" : "Помощь и iPhone", Cfg.HUB + Cfg.APP + "/");
        setContentView(scroll);
    }

    void addLink(LinearLayout root, String text, final String url) {
        // Each button opens its URL with ACTION_VIEW in whatever app handles it, and keeps the
        // label's case as given.
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        root.addView(b);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /** Открыли приложение — обновить первый виджет свежими данными. */
    @Override protected void onResume() {
        super.onResume();
        // Only the free widget is refreshed here; the second widget is refreshed when a token is
        // saved and by its own update broadcasts.
        BaseWidget.refresh(getApplicationContext(), FreeWidget.class, "", null);
    }
}
