/*
 * Contract for turning one event into the event that replaces it.
 */
package renlanor.log.core.logback.bind;

public interface BindParameter<E> {

    E process(E oldEvent);

}
