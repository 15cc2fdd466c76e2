package com.jalrorel.phrasebookdemo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that its sandbox also loads the javax.microedition.lcdui and .rms
 * classes, which it refuses by their javax. prefix: Canvas is an android.view.View and must see the
 * sandbox's View.
 */
public class MidpTestRunner extends RobolectricTestRunner {

	public MidpTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder usual = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(usual.classNameTranslations, usual.interceptedMethods,
				usual.instrumentedPackages, usual.instrumentedClasses, usual.classesToNotAcquire,
				usual.packagesToNotAcquire, usual.classesToNotInstrument, usual.packagesToNotInstrument,
				usual.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				return name.startsWith("javax.microedition.lcdui.") || name.startsWith("javax.microedition.rms.")
						|| super.shouldAcquire(name);
			}
		};
	}
}
