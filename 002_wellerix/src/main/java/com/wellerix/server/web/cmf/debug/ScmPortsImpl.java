/*
 * Renders the managed-ports page body as a single striped table with one row per port description,
 * in list order, and supplies the "Managed Ports" title bar. The list is read from the proxy's
 * ImplData when the object is constructed.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.service.PortGatherer;
import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ScmPortsImpl extends DebugBaseImpl
  implements ScmPorts.Intf
{
  /**
   * Copied once from ImplData, so changes made to the proxy after construction are not seen; a
   * null list would fail in the row loop.
   */
  private final List<PortGatherer.PortInfo> ports;

  protected static ScmPorts.ImplData __jamon_setOptionalArguments(ScmPorts.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ScmPortsImpl(TemplateManager p_templateManager, ScmPorts.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.ports = p_implData.getPorts();
  }

  /**
   * An empty list produces only the header and an empty body.
   */
  protected void child_render_3(Writer jamonWriter) throws IOException
  {
    jamonWriter.write("<table class=\"table table-striped\">\n    <thead>\n      <tr>\n        <th>Component</th>\n        <th>Role</th>\n        <th>Name</th>\n        <th>Description</th>\n        <th>Default Port</th>\n        <th>Configuration</th>\n      </tr>\n    </thead>\n    <tbody>\n      ");

      for (PortGatherer.PortInfo pi : ports) {
    
    jamonWriter.write("\n        <tr>\n          <td>");
    Escaping.HTML.write(StandardEmitter.valueOf(pi.getComponent()), jamonWriter);
    jamonWriter.write("</td>\n          <td>");
    Escaping.HTML.write(StandardEmitter.valueOf(pi.getRole()), jamonWriter);
    jamonWriter.write("</td>\n          <td>");
    Escaping.HTML.write(StandardEmitter.valueOf(pi.getName()), jamonWriter);
    jamonWriter.write("</td>\n          <td>");
    Escaping.HTML.write(StandardEmitter.valueOf(pi.getDescription()), jamonWriter);
    jamonWriter.write("</td>\n          <td>");
    // The default port is passed through `StandardEmitter.valueOf` like the text fields, so it is
    // written in its string form and HTML-escaped.
    Escaping.HTML.write(StandardEmitter.valueOf(pi.getDefaultPort()), jamonWriter);
    jamonWriter.write("</td>\n          <td>");
    Escaping.HTML.write(StandardEmitter.valueOf(pi.getPropertyName()), jamonWriter);
    jamonWriter.write("</td>\n        </tr>\n      ");

      }
  
    jamonWriter.write("\n    </tbody>\n</table>\n");
  }

  /**
   * Replaces the base title bar with one whose title text is "Managed Ports".
   */
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "Managed Ports");
    jamonWriter.write("\n");
  }
}
