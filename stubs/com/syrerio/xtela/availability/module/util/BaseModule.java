// Stand-in for the availability framework's module base: keeps the configuration, traces
// messages, and passes every input through unchanged.
package com.syrerio.xtela.availability.module.util;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.Module;
import com.syrerio.xtela.availability.module.ModuleConfiguration;

public class BaseModule implements Module {

    private TraceLogger trcLogger = new TraceLogger();

    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        trcLogger = moduleConfiguration.getTraceLogger();
    }

    protected void debug(String message) {
        trcLogger.text(1024L, getClass().getName(), "debug", message);
    }

    protected void exception(Exception e, String message) {
        trcLogger.text(512L, getClass().getName(), "exception", message);
        trcLogger.exception(512L, getClass().getName(), "exception", e);
    }

    public Object process(String operation, Object data) {
        return data;
    }

    public String processResponseContent(String inContent) {
        return inContent;
    }

    public String processRequestUri(String inUri) {
        return inUri;
    }

    public String processRequestContent(String inContent) {
        return inContent;
    }

    public String processHost(String inHost) {
        return inHost;
    }
}
