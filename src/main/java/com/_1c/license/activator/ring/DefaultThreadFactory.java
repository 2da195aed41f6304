/*
 * Builds threads for a ThreadFactory from a name prefix, a counter, an optional context class
 * loader, an uncaught-exception handler and a priority. Every step that touches the thread or the
 * name goes through a private static helper that links its call target at run time. The first call
 * to a helper runs the bootstrap method through a cached handle. It unpacks an encoded method
 * reference, looks the method up and wraps it in a constant call site. Each result, or the linkage
 * error raised while linking, is stored once in a shared ten-slot atomic array, so later calls
 * reuse it.
 */
package com._1c.license.activator.ring;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultThreadFactory implements ThreadFactory {

	/**
	 * Shared by every instance; it backs the default uncaught-exception handler from the one- and
	 * two-argument constructors.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultThreadFactory.class);

	/**
	 * Per-factory counter passed to currentCount when each thread name is built, so separate
	 * factories number their threads independently.
	 */
	private final AtomicInteger count = new AtomicInteger();

	private final String namePrefix;

	/**
	 * May be null; newThread then skips the class-loader step and the thread keeps whatever loader
	 * it starts with.
	 */
	private final ClassLoader contextClassLoader;
	private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
	private final int priority;

	public DefaultThreadFactory(String namePrefix) {
		// Delegates with a null class loader, which reaches the four-argument constructor with the
		// class logger and normal priority.
		this(namePrefix, null);
	}

	public DefaultThreadFactory(String namePrefix, ClassLoader contextClassLoader) {
		this(namePrefix, contextClassLoader,
				new LoggingUncaughtExceptionHandler(LOGGER), Thread.NORM_PRIORITY);
	}

	public DefaultThreadFactory(String namePrefix, ClassLoader contextClassLoader, String loggerName, int priority) {
		// Looks up a logger by loggerName on each call and wraps it in a
		// LoggingUncaughtExceptionHandler.
		this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(loggerName)),
				priority);
	}

	public DefaultThreadFactory(String namePrefix, ClassLoader contextClassLoader,
			Thread.UncaughtExceptionHandler uncaughtExceptionHandler, int priority) {
		this.namePrefix = namePrefix;
		this.contextClassLoader = contextClassLoader;
		this.uncaughtExceptionHandler = uncaughtExceptionHandler;
		this.priority = priority;
	}

	@Override
	public Thread newThread(Runnable r) {
		// The thread is only created here, not started; the caller starts it after the helpers
		// below have set it up.
		Thread thread = new Thread(r, generateThreadName());
		setDaemon(thread, true);
		if (contextClassLoader != null) {
			setContextClassLoader(thread, contextClassLoader);
		}
		setUncaughtExceptionHandler(thread, uncaughtExceptionHandler);
		setPriority(thread, priority);
		return thread;
	}

	private String generateThreadName() {
		// Evaluation runs innermost first. The new builder and namePrefix go to append, its result
		// and '-' go to appendChar, that result and the int from currentCount(count) go to
		// appendInt, and toString turns the final builder into the name.
		return toString(appendInt(appendChar(append(new StringBuilder(), namePrefix), '-'), currentCount(count)));
	}

	/**
	 * Bootstrap target for every helper, with signature (lookup, key data, call-site type, encoded
	 * reference). It returns a ConstantCallSite whose target is adapted to that type. Any
	 * Exception, such as a key shorter than eight chars, a missing class or a bad cast, becomes a
	 * BootstrapMethodError with no cause.
	 */
	private static Object bootstrap(Object lookup, Object keyData, Object type, Object encoded) {
		MethodHandle handle;
		try {
			char[] keyChars = keyData instanceof char[] ? (char[]) keyData : ((String) keyData).toCharArray();
			int[] key = new int[4];
			// Two chars pack into one int with the odd-index char in the high half. Chars 0x0002
			// at index 1 and 0x0001 at index 0 give key[0] = 0x00020001.
			key[0] = keyChars[1] << 16 | keyChars[0];
			key[1] = keyChars[3] << 16 | keyChars[2];
			key[2] = keyChars[5] << 16 | keyChars[4];
			key[3] = keyChars[7] << 16 | keyChars[6];
			char[] data = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
			int s0 = 0, s1 = 0, s2 = 0, s3 = 0;
			for (int i = 0; i < data.length; i++) {
				// the key stream is refreshed every eight characters
				if (i % 8 == 0) {
					// Forty-eight mixing rounds advance all four state words, each round adding
					// key[round % 4] plus the round number. The state carries over between blocks,
					// so every block of eight chars gets a different stream.
					for (int round = 0; round <= 47; round++) {
						s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
						s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
						s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
						s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
					}
				}
				// Chars are XORed with state words in turn. Positions 0 and 2 use the high 16 bits
				// of s0 and s2, and positions 1 and 3 use the low 16 bits of s1 and s3, because
				// the char cast keeps only those bits.
				switch (i % 4) {
				case 0:
					data[i] = (char) (s0 >> 16 ^ data[i]);
					break;
				case 1:
					data[i] = (char) (s1 ^ data[i]);
					break;
				case 2:
					data[i] = (char) (s2 >> 16 ^ data[i]);
					break;
				default:
					data[i] = (char) (s3 ^ data[i]);
					break;
				}
			}
			// layout: kind, owner name length, owner name, method name length, method name, descriptor
			Class<?> owner = Class.forName(new String(data, 2, data[1]));
			// Example: with data[1] = 5, the owner name fills indices 2 to 6, its length sits at
			// index 7, the name starts at 8, and the descriptor takes everything after the name.
			int nameOffset = data[1] + 3;
			int nameLength = data[data[1] + 2];
			int descriptorOffset = nameOffset + nameLength;
			String name = new String(data, nameOffset, nameLength);
			// The descriptor is resolved against this class's loader, not the caller's.
			MethodType methodType = MethodType.fromMethodDescriptorString(
					new String(data, descriptorOffset, data.length - descriptorOffset),
					DefaultThreadFactory.class.getClassLoader());
			MethodHandle target;
			// 0xB8 is the invokestatic opcode
			if (data[0] == '\u00b8') {
				target = ((MethodHandles.Lookup) lookup).findStatic(owner, name, methodType);
			} else {
				target = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, methodType);
			}
			// asType adapts the found handle to the call-site type. Virtual lookups take the
			// receiver as their first parameter, which is why the helpers pass the object first.
			handle = target.asType((MethodType) type);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}

	private static void setDaemon(Object t, boolean bool) {
		// Slot 0. If two threads link at once, both may run the bootstrap, but keep stores only
		// the first result and both continue with it.
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
		if (callSiteLinkage == null) {
			try {
				callSiteLinkage = CallSiteLinkage.keep(0,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
								setDaemonType(), ""), (null));
			} catch (LinkageError error) {
				// A linkage failure is cached as well, so every later call rethrows the same error
				// through get instead of retrying.
				callSiteLinkage = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinkage.get();
			MethodHandle handle = callSite.getTarget(); // get handle for the method object
			// invokeExact needs the static argument types to match the call-site type (Object,
			// boolean)void exactly, which is why t is typed Object here.
			handle.invokeExact(t, bool);
		} catch (Throwable e) {
			// pass rethrows the original throwable unchanged, checked ones included; the throw
			// keyword only satisfies the compiler.
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 holds the handle to the bootstrap method itself, shared by all helpers in slots 0
		// and 2 to 9.
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
		if (callSiteLinkage == null) {
			try {
				callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
						DefaultThreadFactory.class,
						"",
						(bootstrapType())), null);
			} catch (ReflectiveOperationException error) {
				// Reflective lookup exceptions are turned into the matching LinkageError so they
				// can be cached and rethrown like the other slots' errors.
				callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				callSiteLinkage = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) callSiteLinkage.get();
	}

	/**
	 * Four Object parameters and an Object return, the erased shape of the bootstrap method's
	 * signature.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] classes = new Class<?>[4];
		for (int i = 0; i < classes.length; i++) {
			classes[i] = Object.class;
		}
		return MethodType.methodType(Object.class, classes);
	}

	private static MethodType setDaemonType() {
		Class<?>[] classes = new Class<?>[2];
		classes[0] = Object.class;
		classes[1] = boolean.class;
		return MethodType.methodType(void.class, classes);
	}

	private static void setContextClassLoader(Object t, Object classLoader) {
		// Slot 2. The type from objectObjectVoidType is shared with slot 3.
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
		if (callSiteLinkage == null) {
			try {
				callSiteLinkage = CallSiteLinkage.keep(2,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
								objectObjectVoidType(), ""), null);
			} catch (LinkageError error) {
				callSiteLinkage = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinkage.get();
			MethodHandle handle = callSite.getTarget(); // get handle for the method object
			handle.invokeExact(t, classLoader);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodType objectObjectVoidType() {
		Class<?>[] classes = new Class<?>[2];
		classes[0] = Object.class;
		classes[1] = Object.class;
		return MethodType.methodType(void.class, classes);
	}

	private static void setUncaughtExceptionHandler(Object t, Object handler) {
		// Slot 3; the handler argument may be whatever the constructor received, including null.
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
		if (callSiteLinkage == null) {
			try {
				callSiteLinkage = CallSiteLinkage.keep(3,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
								objectObjectVoidType(), ""),
						(null));
			} catch (LinkageError error) {
				callSiteLinkage = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinkage.get();
			MethodHandle handle = callSite.getTarget(); // get handle for the method object
			handle.invokeExact(t, handler);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static void setPriority(Object t, int priority) {
		// Slot 4, typed (Object, int)void so the primitive priority is passed without boxing.
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
		if (callSiteLinkage == null) {
			try {
				callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", setPriorityType(), ""), null);
			} catch (LinkageError error) {
				callSiteLinkage = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinkage.get();
			MethodHandle handle = callSite.getTarget(); // get handle for the method object
			handle.invokeExact(t, priority);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodType setPriorityType() {
		Class<?>[] classes = new Class<?>[2];
		classes[0] = Object.class;
		classes[1] = int.class;
		return MethodType.methodType(void.class, classes);
	}

	private static String toString(Object obj) {
		// Slot 5; the cast on the return is part of the exact signature (Object)String that
		// invokeExact checks.
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
		if (callSiteLinkage == null) {
			try {
				callSiteLinkage = CallSiteLinkage.keep(5,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
								toStringType(), ""), null);
			} catch (LinkageError error) {
				callSiteLinkage = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinkage.get();
			MethodHandle handle = callSite.getTarget(); // get handle for the method object
			return (String) handle.invokeExact(obj);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodType toStringType() {
		Class<?>[] classes = new Class<?>[1];
		classes[0] = Object.class;
		return MethodType.methodType(String.class, classes);
	}

	private static StringBuilder appendInt(Object obj, int value) {
		// Slots 6, 7 and 8 share this pattern. Each returns the builder from its target so the
		// calls in generateThreadName can chain.
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
		if (callSiteLinkage == null) {
			try {
				callSiteLinkage = CallSiteLinkage.keep(6,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
								stringBuilderObjectIntType(), ""),
						(null));
			} catch (LinkageError error) {
				callSiteLinkage = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinkage.get();
			MethodHandle handle = callSite.getTarget(); // get handle for the method object
			return (StringBuilder) handle.invokeExact(obj, value);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodType stringBuilderObjectIntType() {
		Class<?>[] classes = new Class<?>[2];
		classes[0] = Object.class;
		classes[1] = int.class;
		return MethodType.methodType(StringBuilder.class, classes);
	}

	private static StringBuilder appendChar(Object obj, char value) {
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
		if (callSiteLinkage == null) {
			try {
				callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringBuilderObjectCharType(), ""), null);
			} catch (LinkageError error) {
				callSiteLinkage = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinkage.get();
			MethodHandle handle = callSite.getTarget(); // get handle for the method object
			return (StringBuilder) handle.invokeExact(obj, value);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodType stringBuilderObjectCharType() {
		Class<?>[] classes = new Class<?>[2];
		classes[0] = Object.class;
		classes[1] = char.class;
		return MethodType.methodType(StringBuilder.class, classes);
	}

	private static StringBuilder append(Object obj, Object value) {
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
		if (callSiteLinkage == null) {
			try {
				callSiteLinkage = CallSiteLinkage.keep(8,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
								stringBuilderObjectObjectType(), ""),
						(null));
			} catch (LinkageError error) {
				callSiteLinkage = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinkage.get();
			MethodHandle handle = callSite.getTarget(); // get handle for the method object
			return (StringBuilder) handle.invokeExact(obj, value);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodType stringBuilderObjectObjectType() {
		Class<?>[] classes = new Class<?>[2];
		classes[0] = Object.class;
		classes[1] = Object.class;
		return MethodType.methodType(StringBuilder.class, classes);
	}

	private static int currentCount(Object parent) {
		// Slot 9, typed (Object)int, so the AtomicInteger is passed as a plain Object.
		CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
		if (callSiteLinkage == null) {
			try {
				callSiteLinkage = CallSiteLinkage.keep(9,
						CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
								intObjectType(), ""),
						(null));
			} catch (LinkageError error) {
				callSiteLinkage = CallSiteLinkage.keep(9, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) callSiteLinkage.get();
			MethodHandle handle = callSite.getTarget(); // get handle for the method object
			return (int) handle.invokeExact(parent);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodType intObjectType() {
		Class<?>[] classes = new Class<?>[1];
		classes[0] = Object.class;
		return MethodType.methodType(int.class, classes);
	}

	@SuppressWarnings("unused")
	private static final class CallSiteLinkage {

		/**
		 * Ten slots, indexed 0 to 9 by the helpers; slot 1 is the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(
				10);

		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object f, LinkageError error) {
			// compareAndSet writes only into an empty slot, and the read that follows returns
			// whichever entry won, so every racing caller ends up with the same object.
			cells.compareAndSet(cell, null, new CallSiteLinkage(f, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * parameters are (lookup, name, type, key data), so parameters[2] is the expected
		 * call-site type. The site is rejected unless its target type equals that type exactly.
		 * Errors pass through untouched, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle demodulatorHandle, Object... parameters) {
			try {
				Object newVal = demodulatorHandle.invokeWithArguments(parameters);
				if (!(newVal instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) newVal).getTarget().type().equals(parameters[2])) {
					throw new WrongMethodTypeException();
				}
				return newVal;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a handle with at least two parameters whose first is a Lookup, then invokes it
		 * and passes the result through an identity handle for the class in parameters[2], so a
		 * value of the wrong type fails the call.
		 */
		static Object constant(MethodHandle demodulatorHandle, Object... parameters) {
			try {
				if (demodulatorHandle.type().parameterCount() < 2 ||
						demodulatorHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				MethodHandle identityHandle = MethodHandles
						.identity((Class<?>) parameters[2]);
				return identityHandle.invoke(demodulatorHandle.invokeWithArguments(parameters));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A LinkageError cause is returned directly. Otherwise the exception picks the error type,
		 * with IncompatibleClassChangeError as the fallback. Example: a NoSuchMethodException with
		 * no cause becomes a NoSuchMethodError whose cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException nc) {
			if (nc.getCause() instanceof LinkageError) {
				return (LinkageError) nc.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(nc.getMessage());
			if (nc instanceof IllegalAccessException) {
				error = new IllegalAccessError(nc.getMessage());
			}
			if (nc instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(nc.getMessage());
			}
			if (nc instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(nc.getMessage());
			}
			error.initCause(((nc.getCause()) == null) ? nc : (nc.getCause()));
			return error;
		}

		@SuppressWarnings("unchecked")
		static <X extends Throwable> RuntimeException pass(Throwable x) throws X {
			throw (X) x;
		}
	}
}
