// Stand-in for the endpoint's event service: each event is appended as one line to
// <xs.user.dir>/eventservice.log (the current directory when xs.user.dir is unset).
package com.syrerio.xtela.core.framework.event;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class EventDispatcherProxy {

    private File file;

    public EventDispatcherProxy() throws IOException {
        file = new File(System.getProperty("xs.user.dir", "."), "eventservice.log");
        new FileWriter(file, true).close();
    }

    public synchronized void notify(String code, int severity, String endPointID, String dateTime,
            String message) throws IOException {
        FileWriter out = new FileWriter(file, true);
        try {
            out.write(dateTime + " " + code + " " + severity + " " + endPointID + " " + message
                    + System.lineSeparator());
        }
        finally {
            out.close();
        }
    }
}
