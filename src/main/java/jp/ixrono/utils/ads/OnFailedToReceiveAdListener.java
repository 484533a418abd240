package jp.ixrono.utils.ads;

/**
 * Callback for a failed ad receive; nothing in this library uses it.
 */
public interface OnFailedToReceiveAdListener {
	abstract void onFailedToReceiveAdListener();
}
