package com.syrerio.xtela.stm.stmp.modules;

import HTTPClient.Cookie;
import HTTPClient.CookieModule;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.StringSubstitution;
import org.apache.oro.text.regex.Substitution;
import org.apache.oro.text.regex.Util;
import com.syrerio.xtela.availability.module.ModuleConfiguration;
import com.syrerio.xtela.availability.module.util.BaseModule;
import com.syrerio.xtela.stm.stmp.transaction.STMRequest;

import java.util.StringTokenizer;

/**
 *
 * Module that picks dynamic values out of response content with a search pattern
 * and substitutes them into request URIs, request content and host names.
 *
 */
public class UrlPatternExchanger extends BaseModule {

	// Declare instance variables
	private STMRequest request;
	private String regexpExpressionSearch;
	private String regexpExpressionReplace;
	private boolean stateful;
	private String replacementStringState;
	private String shortCircuit;
	private int searchGroup;
	private int replaceGroup;

	/**
	 * Starts empty so a request processed before any response searches "" instead of null.
	 */
	private String lastContent = "";
    
    /**
     * 
     * Constructor
     * 
     * @param   none
     * @return  nothing
     */
    public UrlPatternExchanger() {
		regexpExpressionReplace = "";
		regexpExpressionSearch = "";
		// Saving replacements between calls is on unless the configuration says otherwise.
		stateful = true;
		replacementStringState = "";
		searchGroup = 0;
		replaceGroup = 0;
	}
	
	private RegexpPreparser regexpPreparser;
	
    
    //**********************************************************************************************
    // The following methods are specific to the BaseModule class
    //**********************************************************************************************

	/**
	 * 
	 * See the BaseModule.class 
	 * 
	 * @param String operation to perform on input data
	 * @param Object of input data to be processed
	 * @return Object of modified data after processing
	 */
	public Object process(String operation, Object data) {
		// Keep the request passed at registration. Other operations pass data through unchanged.
		if (operation.equalsIgnoreCase("registerRequest"))
			request = (STMRequest) data;
		return data;
	}

    /**
     * See the BaseModule.class
     *
     * @param String inData on response content to be processed
     * @return String of modified data
     */
	public String processResponseContent(String inContent) {
		
		// Every response replaces the content that later request-side searches run against. Only
		// the most recent response is ever searched.
		lastContent = inContent;
		
		// Parsing happens once per module instance. If the constructor throws, the field stays
		// null and the next response tries again.
		if (regexpPreparser == null) {
			try {
				// Check if qualified regular expression search pattern specified 
				regexpPreparser = new RegexpPreparser(regexpExpressionSearch);
	
				String newRegexpExpressionSearch = regexpPreparser.getRegexpExpression();
				if(! newRegexpExpressionSearch.equals(regexpExpressionSearch)) {
					debug("processResponseContent: " +
						"Qualified regular expression found; " +
						" qualified regular expression => " + regexpExpressionSearch +
						";  final regular expression => " + newRegexpExpressionSearch);
					// From here on, every search compiles the unqualified expression, so the
					// "HeaderField$" prefix is never seen by the regex compiler.
					regexpExpressionSearch = newRegexpExpressionSearch;
				} 
				else {
					debug("processResponseContent: No regular expression qualifier found");
				}	
			} catch (Exception e) {
				debug("processResponseContent: Bad expression syntax!!!; " +
					"no processing of regular expression");
				// Returns the response content unchanged. lastContent still holds it, so later
				// searches run against the raw body.
				return lastContent;
			}			
		}

		// With a Set-Cookie qualifier, the search runs against the session cookies instead of the
		// body. All known cookies are joined with ";" after each one, e.g. two cookies give
		// "a=1;b=2;". With no cookies, the searched content becomes empty.
		if(regexpPreparser.getRegexpQualifier().equalsIgnoreCase("Set-Cookie")) {
			Cookie[] cookies = CookieModule.listAllCookies();
			StringBuffer content = new StringBuffer();
			for(int indx = 0; indx < cookies.length; indx++) {
				content.append(cookies[indx].toString() + ";");
			}			
			lastContent = content.toString();
			if(lastContent.length() != 0) {
				debug("processResponseContent: Response content processed; " +
					"replaced with session cookies => " + lastContent);
			}
		}
		else { 
			debug("processResponseContent: Response content processed");
		}
		
		return lastContent;
	}

	/**
	 * 
     * 
     * See the BaseModule.class
     * 
	 * @param String inData on request URI to be processed
	 * @return String of raw data
	 */
	public String processRequestUri(String inUri) {
		return searchAndReplaceOnPattern(inUri, "processRequestUri");
	}

	/**
	 * 
     * 
     * See the BaseModule.class
     * 
	 * @param String inData on request content to be processed
	 * @return String of raw data
	 */
	public String processRequestContent(String inContent) {		
		return searchAndReplaceOnPattern(inContent, "processRequestContent");
	}
	
	/**
	 * 
     * 
     * See the BaseModule.class
     * 
	 * @param String inHost host name
	 * @return String host name after search and replace processing
	 */
	public String processHost(String inHost) {
		return searchAndReplaceOnPattern(inHost, "processHost");
	}

