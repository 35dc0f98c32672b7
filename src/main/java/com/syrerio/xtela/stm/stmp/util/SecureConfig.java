/*
 * Loads proxy and web-server realm credentials from two files under a configuration directory,
 * then reports which entries apply to a request's host. init reads proxy.config and then
 * realm.config through getSecureInfo. getSecureInfo parses each line into a WebSecureInfo and
 * appends it to the proxies or wsRealms vector, and any invalid line stops loading with a
 * SecureConfigInitException. After init, processProxyAuth and processWebServerAuth pass the
 * request host to findMatch, which filters the matching vector with domainMatches. Only init fills
 * the vectors, so lookups made before it return null.
 */
package com.syrerio.xtela.stm.stmp.util;

import HTTPClient.AuthorizationInfo;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.core.util.BASE64Decoder;
import com.syrerio.xtela.stm.stmp.transaction.STMRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class SecureConfig {
	
  private static final String CLASS_NAME                = "SecureConfig";
  private static final String FILE_DIR                  = "configuration";
  private static final String DELIMITER1                = ":";
  /**
   * StringTokenizer treats each '#' as a separator and collapses runs of them, so an empty field
   * is skipped instead of being counted as a position.
   */
  private static final String DELIMITER2                = "##";
  /**
   * A field still equal to this after parsing counts as absent, so a field written literally as
   * "-" also fails validation.
   */
  private static final String NONE                      = "-";
  /**
   * Selects the target vector and the validation rules used by getSecureInfo.
   */
  private static final int    PROXY                     = 0;
  private static final int    REALM                     = 1;
  
  private TraceLogger trcLogger;
  private Vector      proxies;
  private Vector      wsRealms;
  private AuthorizationInfo authInfo;
  /**
   * Computed once when the class loads; with xs.user.dir unset this yields separator +
   * "configuration" + separator, e.g. "/configuration/" on Unix.
   */
  private static String path = System.getProperty("xs.user.dir", "")+File.separator
                               +FILE_DIR+File.separator;
	  
  /**
   * trcl must be non-null, because its isLogging flag is read straight away.
   */
  public SecureConfig(TraceLogger trcl){
    trcLogger = trcl;
    if (trcLogger.isLogging)
  	  trcLogger.text(2048L, CLASS_NAME, 
  	                   "constructor", "Object created");	
    proxies  = new Vector();
    wsRealms = new Vector();
    authInfo = null;
  }
    	
  public void init() throws SecureConfigInitException {
  	final String proxyFileName = "proxy.config";
  	final String realmFileName = "realm.config";
  			
  	if (trcLogger.isLogging)
      trcLogger.entry(128L, CLASS_NAME, 
                       "init");

    // A missing file is not an error; getSecureInfo only traces it and leaves the vector empty.
    File proxyFile = new File(path+proxyFileName);
    File realmFile = new File(path+realmFileName);
    try {    	
      // Proxy entries load first, so a failure here means the realm file is never read.
      getSecureInfo(proxyFile, PROXY);
      getSecureInfo(realmFile, REALM);
	}
	catch (SecureConfigInitException e){
	  if (trcLogger.isLogging){
        trcLogger.text(16L, CLASS_NAME, "execute", "Caught SecureConfigInitException; re-throwing");
	  }
      // Entries parsed before the failure stay in the vectors; each call to init appends and never
      // clears them.
      throw new SecureConfigInitException("Fatal error initializing SecureConfig, Exception => "+e);
    }

  	if (trcLogger.isLogging)
      trcLogger.exit(256L, CLASS_NAME, 
                      "init");
  }

  public Vector processWebServerAuth(STMRequest request){
    if (trcLogger.isLogging)
      trcLogger.entry(128L, CLASS_NAME, 
                       "processWebServerAuth");  	
    String reqHost= request.getHost();
    // Returns null rather than an empty Vector when no realm domain matches the host.
    Vector result = findMatch(wsRealms, reqHost);
    
    if (trcLogger.isLogging)
      trcLogger.exit(256L, CLASS_NAME, 
                      "processWebServerAuth");  	
    return result;
  }

  public Vector processProxyAuth(STMRequest request){
    if (trcLogger.isLogging)
      trcLogger.entry(128L, CLASS_NAME, 
                       "processProxyAuth");
  	        
    String reqHost= request.getHost();
    Vector result = findMatch(proxies, reqHost);
    
    if (trcLogger.isLogging)
      trcLogger.exit(256L, CLASS_NAME, 
                      "processProxyAuth");
    return result;
  }

  public AuthorizationInfo getProxyInfo(){
  	return authInfo;
  }
	
  // Collects every entry whose domain (case-sensitively) equals the host in searchInStr
  // or is a parent domain of it
  private Vector findMatch(Vector list, String searchInStr){	 	
    if (trcLogger.isLogging)
      trcLogger.entry(128L, CLASS_NAME, 
                       "findMatch");
                       
    WebSecureInfo authInfo = null;
    Vector result          = null;
    boolean found          = false;
    
    for (int i=0; i<list.size(); i++){
      authInfo = (WebSecureInfo)list.elementAt(i);
      String domain = authInfo.getDomain();

      // Every matching entry is kept in file order, so one host can receive several entries, e.g.
      // for "example.com" and ".example.com".
      found = domainMatches(searchInStr, domain);
      if (found){
        if (result == null){
          result = new Vector();
        }
        result.addElement(authInfo);
        found = false;
      }
    }
    
    if (trcLogger.isLogging)
      trcLogger.exit(256L, CLASS_NAME, 
                      "findMatch");

    return result;
  }

  private boolean domainMatches(String host, String domain){
    if (host == null || domain == null){
      return false;
    }
    // A port is stripped only when the host has exactly one colon, so "a.example.com:8080" becomes
    // "a.example.com", while a string with several colons is compared unchanged.
    int colon = host.indexOf(':');
    if (colon >= 0 && host.indexOf(':', colon + 1) < 0){
      host = host.substring(0, colon);
    }
    if (!host.endsWith(domain)){
      return false;
    }
    int start = host.length() - domain.length();
    return start == 0 || domain.startsWith(".") || host.charAt(start - 1) == '.';
  }
	
  // Line format: domain##host:port##realm##base64(user:password)
  private void getSecureInfo(File file, int type) throws SecureConfigInitException {
    if (trcLogger.isLogging)
      trcLogger.entry(128L, CLASS_NAME, 
                       "getSecureInfo");
                       
  	BufferedReader reader = null; 
  	BASE64Decoder decoder = new BASE64Decoder();
  	// Each field starts as NONE, so a token missing from a line fails the checks below.
  	String domain = NONE, host = NONE;
  	String port   = NONE, realm = NONE;
  	String user   = NONE;
  	char[]  pwd = null;
  	
    try {
      if (file.exists()){
        reader = new BufferedReader(new FileReader(file));            
        String authInfoStr = null;
    			
        while((authInfoStr = reader.readLine()) != null) { 
          StringTokenizer tokens = new StringTokenizer(authInfoStr, DELIMITER2);
          int i, numToken = tokens.countTokens();
                
          // Positions 0 to 3 are domain, host:port, realm and credentials; any further tokens
          // reach default and are ignored.
          for (i=0; i<numToken; i++){
            switch(i){
   				case 0 : domain = tokens.nextToken();
       					 break;
   				case 1 : String tmp = tokens.nextToken();
       					 // Host is the text before the first ':' and port the next run;
       					 // "proxy:8080" gives host "proxy" and port "8080".
       					 StringTokenizer subTokens = new StringTokenizer(tmp, DELIMITER1);	    
						 if (subTokens.hasMoreTokens()){
                			  host = subTokens.nextToken();
						 }
						 if (subTokens.hasMoreTokens()){
	            	          port = subTokens.nextToken();
						 }
       					 break;
   				case 2 : realm = tokens.nextToken();
       					 break;
   			    case 3 : byte[] decodedBytes = null;
   			    	     try {
   			    	       // The decoded text is split on ':' into user and password, and the
   			    	       // password is kept only as a char array.
   			    	       decodedBytes = decoder.decodeBuffer(tokens.nextToken());
   			    	     }
   			    	     catch (IOException ioE){
   			    	       ioE.printStackTrace();
   			    	     }
		       			 StringTokenizer tokens2 = new StringTokenizer(new String(decodedBytes),DELIMITER1);
		       			 if (tokens2.hasMoreTokens()){
		            	     user = tokens2.nextToken();
		       			 }
		       			 if (tokens2.hasMoreTokens()){
		            	     pwd  = tokens2.nextToken().toCharArray();
		       			 }
       					 break;
                default : break;
   			  }
   		    }
	
            // A proxy entry needs only domain, host and port; its realm and credentials may stay
            // absent.
            if ((type == PROXY) && (!domain.equalsIgnoreCase(NONE) && !host.equalsIgnoreCase(NONE) 
               && !port.equalsIgnoreCase(NONE))){
              proxies.addElement(new WebSecureInfo(domain, host, port, realm, user, pwd));
            }
            else if ((type == REALM) && (!domain.equalsIgnoreCase(NONE) && 
                     !host.equalsIgnoreCase(NONE) && !port.equalsIgnoreCase(NONE) &&
                     !realm.equalsIgnoreCase(NONE) && 
                     !user.equalsIgnoreCase(NONE) && (pwd != null))){            	
              wsRealms.addElement(new WebSecureInfo(domain, host, port, realm, user, pwd));
            }
            else {
              // A single bad line, such as a blank one whose fields all stay NONE, stops reading
              // for the rest of the file.
              throw new SecureConfigInitException("Fatal error - Invalid information read");
            }
            // Reset all parameters 
            domain = host = port = realm = user  = NONE;
            pwd = null;
        }
        // close file after reading 
        reader.close();
  		}
  		else {
  		  if (type == PROXY){
  		    if (trcLogger.isLogging()){
		      trcLogger.text(1024L, CLASS_NAME, 
  	                         "getSecureInfo", 
	  	                     "No proxy configuration is specified.  Operate without proxy");  		    	
  		    }
  		  }
		  else {
		    if (trcLogger.isLogging()){
		      trcLogger.text(1024L, CLASS_NAME, 
  	                         "getSecureInfo", 
	  	                     "No webserver realm configuration is specified.  Operate without realm");  		    	
  		    }
		  }
  		}
	}
	catch(SecurityException sE){
	  if (trcLogger.isLogging) {
        String str = "Error encountered obtaining proxy/realm information";
        trcLogger.text(512L, CLASS_NAME, 
                        "getSecureInfo", str);
        trcLogger.exception(512L, CLASS_NAME, 
                        "getSecureInfo", sE);
      }
      // The wrapped exception is wrapped again by init, so the final message nests both texts.
      throw new SecureConfigInitException("Fatal error reading proxy/realm file, Exception => "+sE);
	}
	catch(IOException ioE){
 	  if (trcLogger.isLogging) {
        String str = "Error encountered obtaining proxy/realm information";
        trcLogger.text(512L, CLASS_NAME, 
                        "getSecureInfo", str);
        trcLogger.exception(512L, CLASS_NAME, 
                        "getSecureInfo", ioE);
      }
      throw new SecureConfigInitException("Fatal error reading proxy/realm file, Exception => "+ioE);
	}
			   
    if (trcLogger.isLogging)
       trcLogger.exit(256L, CLASS_NAME, 
                      "getSecureInfo");
  }
}
