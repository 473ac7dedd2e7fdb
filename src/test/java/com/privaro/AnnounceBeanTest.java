/*
 * Unit tests for the AnnounceBean text codec. A list written by serializeAll must come back from
 * deserializeAll field by field. Input that is not a list must give null, and a list whose tail is
 * broken must keep only the records that parsed. The tests call only AnnounceBean's setters and
 * static methods, so they need no Android runtime.
 */
package com.privaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import org.junit.Test;

/** Job 5: the announce codec. */
public class AnnounceBeanTest {

   /**
    * Builds the bean through its setters only. A null date means that field was never set, and the
    * codec must keep it null.
    */
   private static AnnounceBean bean(int id, String mac, String content, Date start, Date end) {
      AnnounceBean ab = new AnnounceBean();
      ab.setId(id);
      ab.setMAC(mac);
      ab.setContent(content);
      ab.setStart(start);
      ab.setEnd(end);
      return ab;
   }

   @Test
   public void serializeAllThenDeserializeAll() {
      ArrayList<AnnounceBean> sent = new ArrayList<>(Arrays.asList(
            bean(1, "00:11:22:33:44:55", "Say \"hi\", {ok}", new Date(1700000000000L), null),
            bean(2, "66:77:88:99:AA:BB", "Second", null, new Date(1700000005000L))));

      // A blank line before and a CRLF after the serialized list test that deserializeAll ignores
      // whitespace around its input.
      ArrayList got = AnnounceBean.deserializeAll(" \n" + AnnounceBean.serializeAll(sent) + "\r\n");

      assertEquals(2, got.size());
      AnnounceBean first = (AnnounceBean) got.get(0);
      AnnounceBean second = (AnnounceBean) got.get(1);
      assertEquals(1, first.getId());
      assertEquals("00:11:22:33:44:55", first.getMAC());
      // Double quotes in the content come back as single quotes, so the round trip is not exact
      // for them, while braces and commas survive unchanged.
      assertEquals("Say 'hi', {ok}", first.getContent());
      assertEquals(new Date(1700000000000L), first.getStart());
      assertNull(first.getEnd());
      assertEquals(2, second.getId());
      assertEquals("66:77:88:99:AA:BB", second.getMAC());
      assertNull(second.getStart());
      assertEquals(new Date(1700000005000L), second.getEnd());
   }

   @Test
   public void brokenInput() {
      assertNull(AnnounceBean.deserializeAll("Server error"));
      assertNull(AnnounceBean.deserialize("  "));
      String one = bean(7, "M", "x", null, null).serialize();
      // The second object is cut off in the middle of a value. The whole first record must still
      // be returned, and the broken one dropped.
      ArrayList got = AnnounceBean.deserializeAll("[" + one + ",{\"id\":8,\"mac\":]");
      assertEquals(1, got.size());
      assertEquals(7, ((AnnounceBean) got.get(0)).getId());
   }

   @Test
   public void trimAndSanitize() {
      assertEquals("a b", AnnounceBean.trim("\t a b \r\n"));
      assertEquals("&lt;i&gt;Tom&#39;s &quot;&amp;&quot;", AnnounceBean.sanitize("<i>Tom's \"&\""));
   }
}
