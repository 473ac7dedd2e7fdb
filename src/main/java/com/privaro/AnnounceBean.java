/*
 * Holds one announcement (id, MAC string, content, optional start and end dates) and converts it
 * to and from JSON-like text built by hand. serialize writes the fields in the fixed order id,
 * mac, content, start, end. The parsers rely on that order: content ends where ","start": begins,
 * and an object ends at the first } after "end":. The list methods wrap the single-object methods
 * in brackets and commas, and trim is their whitespace helper.
 */
package com.privaro;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class AnnounceBean{

   private int id;
   private String mac;
   private String content;
   private Date start;
   private Date end;

   public void setId( int _id){ id = _id;}
   public int getId(){ return id;}
   public void setStart(Date _start){start = _start;}
   public Date getStart(){return start;}
   public void setEnd(Date _end){ end = _end;}
   public Date getEnd(){return end;}
   public void setMAC(String _mac){ mac = _mac;}
   public String getMAC(){return mac;}
   public void setContent(String _content){ content = _content;}
   public String getContent(){ return content;}

   public String serialize(){

      // A null string is written as the quoted text null, so deserialize gives it back as the
      // string "null", not as null; a null date is written as 0.
      String _mac = mac;
      if ( _mac == null ){
         _mac = "null";
      }

      String _content = content;
      if ( _content == null ){
         _content = "null";
      }

      long _start = 0;
      if ( start != null){
         _start = start.getTime();
      }

      long _end = 0;
      if ( end != null){
         _end = end.getTime();
      }

      String ans="{"
         +  "\"id\":"+id+","
         +  "\"mac\":\""+_mac+"\","
         +  "\"content\":\""+_content.replaceAll("\"","'")+"\","
         +  "\"start\":"+_start+","
         +  "\"end\":"+_end
         +  "}";

      return ans;
   }

   public static String serializeAll( ArrayList ara ){

      String ans = "[";
      // first becomes true after the first element, so a comma goes before every element except
      // the first; an empty list gives [].
      boolean first = false;
      for( Iterator ai = ara.iterator(); ai.hasNext(); ){
         AnnounceBean ab = (AnnounceBean)ai.next();
         if ( first){
            ans += ",";
         }else{
            first = true;
         }
         ans += ab.serialize();
      }

      ans+="]";

      return ans;
   }

   public static AnnounceBean deserialize( String _s ){

      AnnounceBean ab = null;

      String s = trim(_s);

      // Returns null when the text is blank or has no opening { or closing }; only the text
      // between the first { and the last } is parsed.
      if ( s.length() == 0 ) return null;

      int i = s.indexOf("{");
      if ( i < 0 ) return null;

      s = s.substring(i+1);
      i = s.lastIndexOf("}");
      if ( i < 0 ) return null;

      s = s.substring(0,i);

      ab = new AnnounceBean();

      // s = "\"id\":1\",\"content\":\"\""
      while( (s.length() > 0) && s.startsWith("\"") ){

         // " removed from the left
         s = s.substring(1);

         // = "id\":1\",\"content\":\""
         i = s.indexOf("\":");
         if ( i < 0 ) return ab;

         String field = s.substring(0,i);

         // remove field + ":  s = "1,"content":""
         s = s.substring(i+2);

         if ( "id".equals(field) ){

            i = s.indexOf(",");
            if ( i < 0 ) return ab;

            ab.setId( Integer.parseInt(s.substring(0,i)) );

            s = s.substring(i+1);
         }else if ( "mac".equals(field) ){

            if (s.startsWith("\"")) s = s.substring(1);

            i = s.indexOf("\",");
            if ( i < 0 ) return ab;

            ab.setMAC( s.substring(0,i) );
            s = s.substring(i+2);

         }else if ( "start".equals(field) ){
            i = s.indexOf(",");
            if ( i < 0 ) return ab;
            if ( "0".equals(s.substring(0,i)) ){
               ab.setStart( null );
            }else{
               Date dstart = new Date();
               dstart.setTime( Long.parseLong( s.substring(0,i) ) );
               ab.setStart(dstart);
            }
            s = s.substring(i+1);

         }else if (  "end".equals(field) ){
            // end is the last field, so the whole remainder is its number; s keeps those digits,
            // which do not start with a quote, so the loop stops.
            if ( "0".equals(s) ){
                ab.setEnd(null);
            }else{
                Date dend = new Date();
                dend.setTime(Long.parseLong( s ));
                ab.setEnd( dend );
            }
         }else if ( "content".equals(field) ){
            // s = "(content)","start":....
            i = s.indexOf("\",\"start\":");
            if ( i < 0 ) return ab;
            String content = s.substring(1,i);
            ab.setContent( content );

            s = s.substring(i+2);
         }else{
            return ab;
         }

      }

      return ab;
   }

   public static ArrayList deserializeAll( String _s ){

      ArrayList ara=null;

      String s = trim(_s);

      if ( s.length() == 0 ) return ara;

      int i = s.indexOf("[");
      if ( i < 0 ) return ara;

      s = s.substring(i+1);

      i = s.lastIndexOf("]");
      if ( i < 0 ) return ara;

      s = s.substring(0,i);

      ara = new ArrayList();

      while ( s.length() > 0 ){

         // Each object is cut at the first } after "end":, whose value is only a number, and the }
         // is added back. Example: [{..."end":0},{..."end":5}] gives two pieces, with the comma
         // between them dropped on each pass; pieces that parse to null are skipped.
         i = s.indexOf("\"end\":");
         if ( i < 0 ) return ara;

         i = s.indexOf("}",i);
         if ( i < 0 ) return ara;

         String sBean = s.substring(0, i) + "}";

         AnnounceBean ab = deserialize(sBean);

         if ( ab != null ) ara.add( ab );

         if ( i == s.length()-1 ){
            return ara;
         }else{
            // s = ,.....
            s = s.substring(i+1);
            if ( s.startsWith(",") ) s = s.substring(1);
         }
      }
      return ara;
   }

   /**
    * trims spaces, tabs and line breaks from the right and left of s
    */
   public static String trim( String s){
      // Strips only space, tab, LF and CR, unlike String.trim, which drops every character up to
      // U+0020; a string of only whitespace becomes empty.
      String ans = s;
      while(true){
         if ( ans.length() == 0 ){
            return ans;
         }else{
            char c = ans.charAt(0);
            if ((c == ' ') || (c == '\t') || (c == '\n') || (c == '\r') ){
               ans = ans.substring(1);
            }else{
               break;
            }
         }
      }
      while(true){
         if ( ans.length() == 0 ){
            return ans;
         }else{
            char c = ans.charAt(ans.length()-1);
            if ((c == ' ') || (c == '\t') || (c == '\n') || (c == '\r') ){
               ans = ans.substring(0, ans.length()-1);
            }else{
               break;
            }
         }
      }
      return ans;
   }

   public static String sanitize( String s ){

      // & must be replaced first, or the ampersands in &lt; and the other entities would be
      // escaped again, giving &amp;lt;.
      String ans = s.replaceAll("&","&amp;" );
      ans = ans.replaceAll("<","&lt;");
      ans = ans.replaceAll(">","&gt;");
      ans = ans.replaceAll("\"","&quot;");
      ans = ans.replaceAll("'","&#39;");

      return ans;
   }
}
