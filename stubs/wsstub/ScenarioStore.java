/*
 * Stand-in for the app's scenario web service (ws.photoscenes.example) and its image hosts
 * ({server}.faceinhole.com, {server}.photoapp.example, {server}.photohost.example), which do not
 * exist here. This class is the data side: the stored scenarios (seeded from seed.json and
 * images/ beside this file, plus uploads), browse filtering and paging, views, and the images
 * served by server, folder and filename. ScenarioServer puts it on a loopback HTTP port.
 */
package wsstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public final class ScenarioStore {

    /** One page of a browse answer. */
    public static final class Page {
        public final List<JsonObject> scenarios;
        public final boolean hasMore;
        public final int total;

        Page(List<JsonObject> scenarios, boolean hasMore, int total) {
            this.scenarios = scenarios;
            this.hasMore = hasMore;
            this.total = total;
        }
    }

    private static final class Entry {
        final JsonObject json;   // exactly what is served
        final boolean active;    // false: stored but not listed (upload with scenarioactive 0)

        Entry(JsonObject json, boolean active) {
            this.json = json;
            this.active = active;
        }
    }

    /** Category the app's UploadFragment sends (Misc); used when an upload names none. */
    public static final int DEFAULT_UPLOAD_CATEGORY = 10;
    public static final String UPLOAD_SERVER = "s1";

    private final List<Entry> entries = new ArrayList<>();
    private final List<JsonObject> uploads = new ArrayList<>();
    /** "server/folder/name.jpg" to bytes, for {server}.faceinhole.com/scenarios-gen/. */
    private final Map<String, byte[]> fullImages = new HashMap<>();
    /** "server/folder/filename.jpg" to bytes, for the thumbnail hosts' /scenarios-gen-tn/. */
    private final Map<String, byte[]> thumbs = new HashMap<>();
    private int nextId = 1;

    /** Reads seed.json and the images/ folder of dir. */
    public static ScenarioStore load(Path dir) throws IOException {
        ScenarioStore store = new ScenarioStore();
        String text = new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8);
        JsonArray seed = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("scenarios");
        Path images = dir.resolve("images");
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (JsonElement e : seed) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            String set = s.remove("images").getAsString();
            String id = s.get("ScenarioID").getAsString();
            String fn = s.get("FileName").getAsString();
            if (!ids.add(id) || !names.add(fn)) {
                throw new IOException("seed.json: duplicate ScenarioID or FileName at " + id);
            }
            int holes = s.get("ScenarioHoles").getAsInt();
            byte[] base = Files.readAllBytes(images.resolve(set + ".jpg"));
            byte[] thumb = Files.readAllBytes(images.resolve(set + "_tn.jpg"));
            List<byte[]> masks = new ArrayList<>();
            for (int n = 1; n <= holes; n++) {
                Path m = images.resolve(set + "_" + n + ".jpg");
                if (!Files.exists(m)) {
                    throw new IOException("seed.json: scenario " + id + " has " + holes + " holes but " + m + " is missing");
                }
                masks.add(Files.readAllBytes(m));
            }
            store.put(s, base, thumb, masks, true);
        }
        return store;
    }

    private void put(JsonObject s, byte[] base, byte[] thumb, List<byte[]> masks, boolean active) throws IOException {
        BufferedImage img = decode(base, "image");
        s.addProperty("sizeW", img.getWidth());
        s.addProperty("sizeH", img.getHeight());
        StringBuilder coords = new StringBuilder();
        for (int i = 0; i < masks.size(); i++) {
            if (i > 0) coords.append(';');
            coords.append(holeBox(decode(masks.get(i), "mask " + (i + 1))));
        }
        s.addProperty("HolesCoords", coords.toString());
        if (!s.has("ScenarioViews")) s.addProperty("ScenarioViews", 0);

        String prefix = s.get("Server").getAsString() + "/" + s.get("folder").getAsString() + "/";
        String fn = s.get("FileName").getAsString();
        fullImages.put(prefix + fn + ".jpg", base);
        for (int i = 0; i < masks.size(); i++) {
            fullImages.put(prefix + fn + "_" + (i + 1) + ".jpg", masks.get(i));
        }
        thumbs.put(prefix + fn + ".jpg", thumb);
        entries.add(new Entry(s, active));
        try {
            nextId = Math.max(nextId, Integer.parseInt(s.get("ScenarioID").getAsString()) + 1);
        } catch (NumberFormatException ignored) {
            // non-numeric ids do not move the counter
        }
    }

    private static BufferedImage decode(byte[] bytes, String what) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException(what + " is not a readable image");
        return img;
    }

    /** Bounding box "left,top,right,bottom" of the dark (hole) pixels of a mask. */
    private static String holeBox(BufferedImage mask) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int y = 0; y < mask.getHeight(); y++) {
            for (int x = 0; x < mask.getWidth(); x++) {
                int rgb = mask.getRGB(x, y);
                int lum = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
                if (lum < 128) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0) return "0,0,0,0";
        return minX + "," + minY + "," + maxX + "," + maxY;
    }

    // ---------------------------------------------------------------- browse, random, lookups

    /**
     * Filters the listed scenarios as WSManager.doBrowseScenarios asks (category, holes 1/2/3 =
     * three or more, skin and gender lists, query in title or tags, nick, safe) and cuts page
     * {@code page} of {@code rows}. A key that is absent means no filter, as the app leaves out
     * the "all" values (cat 0, holes 100, skin 200, gender 300, empty query or nick).
     */
    public synchronized Page browse(JsonObject p) {
        Integer cat = intOrNull(p, "category");
        Integer holes = intOrNull(p, "holes");
        Set<Integer> skin = intSet(p, "skin", 200);
        Set<Integer> gender = intSet(p, "gender", 300);
        String query = str(p, "query").trim().toLowerCase(Locale.ROOT);
        String nick = str(p, "nick").trim();
        Integer safe = intOrNull(p, "safe");

        List<JsonObject> hits = new ArrayList<>();
        for (Entry e : entries) {
            if (!e.active) continue;
            JsonObject s = e.json;
            if (safe != null && safe == 1 && intOf(s, "ScenarioSafe", 1) != 1) continue;
            if (cat != null && cat != 0 && intOf(s, "ScenarioCategory", -1) != cat) continue;
            if (holes != null && holes > 0 && holes != 100) {
                int h = intOf(s, "ScenarioHoles", 0);
                if (holes >= 3 ? h < 3 : h != holes) continue;
            }
            if (!skin.isEmpty() && !skin.contains(intOf(s, "ScenarioSkin", -1))) continue;
            if (!gender.isEmpty() && !gender.contains(intOf(s, "ScenarioGender", -1))) continue;
            if (!query.isEmpty() && !matchesQuery(s, query)) continue;
            if (!nick.isEmpty() && !nick.equalsIgnoreCase(str(s, "NickName"))) continue;
            hits.add(s);
        }
        hits.sort(order(intOrNull(p, "order"), intOrNull(p, "order_direction")));

        Integer pageParam = intOrNull(p, "page");
        Integer rowsParam = intOrNull(p, "rows");
        int page = pageParam == null || pageParam < 1 ? 1 : pageParam;
        int rows = rowsParam == null || rowsParam < 1 ? 60 : Math.min(rowsParam, 1000);
        long from = (long) (page - 1) * rows;
        List<JsonObject> out = new ArrayList<>();
        for (long i = from; i < hits.size() && i < from + rows; i++) out.add(hits.get((int) i).deepCopy());
        return new Page(out, from + rows < hits.size(), hits.size());
    }

    private static boolean matchesQuery(JsonObject s, String query) {
        String hay = (str(s, "ScenarioTitle") + " " + str(s, "ScenarioTags")).toLowerCase(Locale.ROOT);
        for (String word : query.split("\\s+")) {
            if (!hay.contains(word)) return false;
        }
        return true;
    }

    /** order 1 = views, otherwise date (the app sends 2); direction 1 = ascending, else descending. */
    private static Comparator<JsonObject> order(Integer order, Integer direction) {
        Comparator<JsonObject> c;
        if (order != null && order == 1) {
            c = Comparator.comparingInt(s -> intOf(s, "ScenarioViews", 0));
        } else {
            c = Comparator.comparing(s -> str(s, "ScenarioDate"));
        }
        c = c.thenComparingLong(s -> idNumber(s));
        return direction != null && direction == 1 ? c : c.reversed();
    }

    private static long idNumber(JsonObject s) {
        try {
            return Long.parseLong(str(s, "ScenarioID"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Up to count listed, safe scenarios in random order. */
    public synchronized List<JsonObject> random(int count, Random rnd) {
        List<JsonObject> all = new ArrayList<>();
        for (Entry e : entries) {
            if (e.active && intOf(e.json, "ScenarioSafe", 1) == 1) all.add(e.json.deepCopy());
        }
        Collections.shuffle(all, rnd);
        return new ArrayList<>(all.subList(0, Math.min(count, all.size())));
    }

    /** Every listed scenario, in the order browse gives them by default (newest first). */
    public synchronized List<JsonObject> listed() {
        JsonObject none = new JsonObject();
        none.addProperty("rows", Integer.MAX_VALUE / 2);
        return browse(none).scenarios;
    }

    public synchronized JsonObject byId(String id) {
        for (Entry e : entries) {
            if (str(e.json, "ScenarioID").equals(id)) return e.json.deepCopy();
        }
        return null;
    }

    public synchronized JsonObject byFilename(String filename) {
        for (Entry e : entries) {
            if (str(e.json, "FileName").equals(filename)) return e.json.deepCopy();
        }
        return null;
    }

    /** Adds one to the scenario's ScenarioViews; false for an unknown id. */
    public synchronized boolean countView(String id) {
        for (Entry e : entries) {
            if (str(e.json, "ScenarioID").equals(id)) {
                e.json.addProperty("ScenarioViews", intOf(e.json, "ScenarioViews", 0) + 1);
                return true;
            }
        }
        return false;
    }

    public synchronized int views(String id) {
        JsonObject s = byId(id);
        return s == null ? 0 : intOf(s, "ScenarioViews", 0);
    }

    // ---------------------------------------------------------------- upload

    /**
     * Stores an upload as sent by UploadFragment: title, scenarioactive, image, thumb, masks
     * (base64 JPEGs, Android's Base64.DEFAULT wraps lines), tags, cat. The hole count is the
     * number of masks. Returns the stored scenario; IllegalArgumentException if a part is
     * missing or is not an image.
     */
    public synchronized JsonObject addUpload(JsonObject p) {
        byte[] image = b64(p, "image");
        byte[] thumb = b64(p, "thumb");
        if (!p.has("masks") || !p.get("masks").isJsonArray() || p.getAsJsonArray("masks").size() == 0) {
            throw new IllegalArgumentException("masks: at least one base64 JPEG is needed");
        }
        List<byte[]> masks = new ArrayList<>();
        for (JsonElement m : p.getAsJsonArray("masks")) masks.add(decodeB64(m.getAsString(), "masks"));
        try {
            decode(thumb, "thumb");
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        int id = nextId;
        LocalDate today = LocalDate.now();
        JsonObject s = new JsonObject();
        s.addProperty("ScenarioID", String.valueOf(id));
        s.addProperty("ScenarioTitle", str(p, "title"));
        s.addProperty("FileName", "upload_" + id);
        s.addProperty("Server", UPLOAD_SERVER);
        s.addProperty("NickName", p.has("nick") ? str(p, "nick") : "");
        s.addProperty("folder", today.format(DateTimeFormatter.ofPattern("yyyy/MM")));
        s.addProperty("ScenarioHoles", masks.size());
        s.addProperty("ScenarioType", "1");
        s.addProperty("ScenarioSafe", 1);
        s.addProperty("ScenarioTags", str(p, "tags"));
        Integer cat = intOrNull(p, "cat");
        s.addProperty("ScenarioCategory", cat == null ? DEFAULT_UPLOAD_CATEGORY : cat);
        s.addProperty("ScenarioSkin", 0);
        s.addProperty("ScenarioGender", 0);
        s.addProperty("ScenarioViews", 0);
        s.addProperty("ScenarioDate", today.toString());
        Integer active = intOrNull(p, "scenarioactive");
        try {
            put(s, image, thumb, masks, active == null || active == 1);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        uploads.add(s.deepCopy());
        return s.deepCopy();
    }

    public synchronized List<JsonObject> uploads() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : uploads) out.add(u.deepCopy());
        return out;
    }

    private static byte[] b64(JsonObject p, String key) {
        if (!p.has(key) || p.get(key).isJsonNull()) throw new IllegalArgumentException(key + ": missing");
        return decodeB64(p.get(key).getAsString(), key);
    }

    private static byte[] decodeB64(String text, String key) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(key + ": not base64");
        }
    }

    // ---------------------------------------------------------------- images

    /**
     * The bytes for an image-host request, or null (404): {server}.faceinhole.com serves
     * /scenarios-gen/{folder}/{filename}.jpg and {filename}_{n}.jpg; {server}.photoapp.example
     * and {server}.photohost.example serve /scenarios-gen-tn/{folder}/{filename}.jpg.
     */
    public synchronized byte[] image(String host, String path) {
        String h = host.toLowerCase(Locale.ROOT);
        String server;
        Map<String, byte[]> from;
        String prefix;
        if (h.endsWith(".faceinhole.com")) {
            server = h.substring(0, h.length() - ".faceinhole.com".length());
            from = fullImages;
            prefix = "/scenarios-gen/";
        } else if (h.endsWith(".photoapp.example") || h.endsWith(".photohost.example")) {
            server = h.substring(0, h.indexOf('.'));
            from = thumbs;
            prefix = "/scenarios-gen-tn/";
        } else {
            return null;
        }
        if (server.isEmpty() || path == null || !path.startsWith(prefix)) return null;
        return from.get(server + "/" + path.substring(prefix.length()));
    }

    public static boolean isImageHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        return h.endsWith(".faceinhole.com") || h.endsWith(".photoapp.example") || h.endsWith(".photohost.example");
    }

    // ---------------------------------------------------------------- JSON helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int intOf(JsonObject o, String key, int dflt) {
        Integer v = intOrNull(o, key);
        return v == null ? dflt : v;
    }

    /** A number or a numeric string; null when absent or not a number. */
    static Integer intOrNull(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return (int) Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** The values of an array (or single number) field, less the "all" sentinel. */
    private static Set<Integer> intSet(JsonObject o, String key, int allValue) {
        Set<Integer> out = new HashSet<>();
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) {
                try {
                    out.add((int) Double.parseDouble(v.getAsString()));
                } catch (RuntimeException ignored) {
                    // not a number: no filter value
                }
            }
        } else {
            Integer v = intOrNull(o, key);
            if (v != null) out.add(v);
        }
        out.remove(allValue);
        return out;
    }
}
