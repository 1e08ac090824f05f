/*
 * Writes a button-styled link plus a hidden POST form that runs one global command on the master
 * resource, or only blank lines when the command may not be offered. The constructor first fills
 * unset optional arguments with null, then copies all four. renderNoFlush looks the command up by
 * cmdName in the registry and hands it to the inner unit.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class GlobalCommandImpl
  extends AbstractTemplateImpl
  implements GlobalCommand.Intf
{
  protected static GlobalCommand.ImplData __jamon_setOptionalArguments(GlobalCommand.ImplData p_implData)
  {
    if(! p_implData.getDisplayName__IsNotDefault())
    {
      p_implData.setDisplayName(null);
    }
    if(! p_implData.getParam__IsNotDefault())
    {
      p_implData.setParam(null);
    }
    return p_implData;
  }
  
  public GlobalCommandImpl(TemplateManager p_templateManager, GlobalCommand.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cmdName = p_implData.getCmdName();
    shr = p_implData.getShr();
    displayName = p_implData.getDisplayName();
    param = p_implData.getParam();
  }
  private final String cmdName;
  private final ServiceHandlerRegistry shr;
  private final String displayName;
  private final String param;
  
  
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__renderGlobalCommand(jamonWriter, shr.getGlobalCommand(cmdName));
    jamonWriter.write("\n\n");
  }
  
  
  private void __jamon_innerUnit__renderGlobalCommand(final Writer jamonWriter, final GlobalCommandHandler cmd)
    throws IOException
  {
    // All three conditions are required: the current user has global ROLE_ADMIN authority, the
    // registry knew cmdName, and the command is not internal. A null lookup skips everything
    // rather than failing, and in any skipped case only a newline is written.
    if(CurrentUser.hasGlobalAuthority("ROLE_ADMIN") && cmd != null && !(cmd.isInternal()))
    {
      jamonWriter.write("\n<a class=\"btn btn-default AjaxLink\" href=\"#\" data-form-direction=\"next\" data-form-selector=\"form\">");
      // Text content uses HTML escaping, while the attribute values below use STRICT_HTML. A
      // caller's displayName takes precedence over the command's own, e.g. a null displayName
      // shows cmd.getDisplayName().
      Escaping.HTML.write(StandardEmitter.valueOf( displayName == null ? cmd.getDisplayName() : displayName ), jamonWriter);
      jamonWriter.write("</a>\n<form class=\"hidden btn btn-default\" action=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, 
            CmfPath.Resource.MASTER) ), jamonWriter);
      jamonWriter.write("\" method=\"POST\">\n    <input type=\"hidden\" name=\"command\" value=\"");
      // The submitted command is the handler's own name, not the cmdName argument that was used
      // for the lookup.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf( cmd.getName() ), jamonWriter);
      jamonWriter.write("\"/>\n    ");
      if (param != null) {
        jamonWriter.write("\n    <input type=\"hidden\" name=\"param\" value=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf( param ), jamonWriter);
        jamonWriter.write("\"/>\n    ");
      }
      jamonWriter.write("\n</form>\n");
    } 
    jamonWriter.write("\n");
  }
}
