/*
 * Helpers for a Reddit wallpaper feature. A listing URL is built from one random subreddit of a
 * "+" list and fetched with OkHttp. Each post's link is then mapped to a direct image URL by host
 * type. Posts are filtered by preview size and aspect ratio against the stored screen size and
 * checked against the stored history for repeats. A short per-location summary of the chosen
 * subreddits is also written. All settings are read from and written to SharedPrefs, and the class
 * holds no fields of its own.
 */
package com.prideto.redditwallpaper2;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class URLHelper {
    // Return code to indicate the type of host. 0: Unsupported, 1: Imgur, 2: Imgur direct, 3: DeviantArt, 99: Other supported host
    static int getHostType(String host){
        int host_type = 0;
        // Hosts outside this list stay 0. Listed hosts that the switch doesn't name, such as
        // i.redd.it, get 99. A null host fails the contains check, so it returns 0 without
        // reaching the switch.
        if(Arrays.asList("i.redd.it", "imgur.com", "i.imgur.com", "c2.staticflickr.com",
                "img00.deviantart.net", "deviantart.com", "cdna.artstation.com", "cdnb.artstation.com",
                "fav.me", "puu.sh", "cdn.awwni.me").contains(host))
            switch(host){
                case "imgur.com": host_type = 1; break;
                case "i.imgur.com": host_type = 2; break;
                case "deviantart.com": host_type = 3; break;
                default: host_type = 99; break;
            }
        return host_type;
    }

    // Updates the subSummary pref
    static void updateSubSummary() {
        String mainSubPref = SharedPrefs.getString("mainSub");
        String altSubPref = SharedPrefs.getString("altSub");

        boolean useAltPref = SharedPrefs.getBoolean("useAlt");
        int wpType = SharedPrefs.getInt("wp_type");
        StringBuilder summary = new StringBuilder();

        String firstLoc;
        // This label appears only when the alternative sub is used; cases 0 and 1 keep this
        // literal rather than a string resource.
        String secondLoc = "Home: ";
        switch(wpType){
            case 0: firstLoc = App.getStr(R.string.wpLocation_home) + ": "; break;
            case 1: firstLoc = App.getStr(R.string.wpLocation_lock) + ": "; break;
            case 2:
                if(!useAltPref){
                    firstLoc = App.getStr(R.string.wpLocation_both_2) + ": ";
                } else {
                    firstLoc = App.getStr(R.string.wpLocation_home) + ": ";
                    secondLoc = App.getStr(R.string.wpLocation_lock) + ": ";
                }
                break;
            default:
                firstLoc = App.getStr(R.string.wpLocation_home) + ": ";
                secondLoc = App.getStr(R.string.wpLocation_lock) + ": ";
                break;
        }

        // Long names are cut: a 40-character name becomes "/r/" plus its first 30 characters plus
        // "...".
        if (mainSubPref.length() > 30) {
            mainSubPref = "/r/" + mainSubPref.substring(0,30) + "...";
        } else { mainSubPref = "/r/" + mainSubPref; }
        summary.append(firstLoc + mainSubPref);

        // If Use Alternative isn't checked
        if(!useAltPref){
            // Set the summary and finish
            SharedPrefs.setString("subSummary", summary.toString());
        } else {
            if (altSubPref.length() > 30) {
                altSubPref = "/r/" + altSubPref.substring(0,30) + "...";
            } else { altSubPref = "/r/" + altSubPref; }
            summary.append("\n" + secondLoc + altSubPref);
            SharedPrefs.setString("subSummary", summary.toString());
        }
    }

    // Checks the resolution of an image (stored in the post)
    static boolean isResolutionUsable(JSONObject post) {
        // Sizes are held as floats so the ratio and the fractional minimums below use float
        // arithmetic.
        float minWidth = SharedPrefs.getInt("nativeWidth");
        float minHeight = SharedPrefs.getInt("nativeHeight");
        int maxLimit = 6000;

        try {
            // An unset (zero) screen size falls back to a 1080x1920 portrait screen.
            if(minWidth == 0 || minHeight == 0){
                minWidth = 1080; minHeight = 1920;
            }
            // Get URL width and height
            JSONObject jsonPreview = new JSONObject(post.getJSONObject("preview").toString());
            JSONObject jsonImages = new JSONObject(jsonPreview.getJSONArray("images").getJSONObject(0).toString());
            JSONObject jsonSource = new JSONObject(jsonImages.getJSONObject("source").toString());
            float urlWidth = jsonSource.getInt("width");
            float urlHeight = jsonSource.getInt("height");

            // In tablet mode, discard pictures that are taller than wide.
            if(SharedPrefs.getBoolean("tablet_mode")){
                if(urlHeight > urlWidth){
                    return false;
                }
            }

            // Discard if width or height is over the limit.
            if(urlWidth >= 6200 || urlHeight > maxLimit){
                return false;
            }

            // Check aspect ratio and discard if ratio isn't allowed.
            float aspectRatio = urlWidth / urlHeight;
            // This drops wide panoramas, e.g. 3000x1000 gives 3.0, and images whose ratio is
            // exactly 1.0.
            if(aspectRatio >= 2.90 || aspectRatio == 1.0f){
                return false;
            }

            if(SharedPrefs.getBoolean("check_res")) {
                // Discard if either dimension is too small compared to the screen
                if (urlWidth < minWidth*3/4 || urlHeight < minHeight*2/3) {
                    Log.i("RWC-url", "SMALL RES (w*h): " + urlWidth + " x " + urlHeight);
                    return false;
                } else {
                    Log.i("RWC-url", "VALID RES (w*h): " + urlWidth + " x " + urlHeight);
                }
            } else {
                return true;
            }
        } catch (JSONException e){
            Log.e("RWC-url", "checkRes(): " + e);
        }
        // Reached when the size check passes or when the preview JSON can't be read.
        return true;
    }

    /**
     * The listing address of one subreddit picked at random from a "+" list, in the stored sort.
     */
    static String buildListingUrl(String subs) {
        String sort = SharedPrefs.getString("sortSub");
        // "top" asks for all-time results; any other sort asks for up to 75 posts.
        String urlOptionPath = sort.equalsIgnoreCase("top") ? "?t=all" : "?limit=75";
        String[] sourceSubs = subs.split("[+]");
        // One subreddit is picked uniformly: "a+b+c" gives each a 1-in-3 chance.
        String sub = sourceSubs[new Random().nextInt(sourceSubs.length)];
        return "https://www.reddit.com/r/" + sub + "/" + sort + "/.json" + urlOptionPath;
    }

    static String fetchUrl(String url) throws IOException, JSONException {
        return requestUrlContent(url);
    }

    /**
     * The image URL of a post on a supported host, or "null" when there is none.
     */
    static String getImageUrl(JSONObject post) {
        // A null post yields an empty URL. Its host is null, so the host type is 0 and the result
        // is "null".
        String url = post == null ? "" : post.optString("url");
        Uri uri = Uri.parse(url);
        switch (getHostType(uri.getHost())) {
            case 1: // Imgur page: its direct image link
                return "https://i.imgur.com" + uri.getPath() + ".jpg";
            case 2:
            case 99:
                return url;
            case 3: // DeviantArt page: the image Reddit previews for it
                try {
                    // Preview URLs come HTML-escaped, so "&amp;" is restored to "&". On a JSON
                    // failure, control falls through to the default case and returns "null".
                    return post.getJSONObject("preview").getJSONArray("images").getJSONObject(0)
                            .getJSONObject("source").getString("url").replace("&amp;", "&");
                } catch (JSONException e) {
                    Log.e("RWC-url", "getImageUrl(): " + e);
                }
            default:
                return "null";
        }
    }

    static boolean isLowRes(JSONObject post) {
        return !isResolutionUsable(post);
    }

    /**
     * Whether the history already holds the post, by its thread link.
     */
    static boolean isDuplicate(String postId) {
        for (String[] entry : SharedPrefs.getHistory("storage")) {
            if (entry[2].equals("https://redd.it/" + postId)) {
                return true;
            }
        }
        return false;
    }

    public static String requestUrlContent(String url) throws IOException {
        // A fresh client is built per call. execute() blocks, so this must run off Android's main
        // thread.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder().url(url).build();
        Response jsonContent = client.newCall(request).execute();

        String jsonElement = "";
        // A non-2xx reply returns an empty string rather than throwing. close() frees the
        // connection in both cases.
        if (jsonContent.isSuccessful()){
            jsonElement = jsonContent.body().string();
        }
        jsonContent.close();
        return jsonElement;
    }
}
