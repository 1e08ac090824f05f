/*
 * Renders a modal dialog for editing one HDFS nameservice. The body nests NameserviceForm inside a
 * Knockout "with: nameserviceForm" block, then emits a script that builds a client-side
 * NameserviceEditDialog view model and applies its bindings. That script receives an edit URL
 * built from the service and the nameservice name, the current page as its return URL, the
 * nameservice serialized to JSON, and a container selector made from the dialog id. The title and
 * footer units fill the base dialog's slots, and the footer adds an OK button bound to save.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.Util;

import org.jamon.TemplateManager;
import org.jamon.escaping.Escaping;

public class NameserviceEditDialogImpl
  extends ModalDialogBaseImpl
  implements NameserviceEditDialog.Intf
{
  
  /**
   * Runs inside the super(...) argument, so the defaults exist before the base constructor reads
   * them. id becomes "nameserviceEditWizard" only when the caller never set it, and then the base
   * dialog's own defaults are applied.
   */
  protected static NameserviceEditDialog.ImplData __jamon_setOptionalArguments(NameserviceEditDialog.ImplData p_implData)
  {
    if(!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("nameserviceEditWizard");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  private final String id;
  private final DbService service;
  private final NameserviceInfo nameserviceInfo;
  
  public NameserviceEditDialogImpl(TemplateManager p_templateManager, NameserviceEditDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    service = p_implData.getService();
    nameserviceInfo = p_implData.getNameserviceInfo();
  }
  
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<!-- ko with: nameserviceForm -->\n");
    com.wellerix.server.web.cmf.wizard.service.hdfs.NameserviceForm
      __jamon__var_469 = new com.wellerix.server.web.cmf.wizard.service.hdfs.NameserviceForm(getTemplateManager());
    __jamon__var_469
      .renderNoFlush(jamonWriter
      );
    jamonWriter.write("\n<!-- /ko -->\n\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/hdfs/NameserviceEditDialog\" ], function(NameserviceEditDialog) {\n    jQuery(function($){\n        var executeUrl = \"");
    // Written with JavaScript escaping because the URL lands inside a double-quoted string literal
    // in the script.
    Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.NameserviceWizard.buildGetUrl(service, nameserviceInfo.getName(), "edit")
      ), jamonWriter);
    jamonWriter.write("\";\n        var returnUrl = location.href;\n        var data = ");
    // The JSON goes through Util.escapeForJS and is then written with no further escaping, so it
    // appears in the script as an object literal rather than as a quoted string.
    Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(nameserviceInfo))
      ), jamonWriter);
    jamonWriter.write(";\n\n        var options = {\n            executeUrl: executeUrl,\n            returnUrl: returnUrl,\n            data: data,\n            container: \"#");
    // With the default id, the selector becomes "#nameserviceEditWizard".
    Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id
      ), jamonWriter);
    jamonWriter.write("\"\n        };\n\n        var viewModel = new NameserviceEditDialog(options);\n        viewModel.applyBindings();\n    });\n});\n</script>\n");
  }
  
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfs.editNameservice", nameserviceInfo.getName())
      ), jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The cancel button comes from the base dialog, and the OK button's click is bound to the view
    // model's save.
    this.__jamon_innerUnit__cancelButton(jamonWriter
      );
    jamonWriter.write("\n    <button data-bind=\"click: save\" class=\"btn btn-primary\">");
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ok")
      ), jamonWriter);
    jamonWriter.write("</button>\n");
  }
  

}