    /**
     * 
     * Some modules may require configurations before they can be initialized. Modules
     * are provided an object out of their configuration file and it is the modules
     * responsibility to convert the Object into something that it can use
     * 
     * @param moduleConfiguration The modules configuration
     * @return void
     */
	public void setConfiguration(ModuleConfiguration moduleConfiguration) 
	{
		super.setConfiguration(moduleConfiguration);
		
		Object tmpObject;
		// Set regexp expression search using the configuration
		tmpObject = moduleConfiguration.getProperty("regexpSearch");
		if(checkProperty(tmpObject)) {
			regexpExpressionSearch = (String) tmpObject;
		}

		// Set regexp expression replace using the configuration
		tmpObject = moduleConfiguration.getProperty("regexpReplace");
		if(checkProperty(tmpObject)) {
			regexpExpressionReplace = (String) tmpObject;
		}

		// Set search group using the configuration
		tmpObject = moduleConfiguration.getProperty("searchGroup");
		if(checkProperty(tmpObject)) {
			// A non-numeric value makes parseInt throw NumberFormatException out of
			// setConfiguration. Group 0 is the whole match.
			searchGroup = Integer.parseInt((String) tmpObject);
		}

		// Set replace group using the configuration
		tmpObject = moduleConfiguration.getProperty("replaceGroup");
		if(checkProperty(tmpObject)) {
			replaceGroup = Integer.parseInt((String) tmpObject);
		}

		// Set short circuit using the configuration
		tmpObject = moduleConfiguration.getProperty("shortCircuit");
		if(checkProperty(tmpObject)) {
			shortCircuit = (String) tmpObject;
		}

		// Set stateful using the configuration
		tmpObject = moduleConfiguration.getProperty("stateful");
		// Any string other than "true" (ignoring case) turns state saving off. A missing property
		// keeps the default of true.
		if(checkProperty(tmpObject)) {
			String tmpString = (String) tmpObject;
			if(tmpString.equalsIgnoreCase("true")) {
				stateful = true;
			}
			else {
				stateful = false;
			}
		}

	}

	/**
	 * 
     * 
     * Check the property exists, and is a type of String
     * 
     * @param target The option property to process for type
	 * @return boolean Indicates if the property exists and is a type of String
	 */
	private static final boolean checkProperty(Object target) {
		// instanceof is already false for null, so the null test only makes the rule explicit.
		return (target != null && target instanceof String);
	}

   /**
	 * 
	 * Search and replace processing on specified pattern
	 * 
	 * @param inData Input data string to processed
	 * @param String functioning as a caller name
	 * @return String input string either modified or not
	 * 
	 */
	private String searchAndReplaceOnPattern(String input, String caller) {
		String output = input;
		// Start from the value saved by an earlier call, so a stateful module can still substitute
		// when the current response has no match.
		String replacementString = replacementStringState;
		
		debug("\n" + caller + ": Search&Replace rules:" +
					"\nInput => " + input +
					"\nMatch on content using search pattern => " + regexpExpressionSearch +
					"\nMatch on input using replace pattern => " + regexpExpressionReplace +
					"\nSubstitute search group => " + searchGroup + 
					" with replace group => " + replaceGroup +
					"\nShortCircuit flow control => " + shortCircuit);

		// A null input is handled as an empty string, so the equals check after the try block
		// cannot fail on null.
		if(input == null) {
			debug("\n" + caller + ": Bad input; null string - replacing with empty string");
			input = "";
		} else if(lastContent == null) {
			debug("\n" + caller + ": Bad content; null string - replacing with empty string");
			lastContent = "";
		}
		
		try {
			Perl5Matcher searchMatcher = new Perl5Matcher();
			Perl5Matcher replaceMatcher = new Perl5Matcher();
			Perl5Matcher substituteMatcher = new Perl5Matcher();
			Pattern searchPattern = (new Perl5Compiler()).compile(regexpExpressionSearch);
			Pattern replacePattern = (new Perl5Compiler()).compile(regexpExpressionReplace);
			PatternMatcherInput searchMatcherInput = new PatternMatcherInput(lastContent);
			PatternMatcherInput replaceMatcherInput = new PatternMatcherInput(input);
			
			if(searchMatcher.contains(searchMatcherInput, searchPattern)) {
			    MatchResult searchResult = searchMatcher.getMatch();
				String searchGroupResult = searchResult.group(searchGroup);
				debug(caller + ": " +
						"Search group #" + searchGroup + " dynamic info => " + 
						searchGroupResult);

				// Pick up and save replacement string for later use
				if(! searchGroupResult.equals("")) {
					replacementString = searchGroupResult;
					debug(caller + ": Replacement string found => " + replacementString);
					// Only stateful modules keep the value for later calls. Otherwise it is used
					// for this call alone.
					if(stateful) {
						debug(caller + ": " +
								"Saving replacement string for future reference => " +
								replacementString);
						replacementStringState = replacementString;
					}
				}
			    
				// With no value found or saved, the input is kept as it is
				if(! replacementString.equals("") && replaceMatcher.contains(replaceMatcherInput, replacePattern)) {
				    MatchResult replaceResult = replaceMatcher.getMatch();
					String replaceGroupResult = replaceResult.group(replaceGroup);
					debug(caller + ": " +
							"Replace group #" + replaceGroup + " dynamic info => " + 
							replaceGroupResult);
					
					// Substitute for common URLs
					Pattern substitutePattern = (new Perl5Compiler()).compile(Perl5Compiler.quotemeta(replaceGroupResult));
					Substitution substitution = new StringSubstitution(replacementString);
					output = Util.substitute(substituteMatcher, substitutePattern, substitution, input);
				}
			} 
			else if(stateful) {
				// Nothing has been saved yet, so output stays equal to the input.
				if(replacementString.equals("")) {
					debug(caller + ": Using original input => " + input);
				}
				else {
					debug(caller + ": Using previously saved replacement string: " + 
						replacementString);

					if(replaceMatcher.contains(replaceMatcherInput, replacePattern)) {
						MatchResult replaceResult = replaceMatcher.getMatch();
						String replaceGroupResult = replaceResult.group(replaceGroup);
						debug(caller + ": " +
								"Replace group #" + replaceGroup + " dynamic info => " + 
								replaceGroupResult);
						
						// Substitute for common URLs
						Pattern substitutePattern = (new Perl5Compiler()).compile(Perl5Compiler.quotemeta(replaceGroupResult));
						Substitution substitution = new StringSubstitution(replacementString);
						output = Util.substitute(substituteMatcher, substitutePattern, substitution, input);
					}
				}
			}
		} catch(MalformedPatternException e) {
			exception(e, caller + ": MalformedPatternException");
		} catch(Exception e) {
			exception(e, caller + ": Exception");
		}
		
		// Final output
		debug(caller + ": Output Data => " + output);

		if(input.equals(output)) {
			debug(caller + ": NO CHANGE from input processing");
		} else {
			debug(caller + ": Processing CHANGED input!!!");
		}
		debug("****************************************************************************");
		
		return(output);
	}
	
