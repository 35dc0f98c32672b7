/*
 * Models one HTTP request in a scripted transaction playback and drives how it is sent. A request
 * is filled in from command-line style arguments or through setters. init then binds it to its
 * sub-transaction, checks that a URL is present and decides whether the request is static or
 * dynamic. execute lets the transaction's DynamicModule rewrite the method, headers and URL, and
 * carries cookies forward from the previous response. It then builds an HTTPConnection with realm
 * and proxy credentials and hands the connection, URL and request to the sub-transaction's
 * response object. After a failure, setAlternateProxy can move the connection to another proxy,
 * and execute(true) sends again on that same connection.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import HTTPClient.AuthorizationInfo;
import HTTPClient.Cookie;
import HTTPClient.Cookie2;
import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.NVPair;
import HTTPClient.ParseException;
import HTTPClient.ProtocolNotSuppException;
import HTTPClient.URI;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.availability.module.HttpHeader;
import com.syrerio.xtela.availability.module.Module;
import com.syrerio.xtela.core.util.BASE64Decoder;
import com.syrerio.xtela.stm.stmp.controller.TaskExecuteException;
import com.syrerio.xtela.stm.stmp.dynamic.DynamicModule;
import com.syrerio.xtela.stm.stmp.util.DateConverter;
import com.syrerio.xtela.stm.stmp.util.STMLogger;
import com.syrerio.xtela.stm.stmp.util.STMProperties;
import com.syrerio.xtela.stm.stmp.util.SecureConfig;
import com.syrerio.xtela.stm.stmp.util.SecureConfigInitException;
import com.syrerio.xtela.stm.stmp.util.WebSecureInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds data for an STMP request that is going to execute.
 */
public class STMRequest implements Cloneable {
    /**
     * Class tag passed to every trace call so that log entries from this class can be told apart.
     */
    private static final String CLASS_NAME = "STMRequest";

    // Cookie Version numbers - used by cookie methods...
    private static final int VERSION_0 = 0;
    /**
     * The VERSION_ constants tell parseCookieValue which kind of cookie to build: VERSION_0 builds
     * a Cookie from Set-Cookie, and VERSION_1 builds a Cookie2 from Set-Cookie2.
     */
    private static final int VERSION_1 = 1;

    // flag whether or not the TCD has been modified by the user..
    private static boolean tcdModified = false;

    // trace logger for the current task
    private TraceLogger trcLogger;

    // Expires Cookie Attribute Parsing
    private static final String UNIVERSAL_DATETIME_FORMAT = "EEEE, dd-MMM-yyyy HH:m:s z";
    /**
     * Fallback pattern for the Expires attribute, tried only when UNIVERSAL_DATETIME_FORMAT gives
     * a negative timestamp; it reads the month as digits instead of a name.
     */
    private static final String ALTERNATE_UNIVERSAL_DATETIME_FORMAT = "EEEE, dd-MM-yyyy HH:m:s z";

    /**
     * Owning sub-transaction; it supplies the transaction, the transaction index, the monitor and
     * the response object. It is null for instances built with the logger-only constructor until
     * init(STMSubTransaction) sets it.
     */
    private STMSubTransaction subTransaction;
    /**
     * Created fresh by initWebConnection on each non-retry execute and reused by a retry;
     * setCurrentProxy and setRequestHeaders both dereference it, so they need it to exist first.
     */
    private HTTPConnection webConnection;
    /**
     * Source of realm and proxy credentials; it is created in each constructor, must be init'ed by
     * init(STMSubTransaction), and is then queried by initWebConnection.
     */
    private SecureConfig secureInfo; // contains realm info and proxy info

    // indicate how the URL request should be handled - follow redirection
    private boolean followRedirects;

    // cookie Headers if necessary to inject
    private String cookieHeader;

    // Dynamic Playback
    private DynamicModule dynamicModule;
    /**
     * The URL as given before any dynamic rewrite. execute passes it to DynamicModule.getURL and
     * falls back to it when that call fails, so later executes always start from the static URL,
     * not from the last dynamic one.
     */
    private URL originalUrl;

    /**
     * protocol, host, port and uri are plain carriers set through setters or clone. Only host is
     * also filled in, by the -u argument.
     */
    private String protocol;
    private String host;
    private String port;
    private String uri;
    private URL url;
    private String authorizedUser;
    private String authorizedPassword;
    private String authorizedRealm;
    /**
     * Proxy list from SecureConfig.processProxyAuth; element 0 becomes the current proxy in
     * initWebConnection, and the rest are failover candidates for setAlternateProxy.
     */
    private Vector alternateProxies; // contains WebSecureInfo objects
    private Vector realms; // contains WebSecureInfo objects
    private WebSecureInfo currentProxy;
    /**
     * Parallel to alternateProxies: entry i is true once proxy i has been tried for this request,
     * which stops setAlternateProxy from choosing it again.
     */
    private boolean[] usedProxies;
    /**
     * Headers kept as HttpHeader objects; setRequestHeaders turns them into the connection's
     * default headers.
     */
    private Vector requestHeaders; // contains HttpHeader Objects
    private String requestMethod;
    private Module module;
    /**
     * Request body, built up by the -cn argument and setAdditionalPostContent and passed through
     * the dynamic module on every getPostContent call.
     */
    private StringBuffer postContent;

    // defaults
    private String requestType = "static";
    /**
     * Defaults: a request is static and HTTP/1.0 unless init or a setter says otherwise.
     */
    private String protocolVersion = "HTTP/1.0";

    /**
     * Builds a request that is not yet tied to a sub-transaction; clone uses this constructor.
     * subTransaction, followRedirects and dynamicModule stay unset, so init(STMSubTransaction)
     * must run before execute.
     */
    public STMRequest(TraceLogger trcLogger)
    {
        this.trcLogger = trcLogger;
        if ( trcLogger.isLogging )
            trcLogger.text( 2048L,
                            CLASS_NAME,
                            "constructor",
                            "Object created" );
        // Collections are created empty here, so the add and append methods can be called right
        // after construction.
        requestHeaders = new Vector();
        postContent = new StringBuffer();
        secureInfo = new SecureConfig( trcLogger );
        currentProxy = null;
        alternateProxies = null;
        realms = null;
        
        return;
    }

    /**
     * Builds a request for a sub-transaction, taking its trace logger from the task ID and its
     * redirect setting from the parent transaction. dynamicModule and the URL check are still left
     * to init(STMSubTransaction).
     */
    public STMRequest(STMSubTransaction subTransaction)
    {
        this.subTransaction = subTransaction;
        this.trcLogger = STMLogger.getLogger( subTransaction.getTaskID() );
        if ( trcLogger.isLogging )
            trcLogger.text( 2048L,
                            CLASS_NAME,
                            "constructor",
                            "Object created" );
        // Copies the transaction-wide follow-redirects setting at construction time; init copies
        // it again.
        followRedirects = subTransaction.getTransaction()
                .getFollowRedirects();
        requestHeaders = new Vector();
        postContent = new StringBuffer();
        secureInfo = new SecureConfig( trcLogger );
        currentProxy = null;
        alternateProxies = null;
        realms = null;
        
        return;
    }

