/*
 * Tests LiveResearch.research and LiveResearch.arabicTerms against a local HTTP search service,
 * which each test selects by writing its URL into the appgenerator.searchUrl system property
 * through pointAt. The live-report tests build the service with serve; the failure tests use a
 * port with no listener or a raw socket that sends a cut-off reply. The server field and the
 * property are shared across tests, so the @After method stops the server and clears the property
 * before the next test runs.
 */
package com.zalvarex.appgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import stubs.AppStoreSearchStub;

public class LiveResearchTest {

    /**
     * arabicTerms reduces this prompt to "لمتابعة المصاريف", as the test at 119 shows.
     */
    private static final String PROMPT = "عايز تطبيق لمتابعة المصاريف";
    /**
     * Holds the service started by the current test so that serve and stop can shut it down; it
     * stays null in tests that only use closed ports or raw sockets.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
        System.clearProperty("appgenerator.searchUrl");
    }

    /** Starts the search stand-in on a free port with this catalog and points research at it. */
    private void serve(JSONArray catalog) throws IOException {
        // featureBarCapsAtEight calls serve twice, and the first server must stop before its
        // replacement starts.
        if (server != null) server.stop(0);
        // Port 0 lets the system choose a free port, and the chosen port is read back from the
        // running server's address.
        server = AppStoreSearchStub.start(0, catalog);
        pointAt(server.getAddress().getPort());
    }

    private static void pointAt(int port) {
        System.setProperty("appgenerator.searchUrl", "http://localhost:" + port + "/search");
    }

