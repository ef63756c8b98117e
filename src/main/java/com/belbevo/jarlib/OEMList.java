/*
 * Market package names as constants; the tests install one of them as a package to choose which
 * download dialog the game shows.
 */
package com.belbevo.jarlib;

// Package names of the TV makers' app markets and game centres, in lower case
public class OEMList {
	public static final String HisenseMarket = "com.hisense.store.tv";
	public static final String Changhong = "com.changhong.appstore";
	public static final String KonkaGameCenter = "com.konka.gamecenter";
	public static final String KonkaMarket = "com.konka.market.main";
	public static final String LETV = "com.letv.tvos.appstore";
	public static final String SkyWorthGameCenter = "com.skyworth.gamecenter";
	public static final String TCLAPPMarket = "com.tcl.appmarket2";
}
