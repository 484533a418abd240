/*
 * Builds an overlay strip of promotional icon buttons on top of an Activity's content and lets
 * callers size, place, show and hide it. init() inflates a root layout, adds it over the existing
 * content and looks up the inner LinearLayout that holds the icons. The add methods do nothing
 * until init() has run. The getButton methods inflate ImageButtons whose images are scaled by
 * mScale through a matrix, while addImageButton and addRewardButton size their layout slots from
 * the same scale, so setScale should come before both. The Activity is kept in a static field, and
 * self points at the most recently constructed manager.
 */
package jp.ixrono.utils.moregames;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Random;

import jp.ixrono.analytics.AnalyticsApplication;
import jp.ixrono.utils.R;
import jp.ixrono.utils.Utils;

/**
 * 自社アプリ宣伝マネージャー
 */
public class MoreGamesManager {

	/*****************************/
	/*           変数            */
	/*****************************/

	public static MoreGamesManager self;

	// 自社ゲームを宣伝するViewのRoot Layout
	private RelativeLayout mRootLayout;
	// 自社ゲームを宣伝するViewを表示するLayout
	private LinearLayout mMoreGamesLayout;
	// デバッグモード
	private boolean mIsDebug = false;

	// スケール
	private float mScale;

	/**
	 * Static, so every instance shares it; constructing another manager replaces the Activity used
	 * by all of them, including click handlers already attached to buttons.
	 */
	private static Activity mActivity;

	/**
	 * Base icon size in pixels at scale 1.0, matching the 80x80 drawables, so the matrix scale and
	 * the layout slot grow together.
	 */
	private static final int ICON_WIDTH = 80;
	private static final int ICON_HEIGHT = 80;

	/**
	 * Extra handler run after the More Games button logs its click; null means only the log
	 * happens. It is read at click time, so setting it after the button exists still takes effect.
	 */
	public View.OnClickListener mOnClickListenerMoreGames;

	/**
	 * コンストラクタ
	 *
	 * @param activity
	 */
	public MoreGamesManager(Activity activity) {
		self = this;
		mActivity = activity;
		mScale = 1.0f;
	}

	/**
	 * スケール値設定
	 *
	 * @param scale
	 *            スケール
	 */
	public void setScale(float scale) {
		mScale = scale;
	}

	/**
	 * スケール値取得
	 *
	 * @return スケール
	 */
	public float getScale() {
		return mScale;
	}

	/**
	 * 初期化
	 */
	public void init() {
		// The guard makes init idempotent, so a second call neither inflates nor adds a second
		// overlay.
		if (mMoreGamesLayout == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			// Inflated with no parent and then attached by addContentView, which places it over
			// the existing content rather than replacing it.
			mRootLayout = (RelativeLayout) inflater.inflate(
					R.layout.layout_moregames, null);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mActivity.addContentView(mRootLayout, llp);
			// findViewById searches the whole window, so this finds the id inside the root just
			// added as long as no earlier view in the window uses the same id.
			mMoreGamesLayout = (LinearLayout) mActivity.findViewById(R.id.moregames_parent);
		}
	}

	public void addImageButton(View icon) {
		if (mMoreGamesLayout != null) {
			// Example at scale 1.5: padding is 15, width is 120 + 0 + 15 = 135 and height is 120 +
			// 0 + 0 = 120. setPadding has just set all four sides, so only the right padding adds
			// to the width and it spaces the icons apart.
			int padding = (int)(10f*mScale);
			icon.setPadding(0, 0, padding, 0);
			int width = (int)(ICON_WIDTH*mScale) + icon.getPaddingLeft() + icon.getPaddingRight();
			int height = (int)(ICON_HEIGHT*mScale) + icon.getPaddingTop() + icon.getPaddingBottom();
			mMoreGamesLayout.addView(icon, new LinearLayout.LayoutParams(
					width, height));
		}
	}
	
