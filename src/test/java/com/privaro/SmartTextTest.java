/*
 * Unit tests for SmartText.proceed, which turns URLs, e-mail addresses, @handles and phone numbers
 * into anchor tags and HTML-escapes all other text.
 */
package com.privaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: links in an announce's text. */
public class SmartTextTest {

   @Test
   public void linksAreMade() {
      // Each link gets one space on each side, which shows as a doubled space next to the original
      // blanks.
      assertEquals("see  <a href='http://site.com/a?b=1'>http://site.com/a?b=1</a>  now",
            SmartText.proceed("see http://site.com/a?b=1 now"));
      assertEquals("go  <a href='https://x.io'>https://x.io</a> ", SmartText.proceed("go https://x.io"));
      assertEquals("mail  <a href='mailto:john@site.com'>john@site.com</a>  now",
            SmartText.proceed("mail john@site.com now"));
      assertEquals("hi  <a href='https://twitter.com/alice'>@alice</a> !", SmartText.proceed("hi @alice!"));
      assertEquals("call  <a href='tel:+15551234567'>+1 (555) 123-4567 </a> now",
            SmartText.proceed("call +1 (555) 123-4567 now"));
   }

   @Test
   public void theRestIsEscaped() {
      assertEquals("&lt;b&gt;&quot;Tom&#39;s&quot; &amp; co&lt;/b&gt;", SmartText.proceed("<b>\"Tom's\" & co</b>"));
      // A short number is left as plain text.
      assertEquals("+123 45", SmartText.proceed("+123 45"));
   }
}
