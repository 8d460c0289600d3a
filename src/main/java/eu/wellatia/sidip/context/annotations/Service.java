/*
 * Runtime-retained field marker with no elements; the services here put it on the fields holding
 * other services they call.
 */
package eu.wellatia.sidip.context.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Service {
}
