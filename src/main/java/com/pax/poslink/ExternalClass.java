/*
 * Keeps one ClassLoader per CLASSTYPE in a static map shared across the process, while an
 * ExternalClass instance only pairs a loader with its type for addExtClass. Adding under a type
 * already present replaces its loader and returns the previous one, and getExtClass and
 * delExtClass return null for a type never added.
 */
package com.pax.poslink;

import java.util.HashMap;
import java.util.Map;

/**
 * @hide
 */
public class ExternalClass {
	private static Map<CLASSTYPE, ClassLoader> classLoaders = new HashMap<CLASSTYPE, ClassLoader>();
	private CLASSTYPE classType = null;
	private ClassLoader classLoader = null;

	public ExternalClass(ClassLoader classLoader, CLASSTYPE classType) {
		this.classLoader = classLoader;
		this.classType = classType;
	}

	public ClassLoader getClassLoader() {
		return this.classLoader;
	}

	public CLASSTYPE getClassType() {
		return this.classType;
	}

	public static ClassLoader addExtClass(ExternalClass extclass) {
		return classLoaders.put(extclass.getClassType(), extclass.getClassLoader());
	}

	public static ClassLoader getExtClass(CLASSTYPE classtype) {
		return classLoaders.get(classtype);
	}

	public static ClassLoader delExtClass(CLASSTYPE classtype) {
		return classLoaders.remove(classtype);
	}

	public enum CLASSTYPE {
		UART_CASIO_VR100,UART_CASIO_VR7000
	}

}
