/*
 * Removes licenses by name from a storage directory and reports success or failure with messages
 * from message lists. execute picks a default path when none was given, asks LicenseStorage to
 * remove the matching entries, and turns an exception or an empty result into a
 * CommandFailedException. Message lookups, string building and the parameter-name checks go
 * through private static helpers. On first use, each helper links a call site through the
 * bootstrap method and keeps it in its own slot of a shared 18-cell array. Once a slot is set, it
 * holds either the linked call site or the LinkageError from linking, so later calls reuse the
 * site or rethrow the same error.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.storage.LicenseStorage;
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
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;

/**
 * Command with a String result; its fields are bound to the named parameters name, path and all,
 * and only name is marked required.
 */
public final class RemoveLicenseCommand implements ICommand<String> {

  @NamedParam(name = "name", required = true)
  private String name;

  /**
   * May be null; execute then stores the LicensePath default back into this field, so a later
   * execute on the same instance reuses that directory.
   */
  @NamedParam(name = "path")
  private File path;

  /**
   * Passed unchanged as the second argument of removeLicense.
   */
  @NamedParam(name = "all")
  private boolean all;

  @Nonnull
  @Override
  public Optional<String> execute() throws CommandFailedException {

    // Holds whatever removeLicense returns; only whether it is empty is checked below.
    List<?> removedLicences;
    try {
      // The default path is resolved inside the try, so a failure in LicensePath is also reported
      // as a CommandFailedException with the remove_exception message.
      if (path == null) {
        path = new LicensePath().getPath();
      }
      removedLicences = new LicenseStorage(path).removeLicense(name, all);
    } catch (Exception e) {
      // Any exception from path lookup, storage creation or removal is wrapped here, with the
      // original kept as the cause.
      throw new CommandFailedException (exceptionMessages().remove_exception(), e);
    }

    // An empty result is reported as a failure, not as a success that removed nothing.
    if (removedLicences.isEmpty()) {
      // The helpers apply innermost first: appendText takes a new builder and the remove_exception
      // text, concatText adds the value from n(""), appendMessage adds the license_not_found text,
      // and toText turns the resulting builder into the message String.
      throw new CommandFailedException(toText(appendMessage(concatText(appendText(new StringBuilder(), prefixMessages().remove_exception()), LicenseDefaultProps$GenerateLicenseCommand.n("")), licenseNotFoundMessage().license_not_found())));
    }
    // The success value is the license_removed text, built with the requested name and wrapped by
    // success into the returned Optional.
    return success(licenseRemovedMessage().license_removed(name));
  }

  @Override
  public String getDescription() {
    return descriptionMessages().description_remove();
  }

