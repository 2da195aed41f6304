/*
 * Implements a command that reads a license request from a file or standard input, runs an
 * acquisition step on it, and either returns the response text or writes it to a file and returns
 * a confirmation message. execute builds one ActivateLifecycle over the injected logger and the
 * standard streams and hands it to each step. Every step, and every message-list lookup, is a
 * private static helper that calls through a method handle. Each helper links its call on first
 * use through the Lz bootstrap and caches the call site, or the linking error, in its own slot of
 * the shared Linkage.cells array. Later calls reuse that slot, so a failed link is rethrown rather
 * than retried.
 */
package com._1c.license.activator.ring;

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
 * Читает запрос из заданного файла или stdin, обрабатывает его и записывает ответ в заданный файл или stdout.
 * <br><br>
 * Параметры:
 * <ul>
 * <li><b>request</b> - файл с запросом. Если не указан, чтение будет произведено из stdin.</li>
 * <li><b>response</b> - файл для вывода ответа на запрос. Если не указан, ответ будет выведен в stdout.</li>
 * </ul>
 */
public final class AcquireLicenseCommand implements ICommand<String>
{
    /**
     * Request file; when it is left null, execute reads the request from standard input instead.
     */
    @NamedParam(name = "request")
    private File inputRequest;

    /**
     * Response file; when it is left null, execute returns the response text itself as the command
     * result.
     */
    @NamedParam(name = "response")
    private File outputResponse;

    /**
     * Injected framework logger, handed to the lifecycle that every step of execute shares.
     */
    @Inject
    private IFrameworkLogger logger;

    @Nonnull
    @Override
    public Optional<String> execute() throws CommandFailedException
    {
        // One lifecycle instance is passed as the first argument to the read, acquire and write
        // helpers, so all three work over the same logger and streams.
        final ActivateLifecycle lifecycle = new ActivateLifecycle(logger, System.in, System.out);
        final String result;
        // Exceptions from any step are wrapped in CommandFailedException. Errors, including a
        // LinkageError cached in a Linkage slot, are not Exceptions, so they pass through
        // unwrapped.
        try
        {
            String request;
            if (inputRequest == null)
                request = readRequest(lifecycle, waitingMessages().waiting_system_in());
            else
                request = readRequestFile(lifecycle, inputRequest);

            final String response = acquire(lifecycle, request);
            if (outputResponse == null)
            {
                result = response;
            }
            else
            {
                writeResponseFile(lifecycle, outputResponse, response);
                // When the response goes to a file, the caller gets only the confirmation message,
                // not the response text.
                result = responseOkMessages().response_ok();
            }
        }
        catch (Exception e)
        {
            throw new CommandFailedException(acquireFailureMessages().acquire_exception(), e);
        }
        return toOptional(result);
    }

    @Override
    public final String getDescription()
    {
        return useSystemInMessages().use_system_in(descriptionMessages().description_acquire(),
            GenerateLicenseCommand$RemoveLicenseCommand.k(""));
    }

    @Override
    public final String getParameterDescription(String name)
    {
        // The index stays -1 unless both the hash and the equality check match, so an unknown name
        // falls to the default branch and yields null.
        int index = -1;
        // выбор параметра по хэш-коду имени с последующей проверкой на равенство
        switch (hashCodeOf(name))
        {
            case -340323263:
                // The hash match alone is not enough because different strings can share a hash
                // code. The equality check confirms the name before choosing an index.
                if (equalsFirst(name, GenerateLicenseCommand$RemoveLicenseCommand.k("")))
                    index = 1;
                break;
            case 1095692943:
                if (equalsSecond(name, GenerateLicenseCommand$RemoveLicenseCommand.k("")))
                    index = 0;
                break;
            default:
                break;
        }
        switch (index)
        {
            // Index 0 selects the request-file description. Index 1, below, selects the
            // response-file description.
            case 0:
                return maybeSystemInMessages().maybe_system_in_request_file(fileRequestMessages().file_request());
            case 1:
                return fileResponseMessages().file_response();
            default:
                return null;
        }
    }

