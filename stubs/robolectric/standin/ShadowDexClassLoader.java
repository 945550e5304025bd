package standin;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Android's dex class loading on the host (the effect engine's DexClassLoader over an
 * effect jar): libcore opens the jar with an Android-only JarFile constructor that the host JVM lacks,
 * so resources and classes are read from the jar by a plain URLClassLoader. Register it with
 * {@code @Config(shadows = ShadowDexClassLoader.class)} or robolectric.properties {@code shadows=}.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {
	private URLClassLoader jar;

	@Implementation
	protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent)
			throws IOException {
		jar = new URLClassLoader(new URL[] {new File(dexPath).toURI().toURL()}, parent);
	}

	@Implementation
	protected URL findResource(String name) {
		return jar.findResource(name);
	}

	@Implementation
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// loadClass asks the parent first; BaseDexClassLoader.findClass searches only its own
		// path.
		return jar.loadClass(name);
	}
}
