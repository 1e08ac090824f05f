package com.wellerix.enterprise;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A debug page with the figures of the JVM's EhCache caches, as plain text.
 */
public class EhCacheDumpServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    response.setContentType("text/plain; charset=UTF-8");
    PrintWriter pw = response.getWriter();
    dumpStats(pw);
    pw.flush();
  }

  /** Writes one line per cache: name, objects, hits, misses, evictions. */
  public static void dumpStats(PrintWriter pw) {
    Map<String, EhCacheDumpUtil.CacheStatistics> stats = EhCacheDumpUtil.generateCacheStatistics();
    pw.println("cache\tobjects\thits\tmisses\tevictions");
    for (Map.Entry<String, EhCacheDumpUtil.CacheStatistics> e : stats.entrySet()) {
      EhCacheDumpUtil.Statistics s = e.getValue().getStatistics();
      pw.println(e.getKey() + "\t" + s.getObjectCount() + "\t" + s.getCacheHits() + "\t"
          + s.getCacheMisses() + "\t" + s.getEvictionCount());
    }
  }
}
