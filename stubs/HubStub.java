/*
 * Stand-in for the widget hub's web API, which can't be had here. JDK only. It serves
 * GET /api/widget/folio, the request that BaseWidget.fetch makes, and builds each answer from
 * that request: its language (fr, else ru), its token (t) and its variant (v). The subscription
 * check behind a token is a billing service and is not rebuilt: a well-formed token is unpaid,
 * unless code among the tests has put it in PAID. Any other path gives 404.
 *
 * Start: java stubs/HubStub.java [port]   (127.0.0.1, port 8765 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HubStub {

    /** Tokens taken as paid; only tests add to it. */
    public static final Set<String> PAID = ConcurrentHashMap.newKeySet();

    public static final String[][] TIPS = {
        { "Envoyez la facture le jour même de la livraison.",
          "Relancez un client poliment sept jours après l'échéance.",
          "Numérotez vos factures sans trou ni doublon." },
        { "Отправляйте счёт в день сдачи работы.",
          "Вежливо напомните клиенту через неделю после срока оплаты.",
          "Нумеруйте счета по порядку, без пропусков и повторов." },
    };

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Hub stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", HubStub::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        byte[] body = new byte[0];
        int status = 404;
        if ("GET".equals(ex.getRequestMethod()) && "/api/widget/folio".equals(ex.getRequestURI().getPath())) {
            String host = ex.getRequestHeaders().getFirst("Host");
            body = answer(query(ex.getRequestURI().getRawQuery()), "http://" + host + "/").getBytes(StandardCharsets.UTF_8);
            status = 200;
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String answer(Map<String, String> q, String hub) {
        boolean fr = "fr".equals(q.get("lang"));
        String[] tips = TIPS[fr ? 0 : 1];
        String site = hub + "folio/";
        String token = q.get("t");
        StringBuilder json = new StringBuilder("{\"ok\":true");
        field(json, "tip", tips[LocalDate.now().getDayOfYear() % tips.length]);
        field(json, "tipLabel", fr ? "Astuce" : "Совет");
        field(json, "url", site);
        if (token == null && !"subscriber".equals(q.get("v"))) {
            field(json, "label", fr ? "Gratuit" : "Бесплатно");
            field(json, "upgrade", fr ? "L'abonnement suit vos factures impayées." : "Подписка следит за неоплаченными счетами.");
            field(json, "cta", fr ? "S'abonner" : "Подписаться");
            field(json, "ctaUrl", site + "#pricing");
            return json.append('}').toString();
        }
        String state, title, line, action;
        if (token == null) {
            state = "no-token"; action = site + "#token";
            title = fr ? "Aucun jeton" : "Нет токена";
            line = fr ? "Collez votre jeton dans l'application." : "Вставьте токен в приложении.";
        } else if (!token.matches("^w1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")) {
            state = "invalid"; action = site + "#token";
            title = fr ? "Jeton invalide" : "Неверный токен";
            line = fr ? "Copiez-le à nouveau depuis votre compte." : "Скопируйте его заново в личном кабинете.";
        } else if (!PAID.contains(token)) {
            state = "unpaid"; action = site + "#pricing";
            title = fr ? "Abonnement inactif" : "Подписка не активна";
            line = fr ? "Renouvelez-le pour suivre vos factures." : "Продлите её, чтобы следить за счетами.";
        } else {
            state = "active"; action = site + "account";
            title = fr ? "Abonnement actif" : "Подписка активна";
            line = fr ? "Vos factures sont suivies." : "Ваши счета под контролем.";
        }
        field(json, "mode", "subscriber");
        field(json, "label", fr ? "Abonné" : "Абонент");
        field(json, "cta", fr ? "Mon compte" : "Мой кабинет");
        field(json, "ctaUrl", site + "account");
        StringBuilder sub = new StringBuilder("{\"state\":\"" + state + "\"");
        field(sub, "title", title);
        field(sub, "line", line);
        field(sub, "actionUrl", action);
        return json.append(",\"sub\":").append(sub).append("}}").toString();
    }

    static void field(StringBuilder json, String name, String value) {
        json.append(",\"").append(name).append("\":\"")
            .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }
}
