/*
 * One step of a param's effect chain: the class name, the minimum class version, the constructor
 * params and the resolved class.
 */
package com.alnoto.walle.effect;

import org.json.JSONObject;

public final class EffectClassRef {
	public String className;
	public int minClassVersionCode;
	public JSONObject params;
	public EffectClassInfo classInfo;
}
