package com.hg.gunsandglory.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Portrait of the main menu that swings on its nail. The state is the number of swings still to
 * come: each swing lasts SWING_TIME ms and is smaller than the one before, until the portrait hangs
 * still at state 0. The image level follows the state, so a level-list image can change with it.
 * State -1 hangs still at once.
 */
public class MainMenuAnimatedPortrait extends ImageView implements Runnable {

	private static final int SWING_TIME = 250;
	/** swing angle per remaining swing, in degrees */
	private static final float SWING_ANGLE = 2.0f;

	private int mState = -1;
	/** a swing step is posted */
	private boolean mTimed = false;

	public MainMenuAnimatedPortrait(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Goes on from the given state; a swing already timed keeps its time.
	 */
	public void setState(int state) {
		mState = state;
		showState();
		// mTimed keeps a second step from being posted while one is pending.
		if (mState > 0 && !mTimed) {
			mTimed = true;
			postDelayed(this, SWING_TIME);
		}
	}

	/**
	 * Starts the swinging anew from the given state.
	 */
	public void resetToState(int state) {
		// Dropping the pending step gives the new state a full SWING_TIME.
		removeCallbacks(this);
		mTimed = false;
		setState(state);
	}

	private void showState() {
		// the pivot is the nail at the top centre; the swing changes side with each state
		setPivotX(getWidth() / 2.0f);
		setPivotY(0);
		// The angle grows with the state and flips side each step: state 3 gives -6°, 2 gives +4°,
		// 1 gives -2°, and 0 hangs straight.
		setRotation(mState > 0 ? (mState % 2 == 0 ? 1 : -1) * mState * SWING_ANGLE : 0);
		setImageLevel(Math.max(mState, 0));
	}

	@Override
	public void run() {
		// Cleared first so setState() can post the next step.
		mTimed = false;
		if (mState > 0) {
			setState(mState - 1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// No steps run while detached. Clearing mTimed lets a later setState() post again.
		removeCallbacks(this);
		mTimed = false;
	}
}