	public void addRewardButton(View icon) {
		if (mMoreGamesLayout != null) {
			int padding = (int)(10f*mScale);
			icon.setPadding(0, 0, padding, 0);
			// Three icons wide. At scale 1.5 the width is 360 + 15 = 375 and the height is 120.
			int width = (int)(ICON_WIDTH*3*mScale) + icon.getPaddingLeft() + icon.getPaddingRight();
			int height = (int)(ICON_HEIGHT*mScale) + icon.getPaddingTop() + icon.getPaddingBottom();
			mMoreGamesLayout.addView(icon, new LinearLayout.LayoutParams(
					width, height));
		}
	}

	public LinearLayout getMoreGamesLayout() {
		return mMoreGamesLayout;
	}
	
	/**
	 * Farm Frenzy アイコン情報取得
	 *
	 * @return Farm Frenzy ImageButton View
	 */
	public View getButtonFarmFrenzy() {

		LayoutInflater inflater = mActivity.getLayoutInflater();
		ImageButton imgButton = (ImageButton) inflater.inflate(

		R.layout.icon_farmfrenzy, null);
		imgButton.setImageResource(R.drawable.icon_farmfrenzy_80x80);

		// Scaling
		Matrix mtx = new Matrix();
		// With the MATRIX scale type the drawable is drawn through the matrix from the top-left,
		// so at scale 1.5 the 80 px image fills 120 px, matching the slot addImageButton gives it.
		imgButton.setScaleType(ImageView.ScaleType.MATRIX);
		mtx.setScale(mScale, mScale);
		imgButton.setImageMatrix(mtx);

		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The screen name is logged before the store call. An exception from either is
					// caught, so the click does not pass an error on.
					AnalyticsApplication.setScreenName("/OnClickButtonFarmFrenzyLite");
					Utils.goToMarket(mActivity, "com.wkb.farmfrenzylite");
				} catch (Exception e) {
				}
			}
		});

		if (mIsDebug == true) {
			imgButton.setBackgroundColor(0xFFFF0000);
		}

		return imgButton;
	}

	/**
	 * Zombie Kingdom アイコン情報取得
	 *
	 * @return Zombie Kingdom ImageButton View
	 */
	public View getButtonZombieKingdom() {

		LayoutInflater inflater = mActivity.getLayoutInflater();
		ImageButton imgButton = (ImageButton) inflater.inflate(

		R.layout.icon_zombiekingdom, null);
		imgButton.setImageResource(R.drawable.icon_zombiekingdom_80x80);

		// Scaling
		Matrix mtx = new Matrix();
		imgButton.setScaleType(ImageView.ScaleType.MATRIX);
		mtx.setScale(mScale, mScale);
		imgButton.setImageMatrix(mtx);

		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Here the store call comes first, so if it throws, the screen name is not
					// logged.
					Utils.goToMarket(mActivity, "jp.ixrono.zombiekingdom.gp");
					AnalyticsApplication.setScreenName("/OnClickButtonZombieKingdom");
				} catch (Exception e) {
				}
			}
		});

		if (mIsDebug == true) {
			imgButton.setBackgroundColor(0xFFFF0000);
		}

		return imgButton;
	}

	public void OnClickButtonMoreGames() {

		try {
			AnalyticsApplication.setScreenName("/OnClickButtonMoreGames");
		} catch (Exception e) {
		}
	}
	
	/**
	 * More Games アイコン情報取得
	 *
	 * @return More Games ImageButton View
	 */
	public View getButtonMoreGames() {

		LayoutInflater inflater = mActivity.getLayoutInflater();
		ImageButton imgButton = (ImageButton) inflater.inflate(
				R.layout.icon_moregames, null);
		// Each call picks one of the two images with equal chance, so two buttons made in one run
		// may differ.
		if(new Random().nextBoolean()) {
			imgButton.setImageResource(R.drawable.icon_moregames_80x80);
		}
		else {
			imgButton.setImageResource(R.drawable.icon_moregames_80x80_pickup);
		}

		// Scaling
		Matrix mtx = new Matrix();
		imgButton.setScaleType(ImageView.ScaleType.MATRIX);
		mtx.setScale(mScale, mScale);
		imgButton.setImageMatrix(mtx);

		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click always logs first and then forwards the same view to the optional
				// listener.
				OnClickButtonMoreGames();
				
				if(mOnClickListenerMoreGames != null) {
					mOnClickListenerMoreGames.onClick(v);
				}
			}
		});
		
		if (mIsDebug == true) {
			imgButton.setBackgroundColor(0xFFFF0000);
		}

		return imgButton;
	}

	/**
	 * Layout移動
	 * 
	 * @param left
	 * @param top
	 */
	public void move(final int left, final int top) {
		if (mMoreGamesLayout != null) {
			// new Handler() binds to the calling thread's Looper, so move must be called from a
			// thread that has one, normally the UI thread. The work then runs on a later turn of
			// that thread's queue.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mMoreGamesLayout
							.getLayoutParams();
					// Setting the margins on the parent's own params object makes its next layout
					// pass keep the new position, while layout() below moves the view at once.
					mlp.leftMargin = left;
					mlp.topMargin = top;
					mMoreGamesLayout.layout(mlp.leftMargin, mlp.topMargin,
							mlp.leftMargin + mMoreGamesLayout.getWidth(), mlp.topMargin
									+ mMoreGamesLayout.getHeight());
				}
			});
		}
	}

	/**
	 * 配置ポジションを中央に設定
	 * 
	 * @param gravity
	 *            配置ポジション（未使用）
	 */
	public void setGravity(int gravity) {
		if (mMoreGamesLayout != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The gravity argument is not read. The fresh WRAP_CONTENT params always
					// center the strip and replace the params that move() adjusted, so its margins
					// are dropped.
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					llp.gravity = Gravity.CENTER;
					mMoreGamesLayout.setLayoutParams(llp);
				}
			});
		}
	}

	/**
	 * アイコン表示/非表示設定
	 *
	 * @param visibility
	 */
	public void setVisibility(int visibility) {
		if (mMoreGamesLayout != null) {
			mMoreGamesLayout.setVisibility(visibility);
		}
	}

	/**
	 * MoreGames有効/無効設定
	 * 
	 * @param visible
	 */
	public void setVisible(final boolean visible) {
		if (mRootLayout != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only VISIBLE counts as shown, so INVISIBLE and GONE both count as hidden. A
					// request that matches the current state does nothing.
					boolean isVisible = (mRootLayout
							.getVisibility() == View.VISIBLE) ? true : false;
					if (isVisible != visible) {
						if (visible == true) {
							// MoreGames 表示
							mRootLayout.setVisibility(View.GONE);
							mRootLayout.setVisibility(View.VISIBLE);
							mRootLayout.invalidate();
						} else {
							// MoreGames 非表示
							mRootLayout.setVisibility(View.GONE);
							mRootLayout.invalidate();
						}
					}
				}
			});
		}
	}

	/**
	 * アイコン表示/非表示情報取得
	 */
	public int getVisibility() {
		// Reads the layout directly, so init() must have run first.
		return mMoreGamesLayout.getVisibility();
	}

	/**
	 * More Games ボタンクリック時リスナー設定
	 */
	public void setOnClickListenerMoreGames(View.OnClickListener listener) {
		mOnClickListenerMoreGames = listener;
	}

	/**
	 * imageButtonサイズ変更
	 *
	 * @param imgButton
	 */
	public ImageButton convertButton(ImageButton imgButton) {
		// Scaling
		Matrix mtx = new Matrix();
		imgButton.setScaleType(ImageView.ScaleType.MATRIX);
		mtx.setScale(mScale, mScale);
		imgButton.setImageMatrix(mtx);
		// Measured sizes are 0 until the button has been through a measure pass, so calling this
		// earlier gives 0x0 params.
		imgButton.setLayoutParams(new ViewGroup.LayoutParams(imgButton
				.getMeasuredWidth(), imgButton.getMeasuredHeight()));
		return imgButton;
	}
}
