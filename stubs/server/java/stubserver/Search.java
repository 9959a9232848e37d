// Replacement of the app's own backend, which can't be had: its Elasticsearch-style _search over the stored messages and files.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The replacement server's Elasticsearch-style "_search" over the stored messages and files (one
 * document per message in the long ChatIO keys, files with "filename"): the filtered/bool/and/or/
 * term/terms/exists/match/multi_match/prefix clauses the app builds, sort, size, and the
 * date_histogram/terms/top_hits aggregations of the mentions screen.
 */
final class Search {

    private Search() {
    }

    /** The hits among the messages that the user may see. */
    static JSONObject search(Store store, Store.User user, JSONObject body, int size) throws JSONException {
        List<Object[]> hits = new ArrayList<>();
        synchronized (store) {
            for (JSONObject m : store.messages) {
                if (m.optBoolean("iDel") || !store.visible(m, user)) continue;
                JSONObject doc = store.longMessage(m);
                double score = body.has("query") ? score(body.getJSONObject("query"), doc) : 1;
                if (score > 0 && score >= body.optDouble("min_score", 0)) hits.add(new Object[]{doc, score});
            }
        }
        sort(hits, body.opt("sort"));
        // Only the first size hits are returned and "from" is never read, so unlike Elasticsearch
        // no hits are skipped for paging.
        JSONArray list = hits(hits, body.has("size") ? body.optInt("size") : size);
        JSONObject reply = new JSONObject().put("took", 1).put("timed_out", false)
                .put("hits", new JSONObject().put("total", hits.size()).put("max_score", hits.isEmpty() ? 0 : max(hits)).put("hits", list));
        if (body.has("aggs") || body.has("aggregations")) {
            reply.put("aggregations", aggregate(body.has("aggs") ? body.getJSONObject("aggs") : body.getJSONObject("aggregations"), hits));
        }
        return reply;
    }

    /** The clause's score for the document: 0 = no match; filters score 1. */
    private static double score(JSONObject q, JSONObject doc) throws JSONException {
        double total = 1;
        for (Iterator<String> it = q.keys(); it.hasNext(); ) {
            String kind = it.next();
            Object arg = q.get(kind);
            double s;
            switch (kind) {
                case "filtered": {
                    JSONObject f = (JSONObject) arg;
                    s = f.has("filter") && score(f.getJSONObject("filter"), doc) == 0 ? 0 : f.has("query") ? score(f.getJSONObject("query"), doc) : 1;
                    break;
                }
                case "bool": {
                    JSONObject b = (JSONObject) arg;
                    boolean ok = true;
                    double sum = 0, should = 0;
                    for (Object c : list(b.opt("must"))) {
                        double x = score((JSONObject) c, doc);
                        ok &= x > 0;
                        sum += x;
                    }
                    for (Object c : list(b.opt("filter"))) ok &= score((JSONObject) c, doc) > 0;
                    for (Object c : list(b.opt("must_not"))) ok &= score((JSONObject) c, doc) == 0;
                    for (Object c : list(b.opt("should"))) should += score((JSONObject) c, doc);
                    ok &= should > 0 || list(b.opt("should")).isEmpty() || !list(b.opt("must")).isEmpty();
                    s = ok ? 1 + sum + should : 0;
                    break;
                }
                case "and":
                case "or": {
                    List<Object> parts = list(arg instanceof JSONObject ? ((JSONObject) arg).opt("filters") : arg);
                    boolean and = kind.equals("and"), result = and;
                    for (Object c : parts) {
                        boolean match = score((JSONObject) c, doc) > 0;
                        result = and ? result && match : result || match;
                    }
                    s = result ? 1 : 0;
                    break;
                }
                case "not":
                    s = score((JSONObject) (((JSONObject) arg).has("filter") ? ((JSONObject) arg).get("filter") : arg), doc) > 0 ? 0 : 1;
                    break;
                case "term":
                case "terms": {
                    JSONObject t = (JSONObject) arg;
                    String field = t.keys().next();
                    s = 0;
                    for (Object want : list(t.get(field))) {
                        for (Object have : list(value(doc, field))) if (String.valueOf(have).equals(String.valueOf(want))) s = 1;
                    }
                    break;
                }
                case "exists": {
                    Object v = value(doc, ((JSONObject) arg).optString("field"));
                    s = v == null || v == JSONObject.NULL || v.toString().isEmpty() ? 0 : 1;
                    break;
                }
                case "match":
                // match_phrase is scored like match here, so word order and adjacency are ignored,
                // unlike Elasticsearch, which needs the words next to each other and in order.
                case "match_phrase": {
                    JSONObject t = (JSONObject) arg;
                    String field = t.keys().next();
                    Object v = t.get(field);
                    s = words(v instanceof JSONObject ? ((JSONObject) v).optString("query") : String.valueOf(v), value(doc, field));
                    break;
                }
                case "multi_match": {
                    JSONObject t = (JSONObject) arg;
                    s = 0;
                    for (Object field : list(t.opt("fields"))) s = Math.max(s, words(t.optString("query"), value(doc, field.toString())));
                    break;
                }
                case "prefix": {
                    JSONObject t = (JSONObject) arg;
                    String field = t.keys().next();
                    Object v = t.get(field);
                    String prefix = (v instanceof JSONObject ? ((JSONObject) v).optString("value") : String.valueOf(v)).toLowerCase(Locale.ROOT);
                    s = 0;
                    for (String w : tokens(String.valueOf(value(doc, field)))) if (!prefix.isEmpty() && w.startsWith(prefix)) s = 10;
                    break;
                }
                case "match_all":
                    s = 1;
                    break;
                // An unknown clause type matches nothing in this stub, whereas Elasticsearch
                // rejects the request with a parsing error.
                default:
                    s = 0;
            }
            total = s == 0 ? 0 : total * s;
        }
        return total;
    }

