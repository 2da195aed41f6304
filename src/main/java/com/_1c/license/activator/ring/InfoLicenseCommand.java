/*
 * Prints the customer and box details of one license permit as a framework command. execute picks
 * the license directory, using a default when no path was given, and looks up the permit by name
 * through a lifecycle bound to the console streams. getInfo then renders the permit by joining
 * captioned lines and dropping the empty ones. Most library calls and message lookups go through
 * private static helpers, each of which links a constant call site on first use through the
 * bootstrap method. The helper caches that call site, or the linkage error that stopped it, in its
 * own slot of Linkage.cells, and when threads race the first stored result wins.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.data.BoxInfo;
import com._1c.license.activator.data.CustomerInfo;
import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.hard.LicensePath;
import com._1c.ring.framework.context.IFrameworkLogger;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;
import com.google.common.base.Joiner;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.SimpleDateFormat;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Returns the rendered permit text as the command result; the framework fills the two named
 * parameters and the injected logger before execute runs.
 */
public class InfoLicenseCommand implements ICommand<String> {

   private static final String DATE_FORMAT = LicenseDefaultProps$GenerateLicenseCommand.n("");

   /**
    * License name passed to findPermit as its third argument; it is not checked here, so null goes
    * through unchanged.
    */
   @NamedParam(name = "name")
   private String name;

   /**
    * License directory; when it is null at execute time it is replaced by the default from
    * LicensePath and stays set for later calls on the same instance.
    */
   @NamedParam(name = "path")
   private File path;

   /**
    * Injected framework logger, handed to the lifecycle that findPermit receives.
    */
   @Inject
   private IFrameworkLogger logger;

   @Nonnull
   @Override
   public Optional<String> execute() throws CommandFailedException {
      LicensePermit licensePermit;
      // The lifecycle is bound to System.in and System.out, so any prompting or output it does
      // during the lookup goes to the process console.
      ActivateLifecycle lifecycle = new ActivateLifecycle(logger, System.in, System.out);
      try {
         // The default is stored in the field and not just in a local, so a second execute on the
         // same object skips this lookup.
         if (path == null)
            path = new LicensePath().getPath();
         // The lifecycle, path and name are passed positionally, matching the three Object
         // parameters of findPermitType.
         licensePermit = findPermit(lifecycle, path, name);
      } catch (Exception e) {
         // Any exception from resolving the path or finding the permit is wrapped with the generic
         // info-failure text and kept as the cause. Linkage errors are Errors, not Exceptions, so
         // they are not caught here.
         throw new CommandFailedException(infoExceptionMessages().info_exception(), e);
      }
      // A null permit means the lookup finished without failing but found nothing, which is
      // reported separately from the exception case above.
      if (licensePermit == null) {
         // The nested calls run from the inside out: a fresh StringBuilder gets the info-failure
         // text, then a constant from LicenseDefaultProps$GenerateLicenseCommand.n, then the
         // not-found text, and errorText turns the result into the message. Changing the order of
         // the nesting changes the order of the message parts.
         throw new CommandFailedException(errorText(appendObject(appendSeparator(appendText(new StringBuilder(), infoExceptionTextMessages().info_exception()), LicenseDefaultProps$GenerateLicenseCommand.n("")), licenseNotFoundMessages().license_not_found())));
      }
      // getInfo never returns null itself, so the Optional is built from the joined text; a permit
      // with neither customer nor box data gives text that is empty or close to it.
      return toOptional(getInfo(licensePermit));
   }

   /**
    * Builds the command description by passing the description text and a value from
    * LoggingUncaughtExceptionHandler$InfoLicenseCommand.v to the use_system_in message, which
    * combines them.
    */
   @Override
   public final String getDescription() {
      return useSystemInMessages().use_system_in(descriptionInfoMessages().description_info(), LoggingUncaughtExceptionHandler$InfoLicenseCommand.v(""));
   }

