/*
 * Integer ids for banner sources; AdManager switches on them in getAdBanner and lists them in its
 * random table.
 */
package jp.ixrono.utils.ads;

public interface AdType {
	public final int ADTYPE_ADWKB = 0;
	public final int ADTYPE_ADMOB = 1;
	public final int ADTYPE_NEND = 2;
	public final int ADTYPE_ADLANTIS = 3;
	public final int ADTYPE_APPC_BANNER = 4;
	public final int ADTYPE_MEDIBA = 5;
	public final int ADTYPE_MEDIBA_ICON = 6;
	public final int ADTYPE_APPC_MOVEICON = 7;
	public final int ADTYPE_METAPS = 8;
	public final int ADTYPE_AMAZON = 9;
	public final int ADTYPE_AMOAD = 10;
	public final int ADTYPE_ADGENERATION = 11;
}
