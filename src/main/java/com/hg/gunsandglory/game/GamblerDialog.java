/*
 * Plays the gambler's card sequence inside the general message dialog: animateRevealingCards picks
 * a hand that matches the stored gamble result, loads it into five card views and slides them
 * down, startSecondAnimation reveals the cards and slides them back up, and revealResultText shows
 * the result text and any cash won. Each stage is started by the end of the previous stage's last
 * card animation, so the three always run in that order and share the mCardViews array filled by
 * the first. The outcome is read from GunsAndGloryThread.askedGambler, never computed here.
 */
package com.hg.gunsandglory.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.hg.gunsandglory.graphics.BitmapManager;
import com.hg.gunsandglory.widget.GamblerCardView;
import com.hg.gunsandglory.widget.GamblerResults;
import com.hg.gunsandglory.widget.HirePriceImage;

import java.util.ArrayList;

import jp.ixrono.gunsandglory.gp.R;

public class GamblerDialog extends InGameGeneralMessageDialog
{
	/**
	 * Card i animates for 350 + 15*i ms, so card 0 takes 350 ms and card 4 takes 410 ms, the
	 * longest of the five.
	 */
	private static final int ANIM_DURATION_BASE = 350;
	private static final int ANIM_DURATION_VAR = 15;

	/**
	 * Card i drops by mScalingFactor*(60 + 8*i): card 0 drops 60 scaled units, card 4 drops 92, so
	 * the cards land staggered.
	 */
	static final int ANIM_LOWER_Y = 60;
	static final int ANIM_LOWER_Y_VAR = 8;
	/**
	 * Cards not marked important end at mScalingFactor*(16 + i) below their origin, while
	 * important cards return to 0 and stand out above them.
	 */
	static final int ANIM_Y_GOAL_UNIMPORTANT = 16;
	static final int ANIM_Y_GOAL_UNIMPORTANT_VAR = 1;
	
	/**
	 * Null until animateRevealingCards fills it; startSecondAnimation reads it, so it must not run
	 * first.
	 */
	GamblerCardView[] mCardViews = null;
	
	public GamblerDialog(Context context, int theme, int dialogID,
			String onOk, String onCancel)
	{
		super(context, theme, dialogID, onOk, onCancel);
	}
	
	@Override
	protected void onOk(View v)
	{
		// While this instance is the registered gambler dialog, mOnOk is invoked with the owner
		// activity as target, the clicked view and this dialog's ID, and any failure is only
		// logged; otherwise the superclass handling applies.
		if( GunsAndGloryThread.gamblerDialog == this )
		{
			try
			{
				mOnOk.invoke(getOwnerActivity(), v, mDialogID);
			}
			catch( Exception e )
			{
				Log.e( "GnG", "Cannot invoke onOK()", e );
			}
		}
		else
		{
			super.onOk(v);
		}
	}
	
