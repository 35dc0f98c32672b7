/*
 * Holds the body of one HTTP response for a subtransaction and sorts the headers that the
 * transaction's response parser extracts from it. set stores the content and its length, then
 * process files each header as a cookie, the Refresh header, or a general header. getRefreshURL
 * later pulls the target URL out of the stored Refresh value. Because process only appends, clear
 * must run between responses to restore the empty state: null content, length -1, no headers.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.HttpHeader;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.util.Enumeration;
import java.util.Vector;

public class ResponseContent {
	private static final String CLASS_NAME = "ResponseContent";

	private TraceLogger trcLogger;
	private STMSubTransaction subTransaction;
	private String content = null;
	/**
	 * -1 means no content has been set yet; set replaces it with the string's length.
	 */
	private int contentLength = -1;
	private Vector cookieHeaders;
	private HttpHeader refreshHeader;
	private Vector responseHeaders;

	public ResponseContent(STMSubTransaction subTransaction) {
		this.subTransaction = subTransaction;
		trcLogger = STMLogger.getLogger(subTransaction.getTaskID());

		if (trcLogger.isLogging) {
			trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
		}
		this.cookieHeaders = new Vector();
		responseHeaders = new Vector();
	}

	/*
	 * Clear the response attributes
	 */
	public void clear() {
		cookieHeaders.removeAllElements();
		responseHeaders.removeAllElements();
		refreshHeader = null;
		content = null;
		contentLength = -1;
	}

	public String get() {
		return content;
	}

	public int getLength() {
		return contentLength;
	}

	public Vector getCookies() {
		return cookieHeaders;
	}

	public HttpHeader getRefreshHeader() {
		return refreshHeader;
	}

	public Vector getResponseHeaders() {
		return responseHeaders;
	}

	/*
	 * Process Refresh header and retrieve Refresh URL.
	 */
	public String getRefreshURL() {
		String contents = null;
		String url = null;

		if (trcLogger.isLogging) {
			trcLogger.entry(128L, CLASS_NAME, "getRefreshURL");
		}

		// If Refresh Header not found, return without further processing.
		if (refreshHeader == null) {
			return null;
		}

		// Else retrieve the Refresh URL starting at its scheme.
		contents = refreshHeader.getValue();
		if (contents.indexOf("http://") > -1) {
			url = contents.substring(contents.indexOf("http://"));

			if (trcLogger.isLogging) {
				trcLogger.text(1024L, CLASS_NAME, "getRefreshURL", "URL found in \"Refresh\" tag, URL => " + url);
			}
		} else if (contents.indexOf("https://") > -1) {
			url = contents.substring(contents.indexOf("https://"));

			if (trcLogger.isLogging) {
				trcLogger.text(1024L, CLASS_NAME, "getRefreshURL", "URL found in \"Refresh\" tag, URL => " + url);
			}
		} else {
			if (trcLogger.isLogging) {
				trcLogger.text(1024L, CLASS_NAME, "getRefreshURL", "URL not found in \"refresh\" tag, contents => " + contents);
			}
		}

		if (trcLogger.isLogging) {
			trcLogger.exit(256L, CLASS_NAME, "getRefreshURL");
		}
		return url;
	}

	public void set(String content) {
		this.content = content;
		// content must not be null, since its length is taken here.
		this.contentLength = content.length();

		Vector headers = subTransaction.getTransaction().getResponseParser().parseContent(content);
		// The parsed headers are appended to any kept from earlier calls unless clear ran first.
		process(headers);
	}

	/*
	 * The <code>process</code> method examines the response headers and updates this object's
	 * attributes with information found in the response header for use elsewhere.
	 */
	private void process(Vector responseHeaders) {
		if (trcLogger.isLogging) {
			trcLogger.entry(128L, CLASS_NAME, "process");
		}

		Enumeration headers = responseHeaders.elements();
		int cookiesProcessed = 0;
		int refreshHeadersProcessed = 0;
		int totalHeadersProcessed = 0;
		while (headers.hasMoreElements()) {
			HttpHeader httpHeader = (HttpHeader) headers.nextElement();
			String headerName = httpHeader.getName();
			// The else below belongs to the Refresh test, so a cookie header also lands in
			// responseHeaders and is stored twice.
			if (headerName.equalsIgnoreCase("Set-Cookie") || headerName.equalsIgnoreCase("Set-Cookie2")) {
				String cookieValue = httpHeader.getValue();
				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "process", "Retrieved cookie from http response => " + cookieValue);
				}
				cookieHeaders.addElement(httpHeader);
				cookiesProcessed++;
			}
			if (headerName.equalsIgnoreCase("Refresh")) {
				String refreshValue = httpHeader.getValue();
				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "process", "Retrieved \"Refresh\" tag from http response, contents => " + refreshValue);
				}
				// A later Refresh header replaces an earlier one: with two, the second is kept.
				// Refresh headers are never added to responseHeaders.
				refreshHeader = httpHeader;
				refreshHeadersProcessed++;
				if (refreshHeadersProcessed > 1) {
					if (trcLogger.isLogging) {
						trcLogger.text(16L, CLASS_NAME, "process", "More than one \"Refresh\" header retrieved from response content; using latest header (i.e. this one)!!!");
					}
				}
			} else {
				String headerValue = httpHeader.getValue();
				if (trcLogger.isLogging) {
					trcLogger.text(1024L, CLASS_NAME, "process", "Retrieved header => " + headerName + "; Value => " + headerValue + " from http response");
				}
				this.responseHeaders.addElement(httpHeader);
			}
			// Counts every header, including cookies and Refresh headers.
			totalHeadersProcessed++;
		}
		if (trcLogger.isLogging) {
			trcLogger.text(1024L, CLASS_NAME, "process", "Processed " + totalHeadersProcessed + " headers from HTTP response of which " + cookiesProcessed + " were Set-Cookie headers; processing complete");
			trcLogger.exit(256L, CLASS_NAME, "process");
		}
	}
}
