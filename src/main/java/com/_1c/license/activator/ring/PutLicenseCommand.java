/*
 * Takes a license text from a named file or from standard input, parses it into a permit and, when
 * the permit carries a request, stores the raw text in license storage under the request's time.
 * Almost every helper call and message lookup goes through a private static accessor that links a
 * call site on first use: it passes a coded target description to the bootstrap method, which
 * decodes it, looks up the target method handle and wraps that handle in a constant call site.
 * Each accessor caches its linked result, or the linkage error, in its own slot of the shared
 * CallLinkage.cells array, so later calls reuse the first outcome. Parameter help and the command
 * description come from message lists obtained the same way.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.hard.ComputerInfoException;
import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.storage.LicenseStorage;
import com._1c.license.activator.storage.StorageException;
import com._1c.ring.framework.context.IFrameworkLogger;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Instances hold state: execute may overwrite path with the default location, so an instance that
 * is run again keeps that location.
 */
public final class PutLicenseCommand implements ICommand<String> {
	/**
	 * Target storage location; when it is left null, execute fills it from LicensePath before
	 * storing.
	 */
	@NamedParam(name = "path")
	private File path;
	/**
	 * License file to read; when it is null, the license text is read from standard input instead.
	 */
	@NamedParam(name = "license")
	private File input;
	/**
	 * Injected logger, handed to the lifecycle object that execute builds around the console
	 * streams.
	 */
	@Inject
	private IFrameworkLogger logger;

	@Nonnull
	@Override
	public Optional<String> execute() throws CommandFailedException {
		// The lifecycle is the first argument of both the read helper and the parse helper, which
		// ties them to System.in, System.out and the logger.
		ActivateLifecycle lf = new ActivateLifecycle(logger, System.in, System.out);
		String content;
		LicensePermit permit;
		// Reading and parsing share one guard. Any exception from either, checked or unchecked,
		// becomes a CommandFailedException carrying the put error message, so nothing partly read
		// reaches storage.
		try {
			content = (this.input == null) ? readInput(lf, inputMessages().waiting_system_in()) : readFile(lf, input);
			permit = parseLicense(lf, content);
		} catch (Exception e) {
			throw new CommandFailedException(putErrorMessages().put_exception(), e);
		}

		// A null permit, or one without a request, skips storage and falls through to the
		// incorrect-license failure at the end.
		if (permit != null && permit.getRequest() != null) {
			LicenseRequest req = permit.getRequest();
			try {
				// The default location is written back into the field, not into a local variable.
				if (this.path == null) this.path = new LicensePath().getPath();

				LicenseStorage storage = new LicenseStorage(this.path);
				// The stored entry is the raw text exactly as read, keyed by the request's time.
				// Only ComputerInfoException and StorageException are translated here; other
				// runtime exceptions propagate unchanged.
				storage.addLicense(req.getTime(), content);
				return asOptional(successMessages().license_added());
			} catch (ComputerInfoException | StorageException e) {
				throw new CommandFailedException(storageErrorMessages().put_exception(), e);
			}
		}
		// The failure message is built from the innermost call outward: appendMessage adds the
		// error header to a fresh builder, appendDetail adds the next piece, appendText adds the
		// incorrect-license text, and failureText turns the builder into the exception message.
		throw new CommandFailedException(failureText(appendText(appendDetail(appendMessage(new StringBuilder(), incorrectErrorMessages().put_exception()), GenerateLicenseCommand$RemoveLicenseCommand.k("")), incorrectMessages().license_incorrect())));
	}

