package com.renreto.boombox;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Robolectric, except that System.exit, called from a class the test instruments (see
 * Config.instrumentedPackages), keeps the JVM running and leaves its status in the system property
 * EXIT_STATUS.
 */
public class ExitRecordingRunner extends RobolectricTestRunner {

	/**
	 * Holds the status as a string; null means no instrumented exit was recorded since the
	 * property was last cleared.
	 */
	public static final String EXIT_STATUS = "test.exit.status";

	public ExitRecordingRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		// Robolectric's own interceptors are kept; this one is added alongside them, not in their
		// place.
		List<Interceptor> interceptors = new ArrayList<Interceptor>(super.findInterceptors());
		interceptors.add(new ExitInterceptor());
		return interceptors;
	}

	/** Made again by name inside the sandbox, so it needs a public no-argument constructor. */
	public static class ExitInterceptor extends Interceptor {
		public ExitInterceptor() {
			// Only System.exit calls are caught.
			super(new MethodRef(System.class, "exit"));
		}

		public static void exit(int status) {
			System.setProperty(EXIT_STATUS, String.valueOf(status));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			return (theClass, value, params) -> {
				// The single argument arrives boxed; it is the exit status.
				exit((Integer) params[0]);
				return null;
			};
		}

		@Override
		public MethodHandle getMethodHandle(String methodName, MethodType type)
				throws NoSuchMethodException, IllegalAccessException {
			// Looked up with the call's own type, so System.exit(int) resolves to exit(int) above.
			return MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit", type);
		}
	}
}
