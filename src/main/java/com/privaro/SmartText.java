/*
 * Turns plain text into HTML-escaped text with inline links. proceedText walks the input once. At
 * each position it looks for an http or https URL, an '@' that is part of an email address or a
 * handle, or a '+' followed by a phone number; otherwise it copies one escaped character. The
 * scanners getURL, getIdent and getNumber return the end index of a candidate run, or -1, and the
 * caller decides by length whether to emit an anchor. proceed is the entry point and falls back to
 * plain escaping if the conversion throws.
 */
package com.privaro;

import java.net.URL;

public class SmartText {
	
	/**
	 * A null txt makes proceedText throw on s.length(), so the catch returns null. Any other
	 * failure returns the whole text escaped, without links.
	 */
	public static String proceed(String txt){
		String ans = null;
		SmartText sm=new SmartText();
		try{
			ans=sm.proceedText(txt);
		}
		catch(Exception e){
			ans=(txt==null) ? null : escape(txt);
		}
		return ans;
	}
	
	private static String escape(String s){
		StringBuilder sb=new StringBuilder(s.length());
		for (int i=0;i<s.length();i++){
			sb.append(escape(s.charAt(i)));
		}
		return sb.toString();
	}
	
	/**
	 * Escaping the single quote matters because every generated href value is wrapped in single
	 * quotes.
	 */
	private static String escape(char ch){
		switch (ch){
			case '<': return "&lt;";
			case '>': return "&gt;";
			case '&': return "&amp;";
			case '"': return "&quot;";
			case '\'': return "&#39;";
			default: return String.valueOf(ch);
		}
	}
	
	/**
	 * s always equals txt.substring(pos). Each branch either consumes a whole matched run and
	 * jumps pos to its end, or emits one escaped character and advances by one. Emitted anchors
	 * are padded with a space on each side.
	 */
	private String proceedText(String txt){
		String s=txt;
		String ans="";
		int pos=0;
		while (s.length()>0){

			if (s.startsWith("http://")){
				int pos1 = getURL(txt,pos+7);
				if (pos1-pos>10){
					String link=escape(txt.substring(pos, pos1));
					ans+=" <a href='"+link+"'>"+link+"</a> ";
					s=txt.substring(pos1);
					pos=pos1;
				}
				else{
					ans+=escape(txt.charAt(pos));
					s=s.substring(1);
					pos++;
				}
			}
			else{
				if (s.startsWith("https://")){
					int pos1 = getURL(txt,pos+8);
					if (pos1-pos>2){
						String link=escape(txt.substring(pos, pos1));
						ans+=" <a href='"+link+"'>"+link+"</a> ";
						s=txt.substring(pos1);
						pos=pos1;
					}
					else{
						ans+=escape(txt.charAt(pos));
						s=s.substring(1);
						pos++;
					}
				}
				else{
					
					if (s.startsWith("@")){
						if (testEmail(txt,pos)){
							int pos1 = getURL(txt,pos+1);
							int pos2 = getUserName(ans);
							if (pos1-pos<4){
								ans+=escape(txt.charAt(pos));
								s=s.substring(1);
								pos++;
							}
							else if (pos2<=0){
								s=s.substring(1);
								pos++;
							}
							else{
								String userName = ans.substring(ans.length()-pos2);
								String domain = escape(txt.substring(pos+1, pos1));
								ans=ans.substring(0, ans.length()-pos2);
								ans+=" <a href='mailto:"+userName+"@"+domain+"'>"+userName+"@"+domain+"</a> ";
								s=txt.substring(pos1);
								pos=pos1;
							}
						}
						else{
							// Without a letter or digit on both sides, "@name" becomes a profile
							// link when at least two characters follow the '@'. getIdent stops at
							// the first character that is not a Java identifier part.
							int pos1 = getIdent(txt,pos+1);
							if (pos1-pos>2){
								ans+=" <a href='https://twitter.com/"+escape(txt.substring(pos+1, pos1))+"'>"+escape(txt.substring(pos, pos1))+"</a> ";
								s=txt.substring(pos1);
								pos=pos1;
							}
							else{
								ans+=escape(txt.charAt(pos));
								s=s.substring(1);
								pos++;
							}
						}

					}
					else{
						
						if (s.startsWith("+")){
							// Example "+1 (555) 123-4567": getNumber consumes 16 characters, which
							// normalize to 11 digits. The href gets tel:+15551234567, while the
							// visible text keeps the original spacing.
							int pos1 = getNumber(txt,pos+1);
							if (pos1-pos>=10){
								ans+=" <a href='tel:"+escape(normalize(txt.substring(pos, pos1)))+"'>"+escape(txt.substring(pos, pos1))+"</a> ";
								s=txt.substring(pos1);
								pos=pos1;
							}
							else{
								ans+=escape(txt.charAt(pos));
								s=s.substring(1);
								pos++;
							}
						}
						else{
							ans+=escape(txt.charAt(pos));
							s=s.substring(1);
							pos++;
						} // else (+)
	
					} // else (@)
					
				} // else (https)
				
			} // else (http)
			
		} // while
		
		return ans;		
	}
	
