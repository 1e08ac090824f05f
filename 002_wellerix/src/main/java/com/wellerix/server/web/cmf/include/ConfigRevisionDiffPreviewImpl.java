/*
 * Renders a POST form to formAction that wraps a preview region. The region holds an optional
 * hidden service version field, a Property/Value/Description table with one section-head row per
 * config context, and Back and Save buttons. All arguments are read once in the constructor; the
 * optional service defaults to null, and a null service omits the version field. The region and
 * every row carry the "hidden" class, and nothing in this class reveals them or fills value cells.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigTableUtil;
import com.wellerix.server.web.common.I18n;

import java.util.Set;

public class ConfigRevisionDiffPreviewImpl extends org.jamon.AbstractTemplateImpl implements ConfigRevisionDiffPreview.Intf
{

  protected static ConfigRevisionDiffPreview.ImplData __jamon_setOptionalArguments(ConfigRevisionDiffPreview.ImplData p_implData)
  {
    // If setService was never called, this sets the service to null; because setService also
    // raises the flag, the data afterwards reports the service as given.
    if (!p_implData.getService__IsNotDefault()) p_implData.setService(null);
    return p_implData;
  }
  public ConfigRevisionDiffPreviewImpl(org.jamon.TemplateManager p_templateManager, ConfigRevisionDiffPreview.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    formAction = p_implData.getFormAction();
    configContexts = p_implData.getConfigContexts();
    service = p_implData.getService();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(formAction), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n");
    // The service's optimistic lock version is submitted with the form as service_version; it is
    // omitted entirely when there is no service.
    if (service != null)
    {
      jamonWriter.write("\n    <input type=\"hidden\" name=\"service_version\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.getOptimisticLockVersion()), jamonWriter);
      jamonWriter.write("\" />\n");
    }
    jamonWriter.write("\n    <div class=\"hidden\" id=\"PreviewRegion\">\n        <h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.newRevisionPreview")), jamonWriter);
    jamonWriter.write("</h2>\n            <table class=\"DataTable\">\n                <col class=\"name\">\n                <col class=\"value wrap\">\n                <col class=\"description wrap\">\n                <thead>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.property")), jamonWriter);
    jamonWriter.write("</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.value")), jamonWriter);
    jamonWriter.write("</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.description")), jamonWriter);
    jamonWriter.write("</th>\n                </thead>\n                <tbody>\n                ");
    // Writes one row per context, so an empty set leaves tbody with no rows; a null set throws
    // NullPointerException here.
    for (ConfigContext cc : configContexts)
    {
      jamonWriter.write("\n                    <tr class=\"hidden ");
      // The context's resource string becomes a second CSS class beside "hidden", e.g. a resource
      // string X yields class "hidden X"; it is strictly escaped because it sits in an attribute.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(cc.getResourceString()), jamonWriter);
      jamonWriter.write("\">\n                        <td colspan=\"4\" class=\"sectionHead\">\n                            ");
      // The context's display string is passed as the argument of the "label.settingsType"
      // message.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.settingsType", ConfigTableUtil.getConfigContextDisplayString(cc))), jamonWriter);
      jamonWriter.write("\n                        </td>\n                    </tr>\n                ");
    }
    // The Back link points at "#" and carries the togglePreview class; the button below submits
    // the whole form to formAction.
    jamonWriter.write("\n                </tbody>\n            </table>\n            <div class=\"toolbar\">\n                <a href=\"#\" class=\"btn togglePreview\"><i class=\"icon-step-backward\"></i>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.back")), jamonWriter);
    jamonWriter.write("</a>\n                <button type=\"submit\" class=\"btn btn-primary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.saveConfiguration")), jamonWriter);
    jamonWriter.write("</button>\n            </div>\n    </div><!-- #PreviewRegion -->\n</form>\n");
  }

  private final String formAction;
  private final Set<ConfigContext> configContexts;
  private final DbService service;

}
