/*
 * Implementation that writes the replay results page: counts of parsed profiles and of parse
 * exceptions, then the ingest ID and a button linking to the query search URL. That last part
 * appears only when a URL was given. The TemplateManager constructs it, and the three arguments
 * are copied from ImplData into final fields at that point.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;

public class ImpalaProfileLogIngesterIngestResultsImpl
  extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements com.wellerix.server.web.cmf.debug.ImpalaProfileLogIngesterIngestResults.Intf
{
  private final com.wellerix.cmon.firehose.ImpalaQueryLogReplayer.Results results;
  private final String ingestID;
  private final String querySearchURL;
  
  protected static com.wellerix.server.web.cmf.debug.ImpalaProfileLogIngesterIngestResults.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.debug.ImpalaProfileLogIngesterIngestResults.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.debug.DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ImpalaProfileLogIngesterIngestResultsImpl(org.jamon.TemplateManager p_templateManager,
   com.wellerix.server.web.cmf.debug.ImpalaProfileLogIngesterIngestResults.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    // Copied once here, so later changes to the ImplData do not reach this instance.
    this.results = p_implData.getResults();
    this.ingestID = p_implData.getIngestID();
    this.querySearchURL = p_implData.getQuerySearchURL();
  }
  
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter
      .write("<h2>Profiles Parsed: ");
    // results is dereferenced directly here, so it must be non-null. Both counts are turned into
    // text by StandardEmitter.valueOf and HTML-escaped.
    org.jamon.escaping.Escaping.HTML.write(
       org.jamon.emit.StandardEmitter.valueOf( results.profilesParsed), jamonWriter);
    jamonWriter
      .write("</h2>\n<h2>Parse Exceptions: ");
    org.jamon.escaping.Escaping.HTML.write(
       org.jamon.emit.StandardEmitter.valueOf( results.parseExceptions), jamonWriter);
    jamonWriter
      .write("</h2>\n");
    // Without a search URL only the two counts appear, and ingestID is not shown at all.
    if (querySearchURL != null)
    {
      jamonWriter
        .write("\n<h2>Logs have been ingested with ");
      org.jamon.escaping.Escaping.HTML.write(
         org.jamon.emit.StandardEmitter.valueOf(ingestID), jamonWriter);
      jamonWriter
        .write(" as the coordinator_host_id attribute.</h2>\n<a class=\"btn btn-primary\" href=\"");
      // The URL sits inside an href attribute and goes through STRICT_HTML escaping, unlike the
      // text values above, which use HTML.
      org.jamon.escaping.Escaping.STRICT_HTML.write(
         org.jamon.emit.StandardEmitter.valueOf(querySearchURL), jamonWriter);
      jamonWriter
        .write("\">View Ingested Queries</a>\n");
    }
    jamonWriter
      .write("\n");
  }
  
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    com.wellerix.server.web.common.include.TitleBar titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "Results"
   );
    jamonWriter
      .write("\n");
  }
}
