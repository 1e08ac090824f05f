/*
 * Writes the product name, chosen by the trial flag, and then the long version string, each
 * HTML-escaped and on its own line. The flag is copied from the ImplData in the constructor, so
 * changing that data afterwards does not change this instance's output.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.VersionData;

public class ProductNameAndVersionImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.common.include.ProductNameAndVersion.Intf
{
  /**
   * This template has no optional arguments, so the data is returned unchanged.
   */
  protected static com.wellerix.server.web.common.include.ProductNameAndVersion.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.common.include.ProductNameAndVersion.ImplData p_implData)
  {

    return p_implData;
  }
  private final boolean isTrialOn;
  public ProductNameAndVersionImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.common.include.ProductNameAndVersion.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    isTrialOn = p_implData.getIsTrialOn();
  }

  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
// Trial mode uses a fixed message key; otherwise the key comes from ProductState.getNameId().
// Either key is turned into text through I18n.t.
if (isTrialOn) {
    jamonWriter.write("\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.I18n.t("label.productName.trial") ), jamonWriter);
    jamonWriter.write("\n");
}
else {
    jamonWriter.write("\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.I18n.t(ProductState.getNameId()) ), jamonWriter);
    jamonWriter.write("\n");
}
    jamonWriter.write("\n");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( VersionData.getLongVersion() ), jamonWriter);
    jamonWriter.write("\n");
  }

}
