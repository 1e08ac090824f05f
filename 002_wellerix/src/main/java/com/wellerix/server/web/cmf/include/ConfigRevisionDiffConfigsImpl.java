/*
 * Reads the old and new value maps and the per-context grouping from one DiffConfigInfo, then
 * writes a five-column table. The table has a header row of localized labels, then for each
 * ConfigContext a section row followed by one row per Validation in that context. Both value cells
 * of a row look up the same Validation key and fall back to the same inherited value, computed
 * once per row from the section's context. The value unit does the null check and the password
 * masking for both cells.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigTableUtil;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.DiffConfigInfo;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

/**
 * The parameters that a config revision changed, grouped by where they are set: for each, a
 * revert checkbox, its name, its value before and after the revision, and its description. A side
 * on which the parameter had no value shows the inherited one. The checkboxes are disabled for a
 * user who may not change the parameters, and always for passwords, whose values are masked.
 */
public class ConfigRevisionDiffConfigsImpl
  extends AbstractTemplateImpl
  implements ConfigRevisionDiffConfigs.Intf
{
  /**
   * No optional arguments are defaulted here; the data passes through unchanged.
   */
  protected static ConfigRevisionDiffConfigs.ImplData __jamon_setOptionalArguments(ConfigRevisionDiffConfigs.ImplData p_implData)
  {
    return p_implData;
  }

  public ConfigRevisionDiffConfigsImpl(TemplateManager p_templateManager, ConfigRevisionDiffConfigs.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    configInfo = p_implData.getConfigInfo();
    hasAnyAuthority = p_implData.getHasAnyAuthority();
  }

  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // A Validation absent from either map reads as null from get, which the value cells treat as
    // having no own value on that side.
    Map<Validation, String> oldValues = configInfo.getValidationsToOldConfigValues();
    Map<Validation, String> newValues = configInfo.getValidationsToNewConfigValues();
    jamonWriter.write("<table class=\"DataTable configDiff\">\n    <thead>\n        <tr>\n            <th class=\"widthMin\"></th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.property")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.oldValue")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.newValue")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.description")), jamonWriter);
    jamonWriter.write("</th>\n        </tr>\n    </thead>\n    <tbody>\n");
    // asMap yields one collection per context, so each context gets a single section head however
    // many validations it holds, in the order the map's entry set gives.
    for (Map.Entry<ConfigContext, Collection<Validation>> entry : configInfo.getConfigContextsToValidations().asMap().entrySet())
    {
      ConfigContext configContext = entry.getKey();
      // colspan=5 makes the section head span all five header columns.
      jamonWriter.write("        <tr>\n            <td colspan=5 class=\"sectionHead\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(ConfigTableUtil.getConfigContextDisplayString(configContext)), jamonWriter);
      jamonWriter.write("</td>\n        </tr>\n");
      for (Validation val : entry.getValue())
      {
        ValidationContext vc = val.getContext();
        ParamSpec<?> paramSpec = vc.getParamSpec();
        boolean isPassword = paramSpec instanceof PasswordParamSpec;
        // Looked up once per row against this section's context and shared by the old and new
        // cells.
        String inherited = ConfigTableUtil.getSafeInheritedValue(vc, configContext).getInheritedValue();
        jamonWriter.write("        <tr class=\"");
        // The parameter's template name becomes the row's class and is strictly escaped, since it
        // sits inside an attribute.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(paramSpec.getTemplateName()), jamonWriter);
        jamonWriter.write("\">\n            <td class=\"rollback widthMin\"><input type=\"checkbox\" class=\"revert\"");
        // Either condition alone disables the box, so a password row stays disabled even for a
        // user who has authority.
        if (isPassword || !hasAnyAuthority) {
          jamonWriter.write(" disabled=\"disabled\"");
        }
        jamonWriter.write("/></td>\n            <td class=\"wrap param\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(paramSpec.getDisplayName()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"wrap value old\">");
        // Old and new cells go through the same unit, so masking and the inherited fallback apply
        // alike to both sides.
        __jamon_innerUnit__value(jamonWriter, oldValues.get(val), inherited, isPassword);
        jamonWriter.write("</td>\n            <td class=\"wrap value new\">");
        __jamon_innerUnit__value(jamonWriter, newValues.get(val), inherited, isPassword);
        jamonWriter.write("</td>\n            <td class=\"description wrap\">");
        // The description is markup of the parameter's own, written as it is.
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(paramSpec.getDescription()), jamonWriter);
        jamonWriter.write("</td>\n        </tr>\n");
      }
    }
    jamonWriter.write("    </tbody>\n</table>\n");
  }

  /**
   * A null value means the parameter had no value of its own on that side; the inherited value is
   * shown in its place, marked as such.
   */
  private void __jamon_innerUnit__value(final Writer jamonWriter, String value, String inherited, boolean isPassword)
    throws IOException
  {
    // Only null counts as no value; an empty string is written as an empty value and is not
    // replaced by the inherited one.
    if (value == null) {
      jamonWriter.write("<span class=\"inherited\">");
      // Passwords are masked on this branch as well as the other, so neither cell ever writes a
      // password value unmasked.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
          isPassword ? ConfigWidgetManager.PasswordConfigWidget.mask(inherited) : inherited), jamonWriter);
      jamonWriter.write("</span>");
    } else {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
          isPassword ? ConfigWidgetManager.PasswordConfigWidget.mask(value) : value), jamonWriter);
    }
  }

  /**
   * Set once in the constructor; hasAnyAuthority affects only the revert checkboxes.
   */
  private final DiffConfigInfo configInfo;
  private final boolean hasAnyAuthority;
}
