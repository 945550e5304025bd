/*
 * Keeps a static registry of effect classes and effect params, and builds sound processing streams
 * from them. initialize() must run first. It reads the app version, creates the private
 * effects/params and effects/classes directories, and registers the built-in effect constructors.
 * It then loads class jars on disk, then param jars, then installs newer jars bundled as assets,
 * and finally broadcasts ACTION_EFFECT_LOADED. Classes load before params because a param's
 * info.json is resolved against the class registry while it is parsed. createEffect() looks a
 * param up by name and wraps the input in its class chain, a decode stream, optional pre/post
 * music and optional mixed-in background music.
 */
package com.alnoto.walle.effect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.alnoto.walle.effect.filter.SoundEffectBandPass;
import com.alnoto.walle.effect.filter.SoundEffectBandStop;
import com.alnoto.walle.effect.filter.SoundEffectHighPass;
import com.alnoto.walle.effect.filter.SoundEffectLowPass;
import com.alnoto.walle.io.ResampleSoundInputStream;
import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.io.SoundDecodeStream;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.SoundNativeMixer;
import com.alnoto.walle.io.SoundSegmentStream;
import com.alnoto.walle.io.SoundSplicer;
import com.alnoto.walle.io.Util;
import com.alnoto.walle.io.VolumeScaleStream;
import com.alnoto.walle.io.error.UnsupportedFormatException;
import com.alnoto.walle.soundmagic.SoundMagicEffect;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoundEffectFactory {
	/**
	 * Registered effect classes: built-ins first, then jar-loaded ones. installClassJar removes
	 * any entry with the same mName before adding, so a name lookup finds the current version.
	 */
	private static ArrayList classInfos = new ArrayList();
	/**
	 * Installed params; getParamInfos() exposes this list itself.
	 */
	private static ArrayList paramInfos = new ArrayList();
	/**
	 * Set by initialize(). baseDir is the app-private "effects" directory, with the params and
	 * classes directories beneath it.
	 */
	private static String paramsDir;
	private static String classesDir;
	private static String baseDir;

	/**
	 * The installed package's versionCode. It stays 0 if the lookup fails, and then anything with
	 * minAppVersionCode above 0 is rejected.
	 */
	private static int appVersionCode = 0;

	/**
	 * Metadata entry read from every class and param jar; unzipJarTo never extracts it.
	 */
	private static final String STR_INFO_JSON = "info.json";

	public static final String ACTION_EFFECT_LOADED = "com.alnoto.walle.ACTION_EFFECT_LOADED";

	/**
	 * Linear search by mName that returns the first match or null. parseParamInfo uses it to
	 * resolve class names at parse time, and applyEffectChain uses it again at run time.
	 */
	private static EffectClassInfo findClassInfo(String name) {
		Iterator iter = classInfos.iterator();
		while (true) {
			if (iter.hasNext()) {
				EffectClassInfo ec = (EffectClassInfo) iter.next();
				if (ec.mName.equals(name)) {
					return ec;
				}
			} else {
				return null;
			}
		}
	}

	private static EffectParamInfo findParamInfo(String name) {
		Iterator iter = paramInfos.iterator();
		while (iter.hasNext()) {
			EffectParamInfo ec = (EffectParamInfo) iter.next();
			if (ec.mName.equals(name)) {
				return ec;
			}
		}
		return null;
	}

	public static void initialize(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			appVersionCode = info.versionCode;
		} catch (Exception e) {
			Log.e("SoundEffectFactory", "get appVer failed.");
		}

		// getDir creates this directory if needed. The two subdirectories below use mkdir, which
		// only creates the last level, so this parent must exist first.
		baseDir = context.getDir("effects", Context.MODE_PRIVATE).getAbsolutePath();
		paramsDir = baseDir + File.separator + "params";
		classesDir = baseDir + File.separator + "classes";

		File pf = new File(paramsDir);
		if (!pf.exists()) {
			pf.mkdir();
		}

		File cf = new File(classesDir);
		if (!cf.exists()) {
			cf.mkdir();
		}

		// Built-in classes have no jarPath or dataPath, and minAppVersionCode stays 0. A jar with
		// the same name replaces one only with a higher versionCode; for example, delayEffect
		// needs 3 or more to replace the built-in at 2. A missing constructor throws and skips
		// every registration after it.
		try {
			EffectClassInfo clsInfo = new EffectClassInfo();
			clsInfo.mName = "soundMagicEffect";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundMagicEffect.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);
			
			clsInfo = new EffectClassInfo();
			clsInfo.mName = "delayEffect";
			clsInfo.versionCode = 2;
			clsInfo.effectConstructor = SoundEffectDelay.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);
			
			clsInfo = new EffectClassInfo();
			clsInfo.mName = "distortEffect";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundDistortEffect.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);

			clsInfo = new EffectClassInfo();
			clsInfo.mName = "soundTranslateEffect";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundEffectTranslate.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);

			clsInfo = new EffectClassInfo();
			clsInfo.mName = "SoundReverseEffect";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundReverseEffect.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);

			clsInfo = new EffectClassInfo();
			clsInfo.mName = "SoundVolumeEffect";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundVolumeEffect.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);

			clsInfo = new EffectClassInfo();
			clsInfo.mName = "SoundVocodeEffect";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundVocodeEffect.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);
			
			clsInfo = new EffectClassInfo();
			clsInfo.mName = "SoundEffectAutoTune";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundEffectAutoTune.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);

			clsInfo = new EffectClassInfo();
			clsInfo.mName = "SoundEffectFan";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundEffectFan.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);

			clsInfo = new EffectClassInfo();
			clsInfo.mName = "SoundEffectLowPass";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundEffectLowPass.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);

			clsInfo = new EffectClassInfo();
			clsInfo.mName = "SoundEffectHighPass";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundEffectHighPass.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);

			clsInfo = new EffectClassInfo();
			clsInfo.mName = "SoundEffectBandPass";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundEffectBandPass.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);

			clsInfo = new EffectClassInfo();
			clsInfo.mName = "SoundEffectBandStop";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundEffectBandStop.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);

			clsInfo = new EffectClassInfo();
			clsInfo.mName = "SoundMegaPhoneEffect";
			clsInfo.versionCode = 1;
			clsInfo.effectConstructor = SoundMegaPhoneEffect.class.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
			classInfos.add(clsInfo);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// Set before the scans, so jars unzipped during initialize() take the v7a .so entries where
		// the CPU has them.
		useArmV7 = Util.isCpuArmV7();
		// Jars already on disk go before the bundled assets, so an asset is only installed when
		// its version beats what is registered. If two copies of one class are on disk, such as
		// -1.jar and -2.jar, the higher wins in either listing order: it replaces the lower one
		// and deletes its files, or the lower one is rejected.
		scanClassDirectory(context);
		loadInstalledParams(context);
		installPreloadEffects(context);
		
		// Sent even when some installs failed; listeners see whatever got registered.
		context.sendBroadcast(new Intent(ACTION_EFFECT_LOADED));
	}
	
	/**
	 * The asset's name picks its kind: effectClass*.jar or effectParam*.jar at the asset root.
	 * Each is checked from the info.json inside the asset before copying, so an asset that is not
	 * newer than the registered item is never copied. The install methods then re-read and
	 * re-check the copied file. Assets are handled in the order list returns them, so a param
	 * asset whose class arrives only from a later asset in this pass is rejected, because its
	 * class reference was unresolved when parsed.
	 */
	private static void installPreloadEffects(Context context) {
		Log.i("SoundEffectFactory", "start installing preload soundEffects");
		AssetManager am = context.getAssets();
		try {
			for (String fileName : am.list("")) {
				if (fileName.matches("effectClass.*\\.jar")) {
					EffectClassInfo clsInfo = readClassInfoFromAsset(am, fileName);
					if (isClassInstallable(clsInfo)) {
						// The copy's name carries the versionCode, and scanClassDirectory finds it
						// on later startups.
						String jarPath = copyAssetToDir(am, fileName, clsInfo.versionCode, classesDir);
						if (jarPath == null) {
							Log.e("SoundEffectFactory", "loadPreloadSoundEffects " + fileName + " jarPath == null");
						} else {
							installClassJar(context, jarPath);
						}
					}
				} else if (fileName.matches("effectParam.*\\.jar")) {
					EffectParamInfo paramInfo = readParamInfoFromAsset(am, fileName);
					if (isParamInstallable(paramInfo)) {
						String jarPath = copyAssetToDir(am, fileName, paramInfo.versionCode, paramsDir);
						if (jarPath == null) {
							Log.e("SoundEffectFactory", "loadPreloadSoundEffects " + fileName + " jarPath == null");
						} else {
							installParamJar(context, jarPath);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs each .jar file in paramsDir. A null listFiles result, returned for a directory that
	 * cannot be read, ends the scan.
	 */
	private static void loadInstalledParams(Context context) {
		Log.i("SoundEffectFactory", "start scanning path: " + paramsDir);
		File[] files = new File(paramsDir).listFiles();
		if (files == null) {
			Log.e("SoundEffectFactory", "no files found");
			return;
		}
		for (File f : files) {
			// The extracted data directories sit beside the jars and are skipped here.
			if (!f.isFile()) {
				continue;
			}
			if (!f.getName().endsWith(".jar")) {
				continue;
			}
			installParamJar(context, f.getAbsolutePath());
		}
	}

	private static void scanClassDirectory(Context context) {
		Log.i("SoundEffectFactory", "start scanning path: " + classesDir);
		File[] files = new File(classesDir).listFiles();
		if (files == null) {
			Log.e("SoundEffectFactory", "no files found");
			return;
		}
		for (File f : files) {
			if (!f.isFile()) {
				continue;
			}
			if (!f.getName().endsWith(".jar")) {
				continue;
			}
			installClassJar(context, f.getAbsolutePath());
		} 
	}

	/**
	 * Reads the metadata straight from the bundled jar without copying it. It returns null when
	 * the asset has no info.json or the JSON fails to parse. Closing the JarInputStream also
	 * closes the asset stream under it.
	 */
	private static EffectClassInfo readClassInfoFromAsset(AssetManager asset, String name) {
		InputStream is = openInfoStream(asset, name);
		EffectClassInfo result = parseClassInfo(is);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Music paths here are the absolute ones that resolveMusicPath stored, or null. Output order
	 * is pre-music, then the main stream, then post-music, spliced one after another. Returns ss
	 * untouched when neither music is set. Returns null if any music fails to open, after closing
	 * the splicer.
	 */
	private static SoundInputStream addPrePostMusic(Context context, EffectParamInfo paramInfo, SoundInputStream ss) {
		// pre and post
		if ((paramInfo.preMusic == null || paramInfo.preMusic.isEmpty())
				&& (paramInfo.postMusic == null || paramInfo.postMusic.isEmpty())) {
			return ss;
		}
		SoundInputStream ret = null;
		SoundSplicer splicer = new SoundSplicer();
		try {
			if (paramInfo.preMusic != null && !paramInfo.preMusic.isEmpty()) {
				SoundInputStream music = SoundAssetLoader.open(paramInfo.preMusic, context);
				// preVol defaults to 100 when info.json omits it; a negative value plays the music
				// unscaled.
				SoundInputStream vscale = paramInfo.preVol >= 0 ? new VolumeScaleStream(music, paramInfo.preVol) : music;
				splicer.add(vscale);
				// The main stream is rewrapped in a segment stream only when pre-music precedes
				// it; with post-music alone, ss is spliced as given.
				ss = new SoundSegmentStream(ss, 500, -1);
			}
			splicer.add(ss);
			if (paramInfo.postMusic != null && !paramInfo.postMusic.isEmpty()) {
				SoundInputStream music = SoundAssetLoader.open(paramInfo.postMusic, context);
				SoundInputStream vscale = paramInfo.postVol >= 0 ? new VolumeScaleStream(music, paramInfo.postVol) : music;
				splicer.add(vscale);
			}
			ret = splicer;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				splicer.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ret = null;
		}
		return ret;
	}

	/**
	 * Returns null when no param has this name or when a chain step fails. Background music is
	 * added last, so its length is taken from the already spliced stream, pre/post music included.
	 */
	public static SoundInputStream createEffect(Context context, String name, SoundInputStream ss) {
		EffectParamInfo pInfo = findParamInfo(name);
		SoundInputStream ret = null;
		if (pInfo != null) {
			ret = applyEffectChain(pInfo, ss);
			ret = addPrePostMusic(context, pInfo, ret);
			ret = addBackgroundMusic(context, pInfo, ret);
		} else {
			Log.e("SoundEffectFactory", "cound not find param: " + name);
		}
		return ret;
	}

	/**
	 * Classes are looked up by name at call time, so a class jar installed after the param was
	 * parsed is the one used. Example: classes [A, B] give SoundDecodeStream(B(A(ss, paramsA),
	 * paramsB)). An empty chain only adds the decode wrapper. Returns null if a class is
	 * unregistered or its constructor throws.
	 */
	private static SoundInputStream applyEffectChain(EffectParamInfo pInfo, SoundInputStream ss) {
		Iterator iter = pInfo.classes.iterator();
		SoundInputStream ins = ss;
		while (iter.hasNext()) {
			EffectClassRef cr = (EffectClassRef) iter.next();
			EffectClassInfo clsInfo = findClassInfo(cr.className);
			if (clsInfo != null) {
				try {
					// Every constructor has the (SoundInputStream, JSONObject) signature looked up
					// at registration, and the result must be a SoundEffect for this cast.
					ins = (SoundEffect) clsInfo.effectConstructor
							.newInstance(new Object[] { ins, cr.params });
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} else {
				Log.e("SoundEffectFactory", "cound not find class: " + cr.className);
				return null;
			}
		}
		// wrap the chain output in a decode stream
		try {
			// On UnsupportedFormatException the chain is returned without the decode wrapper.
			ins = new SoundDecodeStream(ins);
		} catch (UnsupportedFormatException e) {
			e.printStackTrace();
		}
		return ins;
	}

	/**
	 * The target name gets the versionCode inserted before the extension; for example,
	 * effectParamRain.jar at version 4 becomes dir/effectParamRain-4.jar. An existing file with
	 * that name is reused without copying. Returns the absolute path, or null when the copy fails.
	 */
	private static String copyAssetToDir(AssetManager assets, String filename, int versionCode, String dir) {
		String outFileName = null;
		int cut = filename.lastIndexOf(".");
		String base = filename.substring(0, cut);
		String ext = filename.substring(cut + 1);
		File outFile = new File(dir + File.separator + base + "-" + versionCode + "." + ext );
		if (outFile.exists()) {
			outFileName = outFile.getAbsolutePath();
		} else {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assets.open(filename);
				out = new FileOutputStream(outFile.getAbsolutePath());
				copyStream(in, out);
				in.close();
				out.flush();
				out.close();
				outFileName = outFile.getAbsolutePath();
			} catch (IOException e) {
				Log.e("SoundEffectFactory", "Failed to copy asset file: " + filename, e);
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// a partial copy would be taken as complete on the next run
				outFile.delete();
			}
		}
		return outFileName;
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed here.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Leaves an existing output file untouched. That is why the install methods delete the old
	 * data directory before re-extracting into the same path. Parent directories are created for
	 * nested entry names.
	 */
	private static void extractJarEntry(JarFile jf, JarEntry entry, String outPath) throws IOException {
		File outFile = new File(outPath);
		if (!outFile.exists()) {
			InputStream in = jf.getInputStream(entry);
			outFile.getParentFile().mkdirs();
			FileOutputStream fs = new FileOutputStream(outFile);
			try {
				copyStream(in, fs);
				fs.flush();
			} finally {
				in.close();
				fs.close();
			}
		}
	}

	/**
	 * False for null info or for a minAppVersionCode above appVersionCode. With a registered class
	 * at version 2, a candidate at version 2 is rejected and one at version 3 is accepted.
	 */
	private static boolean isClassInstallable(EffectClassInfo clsInfo) {
		if (clsInfo == null || appVersionCode < clsInfo.minAppVersionCode) {
			return false;
		} else {
			EffectClassInfo aClsInfo = findClassInfo(clsInfo.mName);
			if (aClsInfo != null && aClsInfo.versionCode >= clsInfo.versionCode) {
				Log.e("SoundEffectFactory", "clsInfo.mVersionCode is low or equal than aClsInfo.mVersionCode:" + aClsInfo.versionCode);
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Checks in order: non-null, app version, that declared classes resolved, that each class
	 * meets its minimum version, and that it is newer than any registered param of the same name.
	 */
	private static boolean isParamInstallable(EffectParamInfo paramInfo) {
		if (paramInfo == null) {
			return false;
		} else if (appVersionCode < paramInfo.minAppVersionCode) {
			Log.e("SoundEffectFactory", "mMinAppVersionCode is bigger than appVer:" + appVersionCode);
			return false;
		} else {
			// check class versions
			if (paramInfo.hasClasses && (paramInfo.classes == null || paramInfo.classes.size() == 0)) {
				Log.e("SoundEffectFactory", "depended effect class not found:" + paramInfo.mName);
				return false;
			}
			Iterator iter = paramInfo.classes.iterator();
			while (iter.hasNext()) {
				EffectClassRef cr = (EffectClassRef) iter.next();
				// classInfo is set on every ref in the list, because parseParamInfo adds only
				// resolved refs. Example: minClassVersionCode 3 against a class registered at
				// version 2 is rejected.
				if (cr.classInfo.versionCode < cr.minClassVersionCode){
					Log.e("SoundEffectFactory", "mMinClassVersionCode is high than effectclass mVersionCode:"
												+ cr.classInfo.versionCode
												+ "class name:" + cr.classInfo.mName);
					return false;
				}
			}
			EffectParamInfo aParamInfo = findParamInfo(paramInfo.mName);
			if (aParamInfo != null && (aParamInfo.versionCode >= paramInfo.versionCode)) {
				Log.e("SoundEffectFactory",
					"paramInfo.mVersionCode is low or equal than aParamInfo.mVersionCode:" + aParamInfo.versionCode);
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Class refs in the result are resolved against the classes registered at the moment of this
	 * call.
	 */
	private static EffectParamInfo readParamInfoFromAsset(AssetManager asset, String name) {
		InputStream is = openInfoStream(asset, name);
		EffectParamInfo result = parseParamInfo(is);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * A null ss from a failed earlier step, or no bgMusic, passes ss through. Otherwise the
	 * background is resampled and wrapped in a segment stream from 0 to the value
	 * Util.bytesToMillis gives for ss.available() under ss's parameters. It is then volume-scaled
	 * when bgVol is at least 0, decoded, and mixed with ss in a SoundNativeMixer. Returns null on
	 * IOException.
	 */
	private static SoundInputStream addBackgroundMusic(Context context, EffectParamInfo paramInfo, SoundInputStream ss) {
		Log.i("SoundEffectFactory", "bgMusic:" + paramInfo.bgMusic);
		if (ss == null || paramInfo.bgMusic == null || paramInfo.bgMusic.isEmpty()) {
			return ss;
		} else {
			SoundInputStream ret = null;
			try {
				SoundInputStream bgInput = SoundAssetLoader.open(paramInfo.bgMusic, context);
				bgInput = new ResampleSoundInputStream(bgInput);
				bgInput = new SoundSegmentStream(bgInput, 0, Util.bytesToMillis(ss.available(), ss.getParam()));
				bgInput = paramInfo.bgVol >= 0 ? new VolumeScaleStream(bgInput, paramInfo.bgVol) : bgInput;
				bgInput = new SoundDecodeStream(bgInput);
				SoundNativeMixer mixer = new SoundNativeMixer();
				mixer.addInput(bgInput);
				mixer.addInput(ss);
				ret = mixer;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ret;
		}
	}

	/**
	 * The keys name, versionCode and minAppVersionCode are required; if any is missing, or the
	 * JSON is malformed, the result is null. Each resolved class ref gets classDataPath added to
	 * its params object, so the effect constructor can find its class's extracted files.
	 */
	private static EffectParamInfo parseParamInfo(InputStream is) {
		EffectParamInfo info = null;
		if (is != null) {
			try {
				String jsonText = Util.readAllString(is);
				JSONObject jo = new JSONObject(jsonText);
				info = new EffectParamInfo();
				info.mName = jo.getString("name");
				info.versionCode = jo.getInt("versionCode");
				info.minAppVersionCode = jo.getInt("minAppVersionCode");
				info.priority = jo.optInt("priority", 0);

				int formatVersion = jo.optInt("formatVersion", 1);
				// formatVersion 1, the default, holds a single class at the top level in
				// className, minClassVersionCode and params. Later formats list the classes in a
				// classes array.
				if (formatVersion <= 1) {
					EffectClassRef cr = new EffectClassRef();
					cr.className = jo.optString("className");
					if (cr.className != null) {
						cr.minClassVersionCode = jo.getInt("minClassVersionCode");
						info.hasClasses = true;
					}
					cr.params = jo.getJSONObject("params");
					EffectClassInfo ecInfo = findClassInfo(cr.className);
					// An unregistered class leaves classes empty, which isParamInstallable rejects
					// when hasClasses is set.
					if (ecInfo != null) {
						cr.classInfo = ecInfo;
						cr.params.put("classDataPath", ecInfo.dataPath);
						info.classes.add(cr);
					}
				} else {
					JSONArray classes = jo.optJSONArray("classes");
					if (classes != null && classes.length() > 0) {
						info.hasClasses = true;
						for (int i = 0; i < classes.length(); i++) {
							JSONObject cJo = classes.getJSONObject(i);
							EffectClassRef cr = new EffectClassRef();
							cr.className = cJo.getString("className");
							cr.params = cJo.getJSONObject("params");
							cr.minClassVersionCode = cJo.getInt("minClassVersionCode");

							EffectClassInfo ecInfo = findClassInfo(cr.className);
							if (ecInfo != null) {
								cr.classInfo = ecInfo;
								cr.params.put("classDataPath", ecInfo.dataPath);
								info.classes.add(cr);
							} else {
								// One unregistered class empties the whole list and stops the
								// loop, so the param is rejected rather than run with a partial
								// chain.
								info.classes.clear();
								break;
							}
						}
					}
				}
				// Optional fields: strings default to empty, volumes to 100, type to "filter", and
				// priority to 0.
				info.icon = jo.optString("icon");
				info.bgMusic = jo.optString("bgMusic");
				info.preMusic = jo.optString("preMusic");
				info.postMusic = jo.optString("postMusic");
				info.displayName = jo.optString("displayName");
				info.bgVol = jo.optInt("bgVol", 100);
				info.preVol = jo.optInt("preVol", 100);
				info.postVol = jo.optInt("postVol", 100);
				info.type = jo.optString("type", "filter");
			} catch (IOException e) {
				e.printStackTrace();
				info = null;
			} catch (JSONException e) {
				e.printStackTrace();
				info = null;
			}
		}
		return info;
	}

	/**
	 * The keys name, versionCode, minAppVersionCode and class (the name passed to loadClass) are
	 * required. A missing key or a read error gives null. The constructor and paths are filled in
	 * later by loadClassInfoFromDex and installClassJar.
	 */
	private static EffectClassInfo parseClassInfo(InputStream is) {
		EffectClassInfo info = null;
		if (is != null) {
			try {
				String jsonText = Util.readAllString(is);
				info = new EffectClassInfo();
				JSONObject jo = new JSONObject(jsonText);

				info.mName = jo.getString("name");
				info.versionCode = jo.getInt("versionCode");
				info.minAppVersionCode = jo.getInt("minAppVersionCode");
				info.className = jo.getString("class");
			} catch (IOException e) {
				e.printStackTrace();
				info = null;
			} catch (JSONException e) {
				e.printStackTrace();
				info = null;
			}
		}
		return info;
	}

	/**
	 * Walks the asset jar's entries until it reaches info.json. The JarInputStream is then
	 * positioned at that entry's data, so reading it yields only the JSON. Returns null, after
	 * closing, when no such entry exists, and null on IOException. The caller closes the result.
	 */
	private static InputStream openInfoStream(AssetManager asset, String name) {
		InputStream is = null;
		try {
			is = asset.open(name);
			JarInputStream jis = new JarInputStream(is);
			while (true) {
				ZipEntry ze = jis.getNextEntry();
				if (ze == null) {
					jis.close();
					is = null;
					break;
				} else if (ze.getName().equals(STR_INFO_JSON)) {
					is = jis;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			is = null;
		}
		return is;
	}

	/**
	 * Returns the registry list itself, not a copy, so caller changes affect the names
	 * createEffect can find.
	 */
	public static ArrayList getParamInfos() {
		return paramInfos;
	}

	/**
	 * Deletes children before their directory, since File.delete fails on a non-empty directory.
	 * Failures are ignored, and paths that do not exist are left alone.
	 */
	private static void deleteRecursively(File root) {
		if (root.isFile()) {
			root.delete();
		} else if (root.isDirectory()) {
			File[] files = root.listFiles();
			if (files == null || files.length == 0) {
				root.delete();
			} else {
				for (File f : files) {
					deleteRecursively(f);
				}
				root.delete();
			}
		}
	}
	
	/**
	 * Reads the info and constructor from the jar and checks installability. It then removes any
	 * registered class of the same name along with its files, extracts the jar's resources into
	 * classesDir/<name>, and registers the new class. Returns false when the jar is rejected or
	 * extraction throws.
	 */
	private static boolean installClassJar(Context context, String jarName) {
		EffectClassInfo clsInfo = loadClassInfoFromDex(context, jarName);
		if (!isClassInstallable(clsInfo)) {
			Log.e("SoundEffectFactory", jarName + " could not be installed");
			return false;
		} else {
			EffectClassInfo aClsInfo = findClassInfo(clsInfo.mName);
			if (aClsInfo != null) {
				classInfos.remove(aClsInfo);
				// built-in classes have no extracted data or jar
				if (aClsInfo.dataPath != null) {
					deleteRecursively(new File(aClsInfo.dataPath));
				}
				if (aClsInfo.jarPath != null) {
					deleteRecursively(new File(aClsInfo.jarPath));
					// The .dex file with the jar's base name is deleted along with the jar.
					deleteRecursively(new File(aClsInfo.jarPath.replace(".jar", ".dex")));
				}
			}
			// The data directory depends only on the class name, so a replacement extracts into
			// the folder just deleted above.
			String dataPath = classesDir + File.separator + clsInfo.mName;
			try {
				unzipJarTo(jarName, dataPath);
				clsInfo.dataPath = dataPath;
				clsInfo.jarPath = jarName;
				classInfos.add(clsInfo);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private static boolean installParamJar(Context context, String jarName) {
		EffectParamInfo paramInfo = loadParamInfoFromDex(context, jarName);
		if (!isParamInstallable(paramInfo)) {
			Log.e("SoundEffectFactory", jarName + " could not be installed");
			return false;
		} else {
			// now unzip
			EffectParamInfo aParamInfo = findParamInfo(paramInfo.mName);
			if (aParamInfo != null) {
				paramInfos.remove(aParamInfo);
				// Every registered param got both paths from this method, so neither is null here.
				deleteRecursively(new File(aParamInfo.dataPath));
				deleteRecursively(new File(aParamInfo.jarPath));
			}
			String dataPath = paramsDir + File.separator + paramInfo.mName;
			try {
				unzipJarTo(jarName, dataPath);
				paramInfo.dataPath = dataPath;
				Iterator iter = paramInfo.classes.iterator();
				while (iter.hasNext()) {
					EffectClassRef cr = (EffectClassRef) iter.next();
					// Each effect instance receives this param's extracted directory as
					// paramDataPath, alongside the classDataPath added during parsing.
					cr.params.put("paramDataPath", dataPath);
				}

				// icon becomes an absolute path under dataPath, or null when that file was not in
				// the jar; an empty icon stays empty.
				if (paramInfo.icon != null && !paramInfo.icon.isEmpty()) {
					paramInfo.icon = paramInfo.dataPath + File.separator + paramInfo.icon;
					if (!new File(paramInfo.icon).exists()) {
						paramInfo.icon = null;
					}
				}
				// Music names become absolute paths, or null, which the music-adding methods treat
				// as absent.
				paramInfo.bgMusic = resolveMusicPath(paramInfo.bgMusic, paramInfo.dataPath);
				paramInfo.preMusic = resolveMusicPath(paramInfo.preMusic, paramInfo.dataPath);
				paramInfo.postMusic = resolveMusicPath(paramInfo.postMusic, paramInfo.dataPath);
				
				paramInfo.jarPath = jarName;
				paramInfos.add(paramInfo);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * A DexClassLoader over the jar, with its optimized output in the jar's own directory, is used
	 * only to read info.json as a resource. Any exception, including one from a jar without
	 * info.json, yields null.
	 */
	private static EffectParamInfo loadParamInfoFromDex(Context context, String jarPath) {
		EffectParamInfo result = null;
		try {
			File f = new File(jarPath);
			DexClassLoader loader = new DexClassLoader(
					f.getAbsolutePath(),
					f.getParent(),
					null,
					context.getClassLoader());
			InputStream is = loader.getResourceAsStream(STR_INFO_JSON);
			result = parseParamInfo(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * Example: "a.ogg" with dataPath P gives P/a.ogg if that file exists, otherwise null; null or
	 * empty input also gives null.
	 */
	private static String resolveMusicPath(String music, String dataPath) {
		if (music == null || music.isEmpty()) {
			return null;
		}
		String fullPath = dataPath + File.separator + music;
		if (!new File(fullPath).exists()) {
			fullPath = null;
		}
		return fullPath;
	}

	/**
	 * Reads info.json through the class loader, then loads the class it names and looks up the
	 * constructor applyEffectChain invokes. Returns null when the info is missing or invalid, when
	 * the class is not in the jar, or when it lacks that constructor.
	 */
	private static EffectClassInfo loadClassInfoFromDex(Context context, String jarPath) {
		EffectClassInfo result = null;
		File f = new File(jarPath);
		DexClassLoader loader = new DexClassLoader(
				f.getAbsolutePath(),
				f.getParent(),
				null,
				context.getClassLoader());
		try {
			InputStream infoStream = loader.getResourceAsStream(STR_INFO_JSON);
			result = parseClassInfo(infoStream);
			if (result == null) {
				if (infoStream != null) {
					infoStream.close();
				}
				return result;
			}
			infoStream.close();
			Class cls = loader.loadClass(result.className);
			result.effectConstructor = cls.getConstructor(new Class[] {SoundInputStream.class, JSONObject.class});
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			result = null;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			result = null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Read by unzipJarTo; initialize() sets it from the CPU check before any jar is unzipped.
	 */
	private static boolean useArmV7 = false;

	/**
	 * Extracts every file entry except .dex files, info.json and META-INF entries into dataPath,
	 * keeping each entry's relative path. Native .so entries are handled after the rest.
	 * armeabi-v7a entries are never picked directly. Each other .so is swapped for its armeabi-v7a
	 * counterpart when useArmV7 is set and the jar has one.
	 */
	private static void unzipJarTo(String jarName, String dataPath) throws IOException {
		File df = new File(dataPath);
		// mkdir creates only the last level; the parent classes or params directory comes from
		// initialize().
		if (!df.exists()) {
			df.mkdir();
		}
		ArrayList soPaths = new ArrayList();

		JarFile jar = new JarFile(jarName);
		Enumeration jarEntries = jar.entries();
		while (jarEntries.hasMoreElements()) {
			JarEntry entry = (JarEntry) jarEntries.nextElement();
			if (entry.getName().matches(".*\\.so")) {
				// handle it later
				if (!entry.getName().matches(".*armeabi-v7a.*")) {
					soPaths.add(entry.getName());
				}
			} else if (entry.getName().matches(".*\\.dex|info.json|.*META-INF.*")) {
				
			} else if (entry.getName().endsWith("/")) {
				
			} else {
				extractJarEntry(jar, entry, dataPath + File.separator + entry.getName());
			}
		}
		Iterator iter = soPaths.iterator();
		while (iter.hasNext()) {
			String s = (String) iter.next();
			if (useArmV7) {
				// Example: lib/armeabi/libx.so becomes lib/armeabi-v7a/libx.so and is extracted
				// under that path. Without that entry the armeabi file is used.
				String armName = s.replace("armeabi", "armeabi-v7a");
				if (jar.getJarEntry(armName) != null) {
					s = armName;
				}
			}
			JarEntry entry = jar.getJarEntry(s);
			extractJarEntry(jar, entry,
					dataPath + File.separator + s);
		}
		jar.close();
	}
}
