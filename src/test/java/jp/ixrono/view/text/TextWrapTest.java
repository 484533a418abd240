/*
 * Tests the Japanese line breaking of Utils.divideStr, which returns an array of lines, and of
 * Hyphenation.japaneseHyphenation, which returns one text with newlines. It also checks
 * Utils.divideStrEn, WrapTextViewFilter and DrawTextView. Native graphics mode gives real text
 * measurement. Hyphenation's punctuation setting is static, so the test that changes it restores
 * it.
 */
package jp.ixrono.view.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputFilter;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.ixrono.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Text wrapping, drawing and line-break rules; a 16 px Japanese character is 16 px wide, so 160 px hold ten. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextWrapTest {
	private final TextView mView = new TextView(Robolectric.buildActivity(Activity.class).setup().get());

	private static void wraps(String text, String... lines) {
		assertArrayEquals(lines, Utils.divideStr(text, 16, 160));
	}

	private String hyphenate(String text) {
		mView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
		return Hyphenation.japaneseHyphenation(text, mView, 160).toString();
	}

	@Test
	public void smallKanaAndLongVowelNeverStartALine() {
		// Twelve characters at ten per line would start the second line with っ or ー, so こ or コ
		// moves down with it, giving 9 and 3, then 9 and 4.
		wraps("あいうえおかきくけこっさ", "あいうえおかきくけ", "こっさ");
		wraps("あいうえおかきくけコーヒー", "あいうえおかきくけ", "コーヒー");
		assertEquals("あいうえおかきくけ\nこっさ", hyphenate("あいうえおかきくけこっさ"));
	}

	@Test
	public void openingBracketNeverEndsALine() {
		wraps("あいうえおかきくけ「こ」", "あいうえおかきくけ", "「こ」");
		assertEquals("あいうえおかきくけ\n「こ」", hyphenate("あいうえおかきくけ「こ」"));
	}

	@Test
	public void punctuationHangsOrMovesWithItsCharacter() {
		// divideStr lets 。 hang as an eleventh character past 160 px, while japaneseHyphenation by
		// default carries こ down with it.
		wraps("あいうえおかきくけこ。さ", "あいうえおかきくけこ。", "さ");
		assertEquals("あいうえおかきくけ\nこ。さ", hyphenate("あいうえおかきくけこ。さ"));
		Hyphenation.setIsPunctuationToEnd(true);
		try {
			assertEquals("あいうえおかきくけこ。\nさ", hyphenate("あいうえおかきくけこ。さ"));
		} finally {
			Hyphenation.setIsPunctuationToEnd(false);
		}
	}

	@Test
	public void forcedBreaksWithoutEmptyLines() {
		wraps("あい^うえ", "あい", "うえ");
		wraps("あいうえおかきくけこ。^さ", "あいうえおかきくけこ。", "さ");
		assertArrayEquals(new String[] { "Hire gunmen", "and win.", "Go!" },
				Utils.divideStrEn("Hire gunmen and win.>Go!", 16, 100));
		assertEquals("あい\nうえ", hyphenate("あい\nうえ"));
	}

	@Test
	public void narrowLinesAndScaledFontsStillWrap() throws Exception {
		mView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
		// No character fits in 8 px; with newlines removed the result must equal the input, so no
		// character is lost or repeated.
		assertEquals("ーあ", Hyphenation.japaneseHyphenation("ーあ", mView, 8).toString().replace("\n", ""));
		// One character a line before a character that may not start or end a line; run on a
		// thread of its own, so a wrap that never ends fails in seconds.
		FutureTask<String> narrow = new FutureTask<>(() -> Hyphenation.japaneseHyphenation("あっ", mView, 16) + "|"
				+ Hyphenation.japaneseHyphenation("「あ", mView, 16) + "|" + String.join(",", Utils.divideStr("あっ", 16, 16)));
		Thread thread = new Thread(narrow);
		thread.setDaemon(true);
		thread.start();
		// Neither the っ rule nor the 「 rule can be kept on one-character lines, so the expected
		// output breaks between the two characters anyway.
		assertEquals("あ\nっ|「\nあ|あ,っ", narrow.get(10, TimeUnit.SECONDS));
		// Unhinted metrics give a 16.5 px size a 16.5 px character, as scaled fonts do.
		mView.getPaint().setLinearText(true);
		mView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.5f);
		// The limit here is ten characters, and all ten 16.5 px characters must still share the
		// first line.
		assertEquals("あいうえおかきくけこ\nさ", Hyphenation.japaneseHyphenationInCharacters("あいうえおかきくけこさ", mView, 10).toString());
	}

	@Test
	public void textViewFilterAndDrawTextView() {
		mView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
		mView.setFilters(new InputFilter[] { new WrapTextViewFilter(mView) });
		mView.setText("あいうえおかきくけこさ");
		assertEquals("あいうえおかきくけこさ", mView.getText().toString());
		// Before this layout the filter left the text whole; once the view is 176 px wide, setting
		// the text again is expected to break it after ten characters.
		mView.layout(0, 0, 176, 100);
		mView.setText("あいうえおかきくけこさ");
		assertEquals("あいうえおかきくけこ\nさ", mView.getText().toString());

		DrawTextView draw = new DrawTextView(mView.getContext());
		draw.setText("あいうえおかきくけこさしすせそたちつてとなにぬねの");
		draw.draw(new Canvas(Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888)));
		// Twenty-five characters at ten per line fill three lines on the 160 px canvas, and the
		// expected height is 16 + 3 × 21 = 79.
		assertEquals(16 + 3 * (16 + 5), draw.getTextHight());
	}
}