    /**
     * Keeps the order of the "apps" array, so assertEquals on the result checks the ranking as
     * well as the contents.
     */
    private static List<String> names(JSONObject out) {
        List<String> names = new ArrayList<String>();
        JSONArray apps = out.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) names.add(apps.getJSONObject(i).getString("name"));
        return names;
    }

    private static List<String> featureLines(String text) {
        List<String> lines = new ArrayList<String>();
        // Starts at the first trophy emoji, so bullets in the app list above it are not collected,
        // and drops the two-character "• " prefix; text without the emoji makes indexOf return -1
        // and substring throw.
        for (String line : text.substring(text.indexOf("🏆")).split("\n")) if (line.startsWith("• ")) lines.add(line.substring(2));
        return lines;
    }

    @Test
    public void liveReportListsFreeThenPaidRankedByRatingCount() throws Exception {
        serve(AppStoreSearchStub.catalog("stubs/catalog.json"));
        JSONObject out = LiveResearch.research("مصاريفي", PROMPT, "mybudget", "• Wallet");
        assertTrue(out.getBoolean("live"));
        // Free apps come before paid ones, and within each group apps rank by rating count: Money
        // Manager (125000) comes before مصاريفي (8400), and the paid Budget Planner Pro (3200)
        // follows both.
        assertEquals(Arrays.asList("Money Manager Expense Tracker", "Spending Tracker", "مصاريفي - متابعة المصاريف اليومية",
                "Budget Planner Pro", "دفتر الحسابات"), names(out));
        String text = out.getString("text");
        assertTrue(text.contains("• Money Manager Expense Tracker — Free — ⭐ 4.7 (125000 تقييم) — Finance\n"));
        assertTrue(text.contains("• مصاريفي - متابعة المصاريف اليومية — مجاني — ⭐ 4.5 (8400 تقييم) — Finance\n"));
        assertTrue(text.contains("• Budget Planner Pro — EGP 149.99 — ⭐ 4.8 (3200 تقييم) — Finance\n"));
        assertTrue(featureLines(text).containsAll(Arrays.asList("يعمل دون إنترنت", "وضع ليلي", "مشاركة سهلة")));
        // The popularApps argument appears unchanged under its own header.
        assertTrue(text.contains("📌 ومن معرفة المولّد بأقوى برامج المجال:\n• Wallet\n"));
        assertTrue(out.has("fetchedAt"));
    }

    @Test
    public void fallbackWhenSearchUnreachable() throws Exception {
        // Binding and then closing the socket yields a port with no listener, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        pointAt(closed.getLocalPort());
        JSONObject out = LiveResearch.research("مصاريفي", PROMPT, "mybudget", "• Wallet");
        assertFalse(out.getBoolean("live"));
        assertTrue(out.getString("text").startsWith("⚠️ البحث الحي ما قدرش يوصل للإنترنت"));
        assertTrue(out.getString("text").contains("• Wallet"));
        assertEquals(0, out.getJSONArray("apps").length());
        assertTrue(out.has("fetchedAt"));
        // A null popularApps argument must not appear in the text as the word "null".
        assertFalse(LiveResearch.research("مصاريفي", PROMPT, "mybudget", null).getString("text").contains("null"));

        // A response cut off partway still falls back, and the connection is closed, not left open.
        try (ServerSocket cut = new ServerSocket(0)) {
            pointAt(cut.getLocalPort());
            // research runs on another thread because this thread plays the server; get() waits
            // for the result and rethrows any failure.
            FutureTask<JSONObject> run = new FutureTask<JSONObject>(() -> LiveResearch.research("x", "", "mybudget", null));
            new Thread(run).start();
            try (Socket s = cut.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                // Reads the request headers up to the blank line before sending the reply.
                while (!request.readLine().isEmpty()) { }
                // The reply declares a 5-byte chunk and sends only part of the JSON with no
                // closing chunk, and shutdownOutput then ends the stream partway through the body.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n{\"res".getBytes("UTF-8"));
                s.shutdownOutput();
                assertFalse(run.get().getBoolean("live"));
                // Reading -1 shows that the client closed its side; the 5-second timeout makes a
                // connection left open fail the test instead of hanging it.
                s.setSoTimeout(5000);
                assertEquals(-1, s.getInputStream().read());
            }
        }
    }

    @Test
    public void arabicTermsDropNoiseAndKeepFourWordsInOrder() {
        assertEquals("لمتابعة المصاريف", LiveResearch.arabicTerms(PROMPT));
        // Punctuation and digits separate words, so "اليومية!!" becomes "اليومية" and "2024للبيت"
        // becomes "للبيت".
        assertEquals("المصاريف اليومية للبيت", LiveResearch.arabicTerms("المصاريف،اليومية!! 2024للبيت"));
        assertEquals("بيت", LiveResearch.arabicTerms("في بيت كل"));
        // The repeated "سوق" is skipped, and "عيش" is dropped as the fifth distinct word.
        assertEquals("سوق خضار فاكهة لحوم", LiveResearch.arabicTerms("سوق خضار سوق فاكهة لحوم عيش"));
    }

    @Test
    public void noSearchTermOrNullPromptFallsBackWithoutRequest() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every request increments hits and gets a 500 reply, so a count of 0 proves that research
        // sent no request.
        server.createContext("/", ex -> { hits.incrementAndGet(); ex.sendResponseHeaders(500, -1); ex.close(); });
        server.start();
        pointAt(server.getAddress().getPort());
        assertFalse(LiveResearch.research("x", "عايز تطبيق فيه", "nosuchtopic", "").getBoolean("live"));
        assertFalse(LiveResearch.research("x", null, "mybudget", "").getBoolean("live"));
        assertEquals(0, hits.get());
    }

    @Test
    public void mergesByTrackIdAndCountsMissingPriceAsFree() throws Exception {
        serve(new JSONArray()
                .put(new JSONObject().put("trackId", 1).put("trackName", "Budget Book").put("userRatingCount", 10)
                        .put("description", "دفتر المصاريف"))
                .put(new JSONObject().put("trackName", "Budget Helper").put("price", 0).put("userRatingCount", 999))
                .put(new JSONObject().put("trackId", 3).put("trackName", "Expense Diary").put("price", 0)
                        .put("formattedPrice", "Free").put("userRatingCount", 50)));
        JSONObject out = LiveResearch.research("x", "المصاريف", "mybudget", "");
        // The entry without a trackId is left out even though it has 999 ratings; Expense Diary
        // (50 ratings) ranks above Budget Book (10).
        assertEquals(Arrays.asList("Expense Diary", "Budget Book"), names(out));
        // Budget Book has no price field and is reported with the free label.
        assertEquals("مجاني", out.getJSONArray("apps").getJSONObject(1).getString("price"));
        assertTrue(out.getString("text").contains("• ما ظهرش برامج مدفوعة في أول النتائج"));
    }

    @Test
    public void featureBarCapsAtEightInCatalogOrderOrGivesGenericLines() throws Exception {
        // Fourteen keywords produce only eight feature lines, listed in a fixed order that does
        // not follow the description.
        serve(new JSONArray().put(new JSONObject().put("trackId", 1).put("trackName", "Budget All")
                .put("description", "Backup, Export, chart, calendar, favorite, search, share, premium, widget, sync, dark mode, reminder, notification, offline")));
        assertEquals(Arrays.asList("يعمل دون إنترنت", "إشعارات وتنبيهات ذكية", "تذكيرات في الوقت المناسب", "وضع ليلي",
                "مزامنة ونسخ احتياطي", "ويدجت للشاشة الرئيسية", "مزايا احترافية مدفوعة عند المنافسين — عندك مجانًا", "مشاركة سهلة"),
                featureLines(LiveResearch.research("x", "", "mybudget", null).getString("text")));
        // A description with no keywords produces the three generic lines instead.
        serve(new JSONArray().put(new JSONObject().put("trackId", 1).put("trackName", "Budget Plain").put("description", "A plain list")));
        assertEquals(Arrays.asList("تجربة سريعة وواضحة من أول شاشة", "بحث ومفضلة وإشعارات ذكية", "تصميم احترافي ووضع ليلي"),
                featureLines(LiveResearch.research("x", "", "mybudget", null).getString("text")));
    }
}
