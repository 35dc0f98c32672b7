/*
 * Collects the name (or http-equiv) and content attributes of each meta element seen during a SAX
 * parse as HttpHeader pairs in one vector. Only startElement notification is switched on. Results
 * pile up across parses until init empties them, and getResults hands them out.
 */
package com.syrerio.xtela.stm.stmp.parser;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.HttpHeader;
import com.syrerio.xtela.core.appsupport.parser.sax.util.BaseSelectiveDocumentHandler;

import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public class ResponseContentHandler extends BaseSelectiveDocumentHandler {
	private static final String CLASS_NAME = "ResponseContentHandler";

	private TraceLogger trcLogger;
	private String metaName;
	private String metaContent;
	private Vector httpHeaders;

	// constructor
	public ResponseContentHandler(TraceLogger trcLogger) {
		this.trcLogger = trcLogger;

		metaName = "";
		metaContent = "";
		httpHeaders = new Vector();

		setNotifyEventProperty("characters", false);
		setNotifyEventProperty("startDocument", false);
		setNotifyEventProperty("endDocument", false);
		setNotifyEventProperty("startElement", true);
		setNotifyEventProperty("endElement", false);
		setNotifyEventProperty("ignorableWhitespace", false);
		setNotifyEventProperty("processingInstruction", false);

		if (trcLogger.isLogging) {
			trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
		}
	}

	public void init() {
		httpHeaders.removeAllElements();
		return;
	}

	/*
	 * This method parses the HTML doc. and retrieves META tags.
	 */
	public void startElement(String name, AttributeList atts) throws SAXException {
		// Attribute names match case-insensitively. If a tag has both name and http-equiv,
		// whichever comes later in the attribute list wins, and an absent attribute leaves its
		// field as the empty string.
		if (name.equalsIgnoreCase("meta")) {
			for (int i = 0; i < atts.getLength(); i++) {
				if ((atts.getName(i)).equalsIgnoreCase("name")) {
					metaName = atts.getValue(i);
					if (trcLogger.isLogging) {
						trcLogger.text(16L, CLASS_NAME, "startElement", "Meta tag found: Name => " + metaName);

					}
				} else if ((atts.getName(i)).equalsIgnoreCase("http-equiv")) {
					metaName = atts.getValue(i);
					if (trcLogger.isLogging) {
						trcLogger.text(16L, CLASS_NAME, "startElement", "Meta tag found: Name => " + metaName);

					}
				} else if ((atts.getName(i)).equalsIgnoreCase("content")) {
					metaContent = atts.getValue(i);
					if (trcLogger.isLogging) {
						trcLogger.text(16L, CLASS_NAME, "startElement", "Meta tag found: Value => " + metaContent);
					}
				}
			}
			// A pair is added for every meta element, even one with neither attribute: a tag with
			// only a charset attribute yields two empty strings.
			httpHeaders.addElement(new HttpHeader(metaName, metaContent));

			if (trcLogger.isLogging) {
				trcLogger.text(16L, CLASS_NAME, "startElement", "Saved meta tag for subsequent HTTP request evaluation");
			}
			// Reset so values from this tag cannot carry over into the next meta element.
			metaName = "";
			metaContent = "";
		}
	}

	/**
	 * Returns the live vector rather than a copy, so a later init or parse changes what the caller
	 * holds.
	 */
	public Vector getResults() {
		return httpHeaders;
	}
}
