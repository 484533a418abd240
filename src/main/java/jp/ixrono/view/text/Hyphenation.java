/*
 * Wraps a string to a pixel width by inserting newlines, following Japanese line-break rules from
 * three sorted character lists. Both convenience overloads work out a width, either from the
 * view's inner width or from a character count, and pass it to the three-argument method. That
 * method measures the text with the view's TextPaint. A static flag shared by every caller decides
 * where an overflowing punctuation mark goes.
 */
package jp.ixrono.view.text;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 日本語用のハイフネーションクラス<br>
 */
public class Hyphenation {
	private static final char NEWLINE_CHARA = '\n';
	/** 行頭に来てはいけない文字 */
	private static final char[] HYP_JPN_FRONT = {0x0029,0xFF09,0x005D,0xFF5D,0x3009,0x300B,0x300D,0x300F,0x3011,0x301F,0x2019,0x201D,0x226B,0x30FC,0x30A1,0x30A3,0x30A5,0x30A7,0x30A9,0x30C3,0x30E3,0x30E5,0x30E7,0x30EE,0x30F5,0x30F6,0x3041,0x3043,0x3045,0x3047,0x3049,0x3063,0x3083,0x3085,0x3087,0x2212,0x002D,0x301C,0x003F,0xFF1F,0x0021,0xFF01,0xFF65,0x30FB,0x2025,0x2026,0x003A,0x003B,0xFF1A,0xFF1B};
	/** 行頭に来てはいけない句読点 */
	private static final char[] HYP_JPN_FRONT_PUNCTUATION = {0x3002,0x002E,0x3001,0x002C};
	/** 行末に来てはいけない文字 */
	private static final char[] HYP_JPN_BACK = {0x0028,0xFF08,0x005B,0xFF5B,0x3008,0x300A,0x300C,0x300E,0x3010,0x301D,0x2018,0x201C,0x226A};
	/** 句読点を行末に含めるか */
	private static boolean isPunctuationToEnd = false;

	// Arrays.binarySearchで検索するため、禁則文字の配列を整列しておく
	static {
		Arrays.sort(HYP_JPN_FRONT);
		Arrays.sort(HYP_JPN_FRONT_PUNCTUATION);
		Arrays.sort(HYP_JPN_BACK);
	}

	/**
	 * 句読点を行末に含めるかを設定
	 * @param val true:行末に含める　false:前の文字と一緒に次の行へ送る
	 */
	public static void setIsPunctuationToEnd(boolean val) {
		// The flag is static, so the setting applies to every later call in the process, not to
		// one view.
		isPunctuationToEnd = val;
	}

	/**
	 * japaneseHyphenationの簡略化バージョン<br>
	 * @param str ハイフネーションを行う文字列
	 * @param view 本文を表示しようとするTextView
	 * @return ハイフネーションしたテキスト
	 */
	public static CharSequence japaneseHyphenation(String str, TextView view) {
		//Paddingを考慮して、viewの幅を算出する
		int width = view.getWidth()-view.getCompoundPaddingLeft()-view.getCompoundPaddingRight();
		return japaneseHyphenation(str, view, width);
	}

	/**
	 * 折り返し処理
	 * @param str ハイフネーションを行う文字列
	 * @param view 本文を表示しようとするTextView
	 * @param lineWidth 表示エリアの幅
	 * @return ハイフネーションしたテキスト
	 */
	public static CharSequence japaneseHyphenation(String str, TextView view, int lineWidth) {
		final TextPaint paint = view.getPaint();
		final SpannableStringBuilder result = new SpannableStringBuilder();
		String tmp;
		int pos = 0;
		boolean isHit;
		char c;

		// pos marks the start of the current output line, and each step measures pos..i inclusive
		// to find the first character that overflows.
		for (int i=0; i<str.length(); i++) {
			isHit = false;
			tmp = str.substring(pos, i+1);
			c = str.charAt(i);
			if (c == NEWLINE_CHARA) {
				result.append(str.substring(pos, i));
				result.append("\n");
				pos = i+1;
			} else if (Layout.getDesiredWidth(tmp, paint) > lineWidth) {
				// 禁則文字リストで改行位置を制御する
				// HYP_JPN_FRONTにある文字が行頭に来る場合は、その前の文字から次の行へ送る
				if (i - 1 > pos && Arrays.binarySearch(HYP_JPN_FRONT, c) >= 0) {
					// Moving i back one ends the line before the previous character. For example,
					// pos=0 with overflow at i=10 gives a line of 0..8, and the loop then measures
					// again from 9. The i - 1 > pos test keeps that line non-empty.
					isHit = true;
					i = i - 1;
				}

				//句読点を行末に含めない場合は、句読点も行頭に来ないようにする
				if (!isPunctuationToEnd && !isHit && i - 1 > pos && Arrays.binarySearch(HYP_JPN_FRONT_PUNCTUATION, c) >= 0) {
					isHit = true;
					i = i - 1;
				}

				// HYP_JPN_BACKにある文字が行末に来る場合は、その文字から次の行へ送る
				if (!isHit && i - 1 > pos) {
					// The character that would end the line is checked here; if it is on the
					// line-end list, it moves down with the overflowing character.
					char checkC = str.charAt(i-1);
					if (Arrays.binarySearch(HYP_JPN_BACK, checkC) >= 0) {
						isHit = true;
						i = i - 1;
					}
				}

				boolean isP = false;
				if ( isPunctuationToEnd && !isHit ) {
					// With the flag set, an overflowing punctuation mark stays on the current
					// line, so both the cut and pos move one past i.
					if (Arrays.binarySearch(HYP_JPN_FRONT_PUNCTUATION, c) >= 0) {
						isP = true;
					}
				}

				result.append(str.substring(pos, i+(isP?1:0)));
				result.append("\n");
				pos = i+(isP?1:0);
				if ((pos)<str.length()) {
					// 改行位置の直後が改行文字なら、重ねて改行しないよう読み飛ばす
					if (str.charAt(pos) == NEWLINE_CHARA) {
						// Skipping the newline here keeps the next pass from adding a second,
						// empty line.
						i++;
						pos = pos+1;
					}
				}
			}
		}
		// Adds the last partial line, which never overflowed; an empty input gives an empty
		// builder.
		if (str.substring(pos).length()>0) {
			result.append(str.substring(pos));// 残りの文字列を追加
		}
		return result;
	}

	/**
	 * textLineLengthで指定した文字数になるよう、japaneseHyphenationを利用してハイフネーションを行う
	 * @param str ハイフネーションを行う文字列
	 * @param view 本文を表示しようとするTextView
	 * @param textLineLength 一行あたりに表示する文字数
	 * @return ハイフネーションしたテキスト
	 */
	public static CharSequence japaneseHyphenationInCharacters(String str, TextView view, int textLineLength) {
		final TextPaint paint = view.getPaint();
		//1行に含ませる文字数から、ピクセル幅を算出
		int screenWidth = (int)Math.ceil(Layout.getDesiredWidth("あ", paint) * textLineLength);
		return japaneseHyphenation(str, view, screenWidth);
	}
}
