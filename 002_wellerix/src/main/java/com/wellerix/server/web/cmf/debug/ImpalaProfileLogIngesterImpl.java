/*
 * Implementation that writes the body and title bar of the log replay page, taking its page
 * defaults from DebugBaseImpl. The proxy's TemplateManager builds it with the proxy's ImplData.
 * child_render_3 emits two forms that post to the ingestFile and ingestDirectory paths under the
 * /cmf/ prefix, and __jamon_innerUnit__renderTitleBar supplies the page heading.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;

public class ImpalaProfileLogIngesterImpl
  extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements com.wellerix.server.web.cmf.debug.ImpalaProfileLogIngester.Intf
{
  
  /**
   * Lets DebugBaseImpl fill in its optional-argument defaults and returns the same object. That
   * lets the call sit inside the super(...) argument, the only place code may run before the
   * superclass constructor.
   */
  protected static com.wellerix.server.web.cmf.debug.ImpalaProfileLogIngester.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.debug.ImpalaProfileLogIngester.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.debug.DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ImpalaProfileLogIngesterImpl(org.jamon.TemplateManager p_templateManager,
   com.wellerix.server.web.cmf.debug.ImpalaProfileLogIngester.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // multipart/form-data is what lets the browser send the chosen file's contents in the 'file'
    // field. The prefix and the rest of the path are written separately, and only the prefix
    // passes through HTML escaping.
    jamonWriter
      .write("<h2>Browse To A Single Local, Small Logfile</h2>\n\nChoose this option to browse single local log file and replay that log file. The log file must be under the CM server's file size limit.\n\n<form class=\"well form-inline\" method=\"post\" enctype=\"multipart/form-data\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(
       org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter
      .write("debug/impalaProfileLogIngester/ingestFile\">\n  <div class=\"controls\">\n    <input class=\"form-control input-large\" type=\"file\" name=\"file\">\n  </div>\n  <input class=\"btn btn-primary\" type=\"submit\">\n</form>\n\n\n<h2>Play A Directory Full Of Logs</h2>\n\nSelect a directory on the SCM server filesystem containing profile logs. Take care that the file permissions of the directory allow read access by the cloudera-scm user.\n\n<form class=\"well form-inline\" method=\"post\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(
       org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter
      .write("debug/impalaProfileLogIngester/ingestDirectory\">\n  <div class=\"controls\">\n    <textarea class=\"form-control input-xxlarge\" name=\"directory\"></textarea>\n  </div>\n  <input class=\"btn btn-primary\" type=\"submit\">\n</form>\n");
  }
  
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    com.wellerix.server.web.common.include.TitleBar titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "Impala Profile Log Replayer"
   );
    jamonWriter
      .write("\n");
  }
}
