/*
 * Builds an Arabic competitor report for an app idea from live App Store searches, falling back to
 * a stored text when the search fails. `research` turns the topic key and the user's prompt into
 * up to two search terms and calls `fetch` once per term. It merges the results by track id and
 * ranks them by rating count. It then splits them into free and paid lists, which `appendApps`
 * renders and `featureBar` mines for keywords. Any exception along that path switches the result
 * to the fallback text, with `live` set to false and an empty `apps` array.
 */
package com.zalvarex.appgenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * بحث حي عن البرامج المنافسة في متجر التطبيقات (iTunes Search API، مصر)،
 * بيقسّمها مجانية/مدفوعة مع السعر والتقييم، وبيستخرج معيار مميزات من أوصافها.
 *
 * <p>لو الشبكة واقعة، بيرجع نص بديل من المعيار المحفوظ لأفضل البرامج في المجال.</p>
 */
public final class LiveResearch {

    private LiveResearch() {}

    /** بيطلع { "live":Boolean, "text":String, "apps":JSONArray, "fetchedAt":Long }. */
    public static JSONObject research(String appName, String prompt, String topicKey, String popularApps) {
        JSONObject out = new JSONObject();
        try {
            List<String> terms = new ArrayList<String>();
            // Topic keys missing from ENGLISH_TERMS add no English term; if the Arabic extraction
            // is also empty, no request is made, the list stays empty and the fallback is used.
            String en = ENGLISH_TERMS.get(topicKey);
            if (en != null) terms.add(en);
            String arTerm = arabicTerms(prompt);
            if (!arTerm.isEmpty()) terms.add(arTerm);
            // Keyed by trackId so an app returned for both terms is kept once, taking the entry
            // from the first term that listed it.
            Map<Long, JSONObject> byId = new HashMap<Long, JSONObject>();
            for (String term : terms) {
                // A network or parse failure in any single fetch is not caught here, so it
                // abandons results already gathered and goes straight to the fallback branch.
                JSONArray results = fetch(term);
                if (results == null) continue;
                for (int i = 0; i < results.length(); i++) {
                    JSONObject e = results.getJSONObject(i);
                    long id = e.optLong("trackId", 0);
                    // Entries without a trackId read as 0 and are dropped.
                    if (id == 0 || byId.containsKey(id)) continue;
                    byId.put(id, e);
                }
            }
            List<JSONObject> list = new ArrayList<JSONObject>(byId.values());
            // Reaching the catch block on purpose makes an empty search produce the same fallback
            // output as a network failure.
            if (list.isEmpty()) throw new Exception("no results");

            // ترتيب تنازلي بعدد التقييمات
            Collections.sort(list, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    return Long.compare(b.optLong("userRatingCount", 0), a.optLong("userRatingCount", 0));
                }
            });
            // Because the list is already sorted, the first five free and first five paid entries
            // seen are the most-rated ones in each group.
            List<JSONObject> free = new ArrayList<JSONObject>();
            List<JSONObject> paid = new ArrayList<JSONObject>();
            for (JSONObject e : list) {
                double price = e.optDouble("price", 0.0);
                // A missing price reads as 0.0, so entries without one count as free.
                if (price <= 0.0) { if (free.size() < 5) free.add(e); }
                else { if (paid.size() < 5) paid.add(e); }
            }

