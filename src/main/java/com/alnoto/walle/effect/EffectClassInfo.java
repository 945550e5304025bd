/*
 * One registered effect class: its name, version limits, the constructor the factory invokes, and
 * its jar and extracted data paths.
 */
package com.alnoto.walle.effect;

import java.lang.reflect.Constructor;

public final class EffectClassInfo {
	public String mName;
	Constructor effectConstructor;
	public int minAppVersionCode;
	public int versionCode;
	
	public String className;
	public String dataPath;
	public String jarPath;
}
