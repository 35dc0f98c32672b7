/*
 * Holds one parsed configuration entry: domain, host, port, realm, user and password. SecureConfig
 * builds these from each file line and filters them by domain. equals compares the string fields
 * ignoring case and the password char by char, and toString rebuilds the line layout without the
 * credentials.
 */
package com.syrerio.xtela.stm.stmp.util;

public class WebSecureInfo {
	
  private String web_domain;
  private String host;
  private String realm;
  private String port;
  private String user;
  private char[] password;
  
  public WebSecureInfo(String domain, String host, String port, String realm,
				  String user, char[] password)
  {
    web_domain  = domain;
    this.host   = host;
    this.realm  = realm;
    this.port   = port;
    this.user   = user;
    this.password = password;
  }  

  public String getDomain(){
    return web_domain;
  }
  
  public String getHost(){
    return host;
  }
  
  public String getRealm(){
    return realm;
  }
  
  public String getPort(){
    return port;
  }
  
  public String getUser(){
    return user;
  }
  
  public char[] getPassword(){
    return password;
  }
  
  public void setDomain(String domain){
    web_domain = domain;
  }
  
  public void setHost(String host){
    this.host = host;
  }
  
  public void setRealm(String realm){
    this.realm = realm;
  }
  
  public void setPort(String port){
    this.port = port;
  }
  
  public void setUser(String user){
    this.user = user;
  }
  
  public void setPassword(char[] password){
    this.password = password;
  }
  
  public boolean equals(Object o){
  	boolean retVal = false;
  	// The argument is cast without a type check and read through its getters, so it must be a
  	// WebSecureInfo whose string fields are set.
  	WebSecureInfo anotherObj = (WebSecureInfo)o;
  	
  	if (web_domain.equalsIgnoreCase(anotherObj.getDomain()) && 
  		host.equalsIgnoreCase(anotherObj.getHost()) &&
  		port.equalsIgnoreCase(anotherObj.getPort()) &&
  		realm.equalsIgnoreCase(anotherObj.getRealm()) &&
  		user.equalsIgnoreCase(anotherObj.getUser()))
	{
  		char[] anotherPwd = anotherObj.getPassword();
  		// Passwords match only when both have the same length and every char is equal; a null
  		// password on the other side compares as unequal.
  		if (anotherPwd != null && anotherPwd.length == password.length){
  			for (int i=0; i<password.length; i++){
  				if (password[i] == anotherPwd[i]){
  					retVal = true;
  				}
  				else {
  					retVal = false;
  					break;
  				} 
  			}
  		}
	}
	return retVal; 
  }
  
  public String toString(){
    // For domain "example.com", host "proxy", port "8080", realm "r" and user "u" this gives
    // "example.com##proxy:8080##r##u", and the password is left out.
    return web_domain + "##" + host + ":" +
  	        port + "##" + realm + "##" + user;
  }
}
