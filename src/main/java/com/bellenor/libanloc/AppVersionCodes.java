/*
 * Integer version codes for app releases, with extractAppSourceVersion returning its argument
 * unchanged.
 */
package com.bellenor.libanloc;

public class AppVersionCodes {	
    public static final int ERRORS_WITH_DEBUG_INFO_VERSION = 2;

	public static final int RALRORIX_1_0_0 = 4;
	public static final int RALRORIX_1_1_0 = 8;
	public static final int RALRORIX_1_2_1 = 13;
	public static final int RALRORIX_1_4_0_RC1 = 15;
    public static final int RALRORIX_1_5_0_RC2 = 17;

	public static final int extractAppSourceVersion(int appVersionCode) {
		return appVersionCode;
	}
}
