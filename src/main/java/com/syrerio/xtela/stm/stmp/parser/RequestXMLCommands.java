/*
 * Turns SAX start and end callbacks into STMRequest objects, kept in document order and enumerated
 * by requests(). Attributes are read when an element starts and its trimmed text when it ends. The
 * current request, module and module properties stay in fields between those callbacks. Any
 * exception thrown while handling an end tag comes back as a SAXException that names the element.
 */
package com.syrerio.xtela.stm.stmp.parser;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.Module;
import com.syrerio.xtela.availability.module.ModuleConfiguration;
import com.syrerio.xtela.stm.stmp.transaction.STMRequest;

import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Builds the requests of an XML transaction definition:
 * <pre>
 * &lt;transaction&gt;
 *   &lt;module class="..."&gt;&lt;property name="..." value="..."/&gt;&lt;/module&gt;
 *   &lt;request method="GET" type="static" version="HTTP/1.1"&gt;
 *     &lt;url&gt;...&lt;/url&gt;
 *     &lt;header name="..." value="..."/&gt;
 *     &lt;content&gt;...&lt;/content&gt;
 *   &lt;/request&gt;
 * &lt;/transaction&gt;
 * </pre>
 * A module is made once and set on every request that follows it.
 */
public class RequestXMLCommands {

    private static final String CLASS_NAME = "RequestXMLCommands";

    private TraceLogger trcLogger;
    private Vector requests = new Vector();
    /**
     * Set only between <request> and </request>; header, url and content elements met while it is
     * null are ignored.
     */
    private STMRequest request;
    /**
     * Stays in force for all later requests until another module element replaces it.
     */
    private Module module;
    private String moduleClass;
    /**
     * Non-null only between <module> and </module>, so property elements outside a module are
     * ignored.
     */
    private Properties moduleProperties;

    public RequestXMLCommands(TraceLogger trcLogger) {
        this.trcLogger = trcLogger;
    }

    public void startElement(String name, AttributeList atts) throws SAXException {
        if (name.equals("module")) {
            moduleClass = atts.getValue("class");
            moduleProperties = new Properties();
        }
        else if (name.equals("property") && moduleProperties != null) {
            moduleProperties.setProperty(atts.getValue("name"), atts.getValue("value"));
        }
        else if (name.equals("request")) {
            request = new STMRequest(trcLogger);
            // The module is attached when the request starts, so a module element inside a request
            // applies only to the requests that follow.
            request.setModule(module);
            if (atts.getValue("method") != null) {
                request.setRequestMethod(atts.getValue("method"));
            }
            if (atts.getValue("type") != null) {
                request.setRequestType(atts.getValue("type"));
                // Only an explicit type attribute sets the TcdModified flag; without one the
                // request keeps STMRequest's default type.
                request.setTcdModified(true);
            }
            if (atts.getValue("version") != null) {
                request.setProtocolVersion(atts.getValue("version"));
            }
        }
        else if (name.equals("header") && request != null) {
            String headerName = atts.getValue("name");
            String headerValue = atts.getValue("value");
            request.setAdditionalRequestHeaders(headerName, headerValue);
            // "Basic " is six characters, so substring(6) leaves the credential part; for example,
            // "Basic abc=" gives "abc=".
            if (headerName.equalsIgnoreCase("Authorization") && headerValue.startsWith("Basic ")) {
                request.decodeAuthorizationHeader(headerValue.substring(6).trim());
            }
        }
    }

    public void endElement(String name, String text) throws SAXException {
        try {
            if (name.equals("module")) {
                // The class needs a public no-argument constructor. A missing class attribute, an
                // unknown class or a failed instantiation ends up as the SAXException below.
                module = (Module)Class.forName(moduleClass).newInstance();
                module.setConfiguration(new ModuleConfiguration(moduleProperties, trcLogger));
                moduleProperties = null;
                if (trcLogger.isLogging)
                    trcLogger.text(1024L, CLASS_NAME, "endElement", "Module created => " + moduleClass);
            }
            else if (name.equals("url") && request != null) {
                URL url = new URL(text);
                request.setURL(url);
                request.setProtocol(url.getProtocol());
                request.setHost(url.getHost());
                request.setPort(String.valueOf((url.getPort() < 0) ? url.getDefaultPort() : url.getPort()));
                request.setURI(url.getFile());
            }
            else if (name.equals("content") && request != null) {
                request.setAdditionalPostContent(text);
            }
            else if (name.equals("request")) {
                // The request is added even if it had no url element.
                requests.addElement(request);
                request = null;
            }
        }
        catch (Exception e) {
            throw new SAXException("Invalid <" + name + "> element: " + e);
        }
    }

    public Enumeration requests() {
        return requests.elements();
    }
}
