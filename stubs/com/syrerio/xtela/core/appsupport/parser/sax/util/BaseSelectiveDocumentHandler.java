// Stand-in for the framework's selective SAX1 document handler: empty handlers, and the
// events a subclass asks to be told of.
package com.syrerio.xtela.core.appsupport.parser.sax.util;

import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class BaseSelectiveDocumentHandler implements DocumentHandler {

    private Hashtable notifyEvents = new Hashtable();

    public void setNotifyEventProperty(String event, boolean notify) {
        notifyEvents.put(event, Boolean.valueOf(notify));
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String name, AttributeList atts) throws SAXException {
    }

    public void endElement(String name) throws SAXException {
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }
}
