/*
 * Writes the cluster command confirmation dialog: a form carrying the handler's confirmation text
 * and the command name, a title naming the command, and a footer with cancel and confirm buttons.
 * The cluster and handler come from the proxy's data in the constructor and are read by the render
 * methods below.
 */
package com.wellerix.server.web.cmf.cluster;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import java.io.Writer;

import org.jamon.escaping.Escaping;

public class ClusterCommandConfirmImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements ClusterCommandConfirm.Intf
{

  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws java.io.IOException
  {
    // The handler is asked with empty command arguments on each body render; confirmInfo must be
    // non-null because its getters are called right away.
    ConfirmCommandInfo confirmInfo = cmdHandler.getConfirmCommandInfo(cluster,
            BasicCmdArgs.of());
    String confirmMessage = confirmInfo.getMessage();
    String confirmWarning = confirmInfo.getWarning();
    jamonWriter.write("<form id=\"clusterCommandConfirm\" action=\"");
    // The form posts to the cluster's execute-command path.
    Escaping.STRICT_HTML.write(    org.jamon.emit.StandardEmitter.valueOf(  CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, cluster) ), jamonWriter);
    jamonWriter.write("\" method=\"POST\" class=\"form-vertical\">\n    <p>");
    // The confirm message and warning are written without escaping.
    Escaping.NONE.write(    org.jamon.emit.StandardEmitter.valueOf( confirmMessage ), jamonWriter);
    jamonWriter.write("</p>\n");
    // The warning paragraph is written only when the handler supplies one; the message has no such
    // check.
    if ( confirmWarning != null ) {
      jamonWriter.write("\n    <p class=\"text-warning\"><i class=\"warn fa fa-warning\"></i> ");
      Escaping.NONE.write(    org.jamon.emit.StandardEmitter.valueOf( confirmWarning ), jamonWriter);
      jamonWriter.write("</p>\n");
    }
    // end if
    jamonWriter.write("\n    <input type=\"hidden\" name=\"command\" value=\"");
    // The hidden command field carries the handler's name, so the posted form names the command.
    Escaping.STRICT_HTML.write(    org.jamon.emit.StandardEmitter.valueOf( cmdHandler.getName() ), jamonWriter);
    jamonWriter.write("\" />\n</form>\n\n");
  } // end child_render_1(Writer)

  @Override
  protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws java.io.IOException
  {
    Escaping.HTML.write(    org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.commandAndCluster", cmdHandler.getDisplayName()) ), jamonWriter);
     jamonWriter.write("\n");
  } // end __jamon_innerUnit__title(Writer)

  @Override
  protected void __jamon_innerUnit__footer(final Writer jamonWriter)
    throws java.io.IOException
  {
    // Cancel comes first, then the confirm button, whose data-form-selector matches the form id
    // written in the body and whose style class is chosen from the command name.
    this.__jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button data-dismiss=\"modal\" data-disable-after-click-once=\"true\" class=\"btn AjaxLink ");
    Escaping.STRICT_HTML.write(    org.jamon.emit.StandardEmitter.valueOf(  Util.getPrimaryButtonClass(cmdHandler.getName()) ), jamonWriter);
    jamonWriter.write("\" data-form-selector=\"#clusterCommandConfirm\">");
    Escaping.HTML.write(    org.jamon.emit.StandardEmitter.valueOf( cmdHandler.getDisplayName() ), jamonWriter);
    jamonWriter.write("</button>\n");
  } // end __jamon_innerUnit__footer(Writer)

  private final DbCluster cluster;
  private final ClusterCommandHandler cmdHandler;
  protected static ClusterCommandConfirm.ImplData __jamon_setOptionalArguments(ClusterCommandConfirm.ImplData p_implData)
  {
    // Adds no defaults of its own, so the dialog id and other options fall back to whatever the
    // base class sets.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ClusterCommandConfirmImpl(org.jamon.TemplateManager p_templateManager, ClusterCommandConfirm.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    cmdHandler = p_implData.getCmdHandler();
  }
}
