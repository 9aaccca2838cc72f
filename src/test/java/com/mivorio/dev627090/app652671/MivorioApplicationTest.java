/*
 * Checks that the application object the runner creates is exactly MivorioApplication, not a
 * subclass and not the framework default.
 */
package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
	/** Robolectric creates the manifest's application and runs its onCreate before each test. */
	@Test
	public void applicationStartsFromTheManifest() {
		assertSame(MivorioApplication.class, RuntimeEnvironment.getApplication().getClass());
	}
}