    /** A document field; "messageText.bigram" reads "messageText". */
    private static Object value(JSONObject doc, String field) {
        String name = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
        return doc.opt(name);
    }

    private static List<Object> list(Object v) {
        List<Object> l = new ArrayList<>();
        // the app nests its "should" clauses one array deeper ([[...]]): read them as one list
        if (v instanceof JSONArray) for (int i = 0; i < ((JSONArray) v).length(); i++) l.addAll(list(((JSONArray) v).opt(i)));
        else if (v != null && v != JSONObject.NULL) l.add(v);
        return l;
    }

    private static List<String> tokens(String text) {
        List<String> l = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}@]+")) if (!w.isEmpty()) l.add(w);
        return l;
    }

    /** How many of the query's words the field holds (word or word start). */
    private static double words(String query, Object field) {
        if (field == null || field == JSONObject.NULL) return 0;
        List<String> have = tokens(field.toString());
        double n = 0;
        for (String w : tokens(query)) {
            for (String h : have) {
                // A field word that only starts with the query word counts as a match, which
                // Elasticsearch's match query does not do, and the score is a count of matched
                // query words, not a relevance score.
                if (h.equals(w) || h.startsWith(w) || h.replace("@", "").equals(w)) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private static void sort(List<Object[]> hits, Object sort) {
        final List<Object> keys = list(sort);
        Collections.sort(hits, (a, b) -> {
            for (Object k : keys) {
                String field = k instanceof JSONObject ? ((JSONObject) k).keys().next() : k.toString();
                Object o = k instanceof JSONObject ? ((JSONObject) k).opt(field) : null;
                boolean desc = o instanceof JSONObject ? "desc".equals(((JSONObject) o).optString("order")) : "desc".equals(o);
                // Fields other than _score are compared through Store.ms, so text that is neither
                // a number nor a date always compares as 0, unlike Elasticsearch, which orders
                // such values by their text.
                int c = field.equals("_score") ? Double.compare((Double) a[1], (Double) b[1])
                        : Long.compare(Store.ms(((JSONObject) a[0]).opt(field)), Store.ms(((JSONObject) b[0]).opt(field)));
                if (c != 0) return desc ? -c : c;
            }
            return 0;
        });
    }

    private static double max(List<Object[]> hits) {
        double m = 0;
        for (Object[] h : hits) m = Math.max(m, (Double) h[1]);
        return m;
    }

    private static JSONArray hits(List<Object[]> hits, int size) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < hits.size() && i < size; i++) {
            JSONObject doc = (JSONObject) hits.get(i)[0];
            // the app's search pages keep results by these type names ("chatmessages", "files")
            list.put(new JSONObject().put("_index", "messages").put("_type", doc.has("filename") ? "files" : "chatmessages")
                    .put("_id", doc.optString("messageID")).put("_score", hits.get(i)[1]).put("_source", doc));
        }
        return list;
    }

    private static JSONObject aggregate(JSONObject aggs, List<Object[]> hits) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = aggs.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject spec = aggs.getJSONObject(name);
            JSONObject sub = spec.optJSONObject("aggs");
            if (spec.has("top_hits")) {
                JSONObject th = spec.getJSONObject("top_hits");
                List<Object[]> copy = new ArrayList<>(hits);
                if (th.has("sort")) sort(copy, th.get("sort"));
                out.put(name, new JSONObject().put("hits", new JSONObject().put("total", copy.size()).put("hits", hits(copy, th.optInt("size", 3)))));
                continue;
            }
            boolean byDay = spec.has("date_histogram");
            JSONObject how = byDay ? spec.getJSONObject("date_histogram") : spec.optJSONObject("terms");
            if (how == null) continue;
            Map<String, List<Object[]>> buckets = new LinkedHashMap<>();
            for (Object[] h : hits) {
                Object v = ((JSONObject) h[0]).opt(how.optString("field"));
                if (v == null || v == JSONObject.NULL) continue;
                // Each bucket is one UTC day, whatever interval or time zone the request names.
                String key = byDay ? Store.iso(Store.ms(v)).substring(0, 10) : v.toString();
                if (!buckets.containsKey(key)) buckets.put(key, new ArrayList<Object[]>());
                buckets.get(key).add(h);
            }
            List<String> keys = new ArrayList<>(buckets.keySet());
            if (byDay) {
                Collections.sort(keys);
                JSONObject order = how.optJSONObject("order");
                if (order != null && "desc".equals(order.optString("_key"))) Collections.reverse(keys);
            } else {
                // Equal counts keep the order in which their keys were first seen, whereas
                // Elasticsearch orders them by key, ascending.
                Collections.sort(keys, (a, b) -> buckets.get(b).size() - buckets.get(a).size());
                if (keys.size() > how.optInt("size", 10)) keys = keys.subList(0, how.optInt("size", 10));
            }
            JSONArray list = new JSONArray();
            for (String key : keys) {
                JSONObject bucket = new JSONObject().put("key", byDay ? (Object) Store.ms(key) : key).put("doc_count", buckets.get(key).size());
                if (byDay) bucket.put("key_as_string", key);
                if (sub != null) {
                    JSONObject inner = aggregate(sub, buckets.get(key));
                    for (Iterator<String> k = inner.keys(); k.hasNext(); ) {
                        String n = k.next();
                        bucket.put(n, inner.get(n));
                    }
                }
                list.put(bucket);
            }
            out.put(name, new JSONObject().put("buckets", list));
        }
        return out;
    }
}
