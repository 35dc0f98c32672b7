package com.syrerio.xtela.stm.stmp.parser;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.appsupport.parser.sax.util.BaseSelectiveDocumentHandler;

import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * A document handler that knows no element names: it hands the start of each element, with
 * its attributes, and its end, with its text, to the commands object.
 */
public class GenericXMLCommandHandler extends BaseSelectiveDocumentHandler {

    private static final String CLASS_NAME = "GenericXMLCommandHandler";

    private RequestXMLCommands commands;
    private TraceLogger trcLogger;
    private Stack text = new Stack();

    public GenericXMLCommandHandler(RequestXMLCommands commands, TraceLogger trcLogger) {
        this.commands = commands;
        this.trcLogger = trcLogger;
    }

    public void startElement(String name, AttributeList atts) throws SAXException {
        if (trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "startElement", name);
        // One buffer per open element. Text goes to the innermost element only, so a parent's text
        // excludes its children's.
        text.push(new StringBuffer());
        commands.startElement(name, atts);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text outside any element is dropped.
        if (!text.isEmpty()) {
            ((StringBuffer)text.peek()).append(ch, start, length);
        }
    }

    public void endElement(String name) throws SAXException {
        // The pop matches the push in startElement. The text is trimmed before it is handed on.
        commands.endElement(name, text.pop().toString().trim());
    }
}