  @Override
  public String getParameterDescription(String name) {
    // Stays -1 unless a name is recognised; recognised names map to 0, 1 or 2 for the second
    // switch.
    int index = -1;
    // switchIndex turns the name into an int key. Each case also confirms the name with an
    // equality helper before setting index, so a key match alone never selects a description.
    switch (switchIndex(name)) {
      case 96673:
        if (equalsFor96673(name, LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""))) {
          index = 2;
        }
        break;
      case 3373707:
        if (equalsFor3373707(name, LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""))) {
          index = 0;
        }
        break;
      case 3433509:
        if (equalsFor3433509(name, LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""))) {
          index = 1;
        }
        break;
      default:
        break;
    }
    // -1, or any other unmatched value, returns null, so unknown parameter names get no
    // description rather than an exception.
    switch (index) {
      default:
        return null;
      case 0:
        return licenseNameMessage().license_name();
      case 1:
        return pathMessage().path();
      case 2:
        return removeAllMessage().remove_all();
    }
  }

  // Decodes the encrypted call-site descriptor and resolves its target method.
  private static Object bootstrap(Object obj, Object obj2, Object obj3, Object obj4) {
    char[] state = null;
    int n = 0;
    Object result = null;
    int n2 = 0;
    // n2 is set to 2 at the start of the try, so the loop body runs at most once. If an exception
    // occurs, continue re-tests the condition, the loop ends, and a BootstrapMethodError with no
    // cause is thrown at the end.
    while (n2 == 0) {
      MethodHandle handle;
      try {
        n2 = 2;
        int n3 = 0;
        int n4 = 0;
        int n6 = 0;
        int n8 = 0;
        int[] state2 = new int[4];
        int n9 = 0;
        char[] charArray;
        // Accepts obj2 as a char[] or a String. The char[] cast is tried first; if it fails, n9 is
        // already 2, so the next pass takes the toCharArray branch.
        while (true) {
          if (n9 != 0) {
            charArray = ((String) obj2).toCharArray();
            break;
          }
          try {
            n9 = 2;
            charArray = (char[]) obj2;
          } catch (Exception exc) {
            continue;
          }
          break;
        }
        // The first eight chars become four ints, two chars each, with the higher index in the
        // upper 16 bits; for example, chars [0]=0x0001 and [1]=0x0002 give 0x00020001.
        state2[0] = charArray[1] << 16 | charArray[0];
        state2[1] = charArray[3] << 16 | charArray[2];
        state2[2] = charArray[5] << 16 | charArray[4];
        state2[3] = charArray[7] << 16 | charArray[6];
        int n10 = 0;
        char[] charArray2;
        // Same char[]-or-String handling as above, for obj4, which holds the data to decode.
        while (true) {
          if (n10 != 0) {
            charArray2 = ((String) obj4).toCharArray();
            break;
          }
          try {
            n10 += 2;
            charArray2 = (char[]) obj4;
          } catch (Exception exc2) {
            continue;
          }
          break;
        }
        int n11 = charArray2.length;
        // Decodes charArray2 in place. Each char is XOR-ed with part of one of four running
        // values, cycling through n3's high half, n6, n4's high half and n8; the (char) cast keeps
        // only the low 16 bits.
        for (int i = 0; i < n11; ++i) {
          if (i % 8 == 0) {
            // At the start of every block of eight chars, 48 mixing rounds update the four values
            // from state2. The state carries over between blocks, so chars must be processed in
            // order from index 0.
            for (int j = 0; j <= 47; ++j) {
              n6 += n3 + ((n3 << 6 ^ n3 >> 8) + (state2[j % 4] + j));
              n3 += n6 + ((n6 << 6 ^ n6 >> 8) + (state2[j % 4] + j));
              n8 += n4 + ((n4 << 6 ^ n4 >> 8) + (state2[j % 4] + j));
              n4 += n8 + ((n8 << 6 ^ n8 >> 8) + (state2[j % 4] + j));
            }
          }
          switch (i % 8) {
            case 0: {
              charArray2[i] = (char)(n3 >> 16 ^ charArray2[i]);
              break;
            }
            case 1: {
              charArray2[i] = (char)(n6 ^ charArray2[i]);
              break;
            }
            case 2: {
              charArray2[i] = (char)(n4 >> 16 ^ charArray2[i]);
              break;
            }
            case 3: {
              charArray2[i] = (char)(n8 ^ charArray2[i]);
              break;
            }
            case 4: {
              charArray2[i] = (char)(n3 >> 16 ^ charArray2[i]);
              break;
            }
            case 5: {
              charArray2[i] = (char)(n6 ^ charArray2[i]);
              break;
            }
            case 6: {
              charArray2[i] = (char)(n4 >> 16 ^ charArray2[i]);
              break;
            }
            case 7: {
              charArray2[i] = (char)(n8 ^ charArray2[i]);
              break;
            }
            default:
              break;
          }
        }
        // Decoded layout: [0] picks the lookup kind and [1] is the class-name length L. The class
        // name follows, then at [L+2] the method-name length M, then the method name, then the
        // descriptor. Example: with L=3 and M=2, the class name is at 2..4, the method name at
        // 6..7, and the descriptor runs from 8 to the end.
        Class<?> cls = Class.forName(new String(charArray2, 2, charArray2[1]));
        MethodHandle target;
        // A value of 184 in [0] selects findStatic; every other value selects findVirtual on the
        // same decoded class, name and descriptor.
        switch (charArray2[0]) {
          default: {
            // The descriptor is resolved with this class's loader, so its types must be visible
            // from it.
            target = ((MethodHandles.Lookup)obj).findVirtual(cls, new String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), RemoveLicenseCommand.class.getClassLoader()));
            break;
          }
          case 184: {
            target = ((MethodHandles.Lookup)obj).findStatic(cls, new String(charArray2, charArray2[1] + 3, charArray2[charArray2[1] + 2]), MethodType.fromMethodDescriptorString(new String(charArray2, charArray2[1] + charArray2[charArray2[1] + 2] + 3, charArray2.length - (charArray2[1] + charArray2[charArray2[1] + 2] + 3)), RemoveLicenseCommand.class.getClassLoader()));
            break;
          }
        }
        // asType adapts the found method to the requested call-site type obj3, which the helpers'
        // invokeExact calls must match exactly.
        handle = target.asType((MethodType)obj3);
      }
      catch (Exception exc3) {
        result = exc3;
        continue;
      }
      // A ConstantCallSite never changes its target, so each helper stays bound to the first
      // method it linked.
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }

  private static LicenseDefaultProps.IMessagesList exceptionMessages() {
    // Cell 0. An empty cell is linked once through site and stored with keep; a LinkageError is
    // stored too, so every later call rethrows it instead of linking again.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        // site receives bootstrapHandle and then the lookup, a name, the expected type and an
        // extra string; the type must sit at index 2 because site compares the linked target
        // against array[2].
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // The cast makes the static call type exactly ()IMessagesList, which invokeExact needs in
      // order to match messagesType.
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      // pass rethrows any Throwable from the target unchanged, checked ones included, without
      // wrapping.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 keeps the handle to this class's own static four-Object method. Every helper fetches
    // it through here, so it is looked up only once.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RemoveLicenseCommand.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A ReflectiveOperationException from findStatic is turned into the matching LinkageError
        // before it is stored.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Four Object parameters and an Object result, matching the bootstrap method's signature.
    return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
  }

  private static MethodType messagesType() {
    return MethodType.methodType(LicenseDefaultProps.IMessagesList.class);
  }

  private static String toText(final Object o) {
    // Cell 2; the linked target takes one Object and returns a String.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(o);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType textType() {
    return MethodType.methodType(String.class, Object.class);
  }

  /**
   * appendMessage, concatText and appendText share builderType but use their own cells, 3, 4 and
   * 5, so each links and caches its own call site.
   */
  private static StringBuilder appendMessage(final Object o, final Object o2) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType builderType() {
    return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
  }

  private static StringBuilder concatText(final Object o, final Object o2) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static StringBuilder appendText(final Object o, final Object o2) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 6, linked and invoked in the same way as exceptionMessages.
   */
  private static LicenseDefaultProps.IMessagesList prefixMessages() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(6, null, error);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 7, used for the not-found part of the failure message.
   */
  private static LicenseDefaultProps.IMessagesList licenseNotFoundMessage() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(7, null, error);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 8; it returns a raw Optional, which execute returns as Optional<String>.
   */
  private static Optional success(final Object o) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", optionalType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(8, null, error);
      }
    }
    try {
      return (Optional) ((CallSite) linked.get()).getTarget().invokeExact(o);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType optionalType() {
    return MethodType.methodType(Optional.class, Object.class);
  }

  /**
   * Cell 9; its result supplies the license_removed text.
   */
  private static LicenseDefaultProps.IMessagesList licenseRemovedMessage() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(9, null, error);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 10; it feeds getDescription.
   */
  private static LicenseDefaultProps.IMessagesList descriptionMessages() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(10, null, error);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 11; the (int) cast keeps the call type exactly (Object)int, as intType requires.
   */
  private static int switchIndex(final Object o) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(11, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(o);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType intType() {
    return MethodType.methodType(Integer.TYPE, Object.class);
  }

  /**
   * Cells 12, 13 and 14 back the three equality helpers. Each has its own cell even though all
   * three share booleanType.
   */
  private static boolean equalsFor96673(final Object o, final Object o2) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(12, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType booleanType() {
    return MethodType.methodType(Boolean.TYPE, Object.class, Object.class);
  }

  private static boolean equalsFor3373707(final Object o, final Object o2) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(13, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static boolean equalsFor3433509(final Object o, final Object o2) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(14, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(o, o2);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cells 15, 16 and 17 back the three parameter-description lookups; 17 is the last index of the
   * 18-cell array.
   */
  private static LicenseDefaultProps.IMessagesList licenseNameMessage() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(15, null, error);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static LicenseDefaultProps.IMessagesList pathMessage() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(16, null, error);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static LicenseDefaultProps.IMessagesList removeAllMessage() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(17, null, error);
      }
    }
    try {
      return (LicenseDefaultProps.IMessagesList) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on every use.
  private static final class CallSiteLinkage
  {
    /**
     * Indexed by the helpers' fixed slot numbers; null means not linked yet.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells;
    final LinkageError error;
    final Object value;

    CallSiteLinkage(final Object value, final LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet only writes into an empty cell, so the first writer wins. A thread that linked
     * at the same time drops its own result and returns the stored one, so every caller sees the
     * same site or error.
     */
    static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
        CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
        return CallSiteLinkage.cells.get(n);
    }

    /**
     * Throws the stored error if linking failed; otherwise returns the linked value.
     */
    Object get() {
        if (this.error != null) {
            throw this.error;
        }
        return this.value;
    }

    /**
     * Runs the bootstrap handle with the given arguments. It rejects a result that is not a
     * CallSite, or whose target type differs from array[2]. Errors pass through as they are, and
     * any other Throwable is wrapped in a BootstrapMethodError.
     */
    static Object site(final MethodHandle methodHandle, final Object... array) {
        try {
            final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
            if (!(invokeWithArguments instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                throw new WrongMethodTypeException();
            }
            return invokeWithArguments;
        }
        catch (Error error) {
            throw error;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * Requires a handle with at least two parameters whose first is a Lookup. Its result goes
     * through identity for the class in array[2], which casts it to that class.
     */
    static Object constant(final MethodHandle methodHandle, final Object... array) {
        try {
            if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
        }
        catch (Error error) {
            throw error;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and anything
     * else becomes IncompatibleClassChangeError, with the cause set to the original cause or, if
     * there is none, the exception itself.
     */
    static LinkageError failure(final ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
        }
        LinkageError initCause = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) {
            initCause = new IllegalAccessError(ex.getMessage());
        }
        if (ex instanceof NoSuchMethodException) {
            initCause = new NoSuchMethodError(ex.getMessage());
        }
        if (ex instanceof NoSuchFieldException) {
            initCause = new NoSuchFieldError(ex.getMessage());
        }
        initCause.initCause((ex.getCause() == null) ? ex : ex.getCause());
        return initCause;
    }

    /**
     * The cast to T is unchecked, so this rethrows any Throwable, checked or not. The
     * RuntimeException return type lets callers write throw pass(t) so the compiler sees the
     * method end.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
        throw (T) t;
    }

    static {
        // Eighteen cells, one for each helper slot from 0 to 17; adding a helper means enlarging
        // this array.
        cells = new AtomicReferenceArray<CallSiteLinkage>(18);
    }
  }

}