    /**
     * Helper method to set-up standard values that will not change.
     * 
     * @throws SubTransactionInitException
     */
    public void init(STMSubTransaction subTransaction)
                          throws SubTransactionInitException
    {
        if ( trcLogger.isLogging )
            trcLogger.entry( 128L, CLASS_NAME, "init" );

        this.subTransaction = subTransaction;

        followRedirects = subTransaction.getTransaction()
                .getFollowRedirects();

        // Needed by execute and getPostContent, which call this module without a null check of
        // their own.
        dynamicModule = subTransaction.getTransaction()
                .getDynamicModule();

        // URL must be initialized to valid NON-null value in order
        // to ensure that calls to dynamic URL generation are
        // successful.  Verification performed on URL validity is
        // somewhat trivial...
        if ( url == null ) {
            if ( trcLogger.isLogging )
                trcLogger.text( 512L,
                                CLASS_NAME,
                                "init",
                                "Static URL not specified in TCD" );

            // Indicate that an error occurred
            subTransaction.getMonitor()
                    .setUrlProperty( true );

            // The monitor flag is set before the throw so the failure is recorded even though init
            // stops here.
            throw new SubTransactionInitException( "Fatal error - "
                    + "Static URL not specified in TCD" );
        } else {
            // Keeps the unmodified URL so that each dynamic rewrite in execute starts from it.
            originalUrl = url;
        }

        // tcdModified is static, so a value set by any instance, including by clone, changes this
        // branch for all requests.
        if ( tcdModified ) {
            if ( trcLogger.isLogging ) {
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "init",
                                "TCD is user modified; dynamic capability already initialized" );
            }
        } else {
            // Determine if this is the first request in
            // a set.  First request must be "static".
            //
            if ( STMProperties.getDynamicPlaybackEnabled() ) {
                // The first request of a transaction has no earlier response to derive dynamic
                // values from, so index 0 stays static.
                if ( subTransaction.getTransactionIndex() == 0 ) {
                    requestType = "static";

                    if ( trcLogger.isLogging ) {
                        trcLogger.text( 1024L,
                                        CLASS_NAME,
                                        "init",
                                        "Dynamic playback enabled" );
                        trcLogger.text( 1024L,
                                        CLASS_NAME,
                                        "init",
                                        "First request of transaction set to => "
                                                + requestType );
                    }

                    dynamicModule.log( "First request of transaction set to => "
                            + requestType );
                } else {
                    if ( trcLogger.isLogging ) {
                        trcLogger.text( 1024L,
                                        CLASS_NAME,
                                        "init",
                                        "Dynamic playback enabled" );
                    }

                    requestType = "dynamic";

                    if ( trcLogger.isLogging ) {
                        trcLogger.text( 1024L,
                                        CLASS_NAME,
                                        "init",
                                        "Setting request type to => "
                                                + requestType );
                    }

                    dynamicModule.log( "Setting request type to => "
                            + requestType + " for request# "
                            + subTransaction.getTransactionIndex() );
                }
            } else {
                // Do nothing.  URI will remain as it was
                // specified in the standard TCD file.
                //                                
                if ( trcLogger.isLogging ) {
                    trcLogger.text( 1024L,
                                    CLASS_NAME,
                                    "init",
                                    "Dynamic playback not enabled; Request# "
                                            + subTransaction.getTransactionIndex()
                                            + " will remain \"static\"" );
                }

            }
        }

        // SecureConfig will handle initialization of is own object -
        // no necessity to handle actual secure objects here
        try {
            // Loads realm and proxy data that initWebConnection later reads through
            // processWebServerAuth, processProxyAuth and getProxyInfo.
            secureInfo.init();
        } catch ( SecureConfigInitException e ) {
            throw new SubTransactionInitException( "Fatal error - "
                    + "SecureConfigInitException caught.  " + "Error reading proxy/realm info." );
        }

