/*
 * Input filter that breaks each inserted fragment into lines that fit the TextView. It passes the
 * font size and usable width to Utils.divideStr and joins the returned pieces with newlines.
 */
package jp.ixrono.view.text;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.TextView;

import jp.ixrono.utils.Utils;

//TextViewの幅に合わせて、入力された文字列に改行を挿入するフィルタ

public class WrapTextViewFilter implements InputFilter {
	private TextView mView;
	
	public WrapTextViewFilter(TextView view) {
		mView = view;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
			
		//空の場合は帰す
		if ( source.length() == 0 ) {
			return source;
		}
		
		
		//幅の算出
		int w = mView.getWidth();
		
		//サイズ取得前に呼ばれた場合
		if ( w == 0 ) {
			// Before layout the view width is 0, so the text passes through unwrapped.
			return source;
		}
		
		int wpl = mView.getCompoundPaddingLeft();
		int wpr = mView.getCompoundPaddingRight();
		
		// For example, width 480 with paddings of 16 and 16 and text size 32 gives 448, then 416
		// after one character's width is reserved.
		int width = w - wpl - wpr;
		
		//フォントの取得
		float size = mView.getTextSize();
		
		//右端に1文字分の余白を取る
		width -= (int) size;
		
		
		SpannableStringBuilder result = new SpannableStringBuilder();
		
		String[] buffer = Utils.divideStr(source.toString(), (int)size, width, "\n");
		for ( int i=0; i < buffer.length; i++ ) {
			result.append(buffer[i]);
			//最後には"\n"は不要
			if ( i < buffer.length - 1 ) {
				result.append("\n");
			}
		}
		
		return result;
	}

}
