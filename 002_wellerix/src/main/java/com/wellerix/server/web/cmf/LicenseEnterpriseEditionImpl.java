/*
 * Writes the fixed enterprise feature list as an unordered HTML list of eight bold items, each the
 * translation of one message key. Only the translations vary between calls, since the template has
 * no arguments and keeps no state of its own.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LicenseEnterpriseEditionImpl
  extends AbstractTemplateImpl
  implements LicenseEnterpriseEdition.Intf
{
  /**
   * There are no optional arguments, so the ImplData passes through unchanged; the hook keeps the
   * same construction shape as the dialog implementations.
   */
  protected static LicenseEnterpriseEdition.ImplData __jamon_setOptionalArguments(LicenseEnterpriseEdition.ImplData p_implData)
  {
    return p_implData;
  }
  
  public LicenseEnterpriseEditionImpl(org.jamon.TemplateManager p_templateManager, LicenseEnterpriseEdition.ImplData p_implData)
  {
    // The ImplData is passed on unchanged after the no-op hook runs.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // Every item is written with Escaping.NONE, so markup inside a translation is kept. Items
    // appear in the order written here, and the list closes after the eighth, so adding a feature
    // means adding another item block before the closing tags.
    jamonWriter.write("<ul>\n    <li><strong>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.configHistory")), jamonWriter);
    jamonWriter.write("</strong></li>\n    <li><strong>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.rollingUpgrades")), jamonWriter);
    jamonWriter.write("</strong></li>\n    <li><strong>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.rollingRestarts")), jamonWriter);
    jamonWriter.write("</strong></li>\n    <li><strong>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.snmpSupport")), jamonWriter);
    jamonWriter.write("</strong></li>\n    <li><strong>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.reports")), jamonWriter);
    jamonWriter.write("</strong></li>\n    <li><strong>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.ldap")), jamonWriter);
    jamonWriter.write("</strong></li>\n    <li><strong>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.navigator")), jamonWriter);
    jamonWriter.write("</strong></li>\n    <li><strong>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.bdr")), jamonWriter);
    jamonWriter.write("</strong></li>\n</ul>\n");
  }
}