	public void animateRevealingCards()
	{
		Sound.playSound(R.raw.sound_cards_collect);
		// Uses the three-argument setUpDialog, which sets headline, text and portrait but plays no
		// portrait voice; the collect sound above is the only audio here.
		setUpDialog( R.string.T_SPECIAL_UNIT_USE_03, R.drawable.portrait_gambler, R.string.T_SPECIAL_UNIT_NAME_01 );
		
		// Price and cancel stay hidden during dealing; revealResultText shows the price views
		// again only when cash was won.
		findViewById( R.id.ask_for_hire_dialog_hire_price_text ).setVisibility(View.INVISIBLE);
		findViewById( R.id.ask_for_hire_dialog_hire_price_text_value ).setVisibility(View.INVISIBLE);
		findViewById( R.id.dialog_cancel ).setVisibility(View.INVISIBLE);
		
		// Without an asked gambler the result defaults to RESULT_10, which the chain below maps to
		// the LOST hands.
		int result = R.string.T_SPECIAL_UNIT_RESULT_10;
		if( GunsAndGloryThread.askedGambler != null )
			result = GunsAndGloryThread.askedGambler.resultText;
		int[][] cardList = null;
		if( result == R.string.T_SPECIAL_UNIT_RESULT_00 )
		{
			cardList	= GamblerResults.LOST;
		}
		else if( result == R.string.T_SPECIAL_UNIT_RESULT_01 )
		{
			cardList	= GamblerResults.ONE_PAIR;
		}
		else if( result == R.string.T_SPECIAL_UNIT_RESULT_02 )
		{
			cardList	= GamblerResults.TWO_PAIR;
		}
		else if( result == R.string.T_SPECIAL_UNIT_RESULT_03 )
		{
			cardList	= GamblerResults.THREE_OF_A_KIND;
		}
		else if( result == R.string.T_SPECIAL_UNIT_RESULT_04 )
		{
			cardList	= GamblerResults.FULL_HOUSE;
		}
		else if( result == R.string.T_SPECIAL_UNIT_RESULT_05 )
		{
			cardList	= GamblerResults.FOUR_OF_A_KIND;
		}
		else if( result == R.string.T_SPECIAL_UNIT_RESULT_06 )
		{
			cardList	= GamblerResults.FLUSH;
		}
		else if( result == R.string.T_SPECIAL_UNIT_RESULT_07 )
		{
			cardList	= GamblerResults.ROYAL_FLUSH;
		}
		else if( result == R.string.T_SPECIAL_UNIT_RESULT_08 )
		{
			cardList	= GamblerResults.STRAIGHT;
		}
		else if( result == R.string.T_SPECIAL_UNIT_RESULT_09 )
		{
			cardList	= GamblerResults.HIGH_CARD;
		}
		else if( result == R.string.T_SPECIAL_UNIT_RESULT_10 )
		{
			cardList	= GamblerResults.LOST;
		}
		
		// Picks one hand from the matched table uniformly at random, so the same result can show
		// different cards.
		int[] hand = cardList[GunsAndGloryThread.random.nextInt(cardList.length)];
		
		// Shuffles the four values without repeats by drawing each from a shrinking list, so each
		// of the four indices used below maps to a distinct value for this deal.
		int[] colorList = new int[] {0, 256, 512, 768};
		ArrayList<Integer> translatedColors = new ArrayList<Integer>(colorList.length);
		for( int i=0; i<colorList.length; ++i )
			translatedColors.add(colorList[i]);
		for( int i=0; i<colorList.length; ++i )
		{
			int index = GunsAndGloryThread.random.nextInt(translatedColors.size());
			colorList[i] = translatedColors.get(index);
			translatedColors.remove(index);
		}
		
		int[] cardViewIds = new int[] {R.id.dialog_card0, R.id.dialog_card1, R.id.dialog_card2, R.id.dialog_card3, R.id.dialog_card4};
		mCardViews = new GamblerCardView[cardViewIds.length];
		for( int i=0; i<cardViewIds.length; ++i )
		{
			GamblerCardView cardView = (GamblerCardView)findViewById(cardViewIds[i]);
			if( cardView != null )
			{
				mCardViews[i] = cardView;
				
				// Bits 8 to 11 of the hand entry index the shuffled colorList, the low 8 bits go
				// to setCard unchanged, and bit 12 marks the card important; for example 0x1203
				// gives colorList[2], value 3, important.
				cardView.setCard(colorList[(hand[i] & 0x00000f00) >> 8], (hand[i] & 0x000000ff));
				cardView.setImportant((hand[i] & 0x00001000) != 0);
			}
		}
		
		final Animation.AnimationListener animListener = new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{	
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{	
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				startSecondAnimation();
			}
			
		};
		
		TranslateAnimation[] anims = new TranslateAnimation[cardViewIds.length];
		for( int i=0; i<anims.length; ++i )
		{
			// Moves only on Y from 0 down to the scaled drop; for card 2 with scaling 1.5 that is
			// 1.5*(60+16) = 114 px over 380 ms.
			anims[i] = new TranslateAnimation(0.0f, 0.0f, 0.0f, GunsAndGloryThread.mScalingFactor*(ANIM_LOWER_Y+i*ANIM_LOWER_Y_VAR));
			anims[i].setDuration(ANIM_DURATION_BASE+i*ANIM_DURATION_VAR);
			// Keeps each card at its lowered position after the animation ends instead of snapping
			// back.
			anims[i].setFillAfter(true);
			mCardViews[i].setAnimation(anims[i]);
			// Only the last card gets the listener; it has the longest duration, so its end means
			// all five have finished.
			if( i == anims.length-1 )
				anims[i].setAnimationListener(animListener);
			anims[i].start();
		}
	}
	
