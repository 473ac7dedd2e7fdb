/*
 * Stand-in of the announce server (http://bdp.example/bdp/bdp.jsp, http://announce.example/bdp/bdp.jsp),
 * which can't be had here. It keeps the announces in memory and answers the app's POST forms on
 * 127.0.0.1 port 80; stubs/hosts maps both names to this machine (-Djdk.net.hosts.file).
 */
package announce;

import com.privaro.AnnounceBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnounceServer {

   public static final List<AnnounceBean> announces = new ArrayList<>();
   /** "mac ids": who was shown which announces */
   public static final List<String> log = new ArrayList<>();

   private static HttpServer server;

   public static synchronized void start() throws IOException {
      if (server != null) return;
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
      server.createContext("/bdp/bdp.jsp", AnnounceServer::handle);
      server.start();
   }

   public static synchronized void stop() {
      if (server != null) server.stop(0);
      server = null;
   }

   private static void handle(HttpExchange ex) throws IOException {
      String type = ex.getRequestHeaders().getFirst("Content-Type");
      Charset cs = type != null && type.contains("UTF-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
      Map<String, String> form = new HashMap<>();
      for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
         int i = pair.indexOf('=');
         if (i > 0) form.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), cs));
      }
      byte[] answer = answer(form).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      ex.sendResponseHeaders(200, answer.length);
      ex.getResponseBody().write(answer);
      ex.close();
   }

   private static synchronized String answer(Map<String, String> form) {
      String a = form.get("a");
      String m = form.get("m");
      if ("add".equals(a) && m != null && form.get("c") != null) {
         AnnounceBean ab = new AnnounceBean();
         ab.setId(announces.size() + 1);
         ab.setMAC(m);
         ab.setContent(form.get("c"));
         ab.setStart(new Date());
         announces.add(ab);
         return "" + ab.getId();
      } else if ("stop".equals(a)) {
         for (AnnounceBean ab : announces) {
            if (String.valueOf(ab.getId()).equals(form.get("id"))) ab.setEnd(new Date());
         }
      } else if ("near".equals(a) && m != null) {
         List<String> macs = Arrays.asList(m.split(","));
         ArrayList<AnnounceBean> near = new ArrayList<>();
         for (AnnounceBean ab : announces) {
            if (macs.contains(ab.getMAC()) && (!"1".equals(form.get("active")) || ab.getEnd() == null)) near.add(ab);
         }
         return AnnounceBean.serializeAll(near);
      } else if ("log".equals(a)) {
         log.add(m + " " + form.get("ids"));
      }
      return "";
   }
}
