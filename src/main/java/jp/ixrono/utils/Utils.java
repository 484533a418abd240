/*
 * Static helpers for an Android game: random numbers, big-endian int and byte conversion, asset
 * loading, text wrapping measured in pixels, digit-width conversion, and queries on the device,
 * display, memory and network. The asset, display, device and network helpers read the static
 * mActivity, so init or the constructor must run first; isConnectNetwork returns false when it is
 * null. The wrapping methods build each line by measuring the substring from pos through i with a
 * Paint at the given text size. When that substring is wider than the limit, they cut a line, then
 * adjust the cut for forced break markers, Japanese line-break rules or English word boundaries.
 */
package jp.ixrono.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class Utils {
	private static final String TAG = "Utils";
	private static Random rand = new Random();
	/**
	 * The >>> 1 clears the sign bit, so the remainder lies in 0..n-1; n of 0 throws
	 * ArithmeticException. Example: nextInt -7 becomes 2147483644, and % 10 gives 4.
	 */
	public static int rand(int n) {
		return (rand.nextInt() >>> 1) % (n);
	}
	
	/**
	 * Writes the most significant byte first, so 0x01020304 becomes {1,2,3,4}; bytesToInteger
	 * reverses this.
	 */
	public static final byte[] integerToBytes(int src) {
		byte[] buff = new byte[4];
		buff[0] = (byte)((src >> 24)  & 0xff);
		buff[1] = (byte)((src >> 16) & 0xff);
		buff[2] = (byte)((src >> 8) & 0xff);
		buff[3] = (byte)(src & 0xff);
		return buff;
	}
	
	public static final int bytesToInteger (byte[] src) {
		// Masking each byte with 0xff stops sign extension, so {0xFF,0,0,1} gives 0xFF000001. The
		// array needs at least four bytes.
		int r = (src[0] & 0xff) << 24 |
				 (src[1] & 0xff) << 16 |
				 (src[2] & 0xff) << 8 |
				 (src[3] & 0xff);
		return r; 
	}
	
	/**
	 * Reads the whole asset in 10 KB chunks until read returns 0 or -1. Both streams are closed in
	 * finally, even when reading throws.
	 */
	public static byte[] readResource(String name) throws Exception, IOException {
		InputStream in = null;
		ByteArrayOutputStream baos = null;
		byte[] data = null;
		try {
			in =  getResourceAsStream("/" + name);
			baos = new ByteArrayOutputStream();
			byte[] tmp = new byte[10240]; 
			while (true) {
				int size = in.read(tmp);
				if (size <= 0) break;
				baos.write(tmp, 0, size);
			}
			data = baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}
			if (in != null) {
				in.close();
			}
		}
		return data;
	}
	
	/**
	 * Used by every helper that needs a Context; init and the constructor both just overwrite it,
	 * so the last caller wins.
	 */
	public static Activity mActivity;
	public Utils(Activity activity) {
		mActivity = activity;
	}
	
	public static void init(Activity activity){
		mActivity = activity;
	}
	
	
	public static InputStream getResourceAsStream(String name) {
		String realPath;
		// Asset paths are relative, so one leading slash is stripped; any failure to open is
		// caught and null is returned.
		if (name.charAt(0) == '/') {
			realPath = name.substring(1, name.length());
		} else {
			realPath = name;
		}
		InputStream res = null;
		try {
			res = mActivity.getAssets().open(realPath);
		} catch (Exception e) {
		}
		return res;
	}

	
	public static Bitmap createImage(String name) {
		return createImage(name, 1.0f);
	}
	
	/**
	 * Decodes the asset, then copies it through a scale matrix, so ratio 0.5 on a 200x100 image
	 * gives 100x50; filter false scales without smoothing.
	 */
	public static Bitmap createImage(String name, float ratio) {
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		InputStream in = getResourceAsStream(name);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (Exception e) {
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}
	
	/**
	 * Greedy wrap: when the substring from pos through i is wider than screenWidth-1, the text
	 * before i becomes a line and i starts the next one. The remainder is always added, so an
	 * empty str yields one empty string.
	 */
	public static String[] getScreenStrings(String str, int font,  int screenWidth) { 
		  Vector<String> strVec = new Vector<String>();
		  int pos = 0;
		  String tmp;
		  Paint paint = new Paint();
		  paint.setTextSize(font); 
		  for(int i = 0; i < str.length(); i++) {
		      tmp = str.substring(pos,i + 1);
		      int str_width = (int)paint.measureText(tmp);
		      if(str_width > (screenWidth-1)) {
		          strVec.addElement(str.substring(pos,i));
		          pos = i;
		      }
		  }
		  strVec.addElement(str.substring(pos));
		  String[] strs = new String[strVec.size()];
		  int i = 0;
		  for(Enumeration<String> e = strVec.elements() ; e.hasMoreElements();)  {
		    strs[i] = e.nextElement();
		    i++;
		  }
		  return strs;
	} 
	
	 public static String[] parseStr(String str, char sep) { 
		 // Carriage returns and one trailing separator are removed first, so "a,b," gives {a, b};
		 // inner empty fields, as in "a,,b", are kept. An empty string at this point throws at
		 // charAt.
		 str = replaceStr(str, '\r', "");
		 if (str.charAt(str.length() - 1) == sep) {
			 str = str.substring(0, str.length() - 1);
		 }
		  Vector strVec = new Vector();
		  int pos = 0;
		  for (int i = 0; i < str.length(); i++) { 
		      char c = str.charAt(i); 
		      if (c == sep) { 
		          strVec.addElement(str.substring(pos, i)); 
		          pos = i + 1; 
		      } 
		  } 
		  strVec.addElement(str.substring(pos)); 
		  String[] texts = new String[strVec.size()]; 
		  strVec.copyInto(texts); 
		  return texts; 
	} 
	  
	  
	/**
	 * Returns str unchanged when orig is absent; otherwise it rebuilds the string char by char,
	 * and an empty sub deletes every orig.
	 */
	public static String replaceStr(String str, char orig, String sub) { 
		  String ret = str; 
		  if (str.indexOf(orig) >= 0) { 
		      StringBuffer rep = new StringBuffer(); 
		      for(int i = 0 ; i < str.length() ; ++i) { 
		          if(str.charAt(i) != orig) { 
		              rep.append(str.charAt(i)); 
		          } 
		          else { 
		              rep.append(sub); 
		          } 
		          ret = rep.toString(); 
		      } 
		  } 
		  return ret; 
	} 
	
	/**
	 * Default forced-break marker for divideStr; it ends a line and is not copied into any line.
	 */
	protected static final String LINE_STR = "^";
	/**
	 * Characters that must not start a line, such as small kana, the prolonged sound mark, dashes,
	 * dots and colons.
	 */
	protected static final String[] KIN_STR_BACK = 
		{ "ー","ァ","ィ","ゥ","ェ","ォ", "ッ", "ャ", "ュ", "ョ", "ヮ", "ヵ", "ヶ", 
		  "ぁ","ぃ","ぅ","ぇ","ぉ", "っ", "ゃ", "ゅ", "ょ", "\uff0d", "-",
		  "\uff5e","･", "・", "‥", "…", ":", ";", "：", "；", "\uff9e", "\uff9f"};
	/**
	 * Opening brackets and quotes that must not end a line, so they move down with the text they
	 * open.
	 */
	protected static final String[] KIN_STR_FRONT =
		{ "(", "（", "[", "{", "｛", "〈", "《", "「",  "『", "【", "〝", "‘","“", "≪"};
	/**
	 * Closing punctuation that may hang past the width so that it stays on the line it closes.
	 */
	private static final String[] PUNCTUATION_STR = 
		{ "。", ".", "、", ",", "?", "？", "!", "！", ")", "）", "]", "}",
		  "｝", "〉", "》", "」", "』", "】", "〟", "’", "”","≫" };
	
	private static final char EN_LINE_STR = '>';
	private static final char[] EN_PUNCTUATION_STR = 
		{ '.', ',', '!', '?' }; 
	/**
	 * Characters dropped from the start of each English line.
	 */
	private static final char[] EN_SKIP_FRONT_STR = 
		{ ' ', '>' };
	
	public static String[] divideStr(String str, int font, int screenWidth) { 
		return divideStr(str, font, screenWidth, KIN_STR_BACK, KIN_STR_FRONT, PUNCTUATION_STR, LINE_STR, 0, 0);
	}
	public static String[] divideStr(String str, int font, int screenWidth, String rstr) { 
		return divideStr(str, font, screenWidth, KIN_STR_BACK, KIN_STR_FRONT, PUNCTUATION_STR, rstr, 0, 0);
	} 
	
	public static String[] divideStr(String str, int font, int screenWidth, int indentline, int indent) { 
		return divideStr(str, font, screenWidth, KIN_STR_BACK, KIN_STR_FRONT, PUNCTUATION_STR, LINE_STR, indentline, indent);
	} 
	  
	/**
	 * On overflow at i, three adjustments run in order: a kinsokuB character at i pulls one
	 * earlier character down with it, a kinsokuF character just before i is moved down as well,
	 * and punctuation at i is kept on the current line. Each step back needs more than one
	 * character before i, so the line being cut is never emptied.
	 */
	public static String[] divideStr(String str, int font, int screenWidth, String[] kinsokuB, String[] kinsokuF, String[] punctuation, String rstr, int indentline, int indent) { 
		  Vector strVec = new Vector();
		  int pos = 0;
		  Paint paint = new Paint();
		  paint.setTextSize(font); 
		  for(int i = 0; i < str.length(); i++) {
		      String tmp = str.substring(pos,i + 1);
		      String c = "";
		      c += str.charAt(i);
		      int _screenWidth;
		      // Counts the lines already emitted: with indentline 2 and indent 20, the first two
		      // lines wrap at screenWidth-20 px.
		      if (indentline > strVec.size()) {
		    	  _screenWidth = screenWidth - indent;
		      } else {
		    	  _screenWidth = screenWidth;
		      }
		      // Equals i only when rstr starts exactly here, so a marker later in the text does
		      // not break this line.
		      int idx = str.indexOf(rstr, i);
		      int str_width = (int)paint.measureText(tmp);
		      if (idx == i) {
				  strVec.addElement(str.substring(pos,i));
				  pos = i + 1;
		      } else if (str_width > _screenWidth) {
		    	  for (int j = 0 ; j < kinsokuB.length ; j++) {
		    		  if (c.indexOf(kinsokuB[j]) != -1 && i - 1 > pos) {
		    			  // Stepping back one carries the previous character to the next line with
		    			  // the forbidden line-start character.
		    			  --i;
		    			  break;
		    	 	  }
		    	  }
		    	  if(i - 1 > pos) {
			    	  String checkC = "";
			    	  checkC+= str.charAt(i-1);
			    	  for (int j = 0 ; j < kinsokuF.length ; j++) {
			    		  if (checkC.indexOf(kinsokuF[j]) != -1) {
			    			  --i;
			    			  break;
			    	 	  }
			    	  }
		    	  }
		    	  // Punctuation at i is cut after rather than before, so with room for 10
		    	  // characters an 11th character of "。" stays on the line.
		    	  boolean isP = false;
		    	  for (int j = 0 ; j < punctuation.length ; j++) {
		    		  if (c.indexOf(punctuation[j]) != -1) {
		    			  isP = true;
		    			  break;
		    	 	  }
		    	  }
		    	  strVec.addElement(str.substring(pos,i + (isP?1:0)));
			      pos = i + (isP?1:0);
			      // If the next line would begin with the marker, it is skipped too, so the
			      // overflow break and the marker do not yield an empty line.
			      if(pos < str.length()) {
			    	  String dobuleStr = ""; 
			    	  dobuleStr += str.charAt(pos);
			    	  if(dobuleStr.indexOf(rstr) !=  -1) {
			    		  ++i;
			    		  ++pos;
			    	  }
			      }
		      }
		  }
		  // Unlike getScreenStrings, an empty remainder is not added, so text ending in the marker
		  // gives no trailing empty line.
		  if(str.substring(pos).length() > 0) {
			  strVec.addElement(str.substring(pos));
		  }
		  String[] texts = new String[strVec.size()]; 
		  strVec.copyInto(texts); 
		  return texts; 
	} 
	
		public static String[] divideStrEn(String str, int font, int screenWidth) { 
			return divideStrEn(str, font, screenWidth, EN_PUNCTUATION_STR, EN_SKIP_FRONT_STR, EN_LINE_STR);
		}  
		  
		/**
		 * The loop stops one character before the end, so the last character reaches the output
		 * only through the final remainder.
		 */
		public static String[] divideStrEn(String str, int font, int screenWidth, char[] punctuation, char[] skipF, char rstr) { 
			  Vector strVec = new Vector();
			  int pos = 0;
			  Paint paint = new Paint();
			  paint.setTextSize(font); 
			  for(int i = 0; i < str.length()-1 ; i++) {
			      String tmp = str.substring(pos,i + 1);
			      char checkC = tmp.charAt(0);
			      // A space or '>' at the start of the current line is skipped by advancing both
			      // pos and i.
			      for (int j = 0 ; j < skipF.length ; j++) {
		    		  if (checkC == skipF[j]) {
		    			  ++pos;
		    			  ++i;
		    	 	  }
		    	  }
			      char c = str.charAt(i);
			      if (c == rstr) {
					  strVec.addElement(str.substring(pos,i));
					  pos = i + 1;
			      } else if ((paint.measureText(tmp) > screenWidth)) {
			    	  // The text before the overflowing character; punctuation at c is pulled onto
			    	  // the line by advancing i.
			    	  String val = str.substring(pos, i);
			    	  boolean isKin = false;
			    	  if (i < str.length()) {
			    		  for (int j = 0 ; j < punctuation.length ; j++) {
				    		  if (c == punctuation[j]) {
				    			  ++i;
				    			  isKin = true;
				    			  break;
				    	 	  }
				    	  }
			    	  }
			    	  if( val.lastIndexOf(' ') < val.length() && !isKin) { // 記号で終わっていない
			    		  int oldi = i;
					      // This moves the cut back to the last space in val: pos 0 with "hello
					      // wor" gives i 5, line "hello", and the space is skipped. With no space,
					      // or a space at pos, the cut stays at the overflow point.
					      i -= val.length() - val.lastIndexOf(' ');	  
					      if (i > pos) {
			    			  strVec.addElement(str.substring(pos,i));
			    			  pos = i + 1;
			    		  } else { // スペースの位置が全体のpos位置と同じ、２単語目以降ヒットしない
			    			  i = oldi;
			    			  strVec.addElement(str.substring(pos,i));
			    			  pos = i;
			    		  }
			    	  } else {
			    		  strVec.addElement(str.substring(pos,i));
					      pos = i;
			    	  }
			      }
			  }
			  strVec.addElement(str.substring(pos));
			  String[] texts = new String[strVec.size()]; 
			  strVec.copyInto(texts); 
			  return texts; 
		} 


	// 半角数字を全角数字に変換
	public static String hankakuNumberToZenkakuNumber(String s){
	    // 変換前文字列のコピーを作って変換に使う
	    StringBuffer sb = new StringBuffer(s);
	    int i;

	    // 全角(0xff10-0xff19)に変換
	    for(i=0; i<s.length(); i++){
	        char c = s.charAt(i);
	        if( c>= '0' && c <= '9'){
	            // Fullwidth digits run in the same order as ASCII, so '7' maps to U+FF17; other
	            // characters pass through unchanged.
	            sb.setCharAt(i, (char)(c-'0'+0xff10));
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * 全角数字を半角数字に変換します。
	 * @param s 全角数字側文字列
	 * @return 半角数字側文字列
	 */
	public static String zenkakuNumToHankaku(String s){
	    StringBuffer sb = new StringBuffer(s);
	    for(int i=0; i < sb.length(); i++){
	    	char c = sb.charAt(i); 
	    	if( c>= '\uff10' && c <= '\uff19'){
	    		// The reverse mapping of the one above: U+FF13 becomes '3', and other characters
	    		// are left as they are.
	    		sb.setCharAt(i, (char)(c - 0xff10 + '0'));
	    	}
	    }
	    return sb.toString();
	}
	
	/**
	 * Opens url with whatever app handles ACTION_VIEW; any failure, such as no handler, is
	 * rethrown to the caller.
	 */
	public static void LaunchWebBrowser(String url) throws Exception {
		try {
			Uri uri = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			mActivity.startActivity(i);
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static void LaunchMoreGames() throws Exception {
	}
	
	public static int getDisplayWidth() {
		WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE); 
		Display disp = wm.getDefaultDisplay();
		return disp.getWidth();
	}
	
	// total中のevent確率
	// 0～totalの間からランダムで選ぶ
	// event未満ならtrueを返却、それ以外はfalse
	public static boolean probability(int total, int event) {
		Random random = new Random();
		int i = random.nextInt(total);
		return i < event;			
	}
		
	public static float DPtoPX(float dp) {
		float d = mActivity.getResources().getDisplayMetrics().density;
		// Density is 1.0 at 160 dpi, so 10 dp at density 2.0 gives 20 px.
		return dp * d;
	}
	
	public static float getScaledDensity() {
		// Unlike density, this also includes the user's font-size setting.
		float d = mActivity.getResources().getDisplayMetrics().scaledDensity;
		return d;
	}

	public static boolean isLowMemory() {
		ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Activity.ACTIVITY_SERVICE);  
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();  
		activityManager.getMemoryInfo(memoryInfo);  
		  
		long goodbye = (long) 5 * 1024 * 1024;  
		boolean isLow = memoryInfo.lowMemory;  
		// Memory also counts as low when it is within 5 MB above the system threshold: with a 64
		// MB threshold and 68 MB free, the result is true.
		if (memoryInfo.availMem < (memoryInfo.threshold + goodbye)) {
			isLow = true;  
		}
		return isLow;
	}
	
	public static void goToMarket(Context context, String name) {
	    // Opens the store page for a package name; a failure is printed, not thrown.
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+name));
	    try {
	        context.startActivity(intent);
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	}
	
	public static boolean isConnectNetwork() {
		if (mActivity == null) return false;
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) return false;
		// Only a connected Wi-Fi or mobile network counts; any other active network type returns
		// false.
		if (info.getType() == ConnectivityManager.TYPE_WIFI ||
				info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getAdMobDeviceID() {
		String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID); 
		// Upper-case MD5 hex of ANDROID_ID, 32 characters, logged at verbose level.
		String deviceId = md5(android_id).toUpperCase();
		Log.v(TAG, "DeviceId for AdMob:" + deviceId);
		return deviceId;
	}
	
	public static String getDeviceID() {
		String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID); 
		// The raw ANDROID_ID, upper-cased without hashing.
		String deviceId = android_id.toUpperCase();
		Log.v(TAG, "Android-DeviceId:" + deviceId);
		return deviceId;
	}
	
	public static final String md5(final String s) {
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	 
	        // getBytes uses the platform default charset, so the hash depends on it for non-ASCII
	        // input.
	        digest.update(s.getBytes());
	 
	        byte[] messageDigest = digest.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	            // Masking gives 0..255, and left padding turns 0x0A into "0a", so the result is 32
	            // lower-case hex characters; an empty string is returned if MD5 is unavailable.
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2) h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	 
	    } catch (NoSuchAlgorithmException e) {
	        Log.e(TAG,e.getMessage());
	    }
	    return "";
	}

 }
