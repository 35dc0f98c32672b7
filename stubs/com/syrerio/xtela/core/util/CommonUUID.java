// Stand-in for the framework's unique id source.
package com.syrerio.xtela.core.util;

import java.util.UUID;

public class CommonUUID {

    public static String newUUID() {
        return UUID.randomUUID().toString();
    }
}
