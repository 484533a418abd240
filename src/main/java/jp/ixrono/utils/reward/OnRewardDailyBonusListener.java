package jp.ixrono.utils.reward;

/**
 * Called only when the stored day changes; dailyCount is the running total of such days.
 */
public interface OnRewardDailyBonusListener {
	
	/**
	 * デイリーボーナスリワードイベントリスナー
	 * 
	 * @param dailyCount デイリーボーナスカウント
	 */
	public void onRewardDailyBonus(int dailyCount);
}