	private boolean testEmail(final String s,int pos) {
		boolean ans=false;
		// An '@' at the first or last position lacks a neighbour on one side, so it never counts
		// as an email.
		if (pos==0 || pos==s.length()-1){
			ans=false;
		}
		else{
			char ch1 = s.charAt(pos-1);
			char ch2 = s.charAt(pos+1);
			ans = (Character.isLetterOrDigit(ch1) && Character.isLetterOrDigit(ch2)); 
		}
		return ans;
	}
	
	private int getIdent(final String s, int pos) {
		int i = pos;
		while (i < s.length()) {
			final char ch = s.charAt(i);
			if (isDelimeter(ch)) {
				break;
			}
			i++;
		}
		return i;
	}
	
	
	private int getURL(final String s, int pos) {
		int i = pos;
		while (i < s.length()) {
			final char ch = s.charAt(i);
			if (Character.isLetterOrDigit(ch) || ch=='.' || ch=='-' || ch=='/' || ch=='?' || ch=='&' || ch=='=' 
					|| ch=='%' || ch=='+' || ch=='~' || ch==':' || ch=='#'
					) {
				i++;
			}
			else{
				break;
			}
		}
		if (i <= pos) {
			i=-1;
		}
		else{
			String sUrl = s.substring(pos, i);
			try{
				// only checks that the text parses as a URL
				new URL("http://"+sUrl);
			}
			catch(Exception e){
				i=-1;
			}
		}
		return i;

	}

	private int getNumber(final String s, int pos) {
		int i = pos;
		while (i < s.length()) {
			final char ch = s.charAt(i);
			if (validNumber(ch)) {
				i++;
			}
			else{
				break;
			}
		}
		// Requires at least 10 scanned characters, and still at least 10 after spaces, parentheses
		// and dashes are stripped.
		if (i-pos < 10) {
			i=-1;
		}
		else{
			String sPhone = normalize(s.substring(pos, i));
			if (sPhone.length()<10){
				i=-1;
			}
		}
		return i;

	}
	
	/**
	 * Counts trailing identifier characters or dots at the end of the output built so far. For
	 * example, "hi bob" gives 3. It returns -1 when the last character does not qualify.
	 */
	private int getUserName(final String s){
		int i = 1;
		while (i <= s.length()) {
			final char ch = s.charAt(s.length()-i);
			if (Character.isJavaIdentifierPart(ch) || ch=='.') {
				i++;
			}
			else{
				break;
			}
		}
		i--;
		if (i <= 0) {
			i=-1;
		}
		return i;
	}
	
	
	private boolean isDelimeter(final char ch) {
		return !(Character.isJavaIdentifierPart(ch));
	}
	
	private boolean validNumber(final char ch) {
		return (ch==' ' || ch==')' || ch=='(' || ch=='-' || Character.isDigit(ch));
	}
	
	private String normalize(String s){
		// The character class removes '(', ' ' and ')'; the second call removes dashes.
		return s.replaceAll("[( )]", "").replaceAll("-", "");
	}

}
