// Stand-in for the framework's URL stream handler factory: it leaves every protocol to the
// JVM's own handler.
package com.syrerio.xtela.core.util;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class CrossSiteURLStreamHandlerFactory implements URLStreamHandlerFactory {

    public URLStreamHandler createURLStreamHandler(String protocol) {
        return null;
    }
}
