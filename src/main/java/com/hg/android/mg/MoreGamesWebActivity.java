/*
 * Shows a "more games" intro screen: an image button across one edge with a WebView filling the
 * rest, showing a bundled HTML page. Tapping the button, or having no intro at all, goes through
 * onWebviewButton, which requests the game's orientation, starts the game activity unless opened
 * in-game, and finishes. Links tapped in the page are opened outside the WebView with a tracking
 * suffix and a market-to-http fallback. An optional listener class named in a string resource can
 * take over the WebView at creation and is disposed on destroy. For a .zip source, a background
 * thread downloads an MD5 file and archive, verifies them and unpacks them into a cache directory,
 * which loadWebViewWithCache later shows through a redirect page.
 */
package com.hg.android.mg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.hg.android.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MoreGamesWebActivity extends Activity {

    
    public final static String TAG = "MoreGames";
    
    public final static String CACHE_SUBDIR = "moregames"; 
    
    private WebView webView;
    /**
     * Read from the "INGAME" extra; when true, leaving this screen only finishes it instead of
     * starting the game activity, and the alternate button image is used.
     */
    private boolean isIngame = false;
    
    /**
     * Set on every onStart and cleared by the first onResume after it, so the intro page view is
     * tracked once per start rather than on every resume.
     */
    private boolean mJustStarted = true;
    
    /**
     * Stays null when the resource is "none" or the named class cannot be loaded, cast or
     * instantiated; every use checks for null.
     */
    private MoreGamesActivityListener mgListener;
	/**
	 * True only when the device code starts with "R800" and the manufacturer string matches
	 * exactly; any exception while reading the build fields is swallowed and yields false.
	 */
	public static boolean is_SonyEricsson_XPeriaPlay(){
	   
		boolean isEricson=false;
	   try{
		   if ( Build.DEVICE.startsWith("R800") &&
				Build.MANUFACTURER.equals("Sony Ericsson") )
		   {
			   isEricson= true;
		   }
	   } 
	   catch(Exception ex){
		   
	   }
	   return isEricson;
   }
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        Intent intent = getIntent();
        // Defaults to false when the extra is absent.
        this.isIngame = intent.getBooleanExtra("INGAME", false);

        // on an XPERIA Play configured for landscape, that orientation wins over the source orientation
        boolean isPortrait;
        String mg_orientation = "";
        // Read once here because the same landscape override also decides the button image, the
        // button id and the WebView placement below.
        String xperiaplay_mg_orientation = getString(R.string.xperiaplay_moregames_webview_activity_orientation);

        if(is_SonyEricsson_XPeriaPlay() && "landscape".equals(xperiaplay_mg_orientation)) {
        	mg_orientation = xperiaplay_mg_orientation;
        } 
        else{
        	mg_orientation = getString(R.string.moregames_webview_source_orientation);
        }
        // Only the exact lowercase strings are recognised; any other value, e.g. "Landscape", logs
        // a warning and falls back to portrait.
        if ("portrait".equals(mg_orientation)) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isPortrait = true;
        } else if ("landscape".equals(mg_orientation)) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isPortrait = false;
        } else {
            Log.w(TAG, "Unknown orientation: " + mg_orientation);
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isPortrait = true;
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // init listener
        String listenerName = this.getResources().getString(R.string.moregames_webview_activity_listener);
        // Any value other than "none" must be a fully qualified class name with an accessible
        // no-argument constructor.
        if (!"none".equals(listenerName)) {
            try {
                // The cast of the Class object is unchecked and does nothing at run time, so a
                // class not implementing the interface raises ClassCastException when the new
                // instance is assigned to the field.
                @SuppressWarnings("unchecked")
                Class<? extends MoreGamesActivityListener> listenerClass = (Class<? extends MoreGamesActivityListener>) Class.forName(listenerName);
                this.mgListener = listenerClass.newInstance();
            } catch (ClassCastException e) {
                this.mgListener = null;
                Log.e(TAG, "The listener defined by moregames_webview_activity_listener must implement MoreGamesActivityListener or set to none", e);
            } catch (ClassNotFoundException e) {
                this.mgListener = null;
                Log.e(TAG, "Cannot find listener class: " + listenerName, e);
            } catch (IllegalAccessException e) {
                this.mgListener = null;
                Log.e(TAG, "Cannot access listener class: " + listenerName, e);
            } catch (InstantiationException e) {
                this.mgListener = null;
                Log.e(TAG, "Cannot create listener class instance (Classname: " + listenerName + ")", e);
            }
        }

        // initialize needed singleton
        if (Configuration.getConfigutation() == null)
            Configuration.init(this);

        
        // if there is no more games intro in the app, go on to the game immediately
        if (!MoreGames.hasMoreGamesIntro())
        {
            // No layout is set and webView stays null on this path, which is why onKeyDown checks
            // it; if the game class cannot be found, the activity stays open with no content.
            onWebviewButton(null);
        }
        else
        {
            // setting up the layout
            RelativeLayout window = new RelativeLayout(this);
            RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            window.setLayoutParams(rLayout);

            // setting up the button
            ImageButton button = new ImageButton(this);
            Drawable button_Drawable;
            // Image priority: the landscape device override first, then the in-game image, then
            // the default.
            if (is_SonyEricsson_XPeriaPlay() && "landscape".equals(xperiaplay_mg_orientation))
            {
                button_Drawable = getResources().getDrawable(R.drawable.land_moregames_button);
            } 
            else if (this.isIngame)
            {
                button_Drawable = getResources().getDrawable(R.drawable.moregames_button2);
            } 
            else 
            {
                button_Drawable = getResources().getDrawable(R.drawable.moregames_button);
            }

            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            int width, height;
            
            // Min/max make the size independent of which way the metrics currently report; e.g.
            // 480x800 metrics give width 480 and height 800 in portrait, and width 800 and height
            // 480 in landscape.
            if (isPortrait)
            {
                width = Math.min(dm.widthPixels, dm.heightPixels);
                height = Math.max(dm.widthPixels, dm.heightPixels);
            } 
            else 
            {
                height = Math.min(dm.widthPixels, dm.heightPixels);
                width = Math.max(dm.widthPixels, dm.heightPixels);
            }

            RelativeLayout.LayoutParams rlp;
            if (isPortrait)
            {
                // Portrait: the button spans the full width and keeps the drawable's aspect ratio;
                // e.g. a 320x100 drawable at width 480 gets height round(100*480/320) = 150. The
                // product is computed in int before the float division.
                rlp = new RelativeLayout.LayoutParams(width, Math.round((float) (button_Drawable.getIntrinsicHeight() * width) / button_Drawable.getIntrinsicWidth()));
            } 
            else 
            {
                // Landscape: the button spans the full height, its width is scaled the same way (a
                // 100x320 drawable at height 480 gets width 150), and it is pinned to the right
                // edge.
                rlp = new RelativeLayout.LayoutParams(Math.round((float) (button_Drawable.getIntrinsicWidth() * height) / button_Drawable.getIntrinsicHeight()), height);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            // The id must match the one the WebView's layout rule refers to below, or
            // RelativeLayout cannot place the WebView next to the button.
            if (is_SonyEricsson_XPeriaPlay() && "landscape".equals(xperiaplay_mg_orientation)) {
                button.setId(R.id.land_moregames_button);
            }
            else {
                button.setId(R.id.moregames_button);
            }
            button.setLayoutParams(rlp);
            button.setBackgroundDrawable(button_Drawable);
            button.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                onWebviewButton(v);                  
                }
            });

            window.addView(button);

            // setting up the webview
            this.webView = new WebView(this);
            RelativeLayout.LayoutParams RL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // The WebView takes the space left of the button in landscape and below it in
            // portrait; the override branch is always landscape, so its button is right-aligned
            // too.
            if (is_SonyEricsson_XPeriaPlay() && "landscape".equals(xperiaplay_mg_orientation))
            {
                RL.addRule(RelativeLayout.LEFT_OF, R.id.land_moregames_button);
            }
            else if (isPortrait)
            { 
                RL.addRule(RelativeLayout.BELOW, R.id.moregames_button);
            }
            else
            {
                RL.addRule(RelativeLayout.LEFT_OF, R.id.moregames_button);
            }
            this.webView.setLayoutParams (RL);
            // JavaScript is enabled for the intro page's own scripts.
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.setVerticalScrollbarOverlay(true);
            this.webView.setHorizontalScrollbarOverlay(true);
            this.webView.setWebViewClient(new WebViewClient(){
                // Load errors are only shown as a short toast with the WebView's description; the
                // page is left as it is.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(MoreGamesWebActivity.this, description, Toast.LENGTH_SHORT).show();
                }
                
                // Returning true means the link was handled here; returning false lets the WebView
                // load the URL itself.
                public boolean shouldOverrideUrlLoading (WebView view, String url)
                {
                    boolean result = false;
                    
                    // Local file links stay inside the WebView, so pages of the intro can link to
                    // each other and the back key can return through them.
                    if (url != null && url.startsWith("file://"))
                        return result;

                    final String label = (url != null ? url : "");
                    try {
                        // track event 
                        if (Configuration.getFeature("google.analytics") != null) {
                            GoogleAnalyticsTracker.getInstance().trackPageView(label);
                            GoogleAnalyticsTracker.getInstance().trackEvent("CAT_MOREGAMES", "ACTION_INTRO_TAP", label, 0); 
                        }
                      
                    } catch (Exception e) {
                        // no op
                    }
                    
                    // The suffix is the URL-encoded form of "&utm_source=<package>" and is
                    // appended as plain text to the end of the URL, so it becomes part of the last
                    // existing parameter value. URLs with the two excluded prefixes are passed
                    // unchanged.
                    if (!url.startsWith("samsungapps://ProductDetail") && !url.startsWith("https://twitter.com"))
                    {
                        // append tracking source
                        url += "%26utm_source%3D" + MoreGamesWebActivity.this.getPackageName();
                    }
                    
                    // open the link externally
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK opens the target in its own task instead of on top of this
                    // activity.
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                    try {
                        MoreGamesWebActivity.this.startActivity(viewIntent);
                        result = true;
                    } catch (ActivityNotFoundException e) {
                        if (url != null && url.startsWith("market://")) {
                            // no market app: fall back to http
                            url = url.replace("market://", "http://");
                            viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                            try {
                                MoreGamesWebActivity.this.startActivity(viewIntent);
                                result = true;
                            } catch (ActivityNotFoundException e1) {
                                // no op
                            }
                        }
                    }
                    
                    return result;
                }
            });
            window.addView(this.webView);
            this.setContentView(window);

            // call listener
            boolean cancel = false;
            // A listener returning true cancels the default page load and leaves the WebView's
            // content to the listener.
            if (this.mgListener != null) {
                try {
                    cancel = this.mgListener.onCreate(this.webView);
                } catch (Exception e) {
                    // A throwing listener is treated as not cancelling, so the default page still
                    // loads.
                    Log.e(TAG, "Error in MoreGamesActivityListener:onCreate(), continue normal processing", e);
                    cancel = false;
                }
            }
            
            // continue normal processing
            if (!cancel) {
                final String webviewURL = "file:///android_asset/moregame/index.html"; 
                // A .zip source switches to cache mode: show the cached copy if one exists,
                // otherwise leave for the game at once, and in both cases start a background
                // refresh for a later visit.
                if (webviewURL.toLowerCase().endsWith(".zip")) {
                    // cache support
                    if (!loadWebViewWithCache()) {
                        // no cache yet, cancel this web activity
                        onWebviewButton(null);
                    }
                    new MoreGamesCacheUpdater(webviewURL).start();
                } else {
                    loadWebViewWithUrl(webviewURL);
                }
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        mJustStarted = true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mJustStarted) {
            mJustStarted = false;
            if (Configuration.getFeature("google.analytics") != null) {
                try {
                    // Failures in the tracker are ignored so they cannot stop the screen from
                    // resuming.
                    GoogleAnalyticsTracker.getInstance().trackPageView("moregames/intro");
                } catch (Exception e) {
                    
                }
            }
        }
    }
    
    /**
     * The cache counts as present only when index.html exists in the cache directory; a stored md5
     * file alone is not enough.
     */
    private boolean isCacheAvailable() {
        boolean result = false;
        File dir = getMoreGamesCacheDir();
        if (dir.exists()) {
            File file = new File(dir, "index.html");
            if (file.exists()) {
                result = true;
            }
        }
        return result;
    }
    
    private boolean loadWebViewWithUrl(String url) {
        this.webView.loadUrl(url);
        return true;
    }
    
    private boolean loadWebViewWithCache() {
        boolean result = false;
        if (isCacheAvailable()) {
            // The page is a zero-delay refresh to the cached index.html, passing the package name
            // as the source query parameter.
            String url = "index.html?source=" + getPackageName();
            String template = "<html><head><meta http-equiv=\"refresh\" content=\"0 ; URL=" + url + "\"></head>"
                    + "<body style=\"background-image: url('back.gif');\"></body></html>";
            this.webView.loadDataWithBaseURL("file://" + getMoreGamesCacheDir() + "/", template, "text/html", "UTF-8", null);
            result = true;
        }
        return result;
    }
    
    /**
     * Requests the game's orientation for this activity first, then either starts the game class
     * named in the resource (not in-game) or just finishes, returning to whatever opened this
     * screen (in-game).
     */
    private void onWebviewButton(View button) {
        
        String moregames_game_class;
        boolean cancel = false;
        
        // default
        if (!cancel) {
            moregames_game_class = this.getResources().getString(R.string.moregames_webview_game_activity_class);
            String orientation;
            String xperiaplay_mg_orientation = getString(R.string.xperiaplay_moregames_webview_activity_orientation);
            try {
                // The landscape device override wins here too, matching the choice made in
                // onCreate.
                if(is_SonyEricsson_XPeriaPlay() && "landscape".equals(xperiaplay_mg_orientation)) {
                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else {
                	orientation = getString(R.string.moregames_webview_game_orientation);
                    if ("portrait".equals(orientation)) {
                        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if ("landscape".equals(orientation)) {
                        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        Log.w(TAG, "Unknown orientation: " + orientation);
                        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }	
                }
            	
                if (!isIngame)
                {
                    Class<?> gameClass = Class.forName(moregames_game_class);
                    Intent gameIntent = new Intent(this, gameClass);
                    startActivity(gameIntent);
                }
                // Reached only when the class lookup succeeded; a ClassNotFoundException skips
                // finish, so the activity stays open and the error is logged.
                finish();
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Cannot find game activity class: " + moregames_game_class, e);
            }
            
        }
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mgListener != null) {
            // Dispose is called once and the field cleared, so the listener is released with the
            // activity.
            this.mgListener.dispose();
            this.mgListener = null;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only with no history, or no WebView, does the
        // normal back handling run.
        if (this.webView != null && keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private File getMoreGamesCacheDir() {
        // Lives under the app's cache directory; the updater thread and the main thread both
        // resolve it through this method.
        return new File(getCacheDir(), CACHE_SUBDIR);
    }

    /**
     * Returns "" when the directory is missing or the md5 file cannot be read. The text is
     * lowercased and trimmed exactly like the downloaded hash, so case or a trailing newline does
     * not cause a mismatch.
     */
    public String getCachedHash() {
        String result;
        File cachedir = getMoreGamesCacheDir();
        if (!cachedir.exists()) {
            result = "";
        } else {
            try {
                FileInputStream in = new FileInputStream(new File(cachedir, "md5"));
                byte[] data = readFromStream(in);
                in.close();
                result = new String(data).toLowerCase().trim();
            } catch (IOException e) {
                Log.e(TAG, "get cached hash", e);
                result = "";
            }
        }
        return result;
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks until read returns -1; closing the
     * stream is left to the caller.
     */
    private byte[] readFromStream(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        // read the stream chunk by chunk until it ends
        while ((len = in.read(buf)) > 0) {
            buffer.write(buf, 0, len);
        }
        byte[] data = buffer.toByteArray();
        buffer.close();
        return data;
    }

    /**
     * Returns the full response body, or null on any IOException; an HTTP error status also
     * surfaces as an IOException from getInputStream.
     */
    private byte[] download(String uri) {
        byte[] data;

        try {
            URL url = new URL(uri);
            HttpURLConnection server = (HttpURLConnection) url.openConnection();
            server.setRequestMethod("GET");
            server.setDoOutput(true);
            server.connect();

            InputStream in = server.getInputStream();
            data = readFromStream(in);
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "MoreGames WebActivity: download " + uri, e);
            data = null;
        }
        
        return data;
    }

    /**
     * Each digest byte is formatted as two lowercase hex digits, giving 32 characters for the
     * 16-byte MD5; e.g. the byte -1 becomes "ff". Returns "" if MD5 is unavailable.
     */
    private String computeMd5(byte[] data) {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte digest[] = md.digest();
            StringBuilder sb = new StringBuilder();

            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }

            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "compute MD5 Hash", e);
            result = "";
        }
        return result;
    }

    /**
     * Runs the refresh in order: fetch the expected hash, stop if it matches the stored one, fetch
     * and verify the archive, clear the cache directory, unpack, then store the hash.
     */
    private class MoreGamesCacheUpdater extends Thread {

        private final String url;

        public MoreGamesCacheUpdater(String url) {
            // Minimum priority keeps the download from competing with the UI thread.
            setPriority(Thread.MIN_PRIORITY);
            this.url = url;
        }

        @Override
        public void run() {
            Log.i(TAG, "start downloading " + url);

            // load md5 file
            String uri = url.toLowerCase().replace(".zip", ".md5");
            byte[] md5data = download(uri);
            if (md5data == null) {
                Log.e(TAG, "failed to load moregames md5 hash.");
                return;
            }
            String md5_expected = new String(md5data).toLowerCase().trim();

            // An unchanged hash skips downloading the archive entirely.
            if (md5_expected.equals(getCachedHash())) {
                Log.i(TAG, "moregames hash is up to date.");
                return;
            }

            // load caching zip
            byte[] zipdata = download(url);
            if (zipdata == null) {
                Log.e(TAG, "failed to load moregames cache.");
                return;
            }
            String md5_computed = computeMd5(zipdata).toLowerCase().trim();

            // On a mismatch nothing has been deleted yet, so any existing cache stays in use.
            if (!md5_expected.equals(md5_computed)) {
                Log.e(TAG, "md5 hash failed. Has " + md5_computed + ", expected: " + md5_expected);
                return;
            }

            // initialize cache dir
            File cachedir = getMoreGamesCacheDir();
            // Old files are removed only after the new archive has been downloaded and verified;
            // only top-level files are deleted before the directory itself.
            if (cachedir.exists()) {
                File[] files = cachedir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                cachedir.delete();
            }
            cachedir.mkdirs();
            
            // unzip
            try {
                ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipdata));
                ZipEntry entry;
                byte[] buffer = new byte[1024];
                // Directory entries are skipped and each file is written directly under the cache
                // directory by its entry name; a failure on one entry is logged and unpacking
                // continues with the next.
                while ((entry = in.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        try {
                            File file = new File(cachedir, entry.getName());
                            FileOutputStream out = new FileOutputStream(file);
                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }
                            out.close();
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "store moregames zip #" + entry.getName(), e);        
                        } catch (IOException e) {
                            Log.e(TAG, "store moregames zip #" + entry.getName(), e);        
                        }
                    }
                    in.closeEntry();
                }
            } catch (IOException e) {
                // Returning here leaves no md5 file, so getCachedHash returns "" next time and the
                // download is retried.
                Log.e(TAG, "store moregames zip", e);
                return;
            }
 
            // store md5 file
            try {
                // The hash is written last, after all entries are unpacked, so a stored hash means
                // the unpack step ran to the end.
                FileOutputStream fos = new FileOutputStream(new File(cachedir, "md5"));
                fos.write(md5data);
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, "store moregames md5", e);
                return;
            }
            
            Log.i(TAG, "stored moregames cache. hash=" + md5_computed + ", size=" + zipdata.length);
        }

    }

}