   /**
    * Возвращает описание параметра
    *
    * @param parameterName имя параметра
    * @return описание параметра
    */
   @Override
   public final String getParameterDescription(final String parameterName) {
      // Two-step dispatch: the first switch maps a hash to a candidate index and checks the full
      // name against a constant, and the second switch maps the index to a description. If only
      // the hash matches, the index stays -1.
      int index = -1;
      // A hash match alone is not enough; each case also calls an equality helper, so two names
      // with the same hash cannot pick the wrong description.
      switch (hashCodeOf(parameterName)) {
         case 3373707:
            // Index 0 selects the license-name description and index 1 the path description; these
            // pairings have to match the @NamedParam fields above.
            if (matchesFirst(parameterName, LicenseDefaultProps$GenerateLicenseCommand.n("")))
               index = 0;
            break;
         case 3433509:
            if (matchesSecond(parameterName, LicenseDefaultProps$GenerateLicenseCommand.n("")))
               index = 1;
            break;
         default:
            break;
      }
      // Any name not matched above keeps index -1 and falls to the default branch.
      switch (index) {
         case 0:
            return maybeSystemInLicenseMessages().maybe_system_in_license(licenseNameMessages().license_name());
         case 1:
            return pathMessages().path();
         // An unknown parameter gets null rather than an exception, so callers have to handle a
         // missing description.
         default:
            return null;
      }
   }

   /**
    * Renders up to two sections, customer and then box. Each is added only when its source object
    * is present, and each field line is added only when its value is present.
    */
   private String getInfo(LicensePermit licensePermit) {
      // skipNulls is what lets getLine and the release-date line drop out: a null part is left out
      // along with its separator, so an empty field leaves no blank entry.
      final Joiner joiner = Joiner.on(separator()).skipNulls();
      final StringBuilder output = new StringBuilder();
      // Both the request and its customer have to be present; a permit with a request but no
      // customer skips the whole customer section.
      if (licensePermit.getRequest() != null && licensePermit.getRequest().getCustomer() != null) {
         CustomerInfo customerInfo = licensePermit.getRequest().getCustomer();
         // The first appendTo runs on an empty builder, so the head is the first thing written.
         // The apartment caption is paired with getRoom, which is the value this line shows.
         joiner.appendTo(output, getHead(customerInfoMessages().customer_info()),
                 getLine(firstnameShortMessages().firstname_short(), customerInfo.getFirstName()),
                 getLine(middlenameShortMessages().middlename_short(), customerInfo.getMiddleName()),
                 getLine(lastnameShortMessages().lastname_short(), customerInfo.getLastName()),
                 getLine(emailShortMessages().email_short(), customerInfo.getEmail()),
                 getLine(enterpriseShortMessages().enterprise_short(), customerInfo.getEnterprise()),
                 getLine(countryShortMessages().country_short(), customerInfo.getCountry()),
                 getLine(zipCodeShortMessages().zipCode_short(), customerInfo.getZipCode()),
                 getLine(stateShortMessages().state_short(), customerInfo.getState()),
                 getLine(areaShortMessages().area_short(), customerInfo.getArea()),
                 getLine(townShortMessages().town_short(), customerInfo.getTown()),
                 getLine(streetShortMessages().street_short(), customerInfo.getStreet()),
                 getLine(houseShortMessages().house_short(), customerInfo.getHouse()),
                 getLine(buildingShortMessages().building_short(), customerInfo.getBuilding()),
                 getLine(apartmentShortMessages().apartment_short(), customerInfo.getRoom()));
      }
      // The box section is independent of the customer one and is added even when the customer
      // section was skipped.
      if (licensePermit.getBox() != null) {
         final BoxInfo boxInfo = licensePermit.getBox();
         // Stays null when the box has no release date, so the joiner below leaves that line out.
         String releaseDateLine = null;
         if (boxInfo.getReleaseDate() != null) {
            // A new formatter is made on each call with a pattern from
            // GenerateLicenseCommand$RemoveLicenseCommand.k; SimpleDateFormat is not thread-safe,
            // so keeping it local avoids sharing one.
            final SimpleDateFormat formatter = new SimpleDateFormat(GenerateLicenseCommand$RemoveLicenseCommand.k(""));
            String date = formatDate(formatter, boxInfo.getReleaseDate());
            releaseDateLine = getLine(releaseDateMessages().release_date(), date);
         }
         // The leading empty string matters: appendTo adds no separator before its first part, so
         // "" makes the separator come between the previous content and the box head. For example,
         // customer text ending in a room line becomes that line, then the separator, then the
         // head. If the customer section was skipped, the output starts with a separator.
         joiner.appendTo(output, "", getHead(boxInfoMessages().box_info()),
                 getLine(descrMessages().descr(), boxInfo.getDescr()),
                 releaseDateLine,
                 getLine(serialShortMessages().serial_short(), boxInfo.getSerial()),
                 getLine(codeMessages().code(), boxInfo.getCode()));
      }
      // The builder is turned into the result string through the linked toText helper.
      return toText(output);
   }