            JSONArray apps = new JSONArray();
            StringBuilder sb = new StringBuilder();
            sb.append("📡 بحث حي اتعمل دلوقتي جوه التطبيق قبل البناء، من متجر التطبيقات (مصر)، حوالين فكرتك.\n\n");
            sb.append("🆓 أفضل البرامج المجانية المنافسة:\n");
            // appendApps also fills apps, so the returned apps array holds the free entries first
            // and then the paid ones, in that order.
            appendApps(sb, free, apps);
            sb.append("\n💰 أفضل البرامج المدفوعة المنافسة:\n");
            if (paid.isEmpty()) {
                sb.append("• ما ظهرش برامج مدفوعة في أول النتائج، فالمعيار من المجاني الأقوى.\n");
            } else {
                appendApps(sb, paid, apps);
            }
            sb.append("\n🏆 المعيار المستخرج من وصف البرامج دي (اللي تطبيقك لازم يوصله ويزود عليه):\n");
            // featureBar scans the descriptions of every merged result, not only the ten listed
            // above.
            for (String f : featureBar(list)) sb.append("• ").append(f).append("\n");
            // popularApps is appended only when it is non-null and not blank; the fallback branch
            // uses it whenever it is non-null.
            if (popularApps != null && !popularApps.trim().isEmpty()) {
                sb.append("\n📌 ومن معرفة المولّد بأقوى برامج المجال:\n").append(popularApps).append("\n");
            }
            sb.append("\n✅ «").append(appName).append("» هيتبني دلوقتي جوه التطبيق نفسه عشان يوصّل للمعيار ده ويزود عليه: عربي كامل RTL، تصميم ولوجو وشياكة، رقم تحميل خاص، تعديلات على نفس الرقم، و«عن البرنامج» باسم سامي نور.");
            out.put("live", true);
            out.put("text", sb.toString());
            out.put("apps", apps);
            out.put("fetchedAt", System.currentTimeMillis());
        } catch (Exception e) {
            // السقوط الآمن: نص من المعيار المحفوظ بدل البحث الحي
            try {
                // This inner try swallows any put failure, so out may come back partly filled
                // rather than throwing.
                out.put("live", false);
                out.put("text", "⚠️ البحث الحي ما قدرش يوصل للإنترنت دلوقتي، فالمقارنة دي من المعيار المحفوظ في المولّد لأفضل البرامج المجانية والمدفوعة في المجال (مش بحث حي المرة دي):\n\n"
                        + (popularApps == null ? "" : popularApps)
                        + "\n\n✅ «" + appName + "» هيتبني جوه التطبيق نفسه عشان يوصّل للمعيار ده ويزود عليه، و«عن البرنامج» باسم سامي نور.");
                out.put("apps", new JSONArray());
                out.put("fetchedAt", System.currentTimeMillis());
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** كلمات بحث إنجليزية لكل نوع فكرة. */
    private static final Map<String, String> ENGLISH_TERMS = new HashMap<String, String>();
    static {
        // Each value is sent to the search API as one term string; "generic" is just another key,
        // not a default used for unknown topics.
        ENGLISH_TERMS.put("dayplanner", "task planner reminder");
        ENGLISH_TERMS.put("mybudget", "expense tracker budget");
        ENGLISH_TERMS.put("mystore", "online shopping store");
        ENGLISH_TERMS.put("myfood", "food delivery restaurant");
        ENGLISH_TERMS.put("myclinic", "doctor appointment clinic");
        ENGLISH_TERMS.put("mylearning", "learning courses study");
        ENGLISH_TERMS.put("myfitness", "fitness workout tracker");
        ENGLISH_TERMS.put("myservices", "home services booking");
        ENGLISH_TERMS.put("mynotes", "notes memo organizer");
        ENGLISH_TERMS.put("myproperty", "real estate property search");
        ENGLISH_TERMS.put("mytrips", "travel trip planner");
        ENGLISH_TERMS.put("generic", "productivity organizer");
    }

    /**
     * Words are matched exactly after punctuation is stripped, with no normalisation, so spelling
     * variants need their own entries.
     */
    private static final String[] STOP = {
        "عايز","عاوز","تطبيق","برنامج","اعمل","أعمل","فيه","فيها","على","إلى","من","مع","ده","دي","كده",
        "يكون","يبقى","اللي","إن","ان","ما","لا","هو","هي","أنا","انا","لي","لحد" };

    /** بيطلع لحد 4 كلمات فريدة (≥3 حروف) من طلب المستخدم، من غير كلمات الحشو. */
    static String arabicTerms(String prompt) {
        Set<String> stop = new HashSet<String>();
        Collections.addAll(stop, STOP);
        List<String> terms = new ArrayList<String>();
        // Every non-letter, including digits, becomes a space before splitting; the empty leading
        // token that split can produce is dropped by the length check. Example: "عايز تطبيق
        // لمتابعة المصاريف" yields "لمتابعة المصاريف". A null prompt throws here, which research
        // turns into the fallback.
        for (String w : prompt.replaceAll("[^\\p{L}\\s]", " ").split("\\s+")) {
            String t = w.trim();
            if (t.length() < 3 || stop.contains(t) || terms.contains(t)) continue;
            terms.add(t);
            // The stop at four keeps the query short, and the words stay in the order they appear
            // in the prompt.
            if (terms.size() >= 4) break;
        }
        StringBuilder sb = new StringBuilder();
        for (String t : terms) { if (sb.length() > 0) sb.append(' '); sb.append(t); }
        return sb.toString();
    }

    private static JSONArray fetch(String term) throws Exception {
        // The query asks for up to 20 software results from the Egyptian storefront; the address
        // can be pointed elsewhere with the system property appgenerator.searchUrl.
        String url = System.getProperty("appgenerator.searchUrl", "https://itunes.apple.com/search")
                + "?term=" + URLEncoder.encode(term, "UTF-8")
                + "&entity=software&limit=20&country=EG";
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With the 8-second connect and read timeouts, two terms can take up to about 32 seconds
        // before the fallback is reached.
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent", "SampleAppGenerator/2.0");
        StringBuilder sb = new StringBuilder(); String s;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
            while ((s = br.readLine()) != null) sb.append(s);
        } finally { c.disconnect(); }
        // Returns null, which research skips, when the response has no "results" array; malformed
        // JSON throws instead.
        return new JSONObject(sb.toString()).optJSONArray("results");
    }

    private static void appendApps(StringBuilder sb, List<JSONObject> list, JSONArray apps) throws Exception {
        for (JSONObject e : list) {
            String name = e.optString("trackName", "برنامج");
            // The store's formattedPrice string is preferred; without it, a non-positive price
            // shows as "مجاني" and any other price shows as the raw number.
            String price = e.optString("formattedPrice", e.optDouble("price", 0.0) <= 0 ? "مجاني" : String.valueOf(e.optDouble("price")));
            double rating = e.optDouble("averageUserRating", 0.0);
            long ratings = e.optLong("userRatingCount", 0);
            String genre = e.optString("primaryGenreName", "");
            sb.append("• ").append(name).append(" — ").append(price);
            // Locale.ROOT keeps a dot decimal separator, so 4.56 shows as "4.6" whatever the
            // device locale is; a zero or missing rating omits the whole rating part.
            if (rating > 0) sb.append(" — ⭐ ").append(String.format(Locale.ROOT, "%.1f", rating)).append(" (").append(ratings).append(" تقييم)");
            if (!genre.isEmpty()) sb.append(" — ").append(genre);
            sb.append("\n");
            // The same values that were rendered are stored as a structured record so callers can
            // use them without parsing the text.
            JSONObject rec = new JSONObject();
            rec.put("name", name); rec.put("price", price); rec.put("rating", rating);
            rec.put("ratingCount", ratings); rec.put("genre", genre);
            apps.put(rec);
        }
    }

    /** بيحوّل أوصاف البرامج إلى معيار خفيف (قائمة مميزات معروفة وجدت في الأوصاف). */
    private static List<String> featureBar(List<JSONObject> list) {
        // Each row maps an English keyword to its Arabic feature line; keywords are plain
        // substrings, so "sync" also matches inside longer words such as "async".
        String[][] catalog = {
            {"offline", "يعمل دون إنترنت"},
            {"notification", "إشعارات وتنبيهات ذكية"},
            {"reminder", "تذكيرات في الوقت المناسب"},
            {"dark mode", "وضع ليلي"},
            {"sync", "مزامنة ونسخ احتياطي"},
            {"widget", "ويدجت للشاشة الرئيسية"},
            {"premium", "مزايا احترافية مدفوعة عند المنافسين — عندك مجانًا"},
            {"share", "مشاركة سهلة"},
            {"search", "بحث سريع وفلترة"},
            {"favorite", "مفضلة وحفظ العناصر"},
            {"calendar", "تقويم وتنظيم بالتواريخ"},
            {"chart", "رسوم وإحصائيات بصرية"},
            {"export", "تصدير ومشاركة التقارير"},
            {"backup", "نسخ احتياطي للبيانات"}
        };
        List<String> out = new ArrayList<String>();
        StringBuilder blob = new StringBuilder();
        // The descriptions are lower-cased with ROOT locale and joined with spaces, so a keyword
        // is not formed from the end of one description and the start of the next.
        for (JSONObject e : list) blob.append(e.optString("description", "").toLowerCase(Locale.ROOT)).append(' ');
        String text = blob.toString();
        for (String[] row : catalog) {
            // Features appear in catalog order, not by how often they occur, and the size check
            // after each add caps the list at eight.
            if (text.contains(row[0])) out.add(row[1]);
            if (out.size() >= 8) break;
        }
        // Three generic lines stand in when no keyword matched, so the report section is never
        // empty.
        if (out.isEmpty()) { out.add("تجربة سريعة وواضحة من أول شاشة"); out.add("بحث ومفضلة وإشعارات ذكية"); out.add("تصميم احترافي ووضع ليلي"); }
        return out;
    }
}
