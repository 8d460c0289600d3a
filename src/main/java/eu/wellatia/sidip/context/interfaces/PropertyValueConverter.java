/*
 * Two-way converter between a stored string and type T that reports its type and fails with the
 * unchecked PropertyValueConvertException.
 */
package eu.wellatia.sidip.context.interfaces;

import eu.wellatia.sidip.context.exceptions.PropertyValueConvertException;

public interface PropertyValueConverter<T> {

	T convert(String value) throws PropertyValueConvertException;
	String save(T value) throws PropertyValueConvertException;
	Class<T> getType();
}
