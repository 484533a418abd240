package jp.ixrono.utils.reward;

/**
 * Receivers get a point amount; nothing in this library calls either method.
 */
public interface OnRewardListener {

	/**
	 * 報酬リワードポイント取得イベントリスナー
	 * 
	 * @param point ポイント
	 */
	public void onRewardGetPoints(int point);

	/**
	 * 報酬リワードポイント獲得イベントリスナー
	 * 
	 * @param point ポイント
	 */
	public void onRewardEarnPoints(int point);

}
