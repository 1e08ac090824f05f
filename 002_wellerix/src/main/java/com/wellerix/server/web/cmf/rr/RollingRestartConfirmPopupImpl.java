/*
 * Renders the rolling-restart confirmation dialog for one service as HTML, written straight into
 * the given Writer. The constructor fills in default dialog class, id and form id, hands the data
 * to ModalDialogBaseImpl, then copies every value into final fields. child_render_1 writes the
 * dialog body: an optional caveat alert, then a POST form aimed at the service's "execute" URL
 * holding filter checkboxes, role-type checkboxes, hidden role ids and, when enabled, batch
 * fields. The render helpers each emit one kind of control. The footer's submit button finds the
 * form only through formId, so the body and footer must use the same value.
 */
package com.wellerix.server.web.cmf.rr;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class RollingRestartConfirmPopupImpl extends
        ModalDialogBaseImpl implements
        RollingRestartConfirmPopup.Intf
{

private final String dialogClass;
private final String id;
private final DbService service;
private final RollingRestartCmdArgs arguments;
private final Map<String,String> allRoleTypes;
private final boolean showSlaveArgs;
private final String caveatMessage;
private final String formId;

/**
 * Sets only the optional values the caller left at their default, then lets the base class do the
 * same for its own. For example, a caller that set formId "myForm" keeps it, but still gets dialog
 * class "modal-xl" and id "rollingRestartPopup".
 */
protected static RollingRestartConfirmPopup.ImplData __jamon_setOptionalArguments(RollingRestartConfirmPopup.ImplData p_implData)
{
  if(! p_implData.getDialogClass__IsNotDefault())
  {
    p_implData.setDialogClass("modal-xl");
  }
  if(! p_implData.getId__IsNotDefault())
  {
    p_implData.setId("rollingRestartPopup");
  }
  if(! p_implData.getFormId__IsNotDefault())
  {
    p_implData.setFormId("rollingRestartConfirmForm");
  }
  ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
  return p_implData;
}

public RollingRestartConfirmPopupImpl(TemplateManager p_templateManager, RollingRestartConfirmPopup.ImplData p_implData)
{
  // Defaults are applied inside the super call, before any field is read, so the getters below
  // return the defaulted dialog class, id and form id.
  super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  dialogClass = p_implData.getDialogClass();
  id = p_implData.getId();
  service = p_implData.getService();
  arguments = p_implData.getArguments();
  allRoleTypes = p_implData.getAllRoleTypes();
  showSlaveArgs = p_implData.getShowSlaveArgs();
  caveatMessage = p_implData.getCaveatMessage();
  formId = p_implData.getFormId();
}

@Override
protected void child_render_1(Writer jamonWriter)
  throws IOException
{
  // The caveat message is emitted unescaped since it may carry markup
  if (caveatMessage != null)
  {
    jamonWriter.write("\n    <div class=\"alert alert-danger alert-standalone\">\n        ");
    Escaping.NONE.write(StandardEmitter.valueOf( caveatMessage ), jamonWriter);
    jamonWriter.write("\n    </div>\n");
  }
  // formId becomes the form's id attribute, and the footer button looks the form up by "#" plus
  // this same value.
  jamonWriter.write("\n\n<form class=\"form-horizontal\" method=\"POST\" id=\"");
  Escaping.STRICT_HTML.write(StandardEmitter.valueOf( formId ), jamonWriter);
  jamonWriter.write("\"\n    action=\"");
  Escaping.STRICT_HTML.write(StandardEmitter.valueOf( CmfPath.RollingRestart.buildGetUrl(service, "execute") ), jamonWriter);
  jamonWriter.write("\">\n\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
  Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.rollingRestart.restartFilters") ), jamonWriter);
  jamonWriter.write("</label>\n        ");
  // Each checkbox submits "true" only when ticked; browsers send no field for an unticked box.
  __jamon_innerUnit__renderBoolean(jamonWriter, I18n.t("label.rollingRestart.staleConfigsOnly"), "staleConfigsOnly", arguments.getStaleConfigsOnly());
  jamonWriter.write("\n\n        ");
  __jamon_innerUnit__renderBoolean(jamonWriter, I18n.t("label.rollingRestart.unUpgradedOnly"), "unUpgradedOnly", arguments.getUnUpgradedOnly());
  jamonWriter.write("\n    </div>\n\n    ");
  // The whole role-type group is left out when no role types are given. The controller's confirm
  // popup only fills this map with types that have roles.
  if (!allRoleTypes.isEmpty())
  {
    jamonWriter.write("\n    <div class=\"control-group\">\n        ");
    __jamon_innerUnit__renderSet(jamonWriter, I18n.t("label.rollingRestart.restartRoleTypes"), "restartRoleTypes", arguments.getRestartRoleTypes(), allRoleTypes);
    jamonWriter.write("\n    </div>\n    ");
  }
  jamonWriter.write("\n\n    ");
  // Each target role becomes a hidden field named "id". The execute handler binds these into its
  // roleIds list, and with none it falls back on the chosen role types.
  for (DbRole role : arguments.targetRoles)
  {
    jamonWriter.write("\n        <input type=\"hidden\" name=\"id\" value=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( role.getId() ), jamonWriter);
    jamonWriter.write("\"/>\n    ");
  }
  jamonWriter.write("\n\n    ");
  // The batch size, sleep and failure threshold inputs appear only when showSlaveArgs is set. The
  // controller sets it when the service has roles of its batch-restart type.
  if (showSlaveArgs)
  {
    jamonWriter.write("\n    <div class=\"control-group\">\n        ");
    __jamon_innerUnit__renderInteger(jamonWriter, I18n.t("label.rollingRestart.slaveBatchSize"), "slaveBatchSize", arguments.getSlaveBatchSize());
    jamonWriter.write("\n    </div>\n\n    <div class=\"control-group\">\n        ");
    __jamon_innerUnit__renderInteger(jamonWriter, I18n.t("label.rollingRestart.sleepSeconds"), "sleepSeconds", arguments.getSleepSeconds());
    jamonWriter.write("\n    </div>\n\n    <div class=\"control-group\">\n        ");
    __jamon_innerUnit__renderInteger(jamonWriter, I18n.t("label.rollingRestart.slaveFailCountThreshold"), "slaveFailCountThreshold", arguments.getSlaveFailCountThreshold());
    jamonWriter.write("\n    </div>\n    ");
  }
  jamonWriter.write("\n</form>\n\n");
}

/**
 * Writes one labelled text input whose value is the int's decimal form, so 5 becomes value="5". It
 * wraps itself in its own control-group div, which nests inside the caller's control-group.
 */
protected void __jamon_innerUnit__renderInteger(Writer jamonWriter, String label, String inputName, int inputValue)
  throws IOException
{
  jamonWriter.write("<div class=\"control-group\">\n        <label>");
  Escaping.HTML.write(StandardEmitter.valueOf( label ), jamonWriter);
  jamonWriter.write("</label>\n        <div class=\"controls\">\n            <input type=\"text\" name=\"");
  Escaping.STRICT_HTML.write(StandardEmitter.valueOf( inputName ), jamonWriter);
  jamonWriter.write("\" class=\"form-control input-small number alignRight\" value=\"");
  Escaping.STRICT_HTML.write(StandardEmitter.valueOf( inputValue ), jamonWriter);
  jamonWriter.write("\"/>\n        </div>\n    </div>\n");
}

/**
 * Writes one checkbox per allValues entry, using the key as the submitted value and the map value
 * as the visible text. A box is pre-checked when inputValues contains its key, so {"WORKER" →
 * "Worker"} with {"WORKER"} gives a checked box valued "WORKER" labelled "Worker". Boxes appear in
 * the map's iteration order.
 */
protected void __jamon_innerUnit__renderSet(Writer jamonWriter, String label, String inputName, Set<String> inputValues, Map<String,String> allValues)
  throws IOException
{
  jamonWriter.write("<label class=\"control-label\">");
  Escaping.HTML.write(StandardEmitter.valueOf( label ), jamonWriter);
  jamonWriter.write("</label>\n<div class=\"controls\">\n    ");
  for (Map.Entry<String, String> entry : allValues.entrySet())
  {
    jamonWriter.write("\n    <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" name=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( inputName ), jamonWriter);
    jamonWriter.write("\" ");
    // All boxes share inputName, so the browser submits each checked key as a repeated field of
    // that name.
    if (inputValues.contains(entry.getKey()))
    {
      jamonWriter.write("checked=\"checked\"");
    }
    jamonWriter.write(" value=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( entry.getKey() ), jamonWriter);
    jamonWriter.write("\"/> ");
    Escaping.HTML.write(StandardEmitter.valueOf( entry.getValue() ), jamonWriter);
    jamonWriter.write("\n        </label>\n    </div>\n    ");
  }
  jamonWriter.write("\n</div>\n");
}

/**
 * The submitted value is the fixed string "true"; inputValue only decides whether the box starts
 * ticked.
 */
protected void __jamon_innerUnit__renderBoolean(Writer jamonWriter, String label, String inputName, boolean inputValue)
  throws IOException
{
  jamonWriter.write("<div class=\"controls\">\n    <div class=\"checkbox\">\n        <label>\n        <input type=\"checkbox\" name=\"");
  Escaping.STRICT_HTML.write(StandardEmitter.valueOf( inputName ), jamonWriter);
  jamonWriter.write("\" ");
  if (inputValue)
  {
    jamonWriter.write("checked=\"checked\"");
  }
  jamonWriter.write(" value=\"true\"/>\n        ");
  Escaping.HTML.write(StandardEmitter.valueOf( label ), jamonWriter);
  jamonWriter.write("\n        </label>\n    </div>\n</div>\n");
}

@Override
protected void __jamon_innerUnit__title(Writer jamonWriter)
  throws IOException
{
  Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.rollingRestart") ), jamonWriter);
  jamonWriter.write("\n");
}

@Override
protected void __jamon_innerUnit__footer(Writer jamonWriter)
  throws IOException
{
  __jamon_innerUnit__cancelButton(jamonWriter);
  // The button has no form attribute of its own and names its form only through
  // data-form-selector. It also carries data-dismiss="modal".
  jamonWriter.write("\n    <button data-dismiss=\"modal\" class=\"btn btn-danger AjaxLink\" data-form-selector=\"#");
  Escaping.STRICT_HTML.write(StandardEmitter.valueOf( formId ), jamonWriter);
  jamonWriter.write("\">");
  Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.rollingRestart") ), jamonWriter);
  jamonWriter.write("</button>\n");
}


}
