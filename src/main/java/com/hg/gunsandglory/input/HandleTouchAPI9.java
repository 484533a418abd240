/*
 * Routes a MotionEvent from the game thread: events whose source is a touchpad become virtual
 * joystick input, and all others go to th.handleTouchScreen. For each touchpad pointer,
 * calculateJoystickData finds which of two pad regions it hits and writes a normalized offset into
 * the static scratch object temp. That offset is then copied into th.padEvent.pointerData at the
 * pad index, and th.handleJoystick is called. temp is shared by every call, so its values hold
 * only until the next calculateJoystickData.
 */
package com.hg.gunsandglory.input;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.hg.gunsandglory.game.GunsAndGloryThread;
import com.hg.gunsandglory.game.GunsAndGloryThread.InputEvent.PointerData;

public class HandleTouchAPI9 {

	private static PointerData temp = new PointerData();

	public static void handleTouch(GunsAndGloryThread th, MotionEvent event) {
		boolean isTouchPad = InputDevice.SOURCE_TOUCHPAD == event.getSource();
		if (isTouchPad) {
			final int pointerCount = event.getPointerCount();
			// Counts only the pointers that landed in a pad, not the raw pointer count of the
			// event.
			th.padEvent.pointerCount = 0;
			for (int i = 0; i < pointerCount; i++) {
				int padID = calculateJoystickData(temp, event, i);
				if (padID >= 0) {
					th.padEvent.pointerData[padID].action = event.getAction();
					th.padEvent.pointerData[padID].pointerID = event
							.getPointerId(i);
					// The old offset is saved before it is overwritten, so the joystick handler
					// receives both the previous and the current position.
					th.padEvent.pointerData[padID].prevTouchX = th.padEvent.pointerData[padID].touchX;
					th.padEvent.pointerData[padID].prevTouchY = th.padEvent.pointerData[padID].touchY;
					th.padEvent.pointerData[padID].touchX = temp.touchX;
					th.padEvent.pointerData[padID].touchY = temp.touchY;
					th.padEvent.pointerCount++;
					th.handleJoystick(padID, th.padEvent.pointerData[padID]);
				}
			}
		} else {
			th.handleTouchScreen(event);
		}
	}

	// Maps a touchpad pointer to one of two virtual sticks; returns the pad
	// index or -1 if the pointer lies outside both.
	private static int calculateJoystickData(PointerData data, MotionEvent ev,
			int pointerIndex) {
		// The two pad centers sit a fifth of the width in from each side, at half the height; the
		// radius is half the height. With these numbers the centers are 193.2 and 772.8, y is 180
		// and the radius is 180.
		int padWidth = 966;
		int padHeight = 360;
		int radius = padHeight / 2;
		float x1 = padWidth / 5f;
		float x2 = padWidth - padWidth / 5f;
		float y = padHeight / 2f;
		float pX = ev.getX(pointerIndex);
		float pY = ev.getY(pointerIndex);
		// The square root of a square is the absolute distance on one axis, so each hit area is a
		// square of half-side radius around its center, not a circle.
		float distP1X = (float) Math.sqrt((pX - x1) * (pX - x1));
		float distP2X = (float) Math.sqrt((pX - x2) * (pX - x2));
		float distPY = (float) Math.sqrt((pY - y) * (pY - y));
		int padID = -1;
		float distX = 0, distY = 0;
		// Only the nearer center is tested. Example: a pointer at (283.2, 90) is 90 from the left
		// center and 489.6 from the right. It is within 180 on both axes, so padID is 0 and the
		// offsets are 90 and -90.
		if (distP1X < distP2X) {
			if (distP1X < radius && distPY < radius) {
				padID = 0;
				distX = (pX - x1);
				distY = (pY - y);
			}
		} else {
			if (distP2X < radius && distPY < radius) {
				padID = 1;
				distX = (pX - x2);
				distY = (pY - y);
			}
		}

		// Offsets are divided by radius, giving values inside -1..1, and Y is negated so that
		// upward is positive; the example gives 0.5 and 0.5. On a miss both values are 0.
		data.touchX = distX / radius;
		data.touchY = -(distY / radius);

		return padID;
	}
}
