/*
 * Lets a request's module rewrite the request before it is sent, asking the module for the method,
 * headers, URL and content in turn. Each getter hands back the caller's value unchanged when there
 * is nothing to apply. The method and headers go through any module, but the URL and content
 * change only for dynamic requests. init gives the module the previous response's content, which
 * the later calls can build on. The transaction supplies both that previous response and the
 * task's trace logger.
 */
package com.syrerio.xtela.stm.stmp.dynamic;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.Module;
import com.syrerio.xtela.stm.stmp.transaction.ResponseContent;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.transaction.STMRequest;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.net.URL;
import java.util.Vector;

/**
 * Dynamic playback: a request of type <code>dynamic</code> takes its host, URI and content
 * through the module of the request, which has seen the previous response. A dynamic request
 * without a module follows the previous page's Refresh URL. Static requests keep what they
 * have.
 */
public class DynamicModule {

    private static final String CLASS_NAME = "DynamicModule";

    private STMAbstractTransaction transaction;

    public DynamicModule(STMAbstractTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * The logger is looked up on each call, and the text is written at level 1024 only while the
     * task's logger is on.
     */
    public void log(String message) {
        TraceLogger trcLogger = getLogger();
        if (trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "log", message);
    }

    /**
     * Registers the request with its module and gives the module the previous response's
     * content.
     */
    public void init(STMRequest request) throws Exception {
        Module module = request.getModule();
        if (module == null) {
            return;
        }
        module.process("registerRequest", request);
        // Index 0 is the first request of the run, which has no previous response, so only later
        // requests pass the previous page's content to the module.
        if (request.getSubTransaction().getTransactionIndex() > 0) {
            module.processResponseContent(getPreviousContent(request).get());
        }
    }

    public String getRequestMethod(STMRequest request, String requestMethod) {
        Module module = request.getModule();
        // The module's result is cast to String, so a module that returns another type makes this
        // throw ClassCastException.
        return (module == null) ? requestMethod : (String)module.process("requestMethod", requestMethod);
    }

    public Vector getRequestHeaders(STMRequest request, Vector requestHeaders) {
        Module module = request.getModule();
        return (module == null) ? requestHeaders : (Vector)module.process("requestHeaders", requestHeaders);
    }

    public URL getURL(STMRequest request, URL url) throws Exception {
        if (!isDynamic(request)) {
            return url;
        }
        Module module = request.getModule();
        if (module == null) {
            // A null Refresh URL means the previous page asked for no refresh, so the request
            // keeps its own URL.
            String refreshURL = getPreviousContent(request).getRefreshURL();
            if (refreshURL != null) {
                log("Following Refresh URL => " + refreshURL);
                // A Refresh value that is not a valid URL throws MalformedURLException, which
                // reaches the caller through the throws clause.
                return new URL(refreshURL);
            }
            return url;
        }
        URL dynamicUrl = new URL(url.getProtocol(), module.processHost(url.getHost()), url.getPort(),
                                 module.processRequestUri(url.getFile()));
        log("Dynamic URL => " + dynamicUrl);
        return dynamicUrl;
    }

    public StringBuffer getRequestContent(STMRequest request, StringBuffer content) {
        Module module = request.getModule();
        // Content needs both the dynamic type and a module; unlike getURL, there is no Refresh
        // fallback here.
        if (!isDynamic(request) || module == null) {
            return content;
        }
        return new StringBuffer(module.processRequestContent(content.toString()));
    }

    public void completeExecution() {
        log("Execution complete");
    }

    public void terminate() {
        log("Terminated");
    }

    private boolean isDynamic(STMRequest request) {
        // The check ignores case, and a null type counts as not dynamic.
        return "dynamic".equalsIgnoreCase(request.getRequestType());
    }

    private ResponseContent getPreviousContent(STMRequest request) throws Exception {
        return transaction.getPreviousResponse(request).getResponseContent();
    }

    private TraceLogger getLogger() {
        return STMLogger.getLogger(transaction.getTaskID());
    }
}