	void startSecondAnimation()
	{
		Sound.playSound(R.raw.sound_cards_deal);
		
		final Animation.AnimationListener animListener = new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{	
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{	
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				revealResultText();
			}
			
		};
		
		TranslateAnimation[] anims = new TranslateAnimation[mCardViews.length];
		for( int i=0; i<anims.length; ++i )
		{
			// Cards are revealed before the upward slide starts, so they rise showing their faces.
			mCardViews[i].reveal();
			
			float goalY = 0.0f;
			if( !mCardViews[i].getImportant() )
				goalY = GunsAndGloryThread.mScalingFactor*(ANIM_Y_GOAL_UNIMPORTANT+i*ANIM_Y_GOAL_UNIMPORTANT_VAR);
			
			// Starts from the same scaled drop used in the first stage, so each card continues
			// from where it stopped.
			anims[i] = new TranslateAnimation(0.0f, 0.0f, GunsAndGloryThread.mScalingFactor*(ANIM_LOWER_Y+i*ANIM_LOWER_Y_VAR), goalY);
			anims[i].setDuration(ANIM_DURATION_BASE+i*ANIM_DURATION_VAR);
			anims[i].setFillAfter(true);
			mCardViews[i].setAnimation(anims[i]);
			// As in the first stage, the longest-running last card triggers the next step, here
			// revealResultText.
			if( i == anims.length-1 )
				anims[i].setAnimationListener(animListener);
			anims[i].start();
		}
	}
	
	void revealResultText()
	{
		// Same fallback as animateRevealingCards, so with no gambler the LOST text matches the
		// LOST hand shown.
		int result = R.string.T_SPECIAL_UNIT_RESULT_10;
		if( GunsAndGloryThread.askedGambler != null )
			result = GunsAndGloryThread.askedGambler.resultText;
		setUpDialog( result, R.drawable.portrait_gambler, R.string.T_SPECIAL_UNIT_NAME_01 );
		
		if( GunsAndGloryThread.askedGambler != null && GunsAndGloryThread.askedGambler.wonCash > 0 )
		{
			TextView tv = (TextView)findViewById( R.id.ask_for_hire_dialog_hire_price_text );
			tv.setVisibility( View.VISIBLE );
			tv.setText( R.string.T_SPECIAL_UNIT_PRIZE );
			
			HirePriceImage price = (HirePriceImage)findViewById( R.id.ask_for_hire_dialog_hire_price_text_value );
			price.setVisibility( View.VISIBLE );
			Bitmap imgNumbers = BitmapManager.sharedInstance().getBitmap( R.drawable.hud_font_numbers );
			Bitmap imgDollar = BitmapManager.sharedInstance().getBitmap( R.drawable.hud_font_dollar );
			// Sizes the price image for three number glyphs plus the dollar sign; with a 200 px
			// number strip and a 20 px dollar, 200/10*3 + 20 = 80 px.
			price.setBitmapSize( imgNumbers.getWidth()/10*3+imgDollar.getWidth(), imgNumbers.getHeight() );
			price.setNumber( "$ " + GunsAndGloryThread.askedGambler.wonCash );
			price.setframe( 0 );
		}
	}

}