   /**
    * Returns the section title unchanged; it is kept as a separate step from getLine so heads are
    * never formatted or dropped for emptiness.
    */
   private String getHead(String message) {
      return message;
   }

   /**
    * Returns null for a missing or empty value so the null-skipping joiner leaves the field out;
    * otherwise it formats the caption and value with a fixed pattern.
    */
   private String getLine(String caption, String value) {
      // The null check has to come first, because isEmpty goes to a linked target whose behaviour
      // on null is not shown here.
      if (value != null && !isEmpty(value)) {
         return format(LicenseDefaultProps$GenerateLicenseCommand.n(""),
                 new Object[] {caption, value});
      } else {
         // Returning null and not an empty string is required; an empty string would still be
         // joined and would leave an extra separator.
         return null;
      }
   }

   // Decodes the encoded method reference and binds it as a constant call site of the requested type.
   private static Object bootstrap(Object lookup, Object accessor, Object type, Object method) {
      try {
         // Four running sums, a1 to d1, form the keystream state. They start at zero on every
         // call, so the result depends only on the accessor and method arguments.
         int a1 = 0, b1 = 0, c1 = 0, d1 = 0;
         int[] iseed = new int[4];
         char[] buffer = accessor instanceof char[] ? (char[])accessor : ((String)accessor).toCharArray();
         // The first eight chars of the accessor are packed in pairs into four 32-bit seeds, high
         // char shifted up 16. An accessor shorter than eight chars throws an index error, which
         // surfaces as BootstrapMethodError.
         iseed[0] = buffer[1]<<16 | buffer[0];
         iseed[1] = buffer[3]<<16 | buffer[2];
         iseed[2] = buffer[5]<<16 | buffer[4];
         iseed[3] = buffer[7]<<16 | buffer[6];
         // The method argument is decoded in place. When a String is given, toCharArray gives a
         // separate array, so the caller's string is left untouched.
         buffer = method instanceof char[] ? (char[])method : ((String)method).toCharArray();
         // Each char is XORed with 16 bits taken from the running state; the compound ^= on a char
         // keeps only the low 16 bits of the int result.
         for (int index = 0, count = buffer.length; index < count; ++index) {
            // Every eight chars, starting at index 0, the state is stirred through 48 rounds that
            // cycle through the four seeds, so each block of eight gets fresh key bits.
            if (index%8 == 0)
               for (int offset = 0; offset <= 47; ++offset) {
                  b1 += a1 + (a1<<6 ^ a1>>8) + (iseed[offset%4] + offset);
                  a1 += b1 + (b1<<6 ^ b1>>8) + (iseed[offset%4] + offset);
                  d1 += c1 + (c1<<6 ^ c1>>8) + (iseed[offset%4] + offset);
                  c1 += d1 + (d1<<6 ^ d1>>8) + (iseed[offset%4] + offset);
               }
            // Even positions take the upper half of a1 or c1 and odd positions take the lower half
            // of b1 or d1, with the same pattern for positions 0 to 3 and 4 to 7.
            switch (index%8) {
               case 0: buffer[index] ^= a1>>16; break;
               case 1: buffer[index] ^= b1    ; break;
               case 2: buffer[index] ^= c1>>16; break;
               case 3: buffer[index] ^= d1    ; break;
               case 4: buffer[index] ^= a1>>16; break;
               case 5: buffer[index] ^= b1    ; break;
               case 6: buffer[index] ^= c1>>16; break;
               case 7: buffer[index] ^= d1    ; break;
            }
         }
         // Decoded layout: char 0 is the call kind, char 1 is the owner-name length n, and the
         // owner name follows from index 2. For example, n = 5 puts the owner name at indices 2 to
         // 6.
         Class<?> owner = Class.forName(new String(buffer, 2, buffer[1]));
         // The method-name length m sits at index n + 2, the name runs from n + 3, and the
         // descriptor is the rest. With n = 5 and m = 3, the length is at index 7, the name at 8
         // to 10, and the descriptor starts at index 11 (5 + 3 + 3).
         String descriptor = new String(buffer, buffer[1] + buffer[buffer[1] + 2] + 3,
            buffer.length - (buffer[1] + buffer[buffer[1] + 2] + 3));
         MethodHandle mh;
         // The descriptor is resolved with this class's loader, so any type it names has to be
         // visible from here.
         switch (buffer[0]) {
            // 184 is the invokestatic opcode
            case 184:
               mh = ((MethodHandles.Lookup)lookup).findStatic(owner,
                  new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                  MethodType.fromMethodDescriptorString(descriptor, InfoLicenseCommand.class.getClassLoader()));
               break;
            // Every kind other than the static one is looked up as a virtual method, with the
            // receiver as its first parameter.
            default:
               mh = ((MethodHandles.Lookup)lookup).findVirtual(owner,
                  new String(buffer, buffer[1] + 3, buffer[buffer[1] + 2]),
                  MethodType.fromMethodDescriptorString(descriptor, InfoLicenseCommand.class.getClassLoader()));
               break;
         }
         // asType fits the found handle to the requested type, usually Object parameters, so
         // Linkage.site's exact type check passes whenever this adaptation succeeds.
         return new ConstantCallSite(mh.asType((MethodType)type));
      } catch (Exception e) {
         // Every failure, from a bad class name to a short accessor, ends as a
         // BootstrapMethodError with no cause attached.
         throw new BootstrapMethodError();
      }
   }

