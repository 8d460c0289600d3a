/*
 * Runtime-retained marker for fields or methods with an optional string value that defaults to
 * empty.
 */
package eu.wellatia.sidip.context.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Column {

	String value() default "";
}
