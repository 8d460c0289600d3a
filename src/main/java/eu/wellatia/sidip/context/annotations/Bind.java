/*
 * Runtime-retained field marker carrying an int value and a controller flag that defaults to
 * false, both readable by reflection.
 */
package eu.wellatia.sidip.context.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Bind {

	int value();
	boolean controller() default false;
}
