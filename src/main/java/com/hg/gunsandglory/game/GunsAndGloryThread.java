/*
 * Runs one level on a dedicated thread that shares its state with the rest of the game through
 * static fields, which SaveGame also reads and writes. The constructor registers the thread as
 * Playfield.mThread and sets up the chosen level. The UI thread queues copies of touch and key
 * events, and run drains them each frame under short locks. While mRun is false, run saves a level
 * that is still going on and waits on this object's monitor. Each frame it caps dt, switches level
 * if one was requested, handles input, updates dialogs, selection, camera, waves and objects, then
 * draws. Work that touches views or the activity is posted to the main looper.
 */
package com.hg.gunsandglory.game;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.hg.gunsandglory.GameScreenActivity;
import com.hg.gunsandglory.GunsAndGloryApp;
import com.hg.gunsandglory.datastorage.BackgroundMap;
import com.hg.gunsandglory.datastorage.BasicMap;
import com.hg.gunsandglory.datastorage.GameDesignData;
import com.hg.gunsandglory.datastorage.SaveGame;
import com.hg.gunsandglory.datastorage.UserProfile;
import com.hg.gunsandglory.gamelogic.EnemyDirector;
import com.hg.gunsandglory.gamelogic.GameObjectManager;
import com.hg.gunsandglory.gamelogic.WaveManager;
import com.hg.gunsandglory.graphics.BitmapManager;
import com.hg.gunsandglory.graphics.Minimap;
import com.hg.gunsandglory.graphics.SheriffStarWidget;
import com.hg.gunsandglory.input.HandleTouchAPI9;
import com.hg.gunsandglory.levelpacks.LevelPack;
import com.hg.gunsandglory.units.GameObjectUnit;
import com.hg.gunsandglory.units.UnitGambler;

import jp.ixrono.gunsandglory.gp.R;

/**
 * The game thread: owns the level's state, drains the input queues on its own thread, updates and
 * draws each frame, and asks the game screen for the dialogs of the level's course. It waits on its
 * own monitor while not running.
 */
public class GunsAndGloryThread extends Thread
{
	/** Fine units per tile: positions and the camera count 7680 to a tile. */
	public static final int TILE = 7680;
	/**
	 * Target frame length in ms; run sleeps for whatever is left of it, giving about 30 frames per
	 * second at most.
	 */
	private static final long FRAME_TIME = 33;
	/**
	 * Cap on dt, so a long stall (for example the first frame after waiting) advances the game by
	 * at most 100 ms.
	 */
	private static final long MAX_FRAME_DT = 100;
	/** Time (ms) the unit panel takes to slide in or out. */
	private static final float PANEL_SLIDE_TIME = 200f;
	/** D-pad cursor: first repeat and further repeats (ms). */
	private static final int CURSOR_DELAY = 300;
	/**
	 * Also the divisor for the pad cursor: a pad value of 1 moves the cursor one tile every 120
	 * ms.
	 */
	private static final int CURSOR_REPEAT = 120;

	/**
	 * Screen pixels per tile; pixels convert to fine units as pixels * TILE / realTilesize, e.g.
	 * with 32 px tiles a 16 px drag moves the camera 3840 fine units.
	 */
	public static int realTilesize = 32;
	public static float mScalingFactor = 1.0f;
	/** Duration of the last frame (ms). */
	public static float dt;

	/**
	 * Level values filled by setUpLevel from the level's design data and written and read by
	 * SaveGame; lives at 0 or less ends the level as lost.
	 */
	public static int lives, cash, cashMade, wave, maxWave, maxUpgrades;
	public static WaveManager wm;
	public static EnemyDirector ed;
	public static GameObjectManager gom;
	public static BackgroundMap bgm;
	/**
	 * Reset for each level and stored with a saved game, so a continued game draws the same
	 * numbers.
	 */
	public static Randomizer random = new Randomizer();
	public static SfxManager sfxManager = new SfxManager();

	/** Camera: added to fine coordinates to get the screen position (7680 per tile). */
	public static int cameraX, cameraY, cameraXgoal, cameraYgoal;
	/** Camera limits in pixels. */
	public static int camMinX, camMinY, camMaxX, camMaxY;

	public static SheriffStarWidget mSheriffStar;
	public static Minimap mMinimap;

	/**
	 * selectedUnit is cleared by taps on empty tiles and by the level's end; lastSelectedUnit is
	 * what updateSelection compares against to notice a change.
	 */
	public static GameObjectUnit selectedUnit, selectedUnitForDialog, lastSelectedUnit, askedForHireUnit;
	public static UnitGambler askedGambler;
	public static GamblerDialog gamblerDialog;
	public static int specialEndText, specialEndPortrait;

	public static int mUnitInfoOffsetForAdMob;
	public static boolean mIncreaseShowUnitOffset, mDecreaseShowUnitOffset;
	public static float mShowUnitOffsetAnimator;
	public static int showUnitOffsetY;
	public static boolean mUpgradeSignHidden = true;
	public static boolean mStopUnits;
	/**
	 * True while the level waits to start; update then only shows dialogs and moves selection and
	 * camera, and saveIfLeft writes nothing.
	 */
	public static boolean mWaitStartLevel;

	/**
	 * Requests checked at the start of the next frame under the monitor; changeLevel clears both.
	 */
	public boolean mRestartLevel, mStartNextLevel;
	public GameObjectUnit selUnit;
	public InputEvent padEvent = new InputEvent();