	/**
	 * 
	 * Searches the last response content with the search pattern
	 * 
	 * @return String the search group found, or the input if nothing matched
	 */
	public String searchOnPattern(String input, String caller) {
		String output = input;
		
		debug("\n" + caller + ": Search rules:" +
					"\nInput => " + input +
					"\nMatch on content using search pattern  => " + regexpExpressionSearch +
					" and search group => " + searchGroup + 
					"\nShortCircuit flow control => " + shortCircuit);

		try {
			Perl5Matcher searchMatcher = new Perl5Matcher();
			Pattern searchPattern = (new Perl5Compiler()).compile(regexpExpressionSearch);
			PatternMatcherInput matcherInput = new PatternMatcherInput(lastContent);
			
			if(searchMatcher.contains(matcherInput, searchPattern)) {
			    MatchResult match = searchMatcher.getMatch();
				// Returns the configured group from the first match in the last response content.
				// If the pattern does not match, the input is returned.
				output = match.group(searchGroup);
				debug(caller + ": " +
						"Search group dynamic info => " + match + 				
						"\nDynamic info for search group => " + output);
			}
		} catch(MalformedPatternException e) {
			exception(e, caller + ": MalformedPatternException => ");
		} catch(Exception e) {
			exception(e, caller + ": Exception => ");
		}
		
		// Final output
		debug(caller + ": Output Data => " + output);

		if(input.equals(output)) {
			debug(caller + ": NO CHANGE from input processing");
		} else {
			debug(caller + ": Processing CHANGED input!!!");
		}
		debug("****************************************************************************");
		
		return(output);
	}

	/**
	 * Splits an optional "HeaderField$<qualifier>:" prefix from the configured search expression.
	 * Without the prefix, the qualifier is "" and the expression is kept as given.
	 */
	class RegexpPreparser {
		private String regexpQualifier;
		private String regexpExpression;
		
		RegexpPreparser(String regexpExpression) throws Exception {
			regexpQualifier = "";
			this.regexpExpression = "";
			
			// Parse for possible qualifier
			if(regexpExpression.startsWith("HeaderField$")) {
				StringTokenizer tokenizer = new StringTokenizer(regexpExpression, ":");
				if(tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					// Strip the 12-character "HeaderField$" prefix and surrounding blanks, leaving
					// the qualifier. For example, "HeaderField$ Set-Cookie:id=(\w+)" gives the
					// qualifier "Set-Cookie" and the expression "id=(\w+)".
					this.regexpQualifier = token.substring(12).trim();
					// The expression is only the second ':'-separated token, so a colon inside the
					// pattern ends it there. With no colon at all, nextToken throws, and the
					// caller treats that as bad syntax.
					this.regexpExpression = tokenizer.nextToken();
				}
				else {
					this.regexpExpression = regexpExpression;
					throw new Exception("RegexpPreparser: Bad syntax");
				}
			} else {
				this.regexpExpression = regexpExpression;
			}
		}
		
		String getRegexpQualifier() {
			return regexpQualifier;
		}
		
		String getRegexpExpression() {
			return regexpExpression;
		}
	}
}