   /**
    * Call site in slot 0 with the lifecycle, path and name as arguments; the linked target returns
    * the permit, and the cast below requires it to be a LicensePermit or null.
    */
   private static LicensePermit findPermit(Object arg1, Object arg2, Object arg3) {
      // Fast path: once the slot is filled, each call skips linking and goes straight to the
      // stored call site or error.
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null)
         try {
            // The bootstrap gets this class's lookup, a name, the exact call type and the encoded
            // reference, in that order. Linkage.site relies on the type being third.
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", findPermitType(), 
               ""), null);
         } catch (LinkageError error) {
            // A failed link is cached as well, so every later call rethrows the same error without
            // trying to link again.
            linkage = Linkage.keep(0, null, error);
         }
      try {
         // invokeExact needs the call's static types to match the target type exactly, which is
         // why the arguments are Object and the result is cast to LicensePermit.
         return (LicensePermit)((CallSite)linkage.get()).getTarget().invokeExact(arg1, arg2, arg3);
      } catch (Throwable throwable) {
         // Whatever the target throws, checked or not, is rethrown as it is; pass only gets around
         // the compiler's checked-exception rules.
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Gives the handle to this class's own four-argument static bootstrap, cached in slot 1. Every
    * helper calls it, so a failure here stops every linked call in the class.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null)
         try {
            // The lookup has private access to this class, which is what lets it find the private
            // bootstrap method.
            linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InfoLicenseCommand.class, "", bootstrapType()), 
               null);
         } catch (ReflectiveOperationException exception) {
            // Reflective lookup failures are turned into the matching LinkageError so they can be
            // cached and rethrown like a normal linkage failure.
            linkage = Linkage.keep(1, null, Linkage.failure(exception));
         } catch (LinkageError error) {
            linkage = Linkage.keep(1, null, error);
         }
      // get either returns the stored handle or throws the cached error.
      return (MethodHandle)linkage.get();
   }

   /**
    * Four Object parameters and an Object result, which is how bootstrap is declared.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class<?>[] {Object.class, Object.class, Object.class, Object.class});
   }

   /**
    * Exact call type for slot 0; it has to match findPermit's invokeExact signature or the call
    * fails with WrongMethodTypeException.
    */
   private static MethodType findPermitType() {
      return MethodType.methodType(LicensePermit.class, new Class<?>[] {Object.class, Object.class, Object.class});
   }

   /**
    * Slot 2: with no arguments, links the message list whose info_exception text wraps lookup
    * failures in execute.
    */
   private static LicenseDefaultProps.IMessagesList infoExceptionMessages() {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null)
         try {
            linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(2, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Shared no-argument type for every message-list helper; each of those helpers still has its
    * own slot because each links its own target.
    */
   private static MethodType messagesType() {
      return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, new Class<?>[0]);
   }

   /**
    * Slot 3: turns the finished StringBuilder from execute into the not-found message string.
    */
   private static String errorText(Object arg1) {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null)
         try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(3, null, error);
         }
      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg1);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * One Object in and a String out; errorText and toText share it while keeping separate slots.
    */
   private static MethodType toStringType() {
      return MethodType.methodType(String.class, new Class<?>[] {Object.class});
   }

   /**
    * Slot 4: the outermost of the three append steps in execute, which adds the not-found text to
    * the builder.
    */
   private static StringBuilder appendObject(Object arg1, Object arg2) {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null)
         try {
            linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(4, null, error);
         }
      try {
         return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(arg1, arg2);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Two Object arguments returning the builder; slots 4, 5 and 6 share this type but each binds
    * its own target.
    */
   private static MethodType appendType() {
      return MethodType.methodType(StringBuilder.class, new Class<?>[] {Object.class, Object.class});
   }

   /**
    * Slot 5: the middle append step, which adds the constant separator after the info-failure
    * text.
    */
   private static StringBuilder appendSeparator(Object arg1, Object arg2) {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null)
         try {
            linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(5, null, error);
         }
      try {
         return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(arg1, arg2);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 6: the innermost append step, the first to run, which puts the info-failure text into a
    * fresh builder.
    */
   private static StringBuilder appendText(Object arg1, Object arg2) {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null)
         try {
            linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(6, null, error);
         }
      try {
         return (StringBuilder)((CallSite)linkage.get()).getTarget().invokeExact(arg1, arg2);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 7: a separate call site for the message list used as the first part of the not-found
    * message.
    */
   private static LicenseDefaultProps.IMessagesList infoExceptionTextMessages() {
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null)
         try {
            linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(7, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 8: the message list that supplies the license_not_found text at the end of the error
    * message.
    */
   private static LicenseDefaultProps.IMessagesList licenseNotFoundMessages() {
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null)
         try {
            linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(8, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 9: wraps the rendered text into the Optional that execute returns.
    */
   private static Optional toOptional(Object arg) {
      Linkage linkage = Linkage.cells.get(9);
      if (linkage == null)
         try {
            linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", optionalType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(9, null, error);
         }
      try {
         return (Optional)((CallSite)linkage.get()).getTarget().invokeExact(arg);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * One Object argument mapped to a raw Optional; the raw type matches the raw return of
    * toOptional.
    */
   private static MethodType optionalType() {
      return MethodType.methodType(Optional.class, new Class<?>[] {Object.class});
   }

   /**
    * Slot 10: the message list for the main text of the command description.
    */
   private static LicenseDefaultProps.IMessagesList descriptionInfoMessages() {
      Linkage linkage = Linkage.cells.get(10);
      if (linkage == null)
         try {
            linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(10, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 11: the message list whose use_system_in text combines the description with the extra
    * value.
    */
   private static LicenseDefaultProps.IMessagesList useSystemInMessages() {
      Linkage linkage = Linkage.cells.get(11);
      if (linkage == null)
         try {
            linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(11, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 12: hashes the parameter name for the first switch in getParameterDescription; the int
    * result is unboxed through an exact int return type.
    */
   private static int hashCodeOf(Object arg) {
      Linkage linkage = Linkage.cells.get(12);
      if (linkage == null)
         try {
            linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", hashCodeType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(12, null, error);
         }
      try {
         return (int)((CallSite)linkage.get()).getTarget().invokeExact(arg);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * A primitive int return; a boxed Integer here would break the exact cast in hashCodeOf.
    */
   private static MethodType hashCodeType() {
      return MethodType.methodType(int.class, new Class<?>[] {Object.class});
   }

   /**
    * Slot 13: the equality check that confirms the first hash case before index 0 is chosen.
    */
   private static boolean matchesFirst(Object arg1, Object arg2) {
      Linkage linkage = Linkage.cells.get(13);
      if (linkage == null)
         try {
            linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", equalsType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(13, null, error);
         }
      try {
         return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(arg1, arg2);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Two Objects in and a primitive boolean out, shared by both equality helpers.
    */
   private static MethodType equalsType() {
      return MethodType.methodType(boolean.class, new Class<?>[] {Object.class, Object.class});
   }

   /**
    * Slot 14: the equality check that confirms the second hash case before index 1 is chosen.
    */
   private static boolean matchesSecond(Object arg1, Object arg2) {
      Linkage linkage = Linkage.cells.get(14);
      if (linkage == null)
         try {
            linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", equalsType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(14, null, error);
         }
      try {
         return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(arg1, arg2);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 15: supplies the license_name text, which is then passed into the
    * maybe_system_in_license message.
    */
   private static LicenseDefaultProps.IMessagesList licenseNameMessages() {
      Linkage linkage = Linkage.cells.get(15);
      if (linkage == null)
         try {
            linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(15, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 16: the message list that wraps the license-name text into the full description for
    * index 0.
    */
   private static LicenseDefaultProps.IMessagesList maybeSystemInLicenseMessages() {
      Linkage linkage = Linkage.cells.get(16);
      if (linkage == null)
         try {
            linkage = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(16, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 17: supplies the path description returned for index 1.
    */
   private static LicenseDefaultProps.IMessagesList pathMessages() {
      Linkage linkage = Linkage.cells.get(17);
      if (linkage == null)
         try {
            linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(17, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 18: the separator handed to Joiner.on in getInfo; Joiner.on rejects a null separator.
    */
   private static String separator() {
      Linkage linkage = Linkage.cells.get(18);
      if (linkage == null)
         try {
            linkage = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", separatorType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(18, null, error);
         }
      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * No arguments and a String result, used only by separator.
    */
   private static MethodType separatorType() {
      return MethodType.methodType(String.class, new Class<?>[0]);
   }

   /**
    * Slot 19: the title of the customer section.
    */
   private static LicenseDefaultProps.IMessagesList customerInfoMessages() {
      Linkage linkage = Linkage.cells.get(19);
      if (linkage == null)
         try {
            linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(19, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 20: caption for the customer's first name.
    */
   private static LicenseDefaultProps.IMessagesList firstnameShortMessages() {
      Linkage linkage = Linkage.cells.get(20);
      if (linkage == null)
         try {
            linkage = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(20, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 21: caption for the middle name.
    */
   private static LicenseDefaultProps.IMessagesList middlenameShortMessages() {
      Linkage linkage = Linkage.cells.get(21);
      if (linkage == null)
         try {
            linkage = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(21, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 22: caption for the last name.
    */
   private static LicenseDefaultProps.IMessagesList lastnameShortMessages() {
      Linkage linkage = Linkage.cells.get(22);
      if (linkage == null)
         try {
            linkage = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(22, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 23: caption for the email line.
    */
   private static LicenseDefaultProps.IMessagesList emailShortMessages() {
      Linkage linkage = Linkage.cells.get(23);
      if (linkage == null)
         try {
            linkage = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(23, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 24: caption for the enterprise line.
    */
   private static LicenseDefaultProps.IMessagesList enterpriseShortMessages() {
      Linkage linkage = Linkage.cells.get(24);
      if (linkage == null)
         try {
            linkage = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(24, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 25: caption for the country line.
    */
   private static LicenseDefaultProps.IMessagesList countryShortMessages() {
      Linkage linkage = Linkage.cells.get(25);
      if (linkage == null)
         try {
            linkage = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(25, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 26: caption for the zip code line.
    */
   private static LicenseDefaultProps.IMessagesList zipCodeShortMessages() {
      Linkage linkage = Linkage.cells.get(26);
      if (linkage == null)
         try {
            linkage = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(26, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 27: caption for the state line.
    */
   private static LicenseDefaultProps.IMessagesList stateShortMessages() {
      Linkage linkage = Linkage.cells.get(27);
      if (linkage == null)
         try {
            linkage = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(27, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 28: caption for the area line.
    */
   private static LicenseDefaultProps.IMessagesList areaShortMessages() {
      Linkage linkage = Linkage.cells.get(28);
      if (linkage == null)
         try {
            linkage = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(28, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 29: caption for the town line.
    */
   private static LicenseDefaultProps.IMessagesList townShortMessages() {
      Linkage linkage = Linkage.cells.get(29);
      if (linkage == null)
         try {
            linkage = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(29, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 30: caption for the street line.
    */
   private static LicenseDefaultProps.IMessagesList streetShortMessages() {
      Linkage linkage = Linkage.cells.get(30);
      if (linkage == null)
         try {
            linkage = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(30, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 31: caption for the house line.
    */
   private static LicenseDefaultProps.IMessagesList houseShortMessages() {
      Linkage linkage = Linkage.cells.get(31);
      if (linkage == null)
         try {
            linkage = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(31, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 32: caption for the building line.
    */
   private static LicenseDefaultProps.IMessagesList buildingShortMessages() {
      Linkage linkage = Linkage.cells.get(32);
      if (linkage == null)
         try {
            linkage = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(32, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 33: caption for the line that shows the customer's room value.
    */
   private static LicenseDefaultProps.IMessagesList apartmentShortMessages() {
      Linkage linkage = Linkage.cells.get(33);
      if (linkage == null)
         try {
            linkage = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(33, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 34: formats the box release date with the local formatter; the formatter comes first and
    * the date second.
    */
   private static String formatDate(Object arg1, Object arg2) {
      Linkage linkage = Linkage.cells.get(34);
      if (linkage == null)
         try {
            linkage = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", formatDateType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(34, null, error);
         }
      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg1, arg2);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Two Objects in and a String out, used only by formatDate.
    */
   private static MethodType formatDateType() {
      return MethodType.methodType(String.class, new Class<?>[] {Object.class, Object.class});
   }

   /**
    * Slot 35: caption for the release-date line, fetched only when the box has a date.
    */
   private static LicenseDefaultProps.IMessagesList releaseDateMessages() {
      Linkage linkage = Linkage.cells.get(35);
      if (linkage == null)
         try {
            linkage = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(35, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 36: the title of the box section.
    */
   private static LicenseDefaultProps.IMessagesList boxInfoMessages() {
      Linkage linkage = Linkage.cells.get(36);
      if (linkage == null)
         try {
            linkage = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(36, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 37: caption for the box description.
    */
   private static LicenseDefaultProps.IMessagesList descrMessages() {
      Linkage linkage = Linkage.cells.get(37);
      if (linkage == null)
         try {
            linkage = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(37, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 38: caption for the serial number.
    */
   private static LicenseDefaultProps.IMessagesList serialShortMessages() {
      Linkage linkage = Linkage.cells.get(38);
      if (linkage == null)
         try {
            linkage = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(38, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 39: caption for the box code line.
    */
   private static LicenseDefaultProps.IMessagesList codeMessages() {
      Linkage linkage = Linkage.cells.get(39);
      if (linkage == null)
         try {
            linkage = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(39, null, error);
         }
      try {
         return (LicenseDefaultProps.IMessagesList)((CallSite)linkage.get()).getTarget().invokeExact();
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 40: turns the accumulated output builder into the text that getInfo returns.
    */
   private static String toText(Object arg) {
      Linkage linkage = Linkage.cells.get(40);
      if (linkage == null)
         try {
            linkage = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(40, null, error);
         }
      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Slot 41: the emptiness test in getLine, called only after the value is known to be non-null.
    */
   private static boolean isEmpty(Object arg) {
      Linkage linkage = Linkage.cells.get(41);
      if (linkage == null)
         try {
            linkage = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isEmptyType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(41, null, error);
         }
      try {
         return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(arg);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * One Object in and a primitive boolean out, used only by isEmpty.
    */
   private static MethodType isEmptyType() {
      return MethodType.methodType(boolean.class, new Class<?>[] {Object.class});
   }

   /**
    * Slot 42: fills the fixed line pattern from the caption and value array built in getLine.
    */
   private static String format(Object arg1, Object[] arg2) {
      Linkage linkage = Linkage.cells.get(42);
      if (linkage == null)
         try {
            linkage = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", formatType(), 
               ""), null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(42, null, error);
         }
      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg1, arg2);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * The second parameter is Object[], so getLine's array reaches the target as one array argument
    * and is not spread out.
    */
   private static MethodType formatType() {
      return MethodType.methodType(String.class, new Class<?>[] {Object.class, Object[].class});
   }

   /**
    * Holds the outcome of one lazy link: either a value, which is a call site or the bootstrap
    * handle, or the LinkageError that stopped it, never both.
    */
   private static final class Linkage {
      /**
       * 43 slots, indices 0 to 42, one per helper above; a new helper needs an unused index and a
       * larger array, or cells.get throws IndexOutOfBoundsException.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(43);
      /**
       * The linked result; it is null whenever error is set.
       */
      final Object value;
      /**
       * The cached link failure, thrown again by get on every later use.
       */
      final LinkageError error;

      Linkage(Object arg1, LinkageError arg2) {
         this.value = arg1;
         this.error = arg2;
      }

      /**
       * compareAndSet only stores into an empty slot, so when two threads link at once the first
       * result stays and the loser gets the winner's result back. Both may run the bootstrap, so
       * the bootstrap has to have no side effects that matter.
       */
      static Linkage keep(int arg1, Object arg2, LinkageError arg3) {
         cells.compareAndSet(arg1, null, new Linkage(arg2, arg3));
         return cells.get(arg1);
      }

      /**
       * A slot that failed to link keeps failing with the same error object; it is not retried.
       */
      Object get() {
         if (error != null)
            throw error;
         return value;
      }

      /**
       * Runs the bootstrap with the lookup, name, call type and encoded reference, then checks
       * that the result is a call site whose target type equals the requested type, which is
       * argument index 2.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // invokeWithArguments spreads the varargs array over the bootstrap's four Object
            // parameters.
            Object result = bootstrap.invokeWithArguments(arguments);
            // Anything that is not a CallSite is rejected here, so the casts in the helpers can
            // rely on it.
            if (!(result instanceof CallSite))
               throw new ClassCastException();
            // Exact MethodType equality, with no adaptation, because the helpers call the target
            // with invokeExact.
            if (!((CallSite)result).getTarget().type().equals(arguments[2]))
               throw new WrongMethodTypeException();
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            // Errors, including LinkageError from bootstrap, pass through unchanged, while any
            // other throwable is wrapped so that callers only ever see a LinkageError.
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
         throw new BootstrapMethodError();
      }

      /**
       * Maps a reflective lookup failure to the LinkageError a resolution failure of the same kind
       * would raise. A cause that is already a LinkageError is returned as it is.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError)
            return (LinkageError)exception.getCause();
         // IncompatibleClassChangeError is the fallback for any other reflective failure; the
         // checks below replace it for access, method and field failures.
         LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
         if (exception instanceof IllegalAccessException)
            result = new IllegalAccessError(exception.getMessage());
         if (exception instanceof NoSuchMethodException)
            result = new NoSuchMethodError(exception.getMessage());
         if (exception instanceof NoSuchFieldException)
            result = new NoSuchFieldError(exception.getMessage());
         // The cause chain keeps the underlying cause when there is one, and otherwise the
         // reflective exception itself.
         result.initCause(exception.getCause() == null ? exception : exception.getCause());
         return result;
      }

      /**
       * Rethrows any throwable without wrapping by casting it to the inferred unchecked type; it
       * never returns, and the RuntimeException return type only lets callers write throw pass(t).
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}
