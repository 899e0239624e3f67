/*
 * Holds the attached appenders and passes each event through a BindParameter before the usual
 * loop, so every appender receives the rewritten event. The processor defaults to
 * BindParameterImpl and can be replaced through the setter.
 */
package renlanor.log.core.logback.peripheral;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.spi.AppenderAttachableImpl;

import renlanor.log.core.logback.bind.BindParameter;
import renlanor.log.core.logback.bind.BindParameterImpl;

public class DefaultAppenderAttachable<E> extends AppenderAttachableImpl<E> {

    BindParameter bindParameter = new BindParameterImpl();

    @Override
    public int appendLoopOnAppenders(E e) {

        e = beforeAppendLoop(e);

        return super.appendLoopOnAppenders(e);
    }

    /**
     * loop를 돌기전, e의 type에 따라 처리한다.
     *
     * @param e
     * @return
     */
    protected E beforeAppendLoop(E e) {

        // Events that are not ILoggingEvent reach the appenders unchanged.
        if (e instanceof ILoggingEvent) {
            return (E)getBindParameter().process((ILoggingEvent)e);
        }

        return e;
    }

    public BindParameter getBindParameter() {
        return bindParameter;
    }

    public void setBindParameter(BindParameter bindParameter) {
        this.bindParameter = bindParameter;
    }
}
