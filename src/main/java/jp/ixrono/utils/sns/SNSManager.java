/*
 * Builds a strip of social-sharing icon buttons over an Activity's content. init() inflates a root
 * layout, adds it over the content and finds the inner LinearLayout. The getX methods inflate
 * ImageButtons whose click handlers open a share page, a messaging link or an app through an
 * Intent. addImageButton places them in the strip with sizes derived from mScale. The Activity is
 * held in a static field shared by every instance.
 */
package jp.ixrono.utils.sns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.net.URLEncoder;

import jp.ixrono.utils.R;
import jp.ixrono.utils.Utils;

/**
 * SNSボタンマネージャー
 */
public class SNSManager {

	/*****************************/
	/*       Private 変数        */
	/*****************************/

	// SNSボタンを表示するViewのRoot Layout
	private RelativeLayout mRootLayout;
	// SNSボタンを表示するLayout
	private LinearLayout mSNSLayout;
	// デバッグモード
	private boolean mIsDebug = false;

	// スケール
	private float mScale;

	/**
	 * Static, so constructing another manager replaces the Activity used by all instances and by
	 * click handlers already attached.
	 */
	private static Activity mActivity;

	private static final int ICON_WIDTH = 80;
	private static final int ICON_HEIGHT = 80;

	/**
	 * コンストラクタ
	 *
	 * @param activity
	 */
	public SNSManager(Activity activity) {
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

	public LinearLayout getSNSLayout() {
		return mSNSLayout;
	}

	/**
	 * 初期化
	 */
	public void init() {
		// The guard makes init idempotent, so a second call adds no second overlay.
		if (mSNSLayout == null) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			mRootLayout = (RelativeLayout) inflater.inflate(
					R.layout.layout_sns, null);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mActivity.addContentView(mRootLayout, llp);
			mSNSLayout = (LinearLayout) mActivity.findViewById(R.id.sns_parent);
		}
	}

	/**
	 * SNS ImageButton を追加
	 *
	 * @param imgButton
	 *            SNS ImageButton Layout
	 */
	public void addImageButton(ImageButton imgButton) {
		// Guards on the root, which init sets together with mSNSLayout.
		if (mRootLayout != null) {
			// Scaling
			Matrix mtx = new Matrix();
			imgButton.setScaleType(ImageView.ScaleType.MATRIX);
			mtx.setScale(mScale, mScale);
			imgButton.setImageMatrix(mtx);

			// Example at scale 1.5: padding is (int) 7.5 = 7, width is 120 + 7 = 127 and height is
			// 120. The right padding lies inside the width, so it spaces the icons apart.
			int padding = (int) (5 * mScale);
			
			imgButton.setPadding(0, 0, padding, 0);
			// These params replace the fixed 40 dp params that getFacebook, getGPlus and getBlank
			// set, so the scaled size is the one that applies.
			mSNSLayout.addView(imgButton, new LinearLayout.LayoutParams(
					(int) (SNSManager.ICON_WIDTH * mScale) + padding, (int) (SNSManager.ICON_HEIGHT * mScale)));
		}
	}

	/**
	 * SNS ImageButton を追加
	 *
	 * @param imgButton
	 *            SNS ImageButton
	 * @param params
	 *            レイアウトパラメータ
	 */
	public void addImageButton(ImageButton imgButton,
                               AbsListView.LayoutParams params) {
		// Has no guard, so init() must have run first.
		mSNSLayout.addView(imgButton, params);
	}

