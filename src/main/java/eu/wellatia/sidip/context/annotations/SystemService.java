/*
 * Runtime-retained field marker that must be given a string value, since value() has no default.
 */
package eu.wellatia.sidip.context.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SystemService {

	String value();
}
