/*
 * Renders a setup wizard's button bar with an optional Skip button, a Continue button with a
 * configurable label, and an optional Quit button. __jamon_setOptionalArguments fills in defaults
 * for any argument the caller did not set: skip off, the label "Continue", and quit on. The
 * constructor then copies the values into final fields, which renderNoFlush reads.
 */
package com.wellerix.server.web.cmf.include;

public class WizardButtonsImpl
  extends org.jamon.AbstractTemplateImpl
  implements WizardButtons.Intf
{
    
  /**
   * Each default applies only when its IsNotDefault flag is false, so an explicit false or an
   * explicit label from the caller is kept.
   */
  protected static WizardButtons.ImplData __jamon_setOptionalArguments(WizardButtons.ImplData p_implData)
  {
    if(!p_implData.getSkipEnabled__IsNotDefault())
    {
      p_implData.setSkipEnabled(false);
    }
    if(!p_implData.getContinueLabel__IsNotDefault())
    {
      p_implData.setContinueLabel("Continue");
    }
    if(!p_implData.getQuitEnabled__IsNotDefault())
    {
      p_implData.setQuitEnabled(true);
    }
    return p_implData;
  }
  
  public WizardButtonsImpl(org.jamon.TemplateManager p_templateManager, WizardButtons.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    skipEnabled = p_implData.getSkipEnabled();
    continueLabel = p_implData.getContinueLabel();
    quitEnabled = p_implData.getQuitEnabled();
  }
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"buttons\">\n    <div class=\"floatRight\">\n        ");
 // All three buttons submit under the name "submit", so the receiving side can tell them apart
 // only by their value text.
 if (skipEnabled) { 
    jamonWriter.write("\n            <input type=submit name=\"submit\" value=\"Skip This Step\" /> &nbsp;\n        ");
 } 
    jamonWriter.write("\n        <input type=submit name=\"submit\" value=\"");
    // The label is HTML-escaped, and a literal "&gt;" is appended, for example "Continue >".
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(continueLabel), jamonWriter);
    jamonWriter.write(" &gt;\" />\n    </div>\n    \n    ");
 // Quit is shown unless the caller explicitly disables it.
 if (quitEnabled) { 
    jamonWriter.write("\n        <input type=submit name=\"submit\" value=\"Quit Setup Process\" />\n    ");
 } 
    jamonWriter.write("\n</div>");

  }
  
  private final boolean skipEnabled;
  private final String continueLabel;
  private final boolean quitEnabled;
}
