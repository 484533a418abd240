/*
 * Fills in the general message dialog's text, headline and portrait views by resource ID, through
 * three setUpDialog overloads that set different subsets of them. Every view lookup is
 * null-checked, so a layout missing a view simply skips it. Only the two-argument overload also
 * plays a voice clip chosen by the portrait.
 */
package com.hg.gunsandglory.game;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ixrono.gunsandglory.gp.R;

public class InGameGeneralMessageDialog extends CustomDialog
{
	public InGameGeneralMessageDialog(Context context, int theme, int dialogID,
			String onOk, String onCancel)
	{
		super(context, theme, dialogID, onOk, onCancel);
	}
	
	/**
	 * Sets message text and portrait, then plays the portrait's voice clip; the headline is left
	 * unchanged.
	 */
	public void setUpDialog( int resId, int portraitResId )
	{
		TextView text = (TextView)findViewById(R.id.dialog_general_message_text);
		if( text != null )
		{
			text.setText(resId);
		}
		
		ImageView image = (ImageView)findViewById(R.id.dialog_portrait);
		if( image != null )
		{
			image.setBackgroundResource(portraitResId);
		}
		
		// Portraits without a case play nothing. The doc, gambler, pyromaniac and salesman
		// portraits each pick one of two clips with equal chance from Math.random().
		switch( portraitResId )
		{
			case R.drawable.portrait_pedro:
				Sound.playSound(R.raw.sound_pedro);
				break;
				
			case R.drawable.portrait_deserter:
				Sound.playSound(R.raw.sound_deserter_yes_sir);
				break;
				
			case R.drawable.portrait_settlers:
				Sound.playSound(R.raw.sound_siedler);
				break;
				
			case R.drawable.portrait_indian:
				Sound.playSound(R.raw.sound_indian_hugh);
				break;
				
			case R.drawable.portrait_doc:
				if( Math.random()<0.5 )
					Sound.playSound(R.raw.sound_doc_1);
				else
					Sound.playSound(R.raw.sound_doc_2);
				break;
				
			case R.drawable.portrait_gambler:
				if( Math.random()<0.5 )
					Sound.playSound(R.raw.sound_gambler_1);
				else
					Sound.playSound(R.raw.sound_gambler_2);
				break;
				
			case R.drawable.portrait_gunslinger:
				Sound.playSound(R.raw.sound_desperado_yihaa);
				break;
				
			case R.drawable.portrait_pyromaniac:
				if( Math.random()<0.5 )
					Sound.playSound(R.raw.sound_pyromaniac_1);
				else
					Sound.playSound(R.raw.sound_pyromaniac_2);
				break;
				
			case R.drawable.portrait_salesman:
				if( Math.random()<0.5 )
					Sound.playSound(R.raw.sound_snakeoilsalesman_1);
				else
					Sound.playSound(R.raw.sound_snakeoilsalesman_2);
				break;
				
			case R.drawable.portrait_mexican:
				Sound.playSound(R.raw.sound_mexican_arriba);
				break;
				
			case R.drawable.oregon_dakota_portrait_dynamite:
				Sound.playSound(R.raw.sound_remote_dynamite);
				break;
				
			case R.drawable.oregon_dakota_portrait_calamity:
				Sound.playSound(R.raw.sound_sniper_laughing);
				break;
				
			case R.drawable.oregon_dakota_portrait_boss:
				Sound.playSound(R.raw.sound_cattle_baron);
				break;
				
			case R.drawable.portrait_sheriff:
				Sound.playSound(R.raw.sound_sheriff);
				break;
				
			case R.drawable.oregon_dakota_portrait_geezer:
				Sound.playSound(R.raw.sound_grandpa_coughing);
				break;

			default:
				break;
		}
			
	}
	
	/**
	 * Sets headline, text and portrait but plays no sound, unlike the two-argument overload.
	 */
	public void setUpDialog( int textResourceId, int portraitResId, int headlineResId )
	{
		TextView text = (TextView)findViewById(R.id.dialog_general_message_headline);
		if( text != null )
		{
			text.setText(headlineResId);
		}
		
		text = (TextView)findViewById(R.id.dialog_general_message_text);
		if( text != null )
		{
			text.setText(textResourceId);
		}
		
		ImageView image = (ImageView)findViewById(R.id.dialog_portrait);
		if( image != null )
		{
			image.setBackgroundResource(portraitResId);
		}
	}
	
	/**
	 * Changes only the portrait image, leaving the texts as they are and playing no sound.
	 */
	public void setUpDialog( int portraitResId )
	{
		ImageView image = (ImageView)findViewById(R.id.dialog_portrait);
		if( image != null )
		{
			image.setBackgroundResource(portraitResId);
		}
	}
}
