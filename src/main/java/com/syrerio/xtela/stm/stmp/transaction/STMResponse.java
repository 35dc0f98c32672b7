/*
 * Runs one HTTP request of a subtransaction and keeps its outcome for the caller to read back
 * through the getters. init must come before execute, because it creates the content holder that
 * execute fills, and reset clears the code, times and content between runs. execute picks the path
 * and method, sets redirection and timeout on the connection, and sends through send. On a 401 it
 * may register credentials with addBasicAuthorization and send once more. Library and connection
 * failures become task or connection exceptions, a status of 400 or more becomes a subtransaction
 * exception, and only a lower status writes a record and evaluates the constraints.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import HTTPClient.AuthorizationInfo;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.stm.stmp.controller.TaskExecuteException;
import com.syrerio.xtela.stm.stmp.handler.STMRecord;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.io.IOException;
import java.net.URL;

/**
 * Sends the request of a subtransaction and keeps what came back: the response code, the
 * round trip and service times, and the content.
 */
public class STMResponse {

    private static final String CLASS_NAME = "STMResponse";

    private TraceLogger trcLogger;
    private STMSubTransaction subTransaction;
    private ResponseContent responseContent;
    private long roundTripTime = 0;
    /**
     * The defaults mean no run yet: a response code of 0 and a service time of -1, which is also
     * the value kept when QOS mode is off.
     */
    private long serviceTime = -1;
    private int responseCode = 0;

    public STMResponse(STMSubTransaction subTransaction) {
        this.subTransaction = subTransaction;
        // Loggers are shared per task ID, so every response of one task writes to the same trace.
        trcLogger = STMLogger.getLogger(subTransaction.getTaskID());
        if (trcLogger.isLogging)
            trcLogger.text(2048L, CLASS_NAME, "constructor", "Object created");
    }

    public void init() {
        // A new content holder is made at each init; reset then puts the numbers back at their
        // defaults.
        responseContent = new ResponseContent(subTransaction);
        reset();
    }

    /**
     * Clears the result of an earlier run.
     */
    public void reset() {
        roundTripTime = 0;
        serviceTime = -1;
        responseCode = 0;
        // reset may be called before init, when there is no content holder yet.
        if (responseContent != null) {
            responseContent.clear();
        }
    }

