/*
 * Shows a Facebook "like" plugin page inside a WebView. The constructor enables JavaScript, makes
 * the background transparent and applies the XML attributes through the setters. It then loads the
 * plugin URL once. The setters only store values, so updateLikeButton must be called again for
 * later changes to show.
 */
package com.hg.android.mg.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.hg.android.mg.R;

import java.net.URLEncoder;

public class FacebookLikeButton extends WebView {

	public static String LAYOUT_STANDARD = "standard";
	public static String LAYOUT_BUTTON_COUNT = "button_count";
	public static String LAYOUT_BOX_COUNT = "box_count";
	public static String COLOR_SCHEME_LIGHT = "light";
	public static String COLOR_SCHEME_DARK = "dark";
	public static String FONT_ARIAL = "arial";
	
	/**
	 * Default page to like when no "what" attribute is given.
	 */
	private String what_we_like = "http://www.facebook.com/examplestudio";
	
	private String layout = LAYOUT_BUTTON_COUNT;
	private String font = FONT_ARIAL;
	private String colorscheme = COLOR_SCHEME_LIGHT;
	private boolean show_faces = false;
	
	public FacebookLikeButton(final Context context,final AttributeSet attributes) {
		super(context,attributes);
		getSettings().setJavaScriptEnabled(true);
		// Color 0 is fully transparent, so the plugin page shows over the parent's background.
		setBackgroundColor(0);
		
		TypedArray a = context.obtainStyledAttributes(attributes,R.styleable.FacebookLikeButton);
		int count = a.getIndexCount();
        int attr_ID;
        
        // Walks the indices from last to first; only attributes actually set in XML are reported,
        // so the others keep their defaults.
        while (--count >= 0) {
            attr_ID = a.getIndex(count);
            if (attr_ID == R.styleable.FacebookLikeButton_what) {
            	setWhatWeLike(a.getString(attr_ID));
            } else if (attr_ID == R.styleable.FacebookLikeButton_layout) {
            	setLayout(a.getString(attr_ID));
            } else if (attr_ID == R.styleable.FacebookLikeButton_faces) {
            	setShowFaces(a.getBoolean(attr_ID, false));
            } else if (attr_ID == R.styleable.FacebookLikeButton_colorscheme) {
            	setColorScheme(a.getString(attr_ID));
            }
        }
        a.recycle();
        
        updateLikeButton();
	}
	
	public void setWhatWeLike(final String like) {
		what_we_like = like;
	}
	
	public void setLayout(final String layout) {
		this.layout = layout;
	}
	
	public void setShowFaces(final boolean faces) {
		show_faces = faces;
	}
	
	public void setColorScheme(final String scheme) {
		this.colorscheme = scheme;
	}
	
	public void updateLikeButton() {
		String like_url;
		int w = 450;
		int h = 21;
		// The plugin size depends on the layout, and unknown layouts keep 450x21. Standard is 225
		// wide and 80 high with faces or 35 without. button_count is 90x21 and box_count is 55x65.
		if(LAYOUT_STANDARD.equals(layout)) {
			h = show_faces ? 80 : 35;
			w = 225;
		}
			
		if(LAYOUT_BUTTON_COUNT.equals(layout)) { w = 90; h = 21; }
		if(LAYOUT_BOX_COUNT.equals(layout)) { w = 55; h = 65; }
		
		// Only the href is URL-encoded; layout, font and colorscheme are inserted as stored.
		like_url = "http://www.facebook.com/plugins/like.php?href="+URLEncoder.encode(what_we_like)+"&action=like&layout="+layout+"&show_faces="+show_faces+"&font="+font+"&colorscheme="+colorscheme+"&width="+w+"&height="+h;
		Log.i("HG.MoreGames", "facebook url: "+like_url);
		loadUrl(like_url);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
