package com.syrerio.xtela.stm.stmp.parser;

import com.ibm.logging.TraceLogger;

import java.io.StringReader;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

/**
 * Parses the HTML of a response and returns its META tags as headers.
 */
public class ResponseParser {

    private static final String CLASS_NAME = "ResponseParser";
    private static final String parserClass = "org.cyberneko.html.parsers.SAXParser";

    private TraceLogger trcLogger;

    public ResponseParser(TraceLogger trcLogger) {
        this.trcLogger = trcLogger;
    }

    /**
     * @return a <code>Vector</code> of <code>HttpHeader</code>, one per META tag; what was
     * found before a parse error
     */
    public Vector parseContent(String html) {
        // Created outside the try so headers found before a failure are still returned.
        ResponseContentHandler handler = new ResponseContentHandler(trcLogger);
        try {
            // A new parser for each call, so calls share no parser state.
            Parser parser = ParserFactory.makeParser(parserClass);
            parser.setDocumentHandler(handler);
            parser.parse(new InputSource(new StringReader(html)));
        }
        catch (Exception e) {
            // Any failure is only traced. The result may be partial or empty.
            if (trcLogger.isLogging) {
                trcLogger.text(512L, CLASS_NAME, "parseContent", "Failed to parse response content");
                trcLogger.exception(512L, CLASS_NAME, "parseContent", e);
            }
        }
        return handler.getResults();
    }
}