        if ( trcLogger.isLogging )
            trcLogger.exit( 256L, CLASS_NAME, "init" );
    }

    /**
     * Overloaded init method that initializes the request from command line
     * style arguments.
     * 
     * @param args
     */
    public void init(String args[]) throws MalformedURLException
    {
        if ( trcLogger.isLogging )
            trcLogger.text( 1024L,
                            CLASS_NAME,
                            "init",
                            "Initializing response parameters" );

        // parse parms
        for ( int i = 0; i < args.length; i++ ) {
            if ( args[i].equals( "-u" ) ) {
                // Only url and host are taken from the URL here; protocol, port and uri are not
                // filled in by this parser.
                url = new URL( args[++i] );
                host = url.getHost();
            } else if ( args[i].equals( "-un" ) ) {
                i++;
                authorizedUser = args[i];
            } else if ( args[i].equals( "-pw" ) ) {
                i++;
                authorizedPassword = args[i];
            } else if ( args[i].equals( "-rm" ) ) {
                i++;
                requestMethod = args[i];
            } else if ( args[i].equals( "-hd" ) ) {
                // Each -hd replaces requestHeaders as a whole with the parsed table, so only the
                // last -hd given survives.
                Vector table = new Vector();
                String key = null;
                String value = null;

                // obtain http request header in communication syntax
                String sTemp = args[++i];

                // strip the leading double quote
                if ( sTemp.startsWith( "\"" ) )
                    sTemp = sTemp.substring( 1, sTemp.length() );

                // append the following arguments up to the closing quote, unless the opening
                // argument already ends with it
                boolean closed = sTemp.endsWith( "\"" );
                // When the first piece is not closed, i is moved to the next argument so that the
                // joining loop starts there. When it is closed, i stays put and the for loop's own
                // increment moves past it.
                if ( closed )
                    sTemp = sTemp.substring( 0, sTemp.length() - 1 );
                else
                    i++;

                // This loop joins space-separated arguments until one ends with a double quote,
                // then drops that quote. If no closing quote is found, i ends past the array.
                while ( !closed && i < args.length ) {
                    // The pieces are rejoined with single spaces, so a quoted header value split
                    // by the shell comes back as one string. Runs of several spaces become one
                    // space.
                    sTemp += " " + args[i];

                    if ( args[i].endsWith( "\"" ) ) {
                        sTemp = sTemp.substring( 0, sTemp.length() - 1 );
                        break;
                    }

                    i++;

                } // while

                // create name/value pair
                while ( sTemp != null && sTemp.length() > 0 ) {
                    // Headers are separated by the two-character sequence backslash-n, not a real
                    // newline, which is why the remainder is cut at nIndex + 2. For example,
                    // "Accept: text/html\nHost: x:80" yields Accept then Host.
                    int nIndex = sTemp.indexOf( "\\n" );

                    // more than one element present
                    if ( nIndex > -1 ) {
                        // strip out element
                        String token = sTemp.substring( 0,
                                                        nIndex );
                        // Splitting at ":" gives the key as the first token. The value is taken
                        // separately below, so that colons inside it survive.
                        StringTokenizer st = new StringTokenizer( token,
                                                                  ":",
                                                                  false );

                        // parse out the name/value pair (token)
                        // if more than one token was detected
                        if ( st.countTokens() >= 2 ) {
                            // Worked example: for "Host: x:80" the key is "Host", and
                            // nextToken("") returns ": x:80", which substring(1) turns into "
                            // x:80", leading space included.
                            key = st.nextToken();
                            // the value is the rest after the first colon, colons included
                            value = st.nextToken( "" ).substring( 1 );
                            // A piece without a colon gives fewer than two tokens and is skipped,
                            // so no header is created for it.
                            table.addElement( new HttpHeader( key,
                                                              value ) );
                        }

                        if ( trcLogger.isLogging )
                            trcLogger.text( 65536L,
                                            CLASS_NAME,
                                            "createComponent",
                                            "key: " + key + " value: "
                                                    + value );

                        // chomp off the header name/value pair
                        sTemp = sTemp.substring( nIndex + 2 );
                    } else {
                        // Last or only header with no separator after it; it is parsed the same
                        // way as above and ends the loop.
                        String token = sTemp;
                        StringTokenizer st = new StringTokenizer( token,
                                                                  ":",
                                                                  false );

                        // parse out the name/value pair (token)
                        // if more than one token was detected
                        if ( st.countTokens() >= 2 ) {
                            key = st.nextToken();
                            // the value is the rest after the first colon, colons included
                            value = st.nextToken( "" ).substring( 1 );
                            table.addElement( new HttpHeader( key,
                                                              value ) );
                        }

                        if ( trcLogger.isLogging )
                            trcLogger.text( 65536L,
                                            CLASS_NAME,
                                            "createComponent",
                                            "key: " + key + " value: "
                                                    + value );
                        break;
                    } // else
                } // while

                // push the vector into the received list
                requestHeaders = table;

            } else if ( args[i].equals( "-cn" ) ) {
                // obtain http request content in communication syntax
                String sTemp = args[++i];

                // strip the leading double quote
                if ( sTemp.startsWith( "\"" ) )
                    sTemp = sTemp.substring( 1, sTemp.length() );

                // append the following arguments up to the closing quote, unless the opening
                // argument already ends with it
                boolean closed = sTemp.endsWith( "\"" );
                // The same quote handling as -hd: a single quoted argument is closed at once, and
                // otherwise the following arguments are joined until one ends with a quote.
                if ( closed )
                    sTemp = sTemp.substring( 0, sTemp.length() - 1 );
                else
                    i++;

                // If no argument ends with a quote, the loop stops at the end of args with
                // everything after -cn joined, and the quote is never stripped.
                while ( !closed && i < args.length ) {
                    // Appended straight to the buffer rather than through
                    // setAdditionalPostContent. Several -cn flags are therefore joined with no "&"
                    // between them.
                    sTemp += " " + args[i];

                    if ( args[i].endsWith( "\"" ) ) {
                        sTemp = sTemp.substring( 0, sTemp.length() - 1 );
                        break;
                    }
                    i++;

                }
                // append http request content parameter
                postContent.append( sTemp );

                if ( trcLogger.isLogging )
                    trcLogger.text( 65536L,
                                    CLASS_NAME,
                                    "createComponent",
                                    "Content: " + postContent.toString() );

            } // end if content
        } // if for loop

        return;
    } // end init

    /**
     * Sends the request. With retry true, it reuses the existing webConnection and the current url
     * and skips every dynamic step. This path relies on an earlier non-retry call having built the
     * connection, which setAlternateProxy may since have moved to another proxy. Otherwise it runs
     * these steps in order: dynamic module init, request method, cookies from the previous
     * response, headers, URL, a new connection, and then the response's execute. A failure in any
     * dynamic step is logged and leaves the earlier value in place.
     */
    public void execute(boolean retry) throws HttpConnectionException,
                                      SubTransactionExecuteException,
                                      TaskExecuteException
    {
        if ( trcLogger.isLogging )
            trcLogger.entry( 128L, CLASS_NAME, "execute" );

        if ( retry ) {
            // Retry the same subtransaction with a different proxy
            if ( trcLogger.isLogging ) {
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "execute",
                                "Retry request with different proxy" );
            }

            // No new connection is built here, so realms, proxies and default headers stay as the
            // first attempt set them, apart from any proxy switch.
            subTransaction.getResponse()
                    .execute( webConnection, url, this );
        } else {
            // populate portions of the request with dynamic data,
            // if possible...
            //
            try {
                // Runs first so that the getRequestMethod, getRequestHeaders and getURL calls
                // below see a module prepared for this request.
                dynamicModule.init( this );
            } catch ( Exception e ) {
                if ( trcLogger.isLogging ) {
                    trcLogger.text( 512L,
                                    CLASS_NAME,
                                    "execute",
                                    "Error encountered initializing dynamic module" );
                    trcLogger.exception( 512L,
                                         CLASS_NAME,
                                         "execute",
                                         e );
                }
            }

            try {
                requestMethod = dynamicModule.getRequestMethod( this,
                                                                requestMethod );

            } catch ( Exception e ) {
                if ( trcLogger.isLogging ) {
                    trcLogger.text( 512L,
                                    CLASS_NAME,
                                    "execute",
                                    "Error encountered generating dynamic request method" );
                    trcLogger.exception( 512L,
                                         CLASS_NAME,
                                         "execute",
                                         e );
                }
            }

            try {
                // Request 0 has no previous response, so cookie carry-over starts at index 1. It
                // must also run before initWebConnection, since parseCookieValue looks up the
                // previous request's URL.
                if ( subTransaction.getTransactionIndex() > 0 ) {
                    // Retrieve the Cookies from the most recent
                    // request and apply them to the current request
                    STMAbstractTransaction stmAbstractTransaction = subTransaction.getTransaction();
                    ResponseContent previousResponseContent = stmAbstractTransaction.getPreviousResponse( this )
                            .getResponseContent();

                    // Cookies go into CookieModule under the current thread, which
                    // initWebConnection then sets as the new connection's context, so the coming
                    // request can send them.
                    setAdditionalCookies( previousResponseContent.getCookies() );
                }
            } catch ( Exception e ) {
                if ( trcLogger.isLogging ) {
                    trcLogger.text( 512L,
                                    CLASS_NAME,
                                    "execute",
                                    "Error encountered generating dynamic request method" );
                    trcLogger.exception( 512L,
                                         CLASS_NAME,
                                         "execute",
                                         e );
                }
            }

            try {
                requestHeaders = dynamicModule.getRequestHeaders( this,
                                                                  requestHeaders );
            } catch ( Exception e ) {
                if ( trcLogger.isLogging ) {
                    trcLogger.text( 512L,
                                    CLASS_NAME,
                                    "execute",
                                    "Error encountered generating dynamic request headers" );
                    trcLogger.exception( 512L,
                                         CLASS_NAME,
                                         "execute",
                                         e );
                }
            }

            try {
                // The rewrite always starts from originalUrl, so a dynamic URL from one send never
                // feeds the next.
                url = dynamicModule.getURL( this,
                                            originalUrl );
            } catch ( Exception e ) {
                if ( trcLogger.isLogging )
                    trcLogger.text( 512L,
                                    CLASS_NAME,
                                    "execute",
                                    "Error encountered generating dynamic URL" );

                if ( trcLogger.isLogging )
                    trcLogger.exception( 512L,
                                         CLASS_NAME,
                                         "execute",
                                         e );

                if ( trcLogger.isLogging )
                    trcLogger.text( 16L,
                                    CLASS_NAME,
                                    "execute",
                                    "Using static URL => " + originalUrl );

                // A failed rewrite falls back to the static URL instead of keeping a dynamic URL
                // from an earlier send.
                url = originalUrl;
            }

            try {
                // The connection is built only after the URL is final, because HTTPConnection is
                // created from url.
                initWebConnection();

                subTransaction.getResponse()
                        .execute( webConnection, url, this );

            } catch ( TaskExecuteException e ) {
                if ( trcLogger.isLogging )
                    trcLogger.text( 16L,
                                    CLASS_NAME,
                                    "execute",
                                    "Caught TaskExecuteException; re-throwing" );

                // The message text marks the TaskExecuteException and
                // SubTransactionExecuteException cases as fatal; both are re-thrown as new
                // exceptions of the same type carrying the original in the message.
                throw new TaskExecuteException( "Fatal error in http request, Exception => "
                        + e );

            } catch ( SubTransactionExecuteException e ) {
                if ( trcLogger.isLogging )
                    trcLogger.text( 16L,
                                    CLASS_NAME,
                                    "execute",
                                    "Caught SubTransactionExecuteException; re-throwing" );

                throw new SubTransactionExecuteException( "Fatal error in http request, Exception => "
                        + e );

            } catch ( HttpConnectionException e ) {
                if ( trcLogger.isLogging )
                    trcLogger.text( 16L,
                                    CLASS_NAME,
                                    "execute",
                                    "Caught HttpConnectionException; re-throwing" );

                // Connection problems and any other unexpected exception both come out as
                // HttpConnectionException marked non-fatal.
                throw new HttpConnectionException( "Non-fatal error in http request, Exception => "
                        + e );

            } catch ( Exception e ) {
                if ( trcLogger.isLogging )
                {
                    trcLogger.text( 16L,
                                    CLASS_NAME,
                                    "execute",
                                    "Error encountered during request processing" );
                    trcLogger.exception( 16L,
                                         CLASS_NAME,
                                         "execute",
                                         e );
                }

                throw new HttpConnectionException( "Non-fatal error in http request, Exception => "
                        + e );

            }
        } // else not proxy failover

        if ( trcLogger.isLogging )
            trcLogger.exit( 256L, CLASS_NAME, "execute" );
    }

    /**
     * Decodes a Basic authorization string into the authorized user and
     * password.
     */
    public void decodeAuthorizationHeader(String authString)
    {
        try {
            String decodedAuth = new String( (new BASE64Decoder()).decodeBuffer( authString ) );
            int index = decodedAuth.indexOf( ":" );
            authorizedUser = decodedAuth.substring( 0,
                                                    index ).trim();
            authorizedPassword = decodedAuth.substring( index + 1 ).trim();

        } catch ( Exception e ) {
            if ( trcLogger.isLogging ) {
                trcLogger.text( 16L,
                                CLASS_NAME,
                                "decodeAuthorizationHeader",
                                "Failed to decode authorization string" );
                trcLogger.exception( 16L,
                                     CLASS_NAME,
                                     "decodeAuthorizationHeader",
                                     e );
            }
        }
    }

    /**
     * Multi-line dump of the request for tracing. When a dynamic module is present and dynamic
     * playback is on, it shows both the static and the dynamic URL; otherwise it shows only the
     * current url.
     */
    public String toString()
    {
        StringBuffer rVal = new StringBuffer();

        rVal.append( "    requestType=" );
        quoteString( requestType,
                     rVal );

        // Without a dynamic module, url and originalUrl are not told apart, so only one URL is
        // printed.
        if ( dynamicModule == null ) {
            rVal.append( "\n    url=" );

            if ( url != null )
                quoteString( url.toString(),
                             rVal );
            else
                rVal.append( "null" );
        } else {
            if ( STMProperties.getDynamicPlaybackEnabled() ) {
                rVal.append( "\n    static url=" );
                if ( originalUrl != null )
                    quoteString( originalUrl.toString(),
                                 rVal );
                else
                    rVal.append( "null" );

                rVal.append( "\n    dynamic url=" );
                if ( url != null )
                    quoteString( url.toString(),
                                 rVal );
                else
                    rVal.append( "null" );
            } else {
                rVal.append( "\n    url=" );
                if ( url != null )
                    quoteString( url.toString(),
                                 rVal );
                else
                    rVal.append( "null" );
            }
        }

        rVal.append( "\n    authorizedUser=" );
        quoteString( authorizedUser,
                     rVal );

        rVal.append( "\n    authorizedPassword=" );
        quoteString( authorizedPassword,
                     rVal );

        rVal.append( "\n    requestHeaders=" );
        if ( requestHeaders != null ) {
            rVal.append( "{ " );
            for ( int i = 0; i < requestHeaders.size(); i++ ) {
                // Each header is printed with its own toString, separated by single spaces inside
                // braces.
                rVal.append( ((HttpHeader) requestHeaders.elementAt( i )).toString() );
                rVal.append( " " );
            }
            rVal.append( "}" );
        } else
            rVal.append( "null" );

        rVal.append( "\n    cookieHeader=" );
        quoteString( cookieHeader,
                     rVal );

        rVal.append( "\n    requestMethod=" );
        quoteString( requestMethod,
                     rVal );

        rVal.append( "\n    protocolVersion=" );
        quoteString( protocolVersion,
                     rVal );

        rVal.append( "\n    postContent=" );
        quoteString( postContent.toString(),
                     rVal );

        return rVal.toString();
    }

    /**
     * clone is a "shallow copy" clone, except for the URL and HttpHeader
     * members
     */
    public Object clone()
    {
        // create a shell for returning the cloned request
        STMRequest rVal = new STMRequest( trcLogger );

        // use public accessors to populate the clone
        rVal.setProtocol( protocol );
        rVal.setHost( host );
        rVal.setPort( port );
        rVal.setURI( uri );

        // deal with the URL and MalformedURLException
        try {
            // Rebuilding the URL from its string gives the copy its own URL object. A null url
            // raises NullPointerException, which is caught, so the copy simply has no URL.
            rVal.setURL( new URL( url.toString() ) );
        } catch ( MalformedURLException e ) {
            // leave the URL as null and continue...
        } catch ( NullPointerException e ) {
            // leave the URL as null and continue...
        }

        // The copy's buffer is empty, so setAdditionalPostContent adds no "&" and the body is
        // copied exactly.
        rVal.setAdditionalPostContent( postContent.toString() );
        rVal.setAuthorizedUser( authorizedUser );
        rVal.setAuthorizedPassword( authorizedPassword );
        rVal.setProtocolVersion( protocolVersion );
        rVal.setRequestMethod( requestMethod );
        rVal.setRequestType( requestType );
        rVal.setModule( module );
        // This writes the static flag, which all instances share, so cloning sets it to the value
        // it already has.
        rVal.setTcdModified( tcdModified );

        // Headers are added one at a time to the fresh vector from the constructor, keeping their
        // order.
        for ( int i = 0; i < requestHeaders.size(); i++ )
            rVal.setAdditionalRequestHeaders( (HttpHeader) ((HttpHeader) requestHeaders.elementAt( i )).clone() );

        return rVal;
    }

    /**
     * @return Returns the subTransaction.
     */
    public STMSubTransaction getSubTransaction()
    {
        return subTransaction;
    }

    /**
     * @return Returns the URL.
     */
    public URL getURL()
    {
        return url;
    }

    /**
     * @return Returns the URI.
     */
    public String getURI()
    {
        return uri;
    }

    /**
     * @return Returns the protocol.
     */
    public String getProtocol()
    {
        return protocol;
    }

    /**
     * @return Returns the host.
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @return Returns the port.
     */
    public String getPort()
    {
        return port;
    }

    /**
     * @return Returns the post content.
     */
    public String getPostContent()
    {
        // Provide a pointer to the post content for any needed
        // manipulation by the dynamic module, if necessary.
        try {
            postContent = dynamicModule.getRequestContent( this,
                                                           postContent );
        } catch ( Exception e ) {
            if ( trcLogger.isLogging ) {
                trcLogger.text( 512L,
                                CLASS_NAME,
                                "getPostContent",
                                "Error encountered generating post content" );
                trcLogger.exception( 512L,
                                     CLASS_NAME,
                                     "getPostContent",
                                     e );
            }
        }

        return postContent.toString();
    }

    /**
     * @return Returns the authorizedUser.
     */
    public String getAuthorizedUser()
    {
        return authorizedUser;
    }

    /**
     * @return Returns the requestMethod.
     */
    public String getRequestMethod()
    {
        return requestMethod;
    }

    /**
     * @return Returns the authorizedPassword.
     */
    public String getAuthorizedPassword()
    {
        return authorizedPassword;
    }

    /**
     * @return Returns the requestType.
     */
    public String getRequestType()
    {
        return requestType;
    }

    /**
     * @return Returns the protocolVersion.
     */
    public String getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * @return Returns the requestHeaders.
     */
    public Vector getRequestHeaders()
    {
        return requestHeaders;
    }

    /**
     * @return Returns the module.
     */
    public Module getModule()
    {
        return module;
    }

    public void setURL(URL url)
    {
        this.url = url;
    }

    /**
     * Moves to the next untried proxy. It scans from index 1 for the first entry that is not the
     * current proxy and not yet marked in usedProxies, makes it current and marks it. For example,
     * with three proxies usedProxies starts as [true, false, false]: the first call picks 1, the
     * second picks 2 and the third returns false. It also returns false when there is no list or
     * only one proxy.
     */
    public boolean setAlternateProxy()
    {
        if ( trcLogger.isLogging )
            trcLogger.entry( 128L, CLASS_NAME, "setAlternateProxy" );

        boolean retVal = false;
        if ( alternateProxies != null && alternateProxies.size() > 1 ) {
            // We have atleast one alternate proxy, so try it...
            //            
            for ( int i = 1; i < alternateProxies.size(); i++ ) {
                if ( (!currentProxy.equals( alternateProxies.elementAt( i ) ))
                        && !usedProxies[i] ) {
                    setCurrentProxy( (WebSecureInfo) alternateProxies.elementAt( i ) );
                    // Mark this proxy as used so that we do not
                    // attempt to use it again in the future for
                    // this request.
                    //
                    usedProxies[i] = true;
                    retVal = true;
                    break;
                }
            }
        }

        if ( trcLogger.isLogging )
            trcLogger.exit( 256L, CLASS_NAME, "setAlternateProxy" );

        return retVal;
    }

    /**
     * Points webConnection at the given proxy and, if the proxy has credentials, registers Basic
     * proxy authorization under the connection's context thread. A user of "-", in any case, means
     * no credentials. The port must parse as an int, and webConnection must already exist, so this
     * is called from initWebConnection or later. A null argument does nothing.
     */
    public void setCurrentProxy(WebSecureInfo alternateProxy)
    {
        if ( alternateProxy != null ) {
            String user = null;
            String password = null;
            String realm = null;
            String host;
            int port;
            Thread currentThread;

            currentProxy = alternateProxy;

            if ( !alternateProxy.getUser()
                    .equalsIgnoreCase( "-" ) ) {
                user = alternateProxy.getUser();
            }

            // Password and realm are read only when a user is present; without all three, no
            // authorization is registered.
            if ( user != null ) {
                password = new String( alternateProxy.getPassword() );
                realm = alternateProxy.getRealm();
            }

            host = alternateProxy.getHost();
            port = Integer.parseInt( alternateProxy.getPort() );

            webConnection.setCurrentProxy( host,
                                           port );

            if ( trcLogger.isLogging() )
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "setCurrentProxy",
                                "Current proxy => " + "host=" + host + ", " + "port=" + port );

            // initWebConnection sets the context to Thread.currentThread(), so this cast matches
            // what that method stored.
            currentThread = (Thread) webConnection.getContext();

            if ( user != null && password != null && realm != null ) {
                // Check to see if we already have authorization
                // info for this proxy.
                // Basic credentials are added only when none are yet registered for this host,
                // port, realm and context. This stops repeated failovers from registering the same
                // proxy twice.
                if ( AuthorizationInfo.getAuthorization( host,
                                                         port,
                                                         "Basic",
                                                         realm,
                                                         currentThread ) == null ) {
                    if ( trcLogger.isLogging() )
                        trcLogger.text( 1024L,
                                        CLASS_NAME,
                                        "processProxyAuth",
                                        "Adding Basic proxy authorization => " + "host=" + host
                                                + ", " + "port=" + port + ", " + "realm=" + realm
                                                + ", " + "user=" + user + " for thread:"
                                                + currentThread.toString() );

                    AuthorizationInfo.addBasicAuthorization( host,
                                                             port,
                                                             realm,
                                                             user,
                                                             password,
                                                             currentThread );
                }
            }
        }

        return;
    }

    /**
     * @param protocol
     *            The protocol to set.
     */
    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    /**
     * @param host
     *            The host to set.
     */
    public void setHost(String host)
    {
        this.host = host;
    }

    /**
     * @param port
     *            The port to set.
     */
    public void setPort(String port)
    {
        this.port = port;
    }

    /**
     * @param uri
     *            The uri to set.
     */
    public void setURI(String uri)
    {
        this.uri = uri;
    }

    /**
     * Appends the additional post content to the StringBuffer variable
     * postContent.  If the StringBuffer is emtpy, it simply appends to the
     * StringBuffer object.  If the StringBuffer contains content, it appends
     * "&" and then the content to the StringBuffer.
     * 
     * @param postContent
     */
    public void setAdditionalPostContent(String postContent)
    {
        if ( this.postContent.length() == 0 ) {
            this.postContent.append( postContent );
        } else {
            this.postContent.append( "&" + postContent );
        }
    }

    /**
     * @param requestMethod
     *            The requestMethod to set.
     */
    public void setRequestMethod(String requestMethod)
    {
        this.requestMethod = requestMethod;
    }

    /**
     * @param authorizedUser
     *            The authorizedUser to set.
     */
    public void setAuthorizedUser(String authorizedUser)
    {
        this.authorizedUser = authorizedUser;
    }

    /**
     * @param authorizedRealm
     *            The authorizedRealm to set.
     */
    public void setAuthorizedRealm(String authorizedRealm)
    {
        this.authorizedRealm = authorizedRealm;
    }

    /**
     * @param requestType
     *            The requestType to set.
     */
    public void setRequestType(String requestType)
    {
        this.requestType = requestType;
    }

    /**
     * @param module
     *            The module to set.
     */
    public void setModule(Module module)
    {
        this.module = module;
    }

    /**
     * @param tcdModified
     *            The tcdModified to set.
     */
    public void setTcdModified(boolean tcdModified)
    {
        // Writes the static field, so the change is seen by every STMRequest and alters the branch
        // init takes for all later requests.
        STMRequest.tcdModified = tcdModified;
    }

    /**
     * @param authorizedPassword
     *            The authorizedPassword to set.
     */
    public void setAuthorizedPassword(String authorizedPassword)
    {
        this.authorizedPassword = authorizedPassword;
    }

    /**
     * @param protocolVersion
     *            The protocolVersion to set.
     */
    public void setProtocolVersion(String protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Sets the request headers as default headers of the HTTPConnection
     * object.
     */
    public void setRequestHeaders()
    {
        NVPair[] headers = null;

        if ( requestHeaders != null ) {
            // Remove old Authorization headers from requestHeaders
            Vector revisedRequestHeaders = new Vector();

            for ( int indx = 0; indx < requestHeaders.size(); indx++ ) {
                HttpHeader tmp = (HttpHeader) requestHeaders.elementAt( indx );

                if ( !(tmp.getName()
                        .equalsIgnoreCase( "Authorization" ))
                        && !(tmp.getName()
                                .equalsIgnoreCase( "Proxy-Authorization" )) ) {
                    // This is not an authorization header, so let's keep it
                    revisedRequestHeaders.addElement( tmp );
                }
            }

            // Make room for the Connection: close header at the end
            headers = new NVPair[revisedRequestHeaders.size() + 1];

            for ( int i = 0; i < revisedRequestHeaders.size(); i++ ) {
                HttpHeader tmp = (HttpHeader) revisedRequestHeaders.elementAt( i );

                // prepare and set the list of standard headers
                // format as NVPairs
                headers[i] = new NVPair( tmp.getName(),
                                         tmp.getValue() );

                if ( trcLogger.isLogging )
                    trcLogger.text( 1024L,
                                    CLASS_NAME,
                                    "setRequestHeaders",
                                    "Key => " + tmp.getName() + "; Value => " + tmp.getValue() );

            }

            // The extra slot was sized in above, so Connection: close always takes the last index.
            headers[revisedRequestHeaders.size()] = new NVPair( "Connection",
                                                                "close" );

            if ( trcLogger.isLogging )
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "setRequestHeaders",
                                "Key => Connection; " + "Value => close" );

            // Replaces the connection's default headers as a whole rather than merging with them.
            webConnection.setDefaultHeaders( headers );

        }
    }

    /**
     * Adds a request header to the requestHeaders vector.
     * 
     * @param name
     *            The request header name.
     * @param value
     *            The request header value.
     */
    public void setAdditionalRequestHeaders(String name,
                                            String value)
    {
        requestHeaders.addElement( new HttpHeader( name,
                                                   value ) );
    }

    /**
     * Adds the given object itself, without copying it, so later changes to that HttpHeader show
     * up in this request.
     */
    public void setAdditionalRequestHeaders(HttpHeader httpHeader)
    {
        requestHeaders.addElement( httpHeader );
    }

    /**
     * Given a vector collection of http headers, determine if cookies are
     * present.  If they are, the cookies are added to the cookie module for
     * use by later requests.
     * 
     */

    public void setAdditionalCookies(Vector httpHeaders)
    {
        String setCookieHeader;
        Enumeration headers = httpHeaders.elements();
        HttpHeader httpHeader;

        while ( headers.hasMoreElements() ) {
            httpHeader = (HttpHeader) headers.nextElement();

            // handle version 0 cookie headers
            if ( httpHeader.getName()
                    .equalsIgnoreCase( "Set-Cookie" ) ) {
                setCookieHeader = httpHeader.getValue();

                if ( trcLogger.isLogging )
                    trcLogger.text( 128L,
                                    CLASS_NAME,
                                    "processResponse",
                                    "Retrieved cookie from http " + "response => "
                                            + setCookieHeader );

                parseCookieValue( setCookieHeader,
                                  VERSION_0 );

            } // handle version 1 cookie headers
            else if ( httpHeader.getName()
                    .equalsIgnoreCase( "Set-Cookie2" ) ) {
                String setCookieHeader2 = httpHeader.getValue();

                if ( trcLogger.isLogging )
                    trcLogger.text( 128L,
                                    CLASS_NAME,
                                    "processResponse",
                                    "Retrieved cookie from http " + "response => "
                                            + setCookieHeader2 );

                parseCookieValue( setCookieHeader2,
                                  VERSION_1 );

            }
            // other headers are only logged and ignored
            else if ( trcLogger.isLogging ) {
                trcLogger.text( 128L,
                                CLASS_NAME,
                                "processResponse",
                                "Header => " + httpHeader.getName() + " ....dropping on floor" );

            }
        } // while

        return;
    }

    /**
     * Update an existing request header field.
     * 
     * @param name
     *            Header field name to change.
     * @param value
     *            New header field value.
     */
    public void updateRequestHeader(String name,
                                    String value)
    {
        Enumeration headers = requestHeaders.elements();
        HttpHeader httpHeader;

        while ( headers.hasMoreElements() ) {
            httpHeader = (HttpHeader) headers.nextElement();

            // check for name match
            if ( httpHeader.getName()
                    .equalsIgnoreCase( name ) ) {

                // only update the header if it differs from the existing
                // one
                if ( !httpHeader.getValue()
                        .equalsIgnoreCase( value ) ) {
                    if ( trcLogger.isLogging ) {
                        trcLogger.text( 65536L,
                                        CLASS_NAME,
                                        "updateRequestHeader",
                                        "Replacing \"" + name
                                                + "\" request header: Old value => "
                                                + httpHeader.getValue() + " New value => " + value );
                    }

                    // The HttpHeader object is changed in place, so anything holding the same
                    // object, such as a clone made before this call, does not see the change,
                    // since clone copies headers.
                    httpHeader.setValue( value );
                }

                break;
            }
        }

        return;
    }

    /**
     * Private helper method to initialize the HTTPConnection.
     */
    private void initWebConnection() throws SubTransactionExecuteException
    {
        if ( trcLogger.isLogging )
            trcLogger.entry( 128L, CLASS_NAME, "initWebConnection" );

        try {
            if ( trcLogger.isLogging )
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "initWebConnection",
                                "before create connection" );
            webConnection = new HTTPConnection( url );
            if ( trcLogger.isLogging )
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "initWebConnection",
                                "after create connection" );

            // get the default headers and print them
            NVPair[] headers = webConnection.getDefaultHeaders();
            if ( trcLogger.isLogging )
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "initWebConnection",
                                "DEFAULT HEADERS" );
            for ( int i = 0; i < headers.length; i++ ) {
                if ( trcLogger.isLogging )
                    trcLogger.text( 1024L,
                                    CLASS_NAME,
                                    "execute",
                                    headers[i].toString() );
            } // for

            // The current thread becomes the connection's context. Cookies added by
            // parseCookieValue and credentials added below are stored under this same thread.
            webConnection.setContext( Thread.currentThread() );

        } catch ( ProtocolNotSuppException e ) {
            if ( trcLogger.isLogging )
                trcLogger.text( 512L,
                                CLASS_NAME,
                                "initWebConnection",
                                "ProtocolNotSuppException caught.  " + "Rethrow" );
            throw new SubTransactionExecuteException( "Unsupported protocol encountered" );

        } catch ( IllegalArgumentException e ) {
            if ( trcLogger.isLogging )
                trcLogger.text( 512L,
                                CLASS_NAME,
                                "initWebConnection",
                                "IllegalArgumentException encountered " );
            throw new SubTransactionExecuteException( "Illegal url has been passed." );
        } catch ( Exception e ) {
            if ( trcLogger.isLogging )
                trcLogger.text( 512L,
                                CLASS_NAME,
                                "initWebConnection",
                                "Exception occure while initializing connection" );
            throw new SubTransactionExecuteException( "Unknown exception encountered" );
        }

        webConnection.setAllowUserInteraction( false );

        // disable the cookie policy handler
        CookieModule.setCookiePolicyHandler( null );

        // initialize authorized realm information for this
        // web connection, before the proxy set-up below
        // 
        realms = secureInfo.processWebServerAuth( this );

        // port starts at 80 but is overwritten from each realm entry; the defaults only show up in
        // the log line when the realm list is empty.
        String user = null;
        String realm = null;
        String password = null;
        String site = null;
        int port = 80;

        WebSecureInfo realmInfo = null;
        if ( realms != null ) {
            for ( int indx = 0; indx < realms.size(); indx++ ) {
                realmInfo = (WebSecureInfo) realms.elementAt( indx );

                user = realmInfo.getUser();
                // Each realm entry is registered as Basic authorization for its own host and port
                // under the connection's context; a port that is not numeric throws
                // NumberFormatException.
                password = new String( realmInfo.getPassword() );
                realm = realmInfo.getRealm();
                site = realmInfo.getHost();
                port = Integer.parseInt( realmInfo.getPort() );

                AuthorizationInfo.addBasicAuthorization( site,
                                                         port,
                                                         realm,
                                                         user,
                                                         password,
                                                         webConnection.getContext() );
            }

            // This log line is written once after the loop, so it shows only the last realm added.
            if ( trcLogger.isLogging() )
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "initWebConnection",
                                "Adding Basic realm authorization => " + "realm=" + realm + ", "
                                        + "user=" + user + ", " + "site=" + site
                                        + ":" + port );
        }

        // initialize proxy objects, alternate proxy list and current proxy
        // for this web connection
        //
        alternateProxies = secureInfo.processProxyAuth( this );

        for ( int i = 0; alternateProxies != null && i < alternateProxies.size(); i++ ) {
            if ( trcLogger.isLogging )
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "initWebConnection",
                                "Proxy[" + i + "] => "
                                        + alternateProxies.elementAt( i ).toString() );
        }

        // usedProxies is rebuilt for each new connection, so every send starts with a full set of
        // failover proxies.
        if ( alternateProxies != null ) {
            // Indicate that no proxy has yet been tried for the current request
            // Initially, all values are set to false
            //
            usedProxies = new boolean[alternateProxies.size()];

            // mark the first proxy as used
            usedProxies[0] = true;
            if ( trcLogger.isLogging )
                trcLogger.text( 1024L,
                                CLASS_NAME,
                                "initWebConnection",
                                "usedProxies[0] = true" );

            // Proxy 0 is always the first one used; setAlternateProxy never picks index 0 again
            // because it starts its scan at 1.
            setCurrentProxy( (WebSecureInfo) alternateProxies.elementAt( 0 ) );
        }

        // load any static authorization if necessary for proxy...
        //
        AuthorizationInfo authInfo = secureInfo.getProxyInfo();

        // Static proxy authorization from SecureConfig is given to the transaction through
        // addAuthInfo.
        if ( authInfo != null )
            subTransaction.getTransaction()
                    .addAuthInfo( authInfo );

        // Headers are set last, after the connection and proxies exist, because this writes them
        // onto webConnection.
        setRequestHeaders();

        if ( trcLogger.isLogging ) {
            trcLogger.exit( 256L, CLASS_NAME, "initWebConnection" );
        }
    }

    /**
     * Helper method to quote strings in toString().
     * 
     * @param string
     * @param stringBuffer
     */
    private static final void quoteString(String string,
                                          StringBuffer stringBuffer)
    {
        if ( string != null ) {
            stringBuffer.append( "\"" );
            stringBuffer.append( string );
            stringBuffer.append( "\"" );
        } else {
            stringBuffer.append( "null" );
        }
    }

    /**
     * This is the major method for the parsing process in order to construct a
     * cookie object to store into the cookie module.
     * 
     * @param setCookieHeader
     * @param version
     */
    private void parseCookieValue(String setCookieHeader,
                                  int version)
    {
        String name = null;
        String value = null;
        String path = null;
        String domain = null;
        String comment = null;
        String uriStr = null;
        String portListStr = null;
        boolean secure = false;
        boolean discard = false;
        int[] portList = null;
        long expiresTime = -1;
        URI comment_uri = null;
        Cookie cookie = null;
        DateConverter dateConverter = new DateConverter( UNIVERSAL_DATETIME_FORMAT,
                                                         trcLogger );
        DateConverter alternateDateConverter = new DateConverter( ALTERNATE_UNIVERSAL_DATETIME_FORMAT,
                                                                  trcLogger );

        StringTokenizer cookieTokenizer = new StringTokenizer( setCookieHeader,
                                                               ";" );

        // Process the cookie's "name" and "value" information
        //
        if ( cookieTokenizer.hasMoreTokens() ) {
            String attribValuePair = cookieTokenizer.nextToken()
                    .trim();
            StringTokenizer attribTokenizer = new StringTokenizer( attribValuePair,
                                                                   "=" );

            // The first ";" segment is the cookie's name and value, split at the first "=". A
            // value that itself contains "=" is kept whole, so "id=a=b" stores the value "a=b". A
            // value of empty or only "=" leaves value null, and the cookie is then never stored.
            if ( attribTokenizer.hasMoreTokens() )
                name = attribTokenizer.nextToken()
                        .trim();
            if ( attribTokenizer.hasMoreTokens() )
                value = attribTokenizer.nextToken( "" ).substring( 1 )
                        .trim();
        }

        // Now process secondary cookie attributes
        //
        while ( cookieTokenizer.hasMoreTokens() ) {
            String attribValuePair = cookieTokenizer.nextToken()
                    .trim();
            StringTokenizer attribTokenizer = new StringTokenizer( attribValuePair,
                                                                   "=" );

            // Segments that split into one part or three or more at "=" are passed over without
            // effect.
            if ( attribTokenizer.countTokens() == 2 ) {
                String attribute = attribTokenizer.nextToken()
                        .trim();

                if ( attribute.equalsIgnoreCase( "Path" ) ) {
                    path = attribTokenizer.nextToken()
                            .trim();
                } else if ( attribute.equalsIgnoreCase( "Domain" ) ) {
                    domain = attribTokenizer.nextToken()
                            .trim();
                } else if ( attribute.equalsIgnoreCase( "Secure" ) ) {
                    secure = true;
                } else if ( attribute.equalsIgnoreCase( "Discard" ) ) {
                    discard = true;
                } else if ( attribute.equalsIgnoreCase( "Comment" ) ) {
                    comment = attribTokenizer.nextToken()
                            .trim();
                } else if ( attribute.equalsIgnoreCase( "CommentURL" ) ) {
                    uriStr = attribTokenizer.nextToken()
                            .trim();
                    try {
                        comment_uri = new URI( uriStr );
                    } catch ( ParseException e ) {
                        if ( trcLogger.isLogging )
                            trcLogger.text( 4L,
                                            CLASS_NAME,
                                            "parseCookieValue",
                                            "Malformed comment URL" );
                    }
                } else if ( attribute.equalsIgnoreCase( "Port" ) ) {
                    portListStr = attribTokenizer.nextToken()
                            .trim();
                    // A port that is not numeric throws NumberFormatException out of this method;
                    // in execute that is caught and logged with the other cookie errors.
                    portList = parsePortList( portListStr );
                } else if ( attribute.equalsIgnoreCase( "Expires" ) ) {
                    String expiresStr = attribTokenizer.nextToken()
                            .trim();
                    expiresTime = dateConverter.stringToTimestamp( expiresStr );

                    // A negative timestamp is treated as a failed parse of the first format, and
                    // only then is the alternate format tried.
                    if ( expiresTime < 0 ) {
                        if ( trcLogger.isLogging )
                            trcLogger.text( 1024L,
                                            CLASS_NAME,
                                            "parseCookieValue",
                                            "Cookie \"Expires\" attribute format "
                                                    + "generated a parsing error!  Expires => "
                                                    + expiresStr + "\nAssumed format => "
                                                    + UNIVERSAL_DATETIME_FORMAT
                                                    + "\nTrying alternate format => "
                                                    + ALTERNATE_UNIVERSAL_DATETIME_FORMAT );
                        expiresTime = alternateDateConverter.stringToTimestamp( expiresStr );
                    }

                    if ( expiresTime < 0 ) {
                        if ( trcLogger.isLogging )
                            trcLogger.text( 16L,
                                            CLASS_NAME,
                                            "init",
                                            "Failed to process \"Expires\" attribute of cookie!  "
                                                    + "Assuming cookie has no expiration.  "
                                                    + "Cookie contents => " + setCookieHeader );
                    }
                } // else discard unknown attribute
            }
        }

        // A cookie without Domain or Path belongs to the host and folder of the page that set it,
        // the request before this one
        if ( domain == null || path == null ) {
            URL pageUrl = ( (STMSubTransaction) subTransaction.getTransaction().transaction
                    .elementAt( subTransaction.getTransactionIndex() - 1 ) ).getRequest()
                    .getURL();
            String pagePath = pageUrl.getPath();
            int slash = pagePath.lastIndexOf( '/' );
            if ( domain == null )
                domain = pageUrl.getHost();
            if ( path == null )
                path = ( slash > 0 ) ? pagePath.substring( 0, slash ) : "/";
        }

        // Instantiate cookie object if necessary data exists
        //
        if ( name != null
                && value != null
                && domain != null
                && path != null ) {

            if ( version == VERSION_0 ) {
                // Only a positive timestamp becomes an expiry date; zero or a failed parse gives a
                // cookie with no expiry.
                if ( expiresTime > 0 )
                    cookie = new Cookie( name,
                                         value,
                                         domain,
                                         path,
                                         new Date( expiresTime ),
                                         secure );
                else
                    cookie = new Cookie( name,
                                         value,
                                         domain,
                                         path,
                                         null,
                                         secure );
            } else if ( version == VERSION_1 ) {
                // Version 1 cookies also carry the port list, discard flag, comment and comment
                // URL, each null or false if not given.
                if ( expiresTime > 0 ) {
                    cookie = new Cookie2( name,
                                          value,
                                          domain,
                                          portList,
                                          path,
                                          new Date( expiresTime ),
                                          discard,
                                          secure,
                                          comment,
                                          comment_uri );
                } else {
                    cookie = new Cookie2( name,
                                          value,
                                          domain,
                                          portList,
                                          path,
                                          null,
                                          discard,
                                          secure,
                                          comment,
                                          comment_uri );
                }
            }

            // Stays null only for a version other than VERSION_0 or VERSION_1, in which case
            // nothing is stored.
            if ( cookie != null ) {
                // Remove "like" cookie before adding new cookie
                Cookie[] cookies = CookieModule.listAllCookies( Thread.currentThread() );
                // At most one stored cookie is removed: the first that Cookie.equals reports as
                // matching the new one. The new cookie is then added.
                for ( int i = 0; i < cookies.length; i++ ) {
                    if ( cookies[i].equals( cookie ) ) {
                        CookieModule.removeCookie( cookies[i], Thread.currentThread() );
                        break;
                    }
                }
                // initWebConnection sets this thread as the connection's cookie context
                CookieModule.addCookie( cookie, Thread.currentThread() );
            }
        }

        return;
    }

    /**
     * Helper method to parse a port list into an integer array for building a
     * cookie object.
     * 
     * @param portListStr
     */
    private int[] parsePortList(String portListStr)
    {
        int index = 0;
        int[] portList = null;

        StringTokenizer tokenizer = new StringTokenizer( portListStr,
                                                         "," );

        // The array is sized from countTokens before any token is read, so it holds exactly one
        // slot per comma-separated piece.
        portList = new int[tokenizer.countTokens()];
        while ( tokenizer.hasMoreTokens() ) {
            portList[index++] = Integer.parseInt( tokenizer.nextToken()
                    .trim() );
        }

        return portList;
    }
}
