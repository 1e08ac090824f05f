/*
 * Renders the toolbar for one configuration parameter: the parameter description is always
 * written, and admin users also get a form row to pick the inherited value or an "other" value.
 * That row shows the parameter's own widget for entering the other value, an Apply submit button
 * and a return link. The constructor reads every input once from the ImplData into final fields.
 * renderNoFlush then writes the HTML straight to the given writer and never flushes it, so
 * flushing is up to the caller.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.InheritedValueInfo;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

import org.jamon.AbstractTemplateImpl;

public class ConfigOverrideToolbarImpl extends AbstractTemplateImpl implements ConfigOverrideToolbar.Intf
{

  /**
   * Returns the data unchanged, so no argument gets a default value before the superclass
   * constructor sees it.
   */
  protected static ConfigOverrideToolbar.ImplData __jamon_setOptionalArguments(ConfigOverrideToolbar.ImplData p_implData)
  {
    return p_implData;
  }

  public ConfigOverrideToolbarImpl(org.jamon.TemplateManager p_templateManager, ConfigOverrideToolbar.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Each argument is copied into a final field, and renderNoFlush reads only these fields, never
    // the ImplData.
    validationContext = p_implData.getValidationContext();
    paramSpec = p_implData.getParamSpec();
    configWidgetManager = p_implData.getConfigWidgetManager();
    returnUrl = p_implData.getReturnUrl();
    override = p_implData.getOverride();
    other = p_implData.getOther();
    wizardMode = p_implData.getWizardMode();
    configContext = p_implData.getConfigContext();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"toolbar\">\n    <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(paramSpec.getDescription()), jamonWriter);
    jamonWriter.write("</p>\n\n    ");
    // Non-admin users get only the description paragraph and the closing div; the select, widget,
    // buttons and error label are not written at all.
    if (CurrentUser.isAdmin())
    {
      jamonWriter.write("\n        <table class=\"SimplePaddedTable\">\n            <tbody>\n                <tr>\n                    <td>\n                        <label for=\"override\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.changeSelectedValueTo")), jamonWriter);
      jamonWriter.write(":</label>\n                    </td>\n                    <td>\n                        <select name=\"override\" id=\"override\">\n                            <option value=\"\"\n                                ");
      // The empty-valued option stands for the inherited value and is preselected when override is
      // exactly ""; a null override matches neither option, so neither carries the selected
      // attribute.
      if ("".equals(override))
      {
        jamonWriter.write("selected=\"selected\"");
      }
      jamonWriter.write(">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.inheritedValue")), jamonWriter);
      jamonWriter.write("</option>\n                            <option value=\"_other\"\n                                ");
      // "_other" picks the explicit value held by the widget rendered in the cell with id "other".
      if ("_other".equals(override))
      {
        jamonWriter.write("selected=\"selected\"");
      }
      jamonWriter.write(">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.other")), jamonWriter);
      jamonWriter.write("</option>\n                        </select>\n                    </td>\n                    <td class=\"value\" id=\"other\">\n                        ");
      // The widget receives inherited-value info built from a fixed marker string as its default
      // value, with the current value taken from other.
      InheritedValueInfo info = InheritedValueInfo.createForDefaultValue("*** ***DELETE*** ***");
      final boolean readOnly = false;
      final boolean isOverride = true;
      final String value = other;
      // The widget chosen for this paramSpec writes its own input markup into the same writer,
      // inside the "other" cell, with state CHECK, override on and read-only off.
      configWidgetManager.getWidget(paramSpec).renderTo(jamonWriter, validationContext, paramSpec, info, value, Validation.ValidationState.CHECK, isOverride, configContext, readOnly);
      jamonWriter.write("</td>\n                    <td>\n                        <button type=\"submit\" class=\"btn btn-primary\" name=\"command\" value=\"Apply\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.apply")), jamonWriter);
      jamonWriter.write("</button>\n                    </td>\n                    <td>\n                        <a href=\"");
      // Strict HTML escaping is used because the URL sits inside a quoted href attribute.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(returnUrl), jamonWriter);
      jamonWriter.write("\">\n                            ");
      // Outside wizard mode the anchor is still written, but it has no text.
      if (wizardMode)
      {
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.returnToServiceConfig")), jamonWriter);
      }
      // The formError label is written empty; nothing in this method fills it.
      jamonWriter.write("\n                        </a>\n                    </td>\n                </tr>\n            </tbody>\n        </table>\n        <label id=\"formError\" class=\"error\"></label>\n    ");
    }
    jamonWriter.write("\n</div>\n");
  }

  private final ValidationContext validationContext;
  private final ParamSpec<?> paramSpec;
  private final ConfigWidgetManager configWidgetManager;
  private final String returnUrl;
  private final String override;
  private final String other;
  private final boolean wizardMode;
  private final ConfigContext configContext;
}