	/**
	 * Data of up to two pointers, handed one at a time to handleJoystick.
	 */
	public static class InputEvent
	{
		public int pointerCount;
		public PointerData[] pointerData = { new PointerData(), new PointerData() };

		public static class PointerData
		{
			public int action, pointerID;
			public float touchX, touchY, prevTouchX, prevTouchY;
		}
	}

	private final SurfaceHolder mSurfaceHolder;
	private final Context mContext;
	private final Playfield mPlayfield;
	/**
	 * Posts work to the main thread, where the playfield and activity are touched.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private LevelPack mLevelPack;

	/**
	 * mRun false makes run wait on the monitor; mClosed ends the loop for good.
	 */
	private boolean mRun;
	private boolean mClosed;
	private int mCanvasWidth, mCanvasHeight;

	/**
	 * Set by levelEnded; later frames skip waves and objects, taps no longer reach units, and no
	 * game is saved.
	 */
	private boolean mLevelOver;
	/** Saved since the level last went on. */
	private boolean mSaved;
	/**
	 * Asks updateCamera to centre on the first street once the canvas size is known.
	 */
	private boolean mCenterCamera;
	/**
	 * Dialog id for update to show as soon as no dialog is displayed; -1 means none.
	 */
	private int mPendingDialog = -1;
	/**
	 * Last wave countdown posted to the playfield, so only changes are posted.
	 */
	private int mLastCountdown = -1;
	private long mLastTime;

	/**
	 * Filled on the UI thread and drained on this thread, each list guarded by its own lock; the
	 * motion events are copies that processInput recycles.
	 */
	private final ArrayList<MotionEvent> mMotionQueue = new ArrayList<MotionEvent>();
	private final ArrayList<KeyEvent> mKeyQueue = new ArrayList<KeyEvent>();

	/**
	 * A touch is a tap unless it moves past a third of a tile or a second pointer comes down.
	 */
	private boolean mTouchDown, mDragging;
	private float mTouchStartX, mTouchStartY, mLastTouchX, mLastTouchY;

	/**
	 * Cursor position in tiles; mCursorDX/DY is the held key's direction and mCursorRepeat the ms
	 * left until the next repeat step.
	 */
	private boolean mCursorVisible;
	private int mCursorX, mCursorY, mCursorDX, mCursorDY;
	private float mCursorRepeat;
	/**
	 * Pad stick values; the carries keep the fraction of a tile between frames.
	 */
	private float mPadScrollX, mPadScrollY, mPadCursorX, mPadCursorY;
	private float mPadCursorCarryX, mPadCursorCarryY;

	/**
	 * Hired state of the selected unit when last checked, so hiring the same unit refreshes the
	 * panel and upgrade sign.
	 */
	private boolean mSelectedHired;
	/** The unit shown in the info panel, kept while the panel slides out. */
	private GameObjectUnit mPanelUnit;
	private final Rect mPanelRect = new Rect();
	private final Rect mUpgradeSignRect = new Rect();
	/** 0..1: the upgrade sign grows in and shrinks away. */
	private float mUpgradeSignScale;
	private final Rect mSrc = new Rect();
	private final Rect mDst = new Rect();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GunsAndGloryThread(SurfaceHolder surfaceHolder, Context context, Playfield playfield)
	{
		super("GunsAndGloryThread");
		mSurfaceHolder = surfaceHolder;
		mContext = context;
		mPlayfield = playfield;
		// Set before setUpLevel, because loadSavegameData reaches the level pack through
		// Playfield.mThread.
		Playfield.mThread = this;
		setUpLevel(true);
	}

	/**
	 * Sets up the level chosen in level selection: map, streets, waves, units, lives and cash; a
	 * game saved for this level is continued when allowed.
	 */
	private void setUpLevel(boolean mayContinue)
	{
		final int level = LevelPack.getLevel(false);
		// Indexed by global level - 1; [0] is the starting cash, [1] lives, [5] the upgrade limit.
		final int[] levelData = GameDesignData.gameDesignData[level - 1];
		mLevelPack = LevelPack.create();
		BasicMap map = new BasicMap(level);
		bgm = new BackgroundMap(map);
		gom = new GameObjectManager();
		ed = new EnemyDirector();
		// Streets go to the director before updateCamera reads ed.pathX.
		ed.setStreets(bgm);
		random.reset();
		wm = new WaveManager(level);
		maxWave = wm.getMaxWave();
		wave = 0;
		lives = levelData[1];
		cash = levelData[0];
		cashMade = 0;
		maxUpgrades = levelData[5];
		// Selection from a previous level is dropped so no unit of the old map stays referenced.
		selectedUnit = selectedUnitForDialog = lastSelectedUnit = askedForHireUnit = null;
		askedGambler = null;
		gamblerDialog = null;
		selUnit = null;
		mPanelUnit = null;
		mShowUnitOffsetAnimator = 0;
		mIncreaseShowUnitOffset = mDecreaseShowUnitOffset = false;
		mUpgradeSignHidden = true;
		mLevelOver = false;
		mLastCountdown = -1;
		mStopUnits = false;
		// Object codes from the map file become units; a null result means the code places no
		// unit.
		for (int x = 0; x < map.width; x++)
		{
			for (int y = 0; y < map.height; y++)
			{
				GameObjectUnit unit = GameObjectUnit.createFromMapCode(map.mapData[x][y], x, y);
				if (unit != null)
				{
					gom.addNewGameObject(unit);
				}
			}
		}
		if (mMinimap != null)
		{
			// The old minimap's bitmap is recycled before the new minimap replaces it.
			mMinimap.recycleBitmap();
		}
		mMinimap = new Minimap(mContext, bgm, map);
		mCenterCamera = true;

		final int state = LevelPack.getStateCode();
		// Continues only when allowed (true from the constructor, false from changeLevel), the
		// profile marks a saved game, and loading it succeeds into this level's fresh objects.
		if (mayContinue && UserProfile.getCurrentProfile().getSaveGameStatus(state) == 1
				&& SaveGame.loadSavegameData(mContext, state, false, gom))
		{
			// a continued game goes on at once, behind the pause dialog
			mWaitStartLevel = false;
			mCenterCamera = false;
			mPendingDialog = GameScreenActivity.DIALOG_ID_PAUSE_GAME;
		}
		else
		{
			mWaitStartLevel = true;
			mPendingDialog = GameScreenActivity.DIALOG_ID_DIFFICULTY;
		}
		mLevelPack.setBackgroundLoop(false);
		// Limits depend on the canvas size; before setSurfaceSize it is still 0, and
		// setSurfaceSize computes them again.
		updateCameraLimits();
	}

