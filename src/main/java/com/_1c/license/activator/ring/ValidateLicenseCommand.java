/*
 * Checks an existing license permit and, when every check passes, returns a confirmation message.
 * execute resolves the permit file (the given path, or a LicensePath default), reads the permit
 * for the given name, then compares the computer description stored in the permit's request with
 * computer information obtained through the lifecycle, and finally verifies the permit's
 * signature. A hardware mismatch fails with code 1 and a bad signature with code 2. Nearly every
 * helper call, message lookup and text-building step goes through a private static wrapper that
 * owns one cell of Linkage.families. Each wrapper links its call site once through the bootstrap
 * method, caches either the site or the linkage failure, and calls the cached target with
 * invokeExact.
 */
package com._1c.license.activator.ring;

import com._1c.license.activator.crypt.CryptException;
import com._1c.license.activator.crypt.DigestValidator;
import com._1c.license.activator.crypt.StreamException;
import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.hard.CompResource;
import com._1c.license.activator.hard.CompareProps$Builder;
import com._1c.license.activator.hard.ComparedComputerInfo;
import com._1c.license.activator.hard.ComputerInfo;
import com._1c.license.activator.hard.ComputerInfoException;
import com._1c.license.activator.hard.LicensePath;
import com._1c.license.activator.hard.OsFamily;
import com._1c.license.activator.hard.OsFamilyInfo;
import com._1c.ring.framework.context.IFrameworkLogger;
import com._1c.ring.framework.definition.CommandFailedException;
import com._1c.ring.framework.definition.ICommand;
import com._1c.ring.framework.definition.NamedParam;
import com.google.common.base.Strings;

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
 * Валидация лицензии
 *
 */
