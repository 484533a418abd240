package jp.ixrono.view.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 指定した文字列をCanvasに書き込むクラス。<br>
 * 折り返しは簡易的な実装で、文字幅の合計で判断して行うため、英語では単語の途中で分断されたり、<br>
 * 日本語では行頭禁則・行末禁則が適用されない。<br>
 */
public class DrawTextView extends View {
	String mText = "";
	int mTextsize = 16;
	int mTextHight = 0;
	int mSpan = 5;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public DrawTextView(Context context) {
		super(context);
		setFocusable(false);
	}
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public DrawTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
	}
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public DrawTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(false);
	}
	
	/**
	 * テキストの大きさを指定する<br>
	 * @param size 利用するフォントの大きさ
	 */
	public void setTextSize(int size) {
		mTextsize = size;
	}
	
	/**
	 * テキストの行間隔を指定する<br>
	 * @param span 行間隔
	 */
	public void setSpan(int span) {
		mSpan = span;
	}
	
	/**
	 * 文字列を設定する<br>
	 * @param text テキストボックスに設定している文字列
	 */
	public void setText(String text) {
		mText = text;
		//明示的に再描画する
		invalidate();
	}
	
	/**
	 * テキストの縦幅を取得する
	 * @return テキストの高さ
	 */
	public int getTextHight() {
		// The value is updated only by onDraw, so it is stale until the next draw after setText.
		return mTextHight;
	}
	
	/**
	 * テキストの文字数を取得する
	 * @return テキストの文字数
	 */
	public int getLength() {
		return mText.length();
	}
	
	/**
	 * 文字列を取得する<br>
	 * @return テキストボックスに設定している文字列
	 */
	public String getText() {
		return mText;
	}
	
	/**
	 * 再描画処理本体
	 * @param canvas 書き込みを行うキャンバス
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mText.length() != 0) {
			Paint paint = new Paint();
			paint.setTextSize(mTextsize);
			// The text is always drawn opaque white, whatever the theme.
			paint.setColor(0xFFFFFFFF);
			//折り返しテキストのループ
			int w = canvas.getWidth();
			// Any nonzero start value lets the loop run at least once.
			int lbp = Integer.MAX_VALUE;
			String line;
			int idx = 0;
			//現在の高さを取得
			mTextHight = mTextsize;
			// Loops until breakText fits zero characters, which happens once idx reaches the end;
			// a width too narrow for a single character also yields zero, so drawing then stops
			// early.
			while (lbp != 0) {
				// The line is measured against the canvas width, so a view with padding still
				// draws from x 0.
				line = mText.substring(idx);
				lbp = paint.breakText(line,true, w, null);
				if (lbp != 0) {
					line = mText.substring(idx,idx+lbp);
					canvas.drawText(line, 0, mTextHight, paint);
					//高さを更新
					mTextHight += mTextsize+mSpan;
					//idxを更新（breakTextで処理した文字分だけ進める）
					idx = idx+lbp;
				}
			}
		}
	}
}
