/*
 * Renders the body of the pick-other-host dialog from the role id and path captured at
 * construction. child_render_1 writes a form with a host text field. It then writes a script
 * include bound to that form's id and fed the role id, an autocomplete URL, a host path URL and,
 * when present, the path. The title unit writes a localized heading, and the footer writes the
 * cancel button plus an OK button that names the form by CSS selector.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.SimpleScript;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Body of the pick-other-host dialog: a host name field that completes from the hosts holding a
 * role of the same type; on confirm the page script asks for the log view URL of that host and
 * opens it.
 */
public class SelectOtherHostDialogImpl
  extends ModalDialogBaseImpl
  implements SelectOtherHostDialog.Intf
{
  /**
   * Adds no defaults of its own; because it runs inside the super call, the base defaults are
   * applied before the data reaches the superclass constructor.
   */
  protected static SelectOtherHostDialog.ImplData __jamon_setOptionalArguments(SelectOtherHostDialog.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final Long roleId;
  private final String path;

  public SelectOtherHostDialogImpl(final org.jamon.TemplateManager p_templateManager, SelectOtherHostDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after super returns; these required values get no defaults.
    roleId = p_implData.getRoleId();
    path = p_implData.getPath();
  }

  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form id=\"selectOtherHostForm\" class=\"form-vertical\">\n    <label for=\"otherHostName\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.host")), jamonWriter);
    jamonWriter.write("</label>\n    <input id=\"otherHostName\" name=\"otherHostName\" type=\"text\" autocomplete=\"off\" />\n    <p class=\"help-block\"></p>\n</form>\n");
    // A HashMap allows the role id to be null, and path is added only when set, so the script sees
    // no path key rather than a null value.
    Map<String, Object> parameters = Maps.newHashMap();
    parameters.put("roleId", roleId);
    parameters.put("autocompleteUrl", "/cmf/process/all/logs/context/pickOtherHost/autocomplete");
    parameters.put("getHostPathUrl", "/cmf/process/all/logs/context/getHostPath");
    if (path != null)
    {
      parameters.put("path", path);
    }
    SimpleScript simpleScript = new SimpleScript(getTemplateManager());
    simpleScript.setJsPath("wellerix/cmf/logs/SelectOtherHostDialog");
    simpleScript.setParameters(parameters);
    // This id must match the form's id attribute written above.
    simpleScript.renderNoFlush(jamonWriter, "selectOtherHostForm");
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.logWithContext.pickOtherHost")), jamonWriter);
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    // The selector must keep matching the form's id.
    jamonWriter.write("\n<button class=\"btn btn-primary selectOtherHost\" data-form-selector=\"#selectOtherHostForm\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</button>\n");
  }
}
