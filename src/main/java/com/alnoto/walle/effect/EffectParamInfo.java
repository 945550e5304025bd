/*
 * One installed effect param: version limits, its ordered chain of EffectClassRef items in
 * classes, paths, icon, music with volumes, and display data.
 */
package com.alnoto.walle.effect;

import java.util.ArrayList;

public final class EffectParamInfo {
	public int minAppVersionCode;
	public String mName;
	public int versionCode;
	public ArrayList classes = new ArrayList();
	/**
	 * Set when info.json declares classes; an empty classes list then makes the param
	 * uninstallable.
	 */
	public boolean hasClasses = false;
	
	public String dataPath;
	public String icon;
	public String jarPath;

	public String bgMusic;
	public String preMusic;
	public String postMusic;
	public String displayName;
	public int bgVol;
	public int preVol;
	public int postVol;
	
	public String type;
	
	public int priority;
}