	/**
	 * Compares the level's score (cash made plus cash held, weighted by the difficulty) with the
	 * stored highscore of the level.
	 *
	 * @param output log the comparison
	 * @return true for a new highscore
	 */
	public static boolean checkOnOutputForHighscore(boolean output)
	{
		GunsAndGloryThread thread = Playfield.mThread;
		if (thread == null)
		{
			return false;
		}
		int level = LevelPack.getLevel(false);
		// Score is cashMade + cash, changed by the pack's difficulty modifier and compared with
		// the highscore of the global level.
		int score = thread.getLevelPack().getDifficultyModValue(LevelPack.DIFFICULTY_MODIFIER_SCORE, cashMade + cash);
		int highscore = GunsAndGloryApp.getApplication().getHighscore(level);
		if (output)
		{
			Log.i(GunsAndGloryApp.TAG, "level " + level + " score " + score + " highscore " + highscore);
		}
		// A tie does not count as a new highscore.
		return score > highscore;
	}

	/** Called from surfaceCreated: loads the pack's images and starts the thread the first time. */
	public void initialize()
	{
		// Held on the monitor so images are not reloaded in the middle of a frame.
		synchronized (this)
		{
			LevelPack.loadIngameImages();
			mLevelPack.resetBackgroundBuffer();
			// a surface made again: back from the background with a level going on, the pause dialog first
			if (getState() != State.NEW && !mWaitStartLevel && !mLevelOver && mPendingDialog < 0)
			{
				mPendingDialog = GameScreenActivity.DIALOG_ID_PAUSE_GAME;
			}
		}
		// A thread can be started only once; later surfaces reuse the running loop.
		if (getState() == State.NEW)
		{
			start();
		}
	}

	public void setRunning(boolean running)
	{
		// run leaves its wait only when this object's monitor is notified.
		mRun = running;
	}

	/** Paused when the playfield loses the focus; back in focus, the units move again. */
	public void setPaused(boolean paused)
	{
		if (!paused)
		{
			// Pausing itself changes nothing here; only regaining focus clears mStopUnits.
			mStopUnits = false;
		}
	}

	/** Ends the thread's loop; the caller joins it. */
	public void close()
	{
		mClosed = true;
		// run checks mClosed both in its wait loop and in its frame loop.
		mRun = false;
	}

	/** Drops the level's objects after the thread has ended. */
	public void clear()
	{
		synchronized (mMotionQueue)
		{
			// Recycles the queued copies that were never handled.
			for (MotionEvent e : mMotionQueue)
			{
				e.recycle();
			}
			mMotionQueue.clear();
		}
		synchronized (mKeyQueue)
		{
			mKeyQueue.clear();
		}
		if (gom != null)
		{
			gom.clear();
		}
		if (mMinimap != null)
		{
			mMinimap.recycleBitmap();
		}
		selectedUnit = selectedUnitForDialog = lastSelectedUnit = askedForHireUnit = null;
		askedGambler = null;
		gamblerDialog = null;
		selUnit = null;
	}

	public void setSurfaceSize(int width, int height)
	{
		synchronized (this)
		{
			mCanvasWidth = width;
			mCanvasHeight = height;
			// Limits depend on the canvas size and are clamped again under the monitor.
			updateCameraLimits();
		}
	}

	/**
	 * Hides the upgrade sign of the unit panel.
	 *
	 * @param immediately true: gone at once, false: it shrinks away
	 */
	public void hideUpgradeSign(boolean immediately)
	{
		mUpgradeSignHidden = true;
		if (immediately)
		{
			// Otherwise updateSelection shrinks the sign away at the panel's speed.
			mUpgradeSignScale = 0;
		}
	}

	/** Stops a cursor moving by a held d-pad key. */
	public void stopCursor()
	{
		mCursorDX = mCursorDY = 0;
		mPadCursorX = mPadCursorY = 0;
	}

