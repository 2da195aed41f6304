/*
 * Registers the license commands with the ring framework and supplies the module description
 * through a call site that is linked on first use. configure adds ten command classes, and
 * getShortDescription reads description_module from the catalog that messages returns. messages
 * and messagesHandle each fill one slot of the shared Linkage.cells array on their first call.
 * Each slot holds either the linked object or the LinkageError raised while linking, so later
 * calls reuse the same outcome. ze turns its info argument into a class name, a method name and a
 * descriptor, then binds that method as a fixed call site.
 */
package com._1c.license.activator.ring;

import com._1c.ring.framework.definition.AbstractRingModule;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public class LicenseActivatorModule extends AbstractRingModule
{
	@Override
	public String getShortDescription()
    {
		// Goes through messages on every call; after the first call that is only a cell read and
		// an exact invoke.
		return messages().description_module();
	}

	@SuppressWarnings({"deprecation", "nls"})
	@Override
	public void configure()
    {
		forSystem();
		// Each command class is paired with the value returned by v, and commands are added in the
		// order written here.
		addCommand(LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""), ActivateLicenseCommand.class);
		addCommand(LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""), ListLicenseCommand.class);
		addCommand(LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""), InfoLicenseCommand.class);
		addCommand(LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""), RemoveLicenseCommand.class);
		addCommand(LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""), PrepareLicenseCommand.class);
		addCommand(LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""), AcquireLicenseCommand.class);
		addCommand(LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""), GenerateLicenseCommand.class);
		addCommand(LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""), GetLicenseCommand.class);
		addCommand(LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""), PutLicenseCommand.class);
		addCommand(LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""), ValidateLicenseCommand.class);
	}

	/* Bootstrap method for use in java.lang.invoke.MethodHandles API */
	private static Object ze(Object lookup, Object name, Object type, Object info) {
		MethodHandle result;
		try {
			// The four state words start at zero, so the output depends only on the key and the
			// position in data.
			int d1 = 0;
			int d0 = 0;
			int v1 = 0;
			int v0 = 0;
			int[] key = new int[4];
			char[] name_ch;
			// name may arrive as a char[] or a String; if the cast fails, the code falls back to
			// toCharArray.
			try {
				name_ch = (char[]) name;
			} catch (Exception castError) {
				name_ch = ((String) name).toCharArray();
			}
			// Packs the first eight chars of name two per int, with the higher-indexed char in the
			// upper 16 bits; chars 0x61 and 0x62 at positions 0 and 1 give key[0] = 0x00620061. A
			// name shorter than eight chars throws here and ends as a BootstrapMethodError.
			key[0] = (name_ch[1] << 16) | name_ch[0];
			key[1] = (name_ch[3] << 16) | name_ch[2];
			key[2] = (name_ch[5] << 16) | name_ch[4];
			key[3] = (name_ch[7] << 16) | name_ch[6];
			char[] data;
			try {
				// A char[] argument is changed in place, so the caller's array is altered; a
				// String is first copied by toCharArray.
				data = (char[]) info;
			} catch (Exception castError) {
				data = ((String) info).toCharArray();
			}
			int n = data.length;
			for (int i = 0; i < n; ++i) {
				// Every eight chars the state runs 48 more mixing rounds, and since the state
				// carries over between blocks, each block gets new values.
				if (i % 8 == 0) {
					for (int j = 0; j <= 47; ++j) {
						v1 += v0 + (v0 << 6 ^ v0 >> 8) + (key[j % 4] + j);
						v0 += v1 + (v1 << 6 ^ v1 >> 8) + (key[j % 4] + j);
						d1 += d0 + (d0 << 6 ^ d0 >> 8) + (key[j % 4] + j);
						d0 += d1 + (d1 << 6 ^ d1 >> 8) + (key[j % 4] + j);
					}
				}
				// Positions 0 and 4 take the upper half of v0, positions 2 and 6 take the upper
				// half of d0, and the others take v1 or d1; the compound XOR keeps only the low 16
				// bits.
				switch (i % 8) {
					case 0: data[i] ^= v0 >> 16; break;
					case 1: data[i] ^= v1; break;
					case 2: data[i] ^= d0 >> 16; break;
					case 3: data[i] ^= d1; break;
					case 4: data[i] ^= v0 >> 16; break;
					case 5: data[i] ^= v1; break;
					case 6: data[i] ^= d0 >> 16; break;
					case 7: data[i] ^= d1; break;
					default: break;
				}
			}

			/* Decoded layout: kind, class name length, class name, method name length, method name, descriptor */
			MethodHandles.Lookup lk = (MethodHandles.Lookup) lookup;
			// With class name length L in data[1] and method name length M in data[L+2], the class
			// name is data[2..L+1], the method name starts at L+3 and the descriptor runs from
			// L+M+3 to the end. For L=5 and M=3 that gives 2..6, 8..10 and 11 onward.
			Class<?> cls = Class.forName(new String(data, 2, data[1]));
			MethodHandle mh;
			switch (data[0]) {
				case '\u00b8': mh = lk.findStatic(cls, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), LicenseActivatorModule.class.getClassLoader())); break;
				default: mh = lk.findVirtual(cls, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), LicenseActivatorModule.class.getClassLoader())); break;
			}
			// asType adapts the handle to the call site type, and a constant call site never
			// relinks, so the bound method stays fixed.
			result = mh.asType((MethodType) type);
		} catch (Exception exlocal) {
			// Any failure, from a short name to a missing method, becomes a BootstrapMethodError
			// with no cause attached.
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(result);
	}
	
	/* Wrapper class for linking between fragments */
	private static final class Linkage {
		/* Array of linkage cells */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(2);
		/* Linked value */
		final Object value;
		/**
		 * Callers in this class set either value or error, never both, and get rethrows the error
		 * when it is present.
		 */
		final java.lang.LinkageError error;
		
		Linkage(Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		/* Ensure that value can be returned repeatedly from cell */
		static Linkage keep(int index, Object value, java.lang.LinkageError error) {
			// compareAndSet only fills an empty cell, so when threads race the first Linkage wins.
			// Every caller gets that stored one back, including a cached failure.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/* Get constant or throw linkage error */
		Object get() {
			// A cached failure is rethrown as the same error object each time, so linking is never
			// retried.
			if (error != null) { throw error; }
			return value;
		}
		
		/* Creates call site, checking return type from bootstrap method */
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				// args[2] is the expected call site type; the target must match it exactly, or the
				// later invokeExact in messages would fail.
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof java.lang.invoke.CallSite)) { throw new ClassCastException(); }
				if (!((java.lang.invoke.CallSite)site).getTarget().type().equals(args[2])) { throw new java.lang.invoke.WrongMethodTypeException(); }
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}

		/* Creates constant, checking return type from bootstrap method */
		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				// The bootstrap needs at least two parameters with a Lookup first; its result
				// passes through an identity handle for the class in args[2], which converts the
				// result to that type or fails.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
				return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}

		/* Creates linkage error for reflection exceptions */
		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
			// A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
			// IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
			// to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
			if (e.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError)e.getCause();
			}
			java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
			if (e instanceof java.lang.IllegalAccessException) { error = new java.lang.IllegalAccessError(e.getMessage()); }
			if (e instanceof java.lang.NoSuchMethodException) { error = new java.lang.NoSuchMethodError(e.getMessage()); }
			if (e instanceof java.lang.NoSuchFieldException) { error = new java.lang.NoSuchFieldError(e.getMessage()); }
			// The cause is the original cause when there is one, and otherwise the exception
			// itself.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}
		
		/* Throw any throwable as an unchecked exception */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(java.lang.Throwable t) throws T { throw (T)t; }
	}

	/* Returns module messages through the linked call site */
	private static LicenseDefaultProps.IMessagesList messages() {
		// Cell 0 holds the messages call site, and a linking error is cached in the same cell.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				// Passes the lookup, a name, messagesType and the info argument in the four-Object
				// bootstrap shape; site checks the call site type against messagesType.
				linkage = Linkage.keep(0, Linkage.site(messagesHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs a target of exactly no arguments returning IMessagesList, which
			// site has already checked.
			return (LicenseDefaultProps.IMessagesList) ((CallSite) linkage.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			// pass rethrows the throwable unchanged without declaring it; the throw keyword is
			// there only for the compiler, since pass never returns.
			throw Linkage.pass(e);
		}
	}

	/* Returns bootstrap method handle */
	private static MethodHandle messagesHandle() {
		// Cell 1 caches the handle of a static method of this class with the shape from
		// bootstrapType.
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(LicenseActivatorModule.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				// Reflective failures become LinkageErrors through failure, so get can cache and
				// rethrow them like any other linking error.
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/* Returns bootstrap method type */
	private static MethodType bootstrapType() {
		// Four Object parameters and an Object result, the same shape as ze's signature.
		Class<?>[] parameters = new Class<?>[4];
		parameters[0] = java.lang.Object.class;
		parameters[1] = java.lang.Object.class;
		parameters[2] = java.lang.Object.class;
		parameters[3] = java.lang.Object.class;
		return MethodType.methodType(java.lang.Object.class, parameters);
	}

	/* Returns type of the messages call site */
	private static MethodType messagesType() {
		// No parameters and an IMessagesList result, the exact type that messages' invokeExact
		// requires.
		Class<?>[] parameters = new Class<?>[0];
		return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, parameters);
	}
}
