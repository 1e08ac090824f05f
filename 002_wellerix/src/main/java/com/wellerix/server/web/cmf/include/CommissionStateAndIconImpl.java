/*
 * Writes a span for a commission state, with a CSS class derived from the state and the translated
 * state name when showText is on. A commissioned state produces only a newline unless
 * showCommissioned is true.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.server.web.common.EnumToClassHelper;
import com.wellerix.server.web.common.I18nHelper;

import java.io.IOException;
import java.io.Writer;

public class CommissionStateAndIconImpl
  extends org.jamon.AbstractTemplateImpl
  implements CommissionStateAndIcon.Intf
{
  
  
  protected static CommissionStateAndIcon.ImplData __jamon_setOptionalArguments(CommissionStateAndIcon.ImplData p_implData)
  {
    // Defaults apply only to flags the caller never set: showText becomes true and
    // showCommissioned becomes false.
    if (! p_implData.getShowText__IsNotDefault())
    {
      p_implData.setShowText(true);
    }
    if (! p_implData.getShowCommissioned__IsNotDefault())
    {
      p_implData.setShowCommissioned(false);
    }
    return p_implData;
  }
  
  public CommissionStateAndIconImpl(org.jamon.TemplateManager p_templateManager, CommissionStateAndIcon.ImplData p_implData)
  {
    // The defaults are applied inside the super-call argument, before the fields below copy the
    // flag values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    commissionState = p_implData.getCommissionState();
    showText = p_implData.getShowText();
    showCommissioned = p_implData.getShowCommissioned();
  }
  
  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // With the defaults, COMMISSIONED writes nothing here and every other state writes a span.
    // Calling equals on the constant means a null state does not throw at this check.
    if (!CommissionState.COMMISSIONED.equals(commissionState) || showCommissioned)
    {
      jamonWriter.write("\n<span class=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( EnumToClassHelper.t(commissionState) ), jamonWriter);
      jamonWriter.write("\">\n    ");
      if (showText)
      {
        jamonWriter.write("\n    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18nHelper.t(commissionState) ), jamonWriter);
        jamonWriter.write("\n    ");
      }
      jamonWriter.write("\n</span>\n");
    }
    jamonWriter.write("\n");
  }
  
  private final CommissionState commissionState;

  private final boolean showText;

  private final boolean showCommissioned;

}
