package jp.ixrono.utils.ads;

/**
 * Callback for a failed ad receive; it is not used in these files.
 */
public interface OnFailedToReceiveAdListener {
	abstract void onFailedToReceiveAdListener();
}
