/*
 * A logback appender with no output of its own. Every event it receives is passed through
 * appenderAttachable to the appenders nested inside it by configuration. The methods that attach,
 * look up and detach appenders all delegate to that same object.
 */
package renlanor.log.core.logback.peripheral;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.spi.AppenderAttachable;

import java.util.Iterator;

/**
 * 안에 둔 appender-ref 들로 이벤트를 넘긴다. DefaultAppenderAttachable 이 넘기기 전에 쿼리 파라매터를 바인딩한다.
 */
public class BindParameterAppender extends UnsynchronizedAppenderBase<ILoggingEvent> implements AppenderAttachable<ILoggingEvent> {

    /**
     * The one holder of the nested appenders, shared by append and by every attach and detach
     * call, so an appender added through addAppender is the one that later receives events.
     */
    DefaultAppenderAttachable<ILoggingEvent> appenderAttachable = new DefaultAppenderAttachable<ILoggingEvent>();

    /**
     * The base class does not synchronize this call, so each nested appender must handle
     * concurrent events itself.
     */
    @Override
    protected void append(ILoggingEvent e) {
        appenderAttachable.appendLoopOnAppenders(e);
    }

    public void addAppender(Appender<ILoggingEvent> newAppender) {
        appenderAttachable.addAppender(newAppender);
    }

    public Iterator<Appender<ILoggingEvent>> iteratorForAppenders() {
        return appenderAttachable.iteratorForAppenders();
    }

    public Appender<ILoggingEvent> getAppender(String name) {
        return appenderAttachable.getAppender(name);
    }

    public boolean isAttached(Appender<ILoggingEvent> appender) {
        return appenderAttachable.isAttached(appender);
    }

    public void detachAndStopAllAppenders() {
        appenderAttachable.detachAndStopAllAppenders();
    }

    public boolean detachAppender(Appender<ILoggingEvent> appender) {
        return appenderAttachable.detachAppender(appender);
    }

    public boolean detachAppender(String name) {
        return appenderAttachable.detachAppender(name);
    }
}