	/** Forgets a touch going on, so its release does not count as a tap. */
	public void cancelTouch()
	{
		mTouchDown = false;
		mDragging = false;
		mPadScrollX = mPadScrollY = 0;
		stopCursor();
	}

	public void queueMotionEvent(MotionEvent event)
	{
		synchronized (mMotionQueue)
		{
			// Stores a copy, which processInput recycles after handling.
			mMotionQueue.add(MotionEvent.obtain(event));
		}
	}

	public void queueKeyEvent(KeyEvent event)
	{
		synchronized (mKeyQueue)
		{
			mKeyQueue.add(new KeyEvent(event));
		}
	}

	public LevelPack getLevelPack()
	{
		return mLevelPack;
	}

	/** Whether a rectangle in screen pixels overlaps the visible playfield. */
	public boolean isObjectOnScreen(int x1, int y1, int x2, int y2)
	{
		// Screen pixel coordinates; touching edges count as overlap.
		return x2 >= 0 && y2 >= 0 && x1 <= mCanvasWidth && y1 <= mCanvasHeight;
	}

	@Override
	public void run()
	{
		mLastTime = System.currentTimeMillis();
		while (!mClosed)
		{
			long frameStart;
			synchronized (this)
			{
				while (!mRun && !mClosed)
				{
					// Runs before each wait; mSaved stops repeated writes until the level moves
					// again.
					saveIfLeft();
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
					// Restarts the clock so time spent waiting is not counted in dt.
					mLastTime = System.currentTimeMillis();
				}
				if (mClosed)
				{
					break;
				}
				frameStart = System.currentTimeMillis();
				// Together with the cap, a frame after a 2 s stall still advances only 100 ms.
				dt = Math.min(frameStart - mLastTime, MAX_FRAME_DT);
				mLastTime = frameStart;
				if (mRestartLevel || mStartNextLevel)
				{
					// The level changes before input is handled, so input applies to the new
					// level.
					changeLevel();
				}
				processInput();
				if (CustomDialog.isCustomDialogRepaint)
				{
					// only a repaint of the screen behind a dialog, then wait again
					CustomDialog.isCustomDialogRepaint = false;
					// This frame is drawn without an update, and the loop then waits again.
					mRun = false;
				}
				else
				{
					update(dt);
				}
				drawFrame();
			}
			// Sleeps outside the monitor, so initialize and setSurfaceSize can take it between
			// frames.
			long rest = FRAME_TIME - (System.currentTimeMillis() - frameStart);
			if (rest > 0)
			{
				try
				{
					Thread.sleep(rest);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	/** A level left while going on (the app paused, a dialog over it) is saved. */
	private void saveIfLeft()
	{
		if (!mSaved && !mWaitStartLevel && !mLevelOver)
		{
			SaveGame.writeSavegameData(mContext.getApplicationContext(), LevelPack.getStateCode());
			mSaved = true;
		}
	}

	private void changeLevel()
	{
		if (mStartNextLevel)
		{
			// Next level is the global level + 1.
			LevelPack.setLevel(LevelPack.getLevel(false) + 1);
		}
		mRestartLevel = mStartNextLevel = false;
		// Never continues a saved game.
		setUpLevel(false);
		final GameScreenActivity activity = GameScreenActivity.instance;
		if (activity != null)
		{
			mUiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs on the main thread.
					activity.setImageTextView();
				}
			});
		}
	}

	// ------------------------------------------------------------------------------------------
	// input
	// ------------------------------------------------------------------------------------------

	private void processInput()
	{
		while (true)
		{
			MotionEvent e;
			synchronized (mMotionQueue)
			{
				if (mMotionQueue.isEmpty())
				{
					break;
				}
				// The lock is held only to take an event, so the UI thread can keep queueing while
				// it is handled.
				e = mMotionQueue.remove(0);
			}
			HandleTouchAPI9.handleTouch(this, e);
			e.recycle();
		}
		while (true)
		{
			KeyEvent e;
			synchronized (mKeyQueue)
			{
				if (mKeyQueue.isEmpty())
				{
					break;
				}
				e = mKeyQueue.remove(0);
			}
			handleKey(e);
		}
	}

	/** The touchpad sticks: pad 0 scrolls the map, pad 1 moves the cursor. */
	public void handleJoystick(int padID, InputEvent.PointerData data)
	{
		int action = data.action & MotionEvent.ACTION_MASK;
		boolean released = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL;
		// A released stick reads 0, which stops scrolling or cursor movement.
		float x = released ? 0 : data.touchX;
		float y = released ? 0 : data.touchY;
		if (padID == 0)
		{
			mPadScrollX = x;
			mPadScrollY = y;
		}
		else
		{
			// Using the cursor stick makes the cursor appear.
			showCursor();
			mPadCursorX = x;
			mPadCursorY = y;
		}
	}

	public void handleTouchScreen(MotionEvent event)
	{
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mTouchDown = true;
			mDragging = false;
			mCursorVisible = false;
			mTouchStartX = mLastTouchX = x;
			mTouchStartY = mLastTouchY = y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second pointer turns the gesture into a drag, so its release is not a tap.
			mDragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mTouchDown)
			{
				break;
			}
			// Threshold with 32 px tiles: 32 / 3 = 10 px from the touch start.
			if (!mDragging && Math.hypot(x - mTouchStartX, y - mTouchStartY) > realTilesize / 3)
			{
				mDragging = true;
			}
			if (mDragging)
			{
				cameraX += (int) ((x - mLastTouchX) * TILE / realTilesize);
				cameraY += (int) ((y - mLastTouchY) * TILE / realTilesize);
				// The goal follows the drag, so easing does not pull the camera back.
				cameraXgoal = cameraX;
				cameraYgoal = cameraY;
				clampCamera();
			}
			mLastTouchX = x;
			mLastTouchY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchDown && !mDragging)
			{
				tap(x, y);
			}
			mTouchDown = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchDown = false;
			break;
		default:
			break;
		}
	}

	private void handleKey(KeyEvent e)
	{
		final boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
		switch (e.getKeyCode())
		{
		case KeyEvent.KEYCODE_DPAD_LEFT:
			moveCursorKey(e, -1, 0);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			moveCursorKey(e, 1, 0);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			moveCursorKey(e, 0, -1);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			moveCursorKey(e, 0, 1);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_X:
			// Confirm acts on release: the first press only shows the cursor, later presses tap
			// the cursor's tile.
			if (!down)
			{
				if (mCursorVisible)
				{
					tapTile(mCursorX, mCursorY);
				}
				else
				{
					showCursor();
				}
			}
			break;
		default:
			break;
		}
	}

	/** A d-pad key steps the cursor; held, the cursor's own timer repeats the step. */
	private void moveCursorKey(KeyEvent e, int dx, int dy)
	{
		if (e.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (e.getRepeatCount() > 0)
			{
				// System key repeats are ignored; updateCamera repeats steps with its own timer.
				return;
			}
			boolean wasVisible = mCursorVisible;
			showCursor();
			mCursorDX = dx;
			mCursorDY = dy;
			mCursorRepeat = CURSOR_DELAY;
			if (wasVisible)
			{
				// The first press only shows the cursor; it steps only when the cursor was already
				// visible.
				stepCursor(dx, dy);
			}
		}
		else if (e.getAction() == KeyEvent.ACTION_UP)
		{
			// A release clears only its own axis, so a key still held on the other axis keeps
			// moving the cursor.
			if (dx != 0)
			{
				mCursorDX = 0;
			}
			if (dy != 0)
			{
				mCursorDY = 0;
			}
		}
	}

	private void showCursor()
	{
		if (!mCursorVisible)
		{
			mCursorVisible = true;
			// Starts on the tile under the screen centre, e.g. ts 32, canvas 640 wide, cameraX
			// -38400: toFine(320, -38400) = 76800 + 38400 = 115200, giving tile 15.
			mCursorX = clampTile(toFine(mCanvasWidth / 2, cameraX) / TILE, bgm.width);
			mCursorY = clampTile(toFine(mCanvasHeight / 2, cameraY) / TILE, bgm.height);
		}
	}

	private void stepCursor(int dx, int dy)
	{
		mCursorX = clampTile(mCursorX + dx, bgm.width);
		mCursorY = clampTile(mCursorY + dy, bgm.height);
		followCursor();
	}

	private static int clampTile(int t, int size)
	{
		return Math.max(0, Math.min(size - 1, t));
	}

	/** Moves the camera's goal so the cursor stays a tile away from the screen's edges. */
	private void followCursor()
	{
		final int ts = realTilesize;
		// Cursor position in screen pixels, measured against the goal the camera eases toward.
		int sx = mCursorX * ts + cameraXgoal * ts / TILE;
		int sy = mCursorY * ts + cameraYgoal * ts / TILE;
		if (sx < ts)
		{
			cameraXgoal += (ts - sx) * TILE / ts;
		}
		else if (sx > mCanvasWidth - 2 * ts)
		{
			cameraXgoal -= (sx - mCanvasWidth + 2 * ts) * TILE / ts;
		}
		if (sy < ts)
		{
			cameraYgoal += (ts - sy) * TILE / ts;
		}
		else if (sy > mCanvasHeight - 2 * ts)
		{
			cameraYgoal -= (sy - mCanvasHeight + 2 * ts) * TILE / ts;
		}
		clampCamera();
	}

	private static int toFine(float screen, int camera)
	{
		// floor keeps points left of or above the map negative.
		return (int) Math.floor(screen * TILE / realTilesize) - camera;
	}

	private void tap(float x, float y)
	{
		// Taps on the panel are consumed; only the upgrade sign triggers anything, through the
		// activity on the main thread.
		if (mPanelUnit != null && mShowUnitOffsetAnimator > 0 && mPanelRect.contains((int) x, (int) y))
		{
			if (!mUpgradeSignHidden && mUpgradeSignRect.contains((int) x, (int) y))
			{
				final GameScreenActivity activity = GameScreenActivity.instance;
				if (activity != null)
				{
					mUiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							activity.onUpgradeButtonClick(null);
						}
					});
				}
			}
			return;
		}
		if (mMinimap != null && mMinimap.contains((int) x, (int) y))
		{
			int[] fine = mMinimap.toFine((int) x, (int) y);
			// Moves the camera goal so the tapped map point comes to the screen centre.
			cameraXgoal = mCanvasWidth * TILE / 2 / realTilesize - fine[0];
			cameraYgoal = mCanvasHeight * TILE / 2 / realTilesize - fine[1];
			clampCamera();
			return;
		}
		// floorDiv sends taps beyond the map's left or top edge to negative tiles, e.g. fine -100
		// gives -1, where division would give tile 0.
		tapTile(Math.floorDiv(toFine(x, cameraX), TILE), Math.floorDiv(toFine(y, cameraY), TILE));
	}

	private void tapTile(int tileX, int tileY)
	{
		GameObjectUnit unit = gom.getUnitAtTile(tileX, tileY);
		// With no unit on the tile or the level over, the tap clears the selection.
		if (unit != null && !mLevelOver)
		{
			unit.onTap();
		}
		else
		{
			selectedUnit = null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// update
	// ------------------------------------------------------------------------------------------

	private void update(float dt)
	{
		// Until a dialog can be shown it stays pending and is tried again next frame.
		if (mPendingDialog >= 0 && !GameScreenActivity.displayDialog && GameScreenActivity.instance != null)
		{
			GameScreenActivity.instance.displayDialog(mPendingDialog);
			mPendingDialog = -1;
		}
		updateSelection(dt);
		updateCamera(dt);

		if (mWaitStartLevel || mLevelOver || mStopUnits)
		{
			return;
		}
		// The level has moved, so the next stop saves again.
		mSaved = false;
		wm.update(dt);
		int countdown = wm.getWaveCountdown();
		// Posted only on change; the captured countdown is the value of this frame.
		if (countdown != mLastCountdown)
		{
			mLastCountdown = countdown;
			mUiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mPlayfield.setWaveCountDown(countdown);
				}
			});
		}
		gom.update(dt);
		sfxManager.updateSfx();

		// Lives are checked first, so a level that is lost and cleared in the same frame counts as
		// lost.
		if (lives <= 0)
		{
			levelEnded(false);
		}
		else if (wm.isLevelCleared())
		{
			levelEnded(true);
		}
	}

	/** A new wave set off: the wave HUD and the wave's music. */
	public static void onWaveStarted()
	{
		// wave holds the index of the wave just started, while the HUD counts from 1.
		Playfield.setCurrentWaveHud(wave + 1);
		GunsAndGloryThread thread = Playfield.mThread;
		if (thread != null)
		{
			Sound.setBackgroundLoop(thread.getLevelPack().getNextLoop());
		}
	}

	/**
	 * Won or lost: progress and unlocks go into the profile, the saved game is dropped and the end
	 * dialogs are asked for.
	 */
	private void levelEnded(boolean won)
	{
		// Set first, so later frames skip the level's updates.
		mLevelOver = true;
		selectedUnit = null;
		if (mLastCountdown > 0)
		{
			mLastCountdown = 0;
			mUiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mPlayfield.setWaveCountDown(0);
				}
			});
		}
		final int state = LevelPack.getStateCode();
		final int level = LevelPack.getLevel(false);
		final UserProfile profile = UserProfile.getCurrentProfile();
		if (won)
		{
			// Unlocks only on the first win: each unit whose unlock data names this global level
			// is queued once.
			if (!profile.isLevelFinished(state, level))
			{
				for (int unit : GameDesignData.unlockUnitData.keySet())
				{
					if (GameDesignData.unlockUnitData.get(unit)[0] == level)
					{
						profile.pendingUnlockDialogPush(unit);
					}
				}
			}
			profile.setLevelFinished(state, level);
			// the first state's campaign won opens the hard difficulty
			if (level == UserProfile.LEVELS_PER_STATE)
			{
				profile.unlockHardMode();
			}
		}
		// The saved game is marked as gone in the profile.
		profile.setSaveGameStatus(state, 0);
		profile.save(mContext.getApplicationContext());
		int local = LevelPack.getLevel(true);
		// Winning the last level of a state shows its special end screen; every other end shows
		// the final stats.
		if (won && local == UserProfile.LEVELS_PER_STATE)
		{
			specialEndText = mLevelPack.getSuccessTextId(local);
			mPendingDialog = GameScreenActivity.DIALOG_ID_SPECIAL_END_SCREEN;
		}
		else
		{
			mPendingDialog = GameScreenActivity.DIALOG_ID_FINAL_STATS;
		}
	}

	private void updateSelection(float dt)
	{
		// a new selection, or the selected unit just hired
		if (selectedUnit != lastSelectedUnit || (selectedUnit != null && selectedUnit.isHired() != mSelectedHired))
		{
			lastSelectedUnit = selectedUnit;
			mSelectedHired = selectedUnit != null && selectedUnit.isHired();
			if (selectedUnit != null)
			{
				mPanelUnit = selectedUnit;
				mIncreaseShowUnitOffset = true;
				mDecreaseShowUnitOffset = false;
				if (selectedUnit.isHired() && selectedUnit.isUpgradePossible(maxUpgrades))
				{
					mUpgradeSignHidden = false;
				}
				else
				{
					hideUpgradeSign(true);
				}
			}
			else
			{
				mIncreaseShowUnitOffset = false;
				mDecreaseShowUnitOffset = true;
				hideUpgradeSign(false);
			}
		}
		// selUnit mirrors the selection for readers of this thread object.
		selUnit = selectedUnit;
		if (mIncreaseShowUnitOffset)
		{
			// Moves 0..1 in 200 ms, e.g. dt 33 adds 0.165 per frame, so about 7 frames.
			mShowUnitOffsetAnimator = Math.min(1f, mShowUnitOffsetAnimator + dt / PANEL_SLIDE_TIME);
		}
		else if (mDecreaseShowUnitOffset)
		{
			mShowUnitOffsetAnimator = Math.max(0f, mShowUnitOffsetAnimator - dt / PANEL_SLIDE_TIME);
			if (mShowUnitOffsetAnimator == 0)
			{
				mDecreaseShowUnitOffset = false;
			}
		}
		float goal = mUpgradeSignHidden ? 0 : 1;
		// Moves toward 0 or 1 by at most dt / 200 without overshooting.
		mUpgradeSignScale += Math.signum(goal - mUpgradeSignScale) * Math.min(Math.abs(goal - mUpgradeSignScale), dt / PANEL_SLIDE_TIME);
	}

	private void updateCamera(float dt)
	{
		// Only once, after the canvas size is known and if there is a street; pathX/pathY are fine
		// coordinates, and the middle entry is centred.
		if (mCenterCamera && mCanvasWidth > 0 && ed.pathX.length > 0)
		{
			// the level opens on the middle of its first street
			mCenterCamera = false;
			int[] px = ed.pathX[0];
			int[] py = ed.pathY[0];
			cameraX = cameraXgoal = mCanvasWidth * TILE / 2 / realTilesize - px[px.length / 2];
			cameraY = cameraYgoal = mCanvasHeight * TILE / 2 / realTilesize - py[py.length / 2];
			clampCamera();
		}
		// A full stick scrolls 8 tiles per second: 8 * 7680 / 1000 = 61.44 fine units per ms.
		final float scrollSpeed = 8f * TILE / 1000f;
		if (mPadScrollX != 0 || mPadScrollY != 0)
		{
			cameraXgoal -= (int) (mPadScrollX * scrollSpeed * dt);
			cameraYgoal += (int) (mPadScrollY * scrollSpeed * dt);
			clampCamera();
		}
		if (mCursorDX != 0 || mCursorDY != 0)
		{
			mCursorRepeat -= dt;
			if (mCursorRepeat <= 0)
			{
				// Adding rather than resetting keeps the rhythm when one frame overshoots the
				// repeat time.
				mCursorRepeat += CURSOR_REPEAT;
				stepCursor(mCursorDX, mCursorDY);
			}
		}
		if (mPadCursorX != 0 || mPadCursorY != 0)
		{
			mPadCursorCarryX += mPadCursorX * dt / CURSOR_REPEAT;
			mPadCursorCarryY -= mPadCursorY * dt / CURSOR_REPEAT;
			// Casting truncates toward zero, and the rest carries over, e.g. pad 0.5 at dt 33 adds
			// 0.1375 per frame and steps every 8 frames.
			int sx = (int) mPadCursorCarryX;
			int sy = (int) mPadCursorCarryY;
			mPadCursorCarryX -= sx;
			mPadCursorCarryY -= sy;
			if (sx != 0 || sy != 0)
			{
				stepCursor(sx, sy);
			}
		}
		// Eases by dt / 120 of the distance, e.g. 27.5 % at dt 33; closer than TILE / 64 = 120
		// fine units, the camera snaps to the goal, ending the ever-smaller steps.
		float f = Math.min(1f, dt / 120f);
		cameraX += (int) ((cameraXgoal - cameraX) * f);
		cameraY += (int) ((cameraYgoal - cameraY) * f);
		if (Math.abs(cameraXgoal - cameraX) < TILE / 64)
		{
			cameraX = cameraXgoal;
		}
		if (Math.abs(cameraYgoal - cameraY) < TILE / 64)
		{
			cameraY = cameraYgoal;
		}
	}

	private void updateCameraLimits()
	{
		if (bgm == null)
		{
			return;
		}
		int mapWidth = bgm.width * realTilesize;
		int mapHeight = bgm.height * realTilesize;
		camMaxX = 0;
		// Camera range in pixels runs from canvas - map (map's right edge at the screen's right)
		// up to 0; a smaller map is centred and fixed, e.g. canvas 800, map 640: 160 / 2 = 80.
		camMinX = mCanvasWidth - mapWidth;
		if (camMinX > 0)
		{
			camMinX = camMaxX = camMinX / 2;
		}
		camMaxY = 0;
		camMinY = mCanvasHeight - mapHeight;
		if (camMinY > 0)
		{
			camMinY = camMaxY = camMinY / 2;
		}
		clampCamera();
	}

	private static void clampCamera()
	{
		// The pixel limits are converted to fine units before clamping.
		final int minX = camMinX * TILE / realTilesize, maxX = camMaxX * TILE / realTilesize;
		final int minY = camMinY * TILE / realTilesize, maxY = camMaxY * TILE / realTilesize;
		cameraX = Math.max(minX, Math.min(maxX, cameraX));
		cameraY = Math.max(minY, Math.min(maxY, cameraY));
		cameraXgoal = Math.max(minX, Math.min(maxX, cameraXgoal));
		cameraYgoal = Math.max(minY, Math.min(maxY, cameraYgoal));
	}

	// ------------------------------------------------------------------------------------------
	// drawing
	// ------------------------------------------------------------------------------------------

	private void drawFrame()
	{
		Canvas c = null;
		try
		{
			c = mSurfaceHolder.lockCanvas();
			if (c != null)
			{
				doDraw(c);
			}
		}
		finally
		{
			if (c != null)
			{
				mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}

	private void doDraw(Canvas c)
	{
		final int ts = realTilesize;
		c.drawColor(Color.BLACK);
		// Visible tile range: from the first tile on screen, 2 tiles beyond the screen's width in
		// tiles, so partial tiles at both edges are drawn.
		int startX = Math.max(0, -cameraX / TILE);
		int startY = Math.max(0, -cameraY / TILE);
		int endX = Math.min(bgm.width, startX + mCanvasWidth / ts + 2);
		int endY = Math.min(bgm.height, startY + mCanvasHeight / ts + 2);
		mLevelPack.drawBufferedBackground(c, bgm, -cameraX, -cameraY, startX, startY, endX, endY);
		drawStreet(c, startX, startY, endX, endY);

		gom.draw(c, cameraX, cameraY);

		if (mCursorVisible)
		{
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(Math.max(2, ts / 12));
			mPaint.setColor(0xFFFFE040);
			// Cursor tile in screen pixels, drawn inset by one pixel.
			int x = mCursorX * ts + cameraX * ts / TILE;
			int y = mCursorY * ts + cameraY * ts / TILE;
			c.drawRect(x + 1, y + 1, x + ts - 1, y + ts - 1, mPaint);
		}
		if (mMinimap != null)
		{
			mMinimap.draw(c, mCanvasWidth, mCanvasHeight, cameraX, cameraY);
		}
		drawUnitPanel(c);
		if (mSheriffStar != null)
		{
			mSheriffStar.draw(c);
		}
	}

	/** The street: tiles_path holds four columns of frames, the frame being the street's side mask. */
	private void drawStreet(Canvas c, int startX, int startY, int endX, int endY)
	{
		final int ts = realTilesize;
		Bitmap path = BitmapManager.sharedInstance().getBitmap(R.drawable.tiles_path);
		if (path == null)
		{
			return;
		}
		// The 4x4 frames: mask 6 (east + south) takes column 6 % 4 = 2, row 6 / 4 = 1.
		final int fw = Math.max(1, path.getWidth() / 4);
		final int fh = Math.max(1, path.getHeight() / 4);
		for (int y = startY; y < endY; y++)
		{
			for (int x = startX; x < endX; x++)
			{
				int mask = bgm.getStreet(x, y);
				if (mask > 0)
				{
					mSrc.set((mask % 4) * fw, (mask / 4) * fh, (mask % 4 + 1) * fw, (mask / 4 + 1) * fh);
					int dx = x * ts + cameraX * ts / TILE;
					int dy = y * ts + cameraY * ts / TILE;
					mDst.set(dx, dy, dx + ts, dy + ts);
					c.drawBitmap(path, mSrc, mDst, null);
				}
			}
		}
	}

	private int panelTop()
	{
		// The panel is showUnitOffsetY tall, or one tile when that is unset, and slides up with
		// the animator.
		int offset = showUnitOffsetY > 0 ? showUnitOffsetY : realTilesize;
		return mCanvasHeight - (int) (offset * mShowUnitOffsetAnimator);
	}

	/** The selected unit's panel: portrait, name, upgrade level and the upgrade sign with its price. */
	private void drawUnitPanel(Canvas c)
	{
		final GameObjectUnit unit = mPanelUnit;
		if (unit == null || mShowUnitOffsetAnimator <= 0)
		{
			return;
		}
		final int ts = realTilesize;
		final int top = panelTop();
		// between the minimap and the upgrade button of the layout
		final int left = mMinimap != null ? mMinimap.getRight() + ts / 4 : 0;
		final int right = mCanvasWidth - 3 * ts;
		// Kept for tap, which treats touches inside it as panel taps.
		mPanelRect.set(left, top, right, top + ts);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xC0301C10);
		c.drawRect(mPanelRect, mPaint);
		Bitmap portrait = BitmapManager.sharedInstance().getBitmap(unit.getPortraitResId());
		if (portrait != null)
		{
			mSrc.set(0, 0, portrait.getWidth(), portrait.getHeight());
			mDst.set(left + ts / 8, top, left + ts / 8 + ts, top + ts);
			c.drawBitmap(portrait, mSrc, mDst, null);
		}
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(ts * 0.4f);
		c.drawText(mContext.getString(unit.getUnitNameResId()), left + ts * 1.3f, top + ts * 0.45f, mPaint);
		mPaint.setColor(0xFFFFD040);
		for (int i = 0; i < unit.upgradeLevel; i++)
		{
			c.drawCircle(left + ts * 1.4f + i * ts * 0.3f, top + ts * 0.75f, ts * 0.1f, mPaint);
		}
		if (mUpgradeSignScale > 0)
		{
			// The sign grows with its scale; its rect is stored for tap and emptied while the sign
			// is gone.
			int w = (int) (ts * 2.2f * mUpgradeSignScale);
			int h = (int) (ts * 0.8f * mUpgradeSignScale);
			int cx = right - ts * 3 / 2;
			int cy = top + ts / 2;
			mUpgradeSignRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
			// Green when the cash covers the upgrade price, red otherwise.
			mPaint.setColor(cash >= unit.getPriceForUpgrade() ? 0xFF3C8C28 : 0xFF8C2828);
			c.drawRect(mUpgradeSignRect, mPaint);
			SheriffStarWidget.drawHudText(c, "$" + unit.getPriceForUpgrade(), cx, cy, h * 0.7f);
		}
		else
		{
			mUpgradeSignRect.setEmpty();
		}
	}
}