    /**
     * Связывает динамический вызов: ключ берётся из имени вызова, из зашифрованной строки восстанавливаются
     * класс, имя и дескриптор целевого метода.
     */
    private static Object Lz(Object lookup, Object name, Object type, Object encoded)
    {
        // Lz is the bootstrap used by every Linkage.link call. Its arguments arrive in the order
        // the helpers pass them: lookup, call name, call-site type, encoded text.
        MethodHandle target;
        try
        {
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int[] key = new int[4];
            char[] nameChars;
            try
            {
                // Both name and encoded may arrive as either char[] or String. A failed cast falls
                // back to converting the String form.
                nameChars = (char[])name;
            }
            catch (Exception e)
            {
                nameChars = ((String)name).toCharArray();
            }
            // The key packs the first eight characters of the name, two per int, with the odd
            // character in the high half. A name shorter than eight characters throws here, and
            // that ends as BootstrapMethodError.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] c;
            try
            {
                c = (char[])encoded;
            }
            catch (Exception e)
            {
                c = ((String)encoded).toCharArray();
            }
            // Each eight-character block advances the four state words by 48 mixing rounds before
            // its characters are XORed. The state carries over between blocks, so the characters
            // must be processed strictly in order.
            for (int i = 0, length = c.length; i < length; ++i)
            {
                if (i % 8 == 0)
                {
                    for (int round = 0; round <= 47; ++round)
                    {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[round % 4] + round);
                    }
                }
                // Positions 0 and 4 use the high half of state0, 1 and 5 the low half of state1, 2
                // and 6 the high half of state2, and 3 and 7 the low half of state3. The char cast
                // keeps only 16 bits.
                switch (i % 8)
                {
                    case 0:
                    case 4:
                        c[i] = (char)(state0 >> 16 ^ c[i]);
                        break;
                    case 1:
                    case 5:
                        c[i] = (char)(state1 ^ c[i]);
                        break;
                    case 2:
                    case 6:
                        c[i] = (char)(state2 >> 16 ^ c[i]);
                        break;
                    case 3:
                    case 7:
                        c[i] = (char)(state3 ^ c[i]);
                        break;
                    default:
                        break;
                }
            }
            // The decoded layout is read as follows: c[1] is the class-name length, starting at
            // index 2. For example, c[1] = 5 puts the class name in c[2..6], its method-name
            // length n in c[7], the method name in c[8..7+n], and the descriptor from 8+n to the
            // end.
            Class<?> owner = Class.forName(new String(c, 2, c[1]));
            MethodHandle handle;
            // The first decoded character chooses the lookup. One value selects a static method,
            // and any other value looks up a virtual method on the owner class.
            switch (c[0])
            {
                // код операции invokestatic
                case '\u00b8':
                    handle = ((MethodHandles.Lookup)lookup).findStatic(owner,
                        new String(c, c[1] + 3, c[c[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(c,
                            c[1] + c[c[1] + 2] + 3,
                            c.length - (c[1] + c[c[1] + 2] + 3)),
                        AcquireLicenseCommand.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup)lookup).findVirtual(owner,
                        new String(c, c[1] + 3, c[c[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(c,
                            c[1] + c[c[1] + 2] + 3,
                            c.length - (c[1] + c[c[1] + 2] + 3)),
                        AcquireLicenseCommand.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the call-site type, so a mismatch fails here
            // instead of at the call.
            target = handle.asType((MethodType)type);
        }
        catch (Exception e)
        {
            // Any failure in casting, decoding, class loading, method lookup or type adaptation
            // ends up as this one BootstrapMethodError.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite fixes the target, so the handle resolved here is used for every later
        // call through this slot.
        return new ConstantCallSite(target);
    }

    private static String readRequest(Object arg1, Object arg2)
    {
        // Cell 0 belongs only to this helper. The call type is two Objects in and a String out,
        // and it must match the type that link checks.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try
            {
                linked = Linkage.init(0,
                    Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", binaryStringType(), ""),
                    null);
            }
            catch (LinkageError le)
            {
                linked = Linkage.init(0, null, le);
            }
        try
        {
            // invokeExact needs the exact static types; the String cast and two Object arguments
            // match binaryStringType.
            return (String)((CallSite)linked.getX()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown)
        {
            // pass rethrows the original throwable unchanged, even a checked one, so execute's
            // catch still sees the real cause.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Cell 1 holds the bootstrap handle itself, which every other helper fetches before
        // linking its own cell.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try
            {
                linked = Linkage.init(1,
                    MethodHandles.lookup().findStatic(AcquireLicenseCommand.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException roe)
            {
                // A reflective lookup failure becomes the matching LinkageError and is cached, so
                // later calls to getX rethrow it.
                linked = Linkage.init(1, null, Linkage.failure(roe));
            }
            catch (LinkageError le)
            {
                linked = Linkage.init(1, null, le);
            }
        return (MethodHandle)linked.getX();
    }

    private static MethodType bootstrapType()
    {
        // This type mirrors Lz: four Object parameters and an Object result. A change to Lz's
        // signature must be matched here or the findStatic lookup fails.
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType binaryStringType()
    {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static LicenseDefaultProps.IMessagesList waitingMessages()
    {
        return messagesAt(2);
    }

    private static MethodType messagesType()
    {
        Class<?>[] parameters = {};
        return MethodType.methodType(LicenseDefaultProps.IMessagesList.class, parameters);
    }

    private static String readRequestFile(Object arg1, Object arg2)
    {
        // Same pattern as readRequest, but in cell 3. Distinct cells matter because the first call
        // site stored in a cell is kept for good.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try
            {
                linked = Linkage.init(3,
                    Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", binaryStringType(), ""),
                    null);
            }
            catch (LinkageError le)
            {
                linked = Linkage.init(3, null, le);
            }
        try
        {
            return (String)((CallSite)linked.getX()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String acquire(Object arg1, Object arg2)
    {
        // Acquisition step, linked in cell 4: it takes the lifecycle and the request text and
        // returns the response text.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try
            {
                linked = Linkage.init(4,
                    Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", binaryStringType(), ""),
                    null);
            }
            catch (LinkageError le)
            {
                linked = Linkage.init(4, null, le);
            }
        try
        {
            return (String)((CallSite)linked.getX()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static void writeResponseFile(Object arg1, Object arg2, Object arg3)
    {
        // Cell 5 links a three-argument void call, so its type comes from ternaryVoidType rather
        // than binaryStringType.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try
            {
                linked = Linkage.init(5,
                    Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", ternaryVoidType(), ""),
                    null);
            }
            catch (LinkageError le)
            {
                linked = Linkage.init(5, null, le);
            }
        try
        {
            ((CallSite)linked.getX()).getTarget().invokeExact(arg1, arg2, arg3);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType ternaryVoidType()
    {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static LicenseDefaultProps.IMessagesList responseOkMessages()
    {
        return messagesAt(6);
    }

    private static LicenseDefaultProps.IMessagesList acquireFailureMessages()
    {
        return messagesAt(7);
    }

    private static Optional toOptional(Object arg1)
    {
        // Cell 8 wraps the command result. The Optional cast and single Object argument must match
        // optionalType for invokeExact.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
            try
            {
                linked = Linkage.init(8,
                    Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", optionalType(), ""),
                    null);
            }
            catch (LinkageError le)
            {
                linked = Linkage.init(8, null, le);
            }
        try
        {
            return (Optional)((CallSite)linked.getX()).getTarget().invokeExact(arg1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType optionalType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Optional.class, parameters);
    }

    private static LicenseDefaultProps.IMessagesList descriptionMessages()
    {
        return messagesAt(9);
    }

    private static LicenseDefaultProps.IMessagesList useSystemInMessages()
    {
        return messagesAt(10);
    }

    private static int hashCodeOf(Object arg1)
    {
        // Cell 11 yields the hash used by the first switch in getParameterDescription.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
            try
            {
                linked = Linkage.init(11,
                    Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""),
                    null);
            }
            catch (LinkageError le)
            {
                linked = Linkage.init(11, null, le);
            }
        try
        {
            // The int cast unboxes nothing here: invokeExact with a declared int result keeps the
            // primitive return.
            return (int)((CallSite)linked.getX()).getTarget().invokeExact(arg1);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean equalsFirst(Object arg1, Object arg2)
    {
        // Cells 12 and 13 give the two equality checks separate call sites, even though they share
        // one type.
        return equalsAt(12, arg1, arg2);
    }

    private static MethodType binaryBooleanType()
    {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static boolean equalsSecond(Object arg1, Object arg2)
    {
        return equalsAt(13, arg1, arg2);
    }

    private static LicenseDefaultProps.IMessagesList fileRequestMessages()
    {
        return messagesAt(14);
    }

    private static LicenseDefaultProps.IMessagesList maybeSystemInMessages()
    {
        return messagesAt(15);
    }

    private static LicenseDefaultProps.IMessagesList fileResponseMessages()
    {
        return messagesAt(16);
    }

    // каждый вызов связывается в собственной ячейке
    private static LicenseDefaultProps.IMessagesList messagesAt(int cell)
    {
        // The cell argument must be unique per caller among the message helpers (2, 6, 7, 9, 10,
        // 14, 15 and 16). Otherwise two lookups would share whichever target linked first.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null)
            try
            {
                linked = Linkage.init(cell,
                    Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messagesType(), ""),
                    null);
            }
            catch (LinkageError le)
            {
                linked = Linkage.init(cell, null, le);
            }
        try
        {
            return (LicenseDefaultProps.IMessagesList)((CallSite)linked.getX()).getTarget().invokeExact();
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static boolean equalsAt(int cell, Object arg1, Object arg2)
    {
        // Works like messagesAt, but for two-argument boolean calls; cells 12 and 13 are its only
        // users.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null)
            try
            {
                linked = Linkage.init(cell,
                    Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", binaryBooleanType(), ""),
                    null);
            }
            catch (LinkageError le)
            {
                linked = Linkage.init(cell, null, le);
            }
        try
        {
            return (boolean)((CallSite)linked.getX()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage
    {
        /**
         * Seventeen slots cover indices 0 through 16, the highest cell any helper uses. A new
         * helper needs the array grown to fit its index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);

        /**
         * Holds the linked result: a CallSite for most cells, the bootstrap MethodHandle for cell
         * 1. It stays null when linking failed.
         */
        final Object x;

        /**
         * Non-null only when linking failed. getX then throws it in place of returning x.
         */
        final LinkageError e;

        Linkage(Object x, LinkageError e)
        {
            this.x = x;
            this.e = e;
        }

        static Linkage init(int k, Object x, LinkageError e)
        {
            // первая успешная запись в ячейку побеждает
            cells.compareAndSet(k, null, new Linkage(x, e));
            // Reading the slot back instead of returning the new object makes a thread that lost
            // the race use the winner's entry.
            return cells.get(k);
        }

        Object getX()
        {
            if (e != null)
                throw e;
            return x;
        }

        static Object link(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // The bootstrap receives the lookup, name, type and encoded text as separate
                // arguments. The result must be a CallSite whose target type equals the requested
                // type in arguments[2].
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch (Error ecce)
            {
                // Errors, including BootstrapMethodError from Lz, propagate unchanged; any other
                // throwable is wrapped in BootstrapMethodError.
                throw ecce;
            }
            catch (Throwable te)
            {
                throw new BootstrapMethodError(te);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // A bootstrap must take at least two parameters, with Lookup first. Otherwise it
                // is rejected before being invoked.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The identity handle for the class in arguments[2] checks, through invoke's
                // conversion, that the bootstrap result fits that type before returning it.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error ecce)
            {
                throw ecce;
            }
            catch (Throwable te)
            {
                throw new BootstrapMethodError(te);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type chooses the error, with IncompatibleClassChangeError as the default.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            // The new error's cause is the original's cause when there is one, else the original
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // The unchecked cast to T lets any throwable, checked or not, escape without a throws
            // clause. The RuntimeException return type lets callers write throw pass(e), though
            // the method never returns.
            throw (T)thrown;
        }
    }
}
