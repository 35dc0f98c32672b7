// Stand-in for the availability framework's module configuration: the properties a module
// was given, and the trace its messages go to.
package com.syrerio.xtela.availability.module;

import com.ibm.logging.TraceLogger;

import java.util.Properties;

public class ModuleConfiguration {

    private Properties properties;
    private TraceLogger trcLogger;

    public ModuleConfiguration(Properties properties, TraceLogger trcLogger) {
        this.properties = properties;
        this.trcLogger = trcLogger;
    }

    public Object getProperty(String name) {
        return properties.getProperty(name);
    }

    public TraceLogger getTraceLogger() {
        return trcLogger;
    }
}