    /**
     * Sends the request for the URL's file on the connection. The round trip is the time from
     * sending to the end of the body; the service time, in QOS mode, the time from sending to
     * the status line.
     * @exception HttpConnectionException    the connection failed; another proxy may be tried.
     * @exception SubTransactionExecuteException    the server answered with an error code.
     * @exception TaskExecuteException    a fatal error in the HTTP library.
     */
    public void execute(HTTPConnection webConnection, URL url, STMRequest request)
            throws HttpConnectionException, SubTransactionExecuteException, TaskExecuteException {

        if (trcLogger.isLogging)
            trcLogger.entry(128L, CLASS_NAME, "execute");

        STMAbstractTransaction transaction = subTransaction.getTransaction();
        String file = url.getFile();
        if (file.length() == 0) {
            file = "/";
        }
        String method = request.getRequestMethod();
        // A request with no method set is sent as GET.
        if (method == null) {
            method = "GET";
        }
        try {
            if (!transaction.getFollowRedirects()) {
                // Without the redirection module a 3xx answer is the final response, and its code
                // is below 400, so it counts as success. Because the module is loaded by name,
                // ClassNotFoundException is caught below.
                webConnection.removeModule(Class.forName("HTTPClient.RedirectionModule"));
            }
            // A short timeout uses the proxy constant in place of the transaction's own timeout.
            webConnection.setTimeout((int)(transaction.isShortTimeout() ? STMAbstractTransaction.PROXY_TIMEOUT
                                                                         : transaction.getTimeout()));
            if (trcLogger.isLogging)
                trcLogger.text(1024L, CLASS_NAME, "execute", "Sending " + method + " " + url);

            // When the 401 retry happens, startTime covers both sends.
            long startTime = System.currentTimeMillis();
            HTTPResponse httpResponse = send(webConnection, method, file, request);
            responseCode = httpResponse.getStatusCode();
            // The library sends no Authorization header of the caller's own; the request's
            // credentials are registered for the realm the server asks for, and sent again.
            if (responseCode == 401 && addBasicAuthorization(webConnection, url, request,
                                                             httpResponse.getHeader("WWW-Authenticate"))) {
                // There is only one retry: if the second answer is also 401, that stays the
                // response code and the check below raises the error.
                httpResponse = send(webConnection, method, file, request);
                responseCode = httpResponse.getStatusCode();
            }
            // This is taken after the status is known and before the body is read. For example, if
            // send returns 120 ms after start and the body ends at 300 ms, the round trip is 300
            // and the service time is 120 in QOS mode, or -1 otherwise.
            long statusTime = System.currentTimeMillis();
            byte[] data = httpResponse.getData();
            roundTripTime = System.currentTimeMillis() - startTime;
            serviceTime = transaction.getQOSMode() ? (statusTime - startTime) : -1;
            // A missing body gives empty content; the bytes are decoded with the platform's
            // default charset.
            responseContent.set((data == null) ? "" : new String(data));
        }
        catch (ModuleException e) {
            if (trcLogger.isLogging)
                trcLogger.exception(16L, CLASS_NAME, "execute", e);
            throw new TaskExecuteException("HTTP module error, Exception => " + e);
        }
        catch (IOException e) {
            if (trcLogger.isLogging)
                trcLogger.exception(16L, CLASS_NAME, "execute", e);
            throw new HttpConnectionException("HTTP connection failed, Exception => " + e);
        }
        catch (ClassNotFoundException e) {
            throw new TaskExecuteException("HTTP redirection module not found, Exception => " + e);
        }

        if (trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "execute", "Response code => " + responseCode
                           + "; round trip => " + roundTripTime + " ms; service time => " + serviceTime + " ms");

        // This check comes after the times are set, so a failed request still reports its code and
        // times to the caller.
        if (responseCode >= 400) {
            throw new SubTransactionExecuteException("HTTP error response code => " + responseCode);
        }

        // The record ID is set before the record is made from the subtransaction.
        subTransaction.setRecordID(CommonUUID.newUUID());
        STMRecord.create(subTransaction, false);
        subTransaction.getMonitor().setUrlProperty(false);
        subTransaction.getConstraint().evaluate();

        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "execute");
    }

    private HTTPResponse send(HTTPConnection webConnection, String method, String file, STMRequest request)
            throws IOException, ModuleException {
        // Method names match regardless of case; POST sends the request's content as the body.
        if (method.equalsIgnoreCase("POST")) {
            return webConnection.Post(file, request.getPostContent());
        }
        if (method.equalsIgnoreCase("GET")) {
            return webConnection.Get(file);
        }
        // Any other method is sent upper-cased with no body and no extra headers; for example,
        // head becomes HEAD.
        return webConnection.ExtensionMethod(method.toUpperCase(), file, (byte[])null, null);
    }

    // registers the request's user and password for the realm of a Basic challenge
    private boolean addBasicAuthorization(HTTPConnection webConnection, URL url, STMRequest request, String challenge) {
        // Returns false, so no retry happens, when there is no challenge, no realm in it, or no
        // user on the request.
        int start = (challenge == null) ? -1 : challenge.indexOf("realm=\"");
        if (request.getAuthorizedUser() == null || start < 0) {
            return false;
        }
        // Seven is the length of realm=" so for a challenge of Basic realm="staff" the realm taken
        // is staff.
        String realm = challenge.substring(start + 7, challenge.indexOf('"', start + 7));
        // A missing password is registered as empty text.
        String password = (request.getAuthorizedPassword() == null) ? "" : request.getAuthorizedPassword();
        if (trcLogger.isLogging)
            trcLogger.text(1024L, CLASS_NAME, "addBasicAuthorization", "Adding Basic authorization => realm=" + realm
                           + ", user=" + request.getAuthorizedUser());
        AuthorizationInfo.addBasicAuthorization(url.getHost(), (url.getPort() < 0) ? url.getDefaultPort() : url.getPort(),
                                                realm, request.getAuthorizedUser(), password, webConnection.getContext());
        return true;
    }

    public long getRoundTripTime() {
        return roundTripTime;
    }

    public long getServiceTime() {
        return serviceTime;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public ResponseContent getResponseContent() {
        return responseContent;
    }

    /**
     * These setters let the caller replace the measured times.
     */
    public void setRoundTripTime(long roundTripTime) {
        this.roundTripTime = roundTripTime;
    }

    public void setServiceTime(long serviceTime) {
        this.serviceTime = serviceTime;
    }
}
