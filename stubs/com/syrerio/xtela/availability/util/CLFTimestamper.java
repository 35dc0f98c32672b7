// Stand-in for the availability framework's timestamp: the time it was made, in Common Log
// Format.
package com.syrerio.xtela.availability.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CLFTimestamper {

    private Date time = new Date();

    public String toString() {
        return new SimpleDateFormat("[dd/MMM/yyyy:HH:mm:ss Z]", Locale.US).format(time);
    }
}
