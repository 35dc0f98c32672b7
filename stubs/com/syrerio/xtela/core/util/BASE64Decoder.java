// Stand-in for the framework's Base64 decoder, handing on to the JDK's.
package com.syrerio.xtela.core.util;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 text: " + e.getMessage());
        }
    }
}
