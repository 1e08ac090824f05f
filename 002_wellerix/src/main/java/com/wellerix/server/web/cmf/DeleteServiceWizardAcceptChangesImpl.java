/*
 * Writes the service-deletion wizard's accept-changes page as a form posting to the delete path
 * built from serviceId. After the base fills optional defaults, the constructor copies acc and
 * serviceId from the ImplData. The child_render_4 override then writes the heading, the validation
 * list, the change table over acc, and the back, skip and accept buttons. Unlike the role variant
 * it emits no hidden inputs, so the only identifier the form sends is the one in its target.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.web.common.I18n;

public class DeleteServiceWizardAcceptChangesImpl
  extends com.wellerix.server.web.cmf.AcceptChangesBaseImpl
  implements com.wellerix.server.web.cmf.DeleteServiceWizardAcceptChanges.Intf
{

  private final AutoConfigCollection acc;
  private final Long serviceId;

  /**
   * Delegates to the base so inherited optional arguments get their defaults before super() uses
   * the data.
   */
  static protected com.wellerix.server.web.cmf.DeleteServiceWizardAcceptChanges.ImplData __jamon_setOptionalArguments(final com.wellerix.server.web.cmf.DeleteServiceWizardAcceptChanges.ImplData p_implData)
  {
    AcceptChangesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public DeleteServiceWizardAcceptChangesImpl(final org.jamon.TemplateManager p_templateManager, final com.wellerix.server.web.cmf.DeleteServiceWizardAcceptChanges.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    acc = p_implData.getAcc();
    // serviceId is a Long and may be null. It is used only as an argument to the path builder.
    serviceId = p_implData.getServiceId();
  }

  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form action=\"");
    // The action URL is HTML-escaped like every other dynamic value, so a character such as &
    // arrives as an entity inside the attribute.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.DELETE, serviceId)), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepAcceptChangesDesc") ), jamonWriter);
    jamonWriter.write("</h1>\n            <div class=\"tableContainer\">\n                ");
    {
      com.wellerix.server.web.cmf.include.AcceptChangesValidationList _jamon_includeRenderer = new com.wellerix.server.web.cmf.include.AcceptChangesValidationList(getTemplateManager());
      _jamon_includeRenderer.renderNoFlush(jamonWriter, autoConfigNamesToErrors, globalErrors);
    }
    jamonWriter.write("\n                ");
    {
      com.wellerix.server.web.cmf.include.AcceptChangesTable _jamon_includeRenderer = new com.wellerix.server.web.cmf.include.AcceptChangesTable(getTemplateManager());
      _jamon_includeRenderer.setAutoConfigNamesToErrors(autoConfigNamesToErrors);
      _jamon_includeRenderer.renderNoFlush(jamonWriter, acc);
    }
    jamonWriter.write("\n            </div>\n        </div>\n    </div>\n\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");
    __jamon_innerUnit__renderBackButton(jamonWriter);
    jamonWriter.write("\n                </div>\n                <div class=\"span6 alignRight\">\n                    ");
    // The first accept button is forced hidden; the second, after skip, takes the template's
    // default for hidden.
    __jamon_innerUnit__renderAcceptButton(jamonWriter, true);
    jamonWriter.write("\n                    ");
    __jamon_innerUnit__renderSkipButton(jamonWriter);
    jamonWriter.write("\n                    ");
    __jamon_innerUnit__renderAcceptButton(jamonWriter, __jamon__get_Method_Opt_hidden_default());
    jamonWriter.write("\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n");
  }

}