	@Override
	public final String getDescription() {
		// The help text comes from the standard-input template, filled with the put description
		// and one more value.
		return systemInMessages().use_system_in(descriptionMessages().description_put(), LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""));
	}

	/**
	 * Returns the help text for a parameter name, or null for any name that neither branch below
	 * accepts.
	 */
	@Override
	public final String getParameterDescription(final String parameterName) {
		// dispatch on the hash of the parameter name, then confirm with equals
		int key = -1;
		switch (parameterKey(parameterName)) {
			case 3433509:
				if (keyIsFirst(parameterName, LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""))) {
					key = 1;
				}
				break;
			case 166757441:
				if (keyIsSecond(parameterName, LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""))) {
					key = 0;
				}
				break;
			default:
				break;
		}
		// Key 0 yields the license-file text wrapped in the standard-input template, and key 1
		// yields the path text. Key -1 remains for names whose hash or equality check failed.
		switch (key) {
			case 0:
				return licenseMessages().maybe_system_in_license(fileMessages().file_license());
			case 1:
				return pathMessages().path();
			default:
				return null;
		}
	}

	/**
	 * Bootstrap for every call site here. x0 is the lookup, x1 carries the key, x2 is the
	 * call-site type and x3 is the coded target description. It returns a ConstantCallSite whose
	 * fixed target is adapted to x2.
	 */
	private static Object bootstrap(final Object x0, final Object x1, final Object x2, final Object x3) {
		char[] c = null;
		byte b = 0;
		Exception e = null;
		// The state byte drives the loop. State 0 does all the work and returns on success. Any
		// exception sets state 3, the loop repeats, and the default branch throws a
		// BootstrapMethodError that does not keep the original exception.
		do {
			switch (b) {
				case 0: {
					try {
						{
							b = (byte) 2;
							int i1 = 0;
							int i2 = 0;
							int i3 = 0;
							int i4 = 0;
							int[] a = new int[4];
							// the key comes either as a char array or as a string
							try {
								// If the cast fails, x1 is treated as a String; if it is neither
								// type, the String cast throws, and that ends in
								// BootstrapMethodError.
								c = (char[]) x1;
							} catch (Exception e0) {
								e = e0;
								c = ((String) x1).toCharArray();
							}
							{
								// The first eight key chars are packed two per int, with the
								// higher index in the upper 16 bits; for example c[0]=0x0041 and
								// c[1]=0x0042 give a[0]=0x00420041. A key shorter than eight chars
								// throws an index exception, which ends in BootstrapMethodError.
								a[0] = (((int) c[1]) << 16) | ((int) c[0]);
								a[1] = (((int) c[3]) << 16) | ((int) c[2]);
								a[2] = (((int) c[5]) << 16) | ((int) c[4]);
								a[3] = (((int) c[7]) << 16) | ((int) c[6]);
								try {
									c = (char[]) x3;
								} catch (Exception e0) {
									e = e0;
									c = ((String) x3).toCharArray();
								}
								// decode the call target description in place with the key stream
								char[] c0 = c;
								// When x3 arrives as a char[], that same array is decoded in
								// place; a String is first copied by toCharArray.
								int i5 = c0.length;
								{
									int i6 = 0;
									while (i6 < i5) {
										{
											{
												// At every eighth position, 48 mixing rounds advance
												// the four state ints. Each round adds shifted and
												// xored values of the partner int plus a key word
												// and the round index, and the int arithmetic wraps
												// silently.
												if (i6 % 8 == 0) {
													for (int i7 = 0; i7 <= 47; i7++) {
														i2 += i1 + ((i1 << 6) ^ (i1 >> 8)) + (a[i7 % 4] + i7);
														i1 += i2 + ((i2 << 6) ^ (i2 >> 8)) + (a[i7 % 4] + i7);
														i4 += i3 + ((i3 << 6) ^ (i3 >> 8)) + (a[i7 % 4] + i7);
														i3 += i4 + ((i4 << 6) ^ (i4 >> 8)) + (a[i7 % 4] + i7);
													}
												}
											}
											{
												// Positions 0 and 4 of each block use the upper half
												// of i1, positions 1 and 5 use i2, positions 2 and 6
												// the upper half of i3, and positions 3 and 7 use
												// i4; the char cast keeps only the low 16 bits of
												// each result.
												switch (i6 % 8) {
													case 0:
														c0[i6] = (char) ((int) c0[i6] ^ (i1 >> 16));
														break;
													case 1:
														c0[i6] = (char) ((int) c0[i6] ^ i2);
														break;
													case 2:
														c0[i6] = (char) ((int) c0[i6] ^ (i3 >> 16));
														break;
													case 3:
														c0[i6] = (char) ((int) c0[i6] ^ i4);
														break;
													case 4:
														c0[i6] = (char) ((int) c0[i6] ^ (i1 >> 16));
														break;
													case 5:
														c0[i6] = (char) ((int) c0[i6] ^ i2);
														break;
													case 6:
														c0[i6] = (char) ((int) c0[i6] ^ (i3 >> 16));
														break;
													case 7:
														c0[i6] = (char) ((int) c0[i6] ^ i4);
														break;
												}
											}
										}
										i6++;
									}
								}
								c = c0;
								MethodHandle mh;
								// In the decoded layout, c[0] picks the lookup kind and c[1] is
								// the class-name length, with the name starting at index 2. The
								// char after the class name is the method-name length, and the
								// remaining chars form the method descriptor. For c[1]=5 and
								// c[7]=3, the class name is chars 2 to 6, the method name chars 8
								// to 10, and the descriptor runs from 11 to the end.
								switch (c[0]) {
									// A leading value of 184 resolves a static method; any other
									// value resolves a virtual method on the named class.
									case 184: {
										// Class.forName here uses this class's defining loader,
										// and the descriptor is resolved with that same loader.
										mh = ((MethodHandles.Lookup) x0).findStatic(Class.forName(new String(c, 2, c[1])), new String(c, c[1] + 3, c[c[1] + 2]), MethodType.fromMethodDescriptorString(new String(c, (c[1] + c[c[1] + 2]) + 3, (c.length - (c[1] + c[c[1] + 2])) - 3), PutLicenseCommand.class.getClassLoader()));
										break;
									}
									default: {
										mh = ((MethodHandles.Lookup) x0).findVirtual(Class.forName(new String(c, 2, c[1])), new String(c, c[1] + 3, c[c[1] + 2]), MethodType.fromMethodDescriptorString(new String(c, (c[1] + c[c[1] + 2]) + 3, (c.length - (c[1] + c[c[1] + 2])) - 3), PutLicenseCommand.class.getClassLoader()));
										break;
									}
								}
								// asType adapts the found handle to the call-site type, so the
								// equality check in CallLinkage.link sees exactly the requested
								// type.
								return new ConstantCallSite(mh.asType((MethodType) x2));
							}
						}
					} catch (Exception e0) {
						e = e0;
						b = 3;
					}
					break;
				}
				default: {
					throw new BootstrapMethodError();
				}
			}
		} while (true);
	}

	/**
	 * Looks up the bootstrap handle once and caches it in slot 1. A lookup failure is cached as a
	 * LinkageError, and get throws it on this call and on every later one.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage l = CallLinkage.cells.get(1);
		if (l == null) {
			try {
				l = CallLinkage.store(1, MethodHandles.lookup().findStatic(PutLicenseCommand.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				l = CallLinkage.store(1, null, CallLinkage.toError(e));
			} catch (LinkageError e) {
				l = CallLinkage.store(1, null, e);
			}
		}
		return (MethodHandle) l.get();
	}

	/**
	 * Four Object parameters returning Object, the shape of bootstrap itself.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] params = {Object.class, Object.class, Object.class, Object.class};
		return MethodType.methodType(Object.class, params);
	}

	/**
	 * Call-site types must match each accessor's cast and argument list exactly, because
	 * invokeExact rejects any difference.
	 */
	private static MethodType textOfTwoType() {
		Class<?>[] params = {Object.class, Object.class};
		return MethodType.methodType(String.class, params);
	}

	/**
	 * Pattern shared by every accessor: read the slot, here slot 2; if it is empty, link a call
	 * site through bootstrapHandle and store it, or store the LinkageError; then invoke the
	 * target. Because store uses compareAndSet, threads that link at the same time all use the
	 * first stored result.
	 */
	private static LicenseDefaultProps.IMessagesList inputMessages() {

		CallLinkage l = CallLinkage.cells.get(2);

		if (l == null) {
			try {
				l = CallLinkage.store(2, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(2, null, e);
			}
		}

		try {
			// The cast gives invokeExact its expected return type. Anything thrown, checked or
			// not, is rethrown unchanged rather than wrapped.
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * No arguments returning a message list; every message-list accessor uses this type.
	 */
	private static MethodType messagesType() {
		Class<?>[] params = {};
		return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, params);
	}

	/**
	 * Called by execute with the lifecycle and the waiting prompt when no license file is set;
	 * linked in slot 0.
	 */
	private static String readInput(final Object x0, final Object x1) {

		CallLinkage l = CallLinkage.cells.get(0);

		if (l == null) {
			try {
				l = CallLinkage.store(0, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", textOfTwoType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(0, null, e);
			}
		}

		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Called by execute with the lifecycle and the license file. It has the same call type as
	 * readInput but its own slot, 3, so each keeps a separate target.
	 */
	private static String readFile(final Object x0, final Object x1) {

		CallLinkage l = CallLinkage.cells.get(3);

		if (l == null) {
			try {
				l = CallLinkage.store(3, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", textOfTwoType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(3, null, e);
			}
		}

		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Called by execute with the lifecycle and the license text. Its result is the permit that
	 * execute inspects, and anything it throws lands in execute's first catch. Slot 4.
	 */
	private static LicensePermit parseLicense(final Object x0, final Object x1) {

		CallLinkage l = CallLinkage.cells.get(4);

		if (l == null) {
			try {
				l = CallLinkage.store(4, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", permitOfTwoType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(4, null, e);
			}
		}

		try {
			return (LicensePermit) ((CallSite) l.get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	private static MethodType permitOfTwoType() {
		Class<?>[] params = {Object.class, Object.class};
		return MethodType.methodType(LicensePermit.class, params);
	}

	/**
	 * Slot 5; supplies the message used when reading or parsing fails.
	 */
	private static LicenseDefaultProps.IMessagesList putErrorMessages() {

		CallLinkage l = CallLinkage.cells.get(5);

		if (l == null) {
			try {
				l = CallLinkage.store(5, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(5, null, e);
			}
		}

		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 6; execute returns this raw Optional directly as the command result.
	 */
	private static Optional asOptional(final Object x0) {

		CallLinkage l = CallLinkage.cells.get(6);

		if (l == null) {
			try {
				l = CallLinkage.store(6, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", optionalOfOneType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(6, null, e);
			}
		}

		try {
			return (Optional) ((CallSite) l.get()).getTarget().invokeExact(x0);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	private static MethodType optionalOfOneType() {
		Class<?>[] params = {Object.class};
		return MethodType.methodType(Optional.class, params);
	}

	/**
	 * Slot 7; supplies the success message.
	 */
	private static LicenseDefaultProps.IMessagesList successMessages() {

		CallLinkage l = CallLinkage.cells.get(7);

		if (l == null) {
			try {
				l = CallLinkage.store(7, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(7, null, e);
			}
		}

		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 8; supplies the message used when storage or the default location fails.
	 */
	private static LicenseDefaultProps.IMessagesList storageErrorMessages() {

		CallLinkage l = CallLinkage.cells.get(8);

		if (l == null) {
			try {
				l = CallLinkage.store(8, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(8, null, e);
			}
		}

		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 9; receives the finished builder and returns the exception text.
	 */
	private static String failureText(final Object x0) {

		CallLinkage l = CallLinkage.cells.get(9);

		if (l == null) {
			try {
				l = CallLinkage.store(9, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", textOfOneType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(9, null, e);
			}
		}

		try {
			return (String) ((CallSite) l.get()).getTarget().invokeExact(x0);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	private static MethodType textOfOneType() {
		Class<?>[] params = {Object.class};
		return MethodType.methodType(String.class, params);
	}

	/**
	 * Slot 10; this helper and the two below return a StringBuilder, so execute can nest them into
	 * one chain.
	 */
	private static StringBuilder appendText(final Object x0, final Object x1) {

		CallLinkage l = CallLinkage.cells.get(10);

		if (l == null) {
			try {
				l = CallLinkage.store(10, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(10, null, e);
			}
		}

		try {
			return (StringBuilder) ((CallSite) l.get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	private static MethodType builderOfTwoType() {
		Class<?>[] params = {Object.class, Object.class};
		return MethodType.methodType(StringBuilder.class, params);
	}

	/**
	 * Slot 11; the middle step of the failure-message chain.
	 */
	private static StringBuilder appendDetail(final Object x0, final Object x1) {

		CallLinkage l = CallLinkage.cells.get(11);

		if (l == null) {
			try {
				l = CallLinkage.store(11, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(11, null, e);
			}
		}

		try {
			return (StringBuilder) ((CallSite) l.get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 12; the first step of the chain, applied to the fresh builder.
	 */
	private static StringBuilder appendMessage(final Object x0, final Object x1) {

		CallLinkage l = CallLinkage.cells.get(12);

		if (l == null) {
			try {
				l = CallLinkage.store(12, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(12, null, e);
			}
		}

		try {
			return (StringBuilder) ((CallSite) l.get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 13; supplies the header of the incorrect-license failure.
	 */
	private static LicenseDefaultProps.IMessagesList incorrectErrorMessages() {

		CallLinkage l = CallLinkage.cells.get(13);

		if (l == null) {
			try {
				l = CallLinkage.store(13, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(13, null, e);
			}
		}

		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 14; supplies the incorrect-license text appended last.
	 */
	private static LicenseDefaultProps.IMessagesList incorrectMessages() {

		CallLinkage l = CallLinkage.cells.get(14);

		if (l == null) {
			try {
				l = CallLinkage.store(14, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(14, null, e);
			}
		}

		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 15; supplies the put description used in the help text.
	 */
	private static LicenseDefaultProps.IMessagesList descriptionMessages() {

		CallLinkage l = CallLinkage.cells.get(15);

		if (l == null) {
			try {
				l = CallLinkage.store(15, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(15, null, e);
			}
		}

		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 16; supplies the standard-input template used by getDescription.
	 */
	private static LicenseDefaultProps.IMessagesList systemInMessages() {

		CallLinkage l = CallLinkage.cells.get(16);

		if (l == null) {
			try {
				l = CallLinkage.store(16, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(16, null, e);
			}
		}

		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 17; its int result drives the first switch of getParameterDescription.
	 */
	private static int parameterKey(final Object x0) {

		CallLinkage l = CallLinkage.cells.get(17);

		if (l == null) {
			try {
				l = CallLinkage.store(17, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", intOfOneType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(17, null, e);
			}
		}

		try {
			return (int) ((CallSite) l.get()).getTarget().invokeExact(x0);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	private static MethodType intOfOneType() {
		Class<?>[] params = {Object.class};
		return MethodType.methodType(int.class, params);
	}

	/**
	 * Slot 18; confirms the match before key 1 is chosen.
	 */
	private static boolean keyIsFirst(final Object x0, final Object x1) {

		CallLinkage l = CallLinkage.cells.get(18);

		if (l == null) {
			try {
				l = CallLinkage.store(18, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", boolOfTwoType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(18, null, e);
			}
		}

		try {
			return (boolean) ((CallSite) l.get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	private static MethodType boolOfTwoType() {
		Class<?>[] params = {Object.class, Object.class};
		return MethodType.methodType(boolean.class, params);
	}

	/**
	 * Slot 19; confirms the match before key 0 is chosen.
	 */
	private static boolean keyIsSecond(final Object x0, final Object x1) {

		CallLinkage l = CallLinkage.cells.get(19);

		if (l == null) {
			try {
				l = CallLinkage.store(19, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", boolOfTwoType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(19, null, e);
			}
		}

		try {
			return (boolean) ((CallSite) l.get()).getTarget().invokeExact(x0, x1);
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 20; supplies the license-file text.
	 */
	private static LicenseDefaultProps.IMessagesList fileMessages() {

		CallLinkage l = CallLinkage.cells.get(20);

		if (l == null) {
			try {
				l = CallLinkage.store(20, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(20, null, e);
			}
		}

		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 21; supplies the template that wraps the license-file text.
	 */
	private static LicenseDefaultProps.IMessagesList licenseMessages() {

		CallLinkage l = CallLinkage.cells.get(21);

		if (l == null) {
			try {
				l = CallLinkage.store(21, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(21, null, e);
			}
		}

		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Slot 22, the highest index, which fits the array length of 23.
	 */
	private static LicenseDefaultProps.IMessagesList pathMessages() {

		CallLinkage l = CallLinkage.cells.get(22);

		if (l == null) {
			try {
				l = CallLinkage.store(22, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
			} catch (LinkageError e) {
				l = CallLinkage.store(22, null, e);
			}
		}

		try {
			return (LicenseDefaultProps.IMessagesList) ((CallSite) l.get()).getTarget().invokeExact();
		} catch (Throwable e) {
			throw CallLinkage.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * An immutable pair of a linked value or a linkage error, plus the cache shared by every
	 * accessor.
	 */
	private static final class CallLinkage {
		/**
		 * One slot per accessor, indices 0 to 22. Each slot starts null and is set at most once.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(23);

		final Object value;
		final LinkageError error;

		CallLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * If the slot is already taken, the new entry is dropped and the existing one is returned,
		 * so every caller sees the first stored outcome, a cached error included.
		 */
		static CallLinkage store(final int i, final Object value, final LinkageError error) {
			cells.compareAndSet(i, null, new CallLinkage(value, error));
			return cells.get(i);
		}

		/**
		 * A stored error is thrown on every call, so a failed link is never retried.
		 */
		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * The args are lookup, name, type and extra data. The result must be a CallSite whose
		 * target type equals args[2]. Errors pass through unchanged, and any other throwable is
		 * wrapped in BootstrapMethodError.
		 */
		static Object link(final MethodHandle mh, final Object... args) {
			try {
				Object ret = mh.invokeWithArguments(args);
				if (!(ret instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) ret).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return ret;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a handle with at least two parameters and a Lookup first. Its result is passed
		 * through the identity handle of class args[2], whose invoke casts to that class, so a
		 * value of the wrong type fails inside the try and becomes a BootstrapMethodError.
		 */
		static Object constantLink(final MethodHandle mh, final Object... args) {
			try {
				if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the exception type
		 * picks the error class, and the cause becomes the original cause or, if there is none,
		 * the exception itself.
		 */
		static LinkageError toError(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError r = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
			r.initCause(e.getCause() == null ? e : e.getCause());
			return r;
		}

		/**
		 * T is erased, so the cast is unchecked and the original throwable, even a checked one,
		 * leaves unchanged. The RuntimeException return type only lets callers write a throw
		 * statement.
		 */
		static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
			throw (T) e;
		}
	}
}
