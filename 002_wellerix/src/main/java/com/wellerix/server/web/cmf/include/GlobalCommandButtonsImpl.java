/*
 * Writes a one-button form that posts to the master execute-command path. The button is built from
 * the global command registered as GenerateClient in the service handler registry of the running
 * Main singleton. The command's name becomes the submitted command value, its help text the
 * tooltip and its display name the label, and the button is disabled when the command reports
 * itself unavailable for that registry.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.Main;
import com.wellerix.server.web.cmf.CmfPath;

/**
 * Template that displays the global command buttons.
 */
public class GlobalCommandButtonsImpl extends
    org.jamon.AbstractTemplateImpl implements GlobalCommandButtons.Intf {

  protected static GlobalCommandButtons.ImplData __jamon_setOptionalArguments(
      GlobalCommandButtons.ImplData p_implData) {
    return p_implData;
  }

  public GlobalCommandButtonsImpl(org.jamon.TemplateManager p_templateManager,
      GlobalCommandButtons.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(java.io.Writer _jamon_finalWriter)
      throws java.io.IOException {
    _jamon_finalWriter.write("<form class=\"buttons\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter
        .valueOf(CmfPath.to(CmfPath.Type.EXECUTE_COMMAND,
            CmfPath.Resource.MASTER)), _jamon_finalWriter);
    _jamon_finalWriter.write("\" method=POST>\n    ");
    ServiceHandlerRegistry shr = Main.getSingleton()
        .getServiceHandlerRegistry();
    // The result is used without a null check, so the registry must hold a command under this name
    // when the fragment renders.
    ServiceHandler.GlobalCommand cmd = shr.getGlobalCommand("GenerateClient");
    _jamon_finalWriter.write("<button ");
    // Writes either an empty string or the bare word disabled into the opening tag, so only an
    // unavailable command produces a button the browser will not submit.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter
        .valueOf((cmd.isAvailable(shr) ? "" : "disabled")), _jamon_finalWriter);
    _jamon_finalWriter.write(" name=\"command\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(cmd.getName()), _jamon_finalWriter);
    _jamon_finalWriter.write("\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(cmd.getHelp()), _jamon_finalWriter);
    _jamon_finalWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter
        .valueOf(cmd.getDisplayName()), _jamon_finalWriter);
    _jamon_finalWriter.write("</button>\n</form>\n");
  }
}
