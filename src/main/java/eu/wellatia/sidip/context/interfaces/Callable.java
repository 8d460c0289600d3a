/*
 * Empty marker type; CallbackService keys its registrations by a Callable's runtime class.
 */
package eu.wellatia.sidip.context.interfaces;

public interface Callable {

}