public final class ValidateLicenseCommand
    implements ICommand<String>
{

    private static final String TABS = LoggingUncaughtExceptionHandler$InfoLicenseCommand.v( "" );

    /**
     * Bound from the command's named parameter; it selects which success text execute returns and
     * is passed on when the permit is read.
     */
    @NamedParam( name = "name" )
    private String name;

    /**
     * Optional permit file location; execute replaces a null value with the LicensePath default
     * and stores it back here, so later calls on the same instance keep using that resolved path.
     */
    @NamedParam( name = "path" )
    private File path;

    /**
     * Injected framework logger; it is only handed to the ActivateLifecycle that execute creates
     * for reading the permit and gathering computer information.
     */
    @Inject
    private IFrameworkLogger logger;

    private String rsaKey = LicenseDefaultProps$GenerateLicenseCommand.n( "" );

    public ValidateLicenseCommand()
    {
        rsaKey = LicenseDefaultProps$GenerateLicenseCommand.n( "" );
    }

    /**
     * Runs the whole validation and returns the success text only when every step passes. The
     * message is chosen before any file work, then the permit is read, the hardware comparison
     * runs, and the signature check runs last, so a machine mismatch (code 1) is reported even
     * when the signature would also fail (code 2). Exceptions from reading are wrapped with the
     * validate_exception text, while failures from the two checks leave as they are thrown.
     */
    @Nonnull
    @Override
    public Optional<String> execute()
        throws CommandFailedException
    {
        // The same lifecycle is used both to read the permit and, in checkHard, to obtain the
        // computer information compared with the permit.
        ActivateLifecycle lc = new ActivateLifecycle( logger, System.in, System.out );

        String message = null;
        // Strings.isNullOrEmpty treats null and the empty string alike, so either one selects the
        // message that carries no name.
        if ( Strings.isNullOrEmpty( name ) )
        {
            message = unknownCorrectMessages().license_unknow_correct();
        }
        else
        {
            message = correctMessages().license_correct( name );
        }

        LicensePermit permit;

        // Only default-path resolution and permit reading sit in this try; any exception from
        // either, checked or not, becomes a CommandFailedException.
        try
        {
            if ( path == null )
            {
                // Writing the default back into the field makes the resolved location visible to
                // any later call on this instance.
                path = new LicensePath().getPath();
            }
            // Goes through call-site cell 3 with lifecycle, file and name passed as Object,
            // matching permitType exactly; a null result is handled below as a missing permit
            // rather than as an exception.
            permit = readPermit( lc, path, name );
        }
        catch ( Exception e )
        {
            // The original exception is kept as the cause, so the reading error stays available to
            // whoever handles the failure.
            throw new CommandFailedException( validateMessages().validate_exception(), e );
        }

        // A null permit means reading finished without producing a license; it is turned into a
        // failure with no cause.
        if ( permit == null )
        {
            // The calls nest inside out: a fresh builder first goes through appendValidateError
            // with the validate text, that result goes through appendSeparator, then through
            // appendNotFound with the not-found text, and toText turns the final builder into the
            // message. Changing the nesting changes the order of the pieces in the text.
            String error = toText( appendNotFound(
                appendSeparator(
                    appendValidateError( new StringBuilder(), notFoundValidateMessages().validate_exception() ),
                    GenerateLicenseCommand$RemoveLicenseCommand.k( "" ) ),
                notFoundMessages().license_not_found() ) );
            // Thrown without an explicit code, unlike the hardware failure (code 1) and the
            // signature failure (code 2).
            throw new CommandFailedException( error );
        }

        // The hardware comparison must pass before the signature is checked; both throw on
        // failure, so returning from both means the permit is accepted.
        checkHard( permit, lc );
        checkSign( permit );
        // toOptional goes through call-site cell 11 with the message passed as Object and returns
        // a raw Optional, which becomes the Optional<String> result through an unchecked
        // conversion.
        return toOptional( message );
    }

    /**
     * Builds the command description by passing the description_validate text and the value
     * returned by LoggingUncaughtExceptionHandler$InfoLicenseCommand.v into the use_system_in
     * message; the two message lists come from cells 12 and 13.
     */
    @Override
    public final String getDescription()
    {
        return useSystemInMessages().use_system_in( descriptionMessages().description_validate(),
            LoggingUncaughtExceptionHandler$InfoLicenseCommand.v( "" ) );
    }

    /**
     * Maps a parameter key to its help text in two steps: the first switch narrows by hash and
     * confirms with an equality check through a linked call site, the second picks the text by the
     * resulting index. For example, the key path reaches the 3433509 case, isPathKey confirms it,
     * index becomes 1 and the path text is returned. The parameter shadows the name field; only
     * the argument is examined.
     */
    @Override
    public final String getParameterDescription( final String name )
    {
        // -1 means no match and falls through to the default branch of the second switch.
        int index = -1;
        // 3373707 and 3433509 are the hash codes of "name" and "path"
        switch ( parameterKeyHash( name ) )
        {
            case 3373707:
                // A hash can collide, so the key text is compared as well before the index is set;
                // a different key sharing the hash leaves index at -1.
                if ( isNameKey( name, LicenseDefaultProps$GenerateLicenseCommand.n( "" ) ) )
                {
                    index = 0;
                }
                break;

            case 3433509:
                if ( isPathKey( name, LicenseDefaultProps$GenerateLicenseCommand.n( "" ) ) )
                {
                    index = 1;
                }
                break;

            default:
                break;
        }

        switch ( index )
        {
            case 0:
                // For the name parameter, the license-name text is wrapped by the
                // maybe_system_in_license message.
                return systemInMessages().maybe_system_in_license( licenseNameMessages().license_name() );

            case 1:
                return pathMessages().path();

            default:
                // Unknown keys give null rather than an exception, so callers must handle a
                // missing description.
                return null;
        }
    }

    /**
     * Compares the computer description recorded in the permit's request with the computer
     * information obtained through the lifecycle, and fails with code 1 listing every differing
     * resource. Both sides are built through CompareProps$Builder with the same OsFamily and the
     * diff is taken from the recorded side against the current side. Each resource in the diff's
     * added and removed sets is formatted into one line; an empty diff builds no text and the
     * method returns normally.
     */
    private void checkHard( final LicensePermit permit, final ActivateLifecycle lc )
            throws ComputerInfoException
    {
        // The family is detected once and applied to both sides, so the two views are built under
        // the same rules.
        OsFamily family = new OsFamilyInfo().getOsFamily();

        // currentComputerInfo goes through call-site cell 20 with the same lifecycle that read the
        // permit.
        ComparedComputerInfo diff = new CompareProps$Builder().computerInfo( permit.getRequest().getComputer(), family )
            .build().getDiff( new CompareProps$Builder().computerInfo( currentComputerInfo( lc ), family ).build() );

        // Each added resource contributes one formatted line; the builder stays empty when the
        // added set is empty, which the length test below relies on.
        StringBuilder added = new StringBuilder();
        if ( !diff.getAdded().isEmpty() )
        {
            for ( CompResource res : diff.getAdded() )
            {
                // formatLine takes its first argument as the key and collects the rest into an
                // Object[]: here the key is the first LicenseDefaultProps$GenerateLicenseCommand.n
                // result, and the array holds four elements, the second n result, the resource
                // name, its value and the added-line suffix. The array form matters because the
                // call-site type is (Object, Object[])String.
                appendAddedLine( added,
                        formatLine(
                            LicenseDefaultProps$GenerateLicenseCommand.n( "" ),
                            LicenseDefaultProps$GenerateLicenseCommand.n( "" ),
                            res.getName(),
                            res.getValue(),
                            addedLineSuffix() ) );
            }
        }

        StringBuilder removed = new StringBuilder();
        if ( !diff.getRemoved().isEmpty() )
        {
            for ( CompResource res : diff.getRemoved() )
            {
                // Same layout as the added lines, but through separate cells (24, 25 and 26) for
                // the append, the format and the suffix.
                appendRemovedLine( removed,
                        formatRemovedLine(
                            LicenseDefaultProps$GenerateLicenseCommand.n( "" ),
                            LicenseDefaultProps$GenerateLicenseCommand.n( "" ),
                            res.getName(),
                            res.getValue(),
                            removedLineSuffix() ) );
            }
        }

        // The added block is written before the removed block, so in the final text additions
        // always come before removals.
        StringBuilder message = new StringBuilder();
        // The length check through cell 27 decides whether an added block is written at all; with
        // no added resources nothing is appended.
        if ( addedLength( added ) > 0 )
        {
            // Inside out: a fresh builder receives the added header, then the collected lines;
            // finishAddedText turns that into a String, which the added message formats before it
            // is appended to the overall message.
            appendAddedMessage( message,
                addedMessages().added(
                    finishAddedText( appendAddedBody( appendAddedHeader( new StringBuilder(), addedHeader() ),
                        addedBufferText( added ) ) ) ) );
        }

        if ( removedLength( removed ) > 0 )
        {
            // Built exactly like the added block, with the removed header, lines and message, each
            // through its own cell.
            appendRemovedMessage( message,
                removedMessages().removed(
                    finishRemovedText( appendRemovedBody(
                        appendRemovedHeader( new StringBuilder(), removedHeader() ), removedBufferText( removed ) ) ) ) );
        }

        // Any non-empty text means at least one resource differs; code 1 separates a hardware
        // mismatch from a signature failure.
        if ( messageLength( message ) > 0 )
        {
            throw new CommandFailedException( 1, messageText( message ) );
        }
    }

    /**
     * Verifies the permit's signature over its request and fails with code 2 when the validator
     * returns false. Crypto and stream errors from the validator are not caught here, so they
     * leave execute without the validate_exception wrapping that reading failures get.
     */
    private void checkSign( final LicensePermit permit )
        throws CryptException, StreamException
    {
        DigestValidator dv = new DigestValidator( LoggingUncaughtExceptionHandler$InfoLicenseCommand.v( "" ) );
        boolean valid = dv.validate( permit.getRequest(), permit.getSign() );
        if ( !valid )
        {
            // Code 2 separates a signature failure from the code 1 hardware mismatch.
            throw new CommandFailedException( 2, digestMessages().digest_error() );
        }
    }

    /**
     * Links a call site. The key decodes the info in place into the opcode, the owner class,
     * the method name and the method descriptor.
     */
    private static Object bootstrap( final Object lookup, final Object name, final Object type, final Object info )
    {
        // Assigned only on the success path; every failure below ends in BootstrapMethodError
        // instead.
        MethodHandle target;
        try
        {
            char[] text;
            // The name may arrive as a char[] or a String; any other type makes the cast throw
            // ClassCastException, which becomes BootstrapMethodError.
            if ( name instanceof char[] )
            {
                text = (char[]) name;
            }
            else
            {
                text = ( (String) name ).toCharArray();
            }

            // The first eight name chars form four 32-bit key words, each pairing two chars with
            // the odd-indexed char in the high half. For example, chars 0x0041 and 0x0042 at
            // positions 0 and 1 give keys[0] = 0x00420041. A name shorter than eight chars throws
            // ArrayIndexOutOfBoundsException and linking fails.
            int[] keys = new int[4];
            keys[0] = text[1] << 16 | text[0];
            keys[1] = text[3] << 16 | text[2];
            keys[2] = text[5] << 16 | text[4];
            keys[3] = text[7] << 16 | text[6];

            // The four running state words start at zero on every linking call, so the same name
            // and info always decode to the same text.
            int keyA = 0;
            int keyB = 0;
            int keyC = 0;
            int keyD = 0;

            char[] data;
            // A char[] info is decoded in place and the caller's array is overwritten; a String
            // info is copied by toCharArray first and stays unchanged.
            if ( info instanceof char[] )
            {
                data = (char[]) info;
            }
            else
            {
                data = ( (String) info ).toCharArray();
            }

            // The loop covers the full info length; a final partial block still uses the state
            // computed at its block start.
            int inputLength = data.length;

            // Every eight chars the state is advanced by 48 mixing rounds that fold in the key
            // words; the state is never reset between blocks, so each block's masks depend on all
            // earlier blocks.
            for ( int index = 0; index < inputLength; index++ )
            {
                if ( index % 8 == 0 )
                {
                    // Rounds 0 to 47 cycle through keys[round % 4] plus the round number; int
                    // overflow wraps as Java defines it, so the results are the same on every JVM.
                    for ( int round = 0; round <= 47; round++ )
                    {
                        keyB = keyB + ( keyA + ( keyA << 6 ^ keyA >> 8 ) + ( keys[round % 4] + round ) );
                        keyA = keyA + ( keyB + ( keyB << 6 ^ keyB >> 8 ) + ( keys[round % 4] + round ) );
                        keyD = keyD + ( keyC + ( keyC << 6 ^ keyC >> 8 ) + ( keys[round % 4] + round ) );
                        keyC = keyC + ( keyD + ( keyD << 6 ^ keyD >> 8 ) + ( keys[round % 4] + round ) );
                    }
                }

                // Within a block, positions 0 and 4 use the high 16 bits of keyA, 1 and 5 the low
                // 16 bits of keyB, 2 and 6 the high half of keyC, and 3 and 7 the low half of
                // keyD; the cast to char keeps only the low 16 bits of each XOR. Because the state
                // changes only at block starts, positions 0 and 4 share one mask.
                switch ( index % 8 )
                {
                    case 0:
                        data[index] = (char) ( data[index] ^ keyA >> 16 );
                        break;
                    case 1:
                        data[index] = (char) ( data[index] ^ keyB );
                        break;
                    case 2:
                        data[index] = (char) ( data[index] ^ keyC >> 16 );
                        break;
                    case 3:
                        data[index] = (char) ( data[index] ^ keyD );
                        break;
                    case 4:
                        data[index] = (char) ( data[index] ^ keyA >> 16 );
                        break;
                    case 5:
                        data[index] = (char) ( data[index] ^ keyB );
                        break;
                    case 6:
                        data[index] = (char) ( data[index] ^ keyC >> 16 );
                        break;
                    default:
                        data[index] = (char) ( data[index] ^ keyD );
                        break;
                }
            }

            // Decoded layout: data[0] is the opcode, data[1] the owner name length L, then L owner
            // chars, then at index L + 2 the method name length M, then M name chars, and every
            // remaining char is the descriptor. For example, with L = 5 and M = 3 the owner is
            // chars 2 to 6, M sits at index 7, the name is chars 8 to 10 and the descriptor starts
            // at index 11.
            Class<?> owner = Class.forName( new String( data, 2, data[1] ) );
            String methodName = new String( data, data[1] + 3, data[data[1] + 2] );

            // Types in the descriptor are resolved with this class's loader, the same loader
            // Class.forName uses for the owner, so both refer to the same classes.
            MethodType methodType =
                MethodType.fromMethodDescriptorString(
                    new String( data, data[1] + data[data[1] + 2] + 3, data.length - ( data[1] + data[data[1] + 2] + 3 ) ),
                    ValidateLicenseCommand.class.getClassLoader() );
            MethodHandle handle;

            // Only opcode 184 yields a static lookup; any other value is treated as a virtual
            // lookup, whose receiver becomes the handle's first parameter.
            switch ( data[0] )
            {
                // invokestatic
                case 184:
                    handle = ( (MethodHandles.Lookup) lookup ).findStatic( owner, methodName, methodType );
                    break;
                default:
                    handle = ( (MethodHandles.Lookup) lookup ).findVirtual( owner, methodName, methodType );
                    break;
            }

            // asType adapts the found handle to the requested call-site type, for example from a
            // concrete receiver or return class to Object; Linkage.require then checks that the
            // target type equals that requested type.
            target = handle.asType( (MethodType) type );
        }
        catch ( Exception e )
        {
            // Every failure, including bad input, a missing class or a failed lookup, collapses
            // into one BootstrapMethodError with no cause or message.
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite never changes its target; the wrapper's cell caches this site, and
        // only the first published result for a cell is kept.
        return new ConstantCallSite( target );
    }

    /**
     * Pattern shared by every wrapper below: read the cell, and only if it is still empty link a
     * call site of the wrapper's fixed type through the bootstrap handle and publish it; a
     * LinkageError while linking is published instead, so later calls rethrow it without
     * relinking. invokeExact takes its type from the cast and the declared argument types, here
     * ()IMessagesList matching noArgMessagesType; changing the cast or a parameter type breaks
     * that match at run time.
     */
    private static LicenseDefaultProps.IMessagesList unknownCorrectMessages()
    {
        Linkage linked = Linkage.families.get( 0 );
        // Two threads can both see an empty cell and both link; publish keeps only the first
        // result and returns it to both.
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 0,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                // Only LinkageError needs catching here, because Linkage.require turns every
                // non-Error throwable into BootstrapMethodError, which is itself a LinkageError.
                linked = Linkage.publish( 0, null, error );
            }
        }
        try
        {
            // derive rethrows a cached linkage error on every call; otherwise the cast to CallSite
            // holds because require returns only CallSite instances.
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            // sanitize never returns; the throw keyword only tells the compiler the method ends
            // here, and the original throwable, checked or not, reaches the caller unwrapped.
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 1 holds a MethodHandle rather than a call site: a static method of this class with the
     * four-Object shape of bootstrapType, which every other wrapper passes to Linkage.require. It
     * is looked up once and shared; if the lookup fails, the mapped LinkageError is cached and
     * every wrapper's first linking attempt fails with it.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.families.get( 1 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 1,
                    MethodHandles.lookup().findStatic( ValidateLicenseCommand.class, "", bootstrapType() ),
                    null );
            }
            catch ( ReflectiveOperationException reflective )
            {
                // Reflective lookup failures are checked exceptions; diagnose maps them to the
                // matching LinkageError so they can be cached and rethrown like any other linkage
                // failure.
                linked = Linkage.publish( 1, null, Linkage.diagnose( reflective ) );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 1, null, error );
            }
        }
        return (MethodHandle) linked.derive();
    }

    /**
     * Matches the bootstrap method's (Object, Object, Object, Object)Object shape; the lookup in
     * bootstrapHandle finds only a method with exactly this type.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] arguments = { Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType( Object.class, arguments );
    }

    /**
     * ()IMessagesList, the shape of every wrapper that returns a message list without arguments.
     */
    private static MethodType noArgMessagesType()
    {
        Class<?>[] arguments = {};
        return MethodType.methodType( LicenseDefaultProps.IMessagesList.class, arguments );
    }

    /**
     * Cell 2, same pattern and type as cell 0; the separate cell gives this use site its own call
     * site and its own target.
     */
    private static LicenseDefaultProps.IMessagesList correctMessages()
    {
        Linkage linked = Linkage.families.get( 2 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 2,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 2, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 3 links a call site of type (Object, Object, Object)LicensePermit; the parameters are
     * declared Object so the invokeExact call below has exactly that type, even though execute
     * passes a lifecycle, a File and a String.
     */
    private static LicensePermit readPermit( final Object lifecycle, final Object file, final Object name )
    {
        Linkage linked = Linkage.families.get( 3 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 3,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", permitType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 3, null, error );
            }
        }
        try
        {
            // Any exception from the target reaches execute through sanitize and is wrapped there
            // into the validate_exception failure.
            return (LicensePermit) ( (CallSite) linked.derive() ).getTarget().invokeExact( lifecycle, file, name );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Three Object parameters and a LicensePermit return; it must stay in step with the parameter
     * declarations of readPermit.
     */
    private static MethodType permitType()
    {
        Class<?>[] arguments = { Object.class, Object.class, Object.class };
        return MethodType.methodType( LicensePermit.class, arguments );
    }

    /**
     * Cell 4; execute uses it only when reading the permit throws.
     */
    private static LicenseDefaultProps.IMessagesList validateMessages()
    {
        Linkage linked = Linkage.families.get( 4 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 4,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 4, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 5, type (Object)String; execute uses it to turn the assembled not-found builder into
     * the failure text.
     */
    private static String toText( final Object builder )
    {
        Linkage linked = Linkage.families.get( 5 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 5,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 5, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * (Object)String, shared by every wrapper that turns a builder into text.
     */
    private static MethodType stringFromObjectType()
    {
        Class<?>[] arguments = { Object.class };
        return MethodType.methodType( String.class, arguments );
    }

    /**
     * Cell 6, type (Object, Object)StringBuilder; builder and text are both passed as Object, and
     * the returned builder is the last step before toText in execute.
     */
    private static StringBuilder appendNotFound( final Object builder, final Object message )
    {
        Linkage linked = Linkage.families.get( 6 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 6,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 6, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, message );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * (Object, Object)StringBuilder, shared by all builder steps; each such wrapper still links
     * its own cell.
     */
    private static MethodType appendType()
    {
        Class<?>[] arguments = { Object.class, Object.class };
        return MethodType.methodType( StringBuilder.class, arguments );
    }

    /**
     * Cell 7, the middle step of the not-found chain in execute, between the validate text and the
     * not-found text.
     */
    private static StringBuilder appendSeparator( final Object builder, final Object suffix )
    {
        Linkage linked = Linkage.families.get( 7 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 7,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 7, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, suffix );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 8, the first step of the not-found chain, receiving the fresh builder.
     */
    private static StringBuilder appendValidateError( final Object builder, final Object message )
    {
        Linkage linked = Linkage.families.get( 8 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 8,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 8, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, message );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 9; supplies the validate_exception text that comes first in the not-found failure.
     */
    private static LicenseDefaultProps.IMessagesList notFoundValidateMessages()
    {
        Linkage linked = Linkage.families.get( 9 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 9,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 9, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 10; supplies the license_not_found text that comes last in that failure.
     */
    private static LicenseDefaultProps.IMessagesList notFoundMessages()
    {
        Linkage linked = Linkage.families.get( 10 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 10,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 10, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 11, type (Object)Optional; the raw Optional it returns becomes execute's
     * Optional<String> through an unchecked conversion.
     */
    private static Optional toOptional( final Object value )
    {
        Linkage linked = Linkage.families.get( 11 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 11,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", optionalType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 11, null, error );
            }
        }
        try
        {
            return (Optional) ( (CallSite) linked.derive() ).getTarget().invokeExact( value );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    private static MethodType optionalType()
    {
        Class<?>[] arguments = { Object.class };
        return MethodType.methodType( Optional.class, arguments );
    }

    /**
     * Cell 12; supplies description_validate for getDescription.
     */
    private static LicenseDefaultProps.IMessagesList descriptionMessages()
    {
        Linkage linked = Linkage.families.get( 12 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 12,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 12, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 13; supplies the use_system_in message that wraps the description.
     */
    private static LicenseDefaultProps.IMessagesList useSystemInMessages()
    {
        Linkage linked = Linkage.families.get( 13 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 13,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 13, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 14, type (Object)int; the primitive int result feeds the switch directly, and the (int)
     * cast before invokeExact must stay primitive to match intFromObjectType.
     */
    private static int parameterKeyHash( final Object name )
    {
        Linkage linked = Linkage.families.get( 14 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 14,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 14, null, error );
            }
        }
        try
        {
            return (int) ( (CallSite) linked.derive() ).getTarget().invokeExact( name );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Integer.TYPE is the primitive int class, not Integer, so the target must return an unboxed
     * int.
     */
    private static MethodType intFromObjectType()
    {
        Class<?>[] arguments = { Object.class };
        return MethodType.methodType( Integer.TYPE, arguments );
    }

    /**
     * Cell 15, type (Object, Object)boolean; confirms the key for the name case after its hash
     * matched.
     */
    private static boolean isNameKey( final Object name, final Object expected )
    {
        Linkage linked = Linkage.families.get( 15 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 15,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", booleanFromTwoType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 15, null, error );
            }
        }
        try
        {
            return (boolean) ( (CallSite) linked.derive() ).getTarget().invokeExact( name, expected );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Boolean.TYPE is primitive boolean, matching the (boolean) casts in isNameKey and isPathKey.
     */
    private static MethodType booleanFromTwoType()
    {
        Class<?>[] arguments = { Object.class, Object.class };
        return MethodType.methodType( Boolean.TYPE, arguments );
    }

    /**
     * Cell 16; same type as cell 15 but a separate call site, used for the path case.
     */
    private static boolean isPathKey( final Object name, final Object expected )
    {
        Linkage linked = Linkage.families.get( 16 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 16,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", booleanFromTwoType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 16, null, error );
            }
        }
        try
        {
            return (boolean) ( (CallSite) linked.derive() ).getTarget().invokeExact( name, expected );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 17; supplies license_name for the name parameter's help text.
     */
    private static LicenseDefaultProps.IMessagesList licenseNameMessages()
    {
        Linkage linked = Linkage.families.get( 17 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 17,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 17, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 18; supplies the maybe_system_in_license message that wraps the license-name text.
     */
    private static LicenseDefaultProps.IMessagesList systemInMessages()
    {
        Linkage linked = Linkage.families.get( 18 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 18,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 18, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 19; supplies the path parameter's help text.
     */
    private static LicenseDefaultProps.IMessagesList pathMessages()
    {
        Linkage linked = Linkage.families.get( 19 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 19,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 19, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 20, type (Object)ComputerInfo; receives the lifecycle from checkHard, and any error
     * from the target propagates unwrapped through sanitize.
     */
    private static ComputerInfo currentComputerInfo( final Object lifecycle )
    {
        Linkage linked = Linkage.families.get( 20 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 20,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", computerInfoType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 20, null, error );
            }
        }
        try
        {
            return (ComputerInfo) ( (CallSite) linked.derive() ).getTarget().invokeExact( lifecycle );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    private static MethodType computerInfoType()
    {
        Class<?>[] arguments = { Object.class };
        return MethodType.methodType( ComputerInfo.class, arguments );
    }

    /**
     * Cell 21; called once per added resource, each time with the same builder and one formatted
     * line.
     */
    private static StringBuilder appendAddedLine( final Object builder, final Object line )
    {
        Linkage linked = Linkage.families.get( 21 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 21,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 21, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, line );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 22, type (Object, Object[])String. The varargs parameter arrives as an Object[],
     * exactly the second parameter type, so the array is passed as one argument rather than
     * spread.
     */
    private static String formatLine( final Object key, final Object... arguments )
    {
        Linkage linked = Linkage.families.get( 22 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 22,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", formatType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 22, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact( key, arguments );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    private static MethodType formatType()
    {
        Class<?>[] arguments = { Object.class, Object[].class };
        return MethodType.methodType( String.class, arguments );
    }

    /**
     * Cell 23, type ()String; supplies the last element of each added line's argument array.
     */
    private static String addedLineSuffix()
    {
        Linkage linked = Linkage.families.get( 23 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 23,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 23, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * ()String, shared by the suffix and header wrappers.
     */
    private static MethodType noArgStringType()
    {
        Class<?>[] arguments = {};
        return MethodType.methodType( String.class, arguments );
    }

    /**
     * Cell 24; appends one formatted line per removed resource.
     */
    private static StringBuilder appendRemovedLine( final Object builder, final Object line )
    {
        Linkage linked = Linkage.families.get( 24 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 24,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 24, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, line );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 25; same type as cell 22 but its own call site, so added and removed lines can be
     * formatted by different targets.
     */
    private static String formatRemovedLine( final Object key, final Object... arguments )
    {
        Linkage linked = Linkage.families.get( 25 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 25,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", formatType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 25, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact( key, arguments );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 26; supplies the last element of each removed line's argument array.
     */
    private static String removedLineSuffix()
    {
        Linkage linked = Linkage.families.get( 26 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 26,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 26, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 27, type (Object)int; a result above zero makes checkHard write the added block.
     */
    private static int addedLength( final Object builder )
    {
        Linkage linked = Linkage.families.get( 27 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 27,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 27, null, error );
            }
        }
        try
        {
            return (int) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 28; appends the formatted added block to the overall message builder.
     */
    private static StringBuilder appendAddedMessage( final Object builder, final Object header )
    {
        Linkage linked = Linkage.families.get( 28 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 28,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 28, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, header );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 29; turns the header-plus-lines builder into the String handed to the added message.
     */
    private static String finishAddedText( final Object builder )
    {
        Linkage linked = Linkage.families.get( 29 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 29,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 29, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 30; adds the collected line text after the header.
     */
    private static StringBuilder appendAddedBody( final Object builder, final Object body )
    {
        Linkage linked = Linkage.families.get( 30 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 30,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 30, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, body );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 31; the first step of the added block, receiving a fresh builder and the header.
     */
    private static StringBuilder appendAddedHeader( final Object builder, final Object header )
    {
        Linkage linked = Linkage.families.get( 31 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 31,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 31, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, header );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 32; supplies the header placed before the added lines.
     */
    private static String addedHeader()
    {
        Linkage linked = Linkage.families.get( 32 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 32,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 32, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 33; turns the builder of added lines into text before it joins the header.
     */
    private static String addedBufferText( final Object builder )
    {
        Linkage linked = Linkage.families.get( 33 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 33,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 33, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 34; supplies the added message that formats the finished block.
     */
    private static LicenseDefaultProps.IMessagesList addedMessages()
    {
        Linkage linked = Linkage.families.get( 34 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 34,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 34, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 35; a result above zero makes checkHard write the removed block.
     */
    private static int removedLength( final Object builder )
    {
        Linkage linked = Linkage.families.get( 35 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 35,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 35, null, error );
            }
        }
        try
        {
            return (int) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 36; appends the removed block after any added block.
     */
    private static StringBuilder appendRemovedMessage( final Object builder, final Object header )
    {
        Linkage linked = Linkage.families.get( 36 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 36,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 36, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, header );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 37; turns the removed header-plus-lines builder into text.
     */
    private static String finishRemovedText( final Object builder )
    {
        Linkage linked = Linkage.families.get( 37 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 37,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 37, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 38; adds the removed lines after their header.
     */
    private static StringBuilder appendRemovedBody( final Object builder, final Object body )
    {
        Linkage linked = Linkage.families.get( 38 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 38,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 38, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, body );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 39; the first step of the removed block.
     */
    private static StringBuilder appendRemovedHeader( final Object builder, final Object header )
    {
        Linkage linked = Linkage.families.get( 39 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 39,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", appendType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 39, null, error );
            }
        }
        try
        {
            return (StringBuilder) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder, header );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 40; supplies the header placed before the removed lines.
     */
    private static String removedHeader()
    {
        Linkage linked = Linkage.families.get( 40 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 40,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgStringType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 40, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 41; turns the builder of removed lines into text.
     */
    private static String removedBufferText( final Object builder )
    {
        Linkage linked = Linkage.families.get( 41 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 41,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 41, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 42; supplies the removed message that formats the finished block.
     */
    private static LicenseDefaultProps.IMessagesList removedMessages()
    {
        Linkage linked = Linkage.families.get( 42 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 42,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 42, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 43; a result above zero makes checkHard fail with code 1.
     */
    private static int messageLength( final Object builder )
    {
        Linkage linked = Linkage.families.get( 43 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 43,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", intFromObjectType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 43, null, error );
            }
        }
        try
        {
            return (int) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 44; produces the text carried by the code 1 failure.
     */
    private static String messageText( final Object builder )
    {
        Linkage linked = Linkage.families.get( 44 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 44,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", stringFromObjectType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 44, null, error );
            }
        }
        try
        {
            return (String) ( (CallSite) linked.derive() ).getTarget().invokeExact( builder );
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Cell 45; supplies the digest_error text for the code 2 failure in checkSign.
     */
    private static LicenseDefaultProps.IMessagesList digestMessages()
    {
        Linkage linked = Linkage.families.get( 45 );
        if ( linked == null )
        {
            try
            {
                linked = Linkage.publish( 45,
                    Linkage.require( bootstrapHandle(), MethodHandles.lookup(), "", noArgMessagesType(), "" ),
                    null );
            }
            catch ( LinkageError error )
            {
                linked = Linkage.publish( 45, null, error );
            }
        }
        try
        {
            return (LicenseDefaultProps.IMessagesList) ( (CallSite) linked.derive() ).getTarget().invokeExact();
        }
        catch ( Throwable thrown )
        {
            throw Linkage.sanitize( thrown );
        }
    }

    /**
     * Holds the outcome of linking one use site: either a value (a CallSite, or in cell 1 the
     * bootstrap MethodHandle) or the LinkageError that linking raised; a published outcome is
     * never replaced.
     */
    private static final class Linkage
    {
        // one linked call site (or its linkage failure) per use site
        static final AtomicReferenceArray<Linkage> families = new AtomicReferenceArray<>( 46 );

        /**
         * Null whenever linking failed.
         */
        final Object value;

        /**
         * Non-null marks a failed link; derive rethrows this same instance on every call.
         */
        final LinkageError error;

        Linkage( final Object value, final LinkageError error )
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a result only if the cell is still empty, then returns whatever the cell holds,
         * so when threads race the first stored Linkage wins and every caller uses it; a later
         * success cannot replace an earlier failure.
         */
        static Linkage publish( final int cell, final Object value,
                                final LinkageError error )
        {
            families.compareAndSet( cell, null, new Linkage( value, error ) );
            return families.get( cell );
        }

        /**
         * Returns the linked value or throws the stored error; rethrowing the same LinkageError
         * instance keeps the stack trace from the first failure.
         */
        Object derive()
        {
            if ( error != null )
            {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle with the lookup, name, requested type and extra argument, in
         * the bootstrap method's parameter order, and accepts the result only if it is a CallSite
         * whose target type equals invokedType exactly. That exact match is what lets the wrappers
         * call the target with invokeExact.
         */
        static Object require( final MethodHandle bootstrap, final MethodHandles.Lookup lookup,
                               final String invokedName, final MethodType invokedType,
                               final Object trusted )
        {
            Object[] arguments = new Object[] { lookup, invokedName, invokedType, trusted };
            try
            {
                // invokeWithArguments spreads the array over the handle's four Object parameters.
                Object result = bootstrap.invokeWithArguments( arguments );
                if ( !( result instanceof CallSite ) )
                {
                    throw new ClassCastException();
                }
                // MethodType.equals compares return and parameter classes exactly, so a target
                // returning String for a requested Object return fails here.
                if ( !( (CallSite) result ).getTarget().type().equals(
                    invokedType ) )
                {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch ( Error error )
            {
                // Errors, including BootstrapMethodError and other LinkageErrors from the
                // bootstrap, pass through unchanged so the wrappers can cache them.
                throw error;
            }
            catch ( Throwable thrown )
            {
                // Checked and runtime exceptions, including the ClassCastException and
                // WrongMethodTypeException raised above, are wrapped so callers only need to catch
                // LinkageError.
                throw new BootstrapMethodError( thrown );
            }
        }

        static Object construct( final MethodHandle bootstrap, final Object... arguments )
        {
            try
            {
                if ( bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class )
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity( (Class<?>) arguments[2] ).invoke(
                    bootstrap.invokeWithArguments( arguments ) );
            }
            catch ( Error error )
            {
                throw error;
            }
            catch ( Throwable thrown )
            {
                throw new BootstrapMethodError( thrown );
            }
        }

        /**
         * Converts a reflective lookup failure into the LinkageError a JVM would raise for the
         * same problem: a LinkageError cause is returned as it is; otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError, each keeping the message.
         */
        static LinkageError diagnose( final ReflectiveOperationException exception )
        {
            if ( exception.getCause() instanceof LinkageError )
            {
                return (LinkageError) exception.getCause();
            }
            LinkageError error =
                new IncompatibleClassChangeError(
                    exception.getMessage() );
            if ( exception instanceof IllegalAccessException )
            {
                error = new IllegalAccessError( exception.getMessage() );
            }
            if ( exception instanceof NoSuchMethodException )
            {
                error = new NoSuchMethodError( exception.getMessage() );
            }
            if ( exception instanceof NoSuchFieldException )
            {
                error = new NoSuchFieldError( exception.getMessage() );
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself, so the first underlying reason stays on the chain.
            error.initCause(
                exception.getCause() == null ? exception : exception.getCause() );
            return error;
        }

        /**
         * Rethrows any throwable without wrapping: the unchecked cast to T is erased, so a checked
         * exception leaves without being declared; the RuntimeException return is never produced
         * and only lets callers write throw before the call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sanitize( final Throwable thrown )
            throws T
        {
            throw (T) thrown;
        }
    }
}