	/**
	 * Twitterアイコン情報取得
	 *
	 * @return Twitter SNS ImageButton View
	 */
	public ImageButton getTwitter() {

		LayoutInflater inflater = mActivity.getLayoutInflater();
		ImageButton imgButton = (ImageButton) inflater.inflate(R.layout.sns_twitter, null);

		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					String mTitle = "";
					String mHashTag = "#ファームフレンジー";
					String mUrl = "http://game.example/";

					// URLEncoder form-encodes, so '#' becomes %23 and stays part of the text. The
					// literal '+' joins title and hashtag and reads as a space in the query.
					String mTweet = "https://twitter.com/intent/tweet"
							+ "?text="+URLEncoder.encode(mTitle, "UTF-8")+"+"+URLEncoder.encode(mHashTag, "UTF-8")
							+ "&url="+URLEncoder.encode(mUrl, "UTF-8");

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mTweet));
					// Any exception here, including when no app can handle the Intent, is caught
					// and ignored.
					mActivity.startActivity(i);

				} catch (Exception e) {
				}
			}
		});

		if (mIsDebug == true) {
			imgButton.setBackgroundColor(0xffff0000);
		}
		return imgButton;
	}

	/**
	 * LINEアイコン情報取得
	 *
	 * @return LINE SNS ImageButton View
	 */
	public ImageButton getLine() {

		LayoutInflater inflater = mActivity.getLayoutInflater();
		ImageButton imgButton = (ImageButton) inflater.inflate(R.layout.sns_line, null);

		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					String mTitle = "ファームフレンジーをいっしょにあそぼう！";
					String mUrl = "http://game.example/";

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// The encoded title and URL are appended back to back in the link's path.
					intent.setData(Uri.parse("line://msg/text/" + URLEncoder.encode(mTitle, "UTF-8") + URLEncoder.encode(mUrl, "UTF-8")));
					mActivity.startActivity(intent);
				} catch (Exception e) {
				}
			}
		});

		if (mIsDebug == true) {
			imgButton.setBackgroundColor(0xffff0000);
		}
		return imgButton;
	}

	/**
	 * Facebookアイコン情報取得
	 *
	 * @return Facebook SNS ImageButton View
	 */
	public ImageButton getFacebook() {

		LayoutInflater inflater = mActivity.getLayoutInflater();
		ImageButton imgButton = (ImageButton) inflater.inflate(R.layout.sns_facebook, null);

		// A fixed 40 dp square that ignores mScale, used only if the button is added without the
		// scaled addImageButton.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)Utils.DPtoPX(40), (int)Utils.DPtoPX(40));
		imgButton.setLayoutParams(llp);

		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					Intent intent = new Intent(Intent.CATEGORY_LAUNCHER);
					// Targets an activity by explicit class name; if that component is absent,
					// startActivity throws and the catch discards it.
					intent.setClassName("com.facebook.katana", "com.facebook.katana.LoginActivity");
					mActivity.startActivity(intent);
				} catch (Exception e) {
				}
			}
		});

		if (mIsDebug == true) {
			imgButton.setBackgroundColor(0xffff0000);
		}
		return imgButton;
	}

	/**
	 * GPlusアイコン情報取得
	 *
	 * @return GPlus SNS ImageButton View
	 */
	public ImageButton getGPlus() {

		LayoutInflater inflater = mActivity.getLayoutInflater();
		ImageButton imgButton = (ImageButton) inflater.inflate(R.layout.sns_gplus, null);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)Utils.DPtoPX(40), (int)Utils.DPtoPX(40));
		imgButton.setLayoutParams(llp);

		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/"));
					mActivity.startActivity(intent);
				} catch (Exception e) {
				}
			}
		});

		if (mIsDebug == true) {
			imgButton.setBackgroundColor(0xffff0000);
		}
		return imgButton;
	}

	/**
	 * アイコン同士の間隔調整用
	 */
	public ImageButton getBlank() {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		// Has no click listener; it only takes up a 40 dp slot between icons.
		ImageButton buttonBlank = (ImageButton) inflater.inflate(R.layout.sns_blank, null);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)Utils.DPtoPX(40), (int)Utils.DPtoPX(40));
		buttonBlank.setLayoutParams(llp);
		if (mIsDebug == true) {
			buttonBlank.setBackgroundColor(0xffff0000);
		}
		return buttonBlank;
	}

	/**
	 * Layout移動
	 *
	 * @param left
	 * @param top
	 */
	public void move(final int left, final int top) {
		// Unlike the post in MoreGamesManager.move, this runs at once on the calling thread, so it
		// must be called on the UI thread after the strip has a size.
		if (mSNSLayout != null) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mSNSLayout.getLayoutParams();
			mlp.leftMargin = left;
			mlp.topMargin = top;
			mSNSLayout.layout(mlp.leftMargin, mlp.topMargin,
					left + mSNSLayout.getWidth(), top + mSNSLayout.getHeight());
		}
	}

	/**
	 * アイコン表示/非表示設定
	 *
	 * @param visibility
	 */
	public void setVisibility(int visibility) {
		if (mSNSLayout != null) {
			mSNSLayout.setVisibility(visibility);
		}
	}

	/**
	 * アイコン表示/非表示情報取得
	 */
	public int getVisibility() {
		// Returns GONE before init() instead of failing.
		return (mSNSLayout != null) ? mSNSLayout.getVisibility() : View.GONE;
	}
}
