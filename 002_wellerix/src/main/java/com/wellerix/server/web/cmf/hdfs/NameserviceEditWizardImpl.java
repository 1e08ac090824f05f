/*
 * Renders the body, title and footer of the nameservice edit dialog inside the modal frame from
 * ModalDialogBaseImpl. The body is a form with a list editor for mount points, plus a script that
 * hands the client-side wizard four things: an execute URL built for this service and nameservice,
 * the current page as the return URL, the nameservice serialized as JSON, and the dialog id as the
 * container selector. The footer's OK button is bound to next and sits beside the inherited cancel
 * button.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.include.ListBuilderTemplate;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class NameserviceEditWizardImpl
  extends ModalDialogBaseImpl
  implements NameserviceEditWizard.Intf
{

  /**
   * Sets id to "nameserviceEditWizard" and dialogClass to "modal-wide" only when the caller left
   * them at their defaults, then lets the base apply its own defaults. A caller that passes id "x"
   * keeps "x".
   */
  protected static NameserviceEditWizard.ImplData __jamon_setOptionalArguments(NameserviceEditWizard.ImplData p_implData)
  {
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("nameserviceEditWizard");
    }
    if (!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-wide");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public NameserviceEditWizardImpl(org.jamon.TemplateManager p_templateManager, NameserviceEditWizard.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The id and dialogClass read here already include the defaults applied during the super call.
    id = p_implData.getId();
    dialogClass = p_implData.getDialogClass();
    service = p_implData.getService();
    nameserviceInfo = p_implData.getNameserviceInfo();
  }

  private final String id;
  private final String dialogClass;
  private final DbService service;
  private final NameserviceInfo nameserviceInfo;
  @Override
  protected void child_render_1(Writer jamonWriter)
throws IOException
  {
    jamonWriter.write("<form class=\"form-horizontal\" id=\"nameserviceEditForm\">\n    <div class=\"control-group\">\n        <label class=\"control-label\">\n            ");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hdfs.nameservice.mountPoints")), jamonWriter);
        jamonWriter.write("\n        </label>\n\n        <div class=\"controls\">\n            <table class=\"ListBuilder\">\n                <tbody data-bind=\"template: {name: 'ListBuilderTemplate', foreach: mountPoints.values }\"></tbody>\n            </table>\n            ");
ListBuilderTemplate listBuilderTemplate = new ListBuilderTemplate(getTemplateManager());
listBuilderTemplate.renderNoFlush(jamonWriter);
jamonWriter.write("\n        </div>\n    </div>\n</form>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/hdfs/NameserviceEditWizard\"\n], function(NameserviceEditWizard) {\n    jQuery(function($){\n        var executeUrl = \"");
        // The edit URL comes from CmfPath for this service, the nameservice's name and the "edit"
        // action. It is escaped because it sits inside a JavaScript string.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.NameserviceWizard.buildGetUrl(service, nameserviceInfo.getName(), "edit")), jamonWriter);
        jamonWriter.write("\";\n        var returnUrl = location.href;\n        var data = ");
        Escaping.NONE.write(StandardEmitter.valueOf(JsonUtil.valueAsString(nameserviceInfo).replace("<", "\\u003c")), jamonWriter);
        jamonWriter.write(";\n\n        var options = {\n            executeUrl: executeUrl,\n            returnUrl: returnUrl,\n            data: data,\n            container: \"#");
        // The container selector is "#" followed by the id, which gives "#nameserviceEditWizard"
        // by default.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(id), jamonWriter);
        jamonWriter.write("\"\n        };\n\n        var viewModel = new NameserviceEditWizard(options);\n        viewModel.applyBindings();\n    });\n});\n</script>\n");
  }

  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
// The dialog title is the localized edit label with the nameservice name filled in, escaped as
// HTML text.
Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hdfs.editNameservice", nameserviceInfo.getName())), jamonWriter);
jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
// The OK button calls next on the client-side view model rather than submitting the form.
jamonWriter.write("<button data-bind=\"click: next\" class=\"btn btn-primary\">");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
        jamonWriter.write("</button>\n");
        __jamon_innerUnit__cancelButton(jamonWriter);
        jamonWriter.write("\n");
  }

}
