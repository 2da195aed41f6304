/*
 * Stand-in for the command host's parameter annotation: the host sets the field from "--<name> <value>".
 */
package com._1c.ring.framework.definition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NamedParam
{
	String name();

	boolean required() default false;
}
