/*
 * Writes the buttons for the database connection step. A test-connection button comes first. In
 * dev mode an extra labelled continue button follows. A regular continue button comes last. Both
 * continue buttons submit ACCEPT_DB_PARAMS under the name "submit" and disable themselves after
 * one click through a data attribute.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.Environment;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class DbTestConnButtonsImpl
  extends AbstractTemplateImpl
  implements DbTestConnButtons.Intf
{
  
  /**
   * With no optional arguments, the data is returned unchanged.
   */
  protected static DbTestConnButtons.ImplData __jamon_setOptionalArguments(DbTestConnButtons.ImplData p_implData)
  {
    return p_implData;
  }
  
  public DbTestConnButtonsImpl(TemplateManager p_templateManager, DbTestConnButtons.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  
  // 0 required
  // 0 optional
  
  
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // This button has no type attribute and no submit value, unlike the two continue buttons.
    jamonWriter.write("<button class=\"btn btn-primary\" id=\"testConnectionButton\">");
    Escaping.HTML
      .write(StandardEmitter.valueOf(I18n.t("label.testDbConnection"))
      , jamonWriter);
    jamonWriter.write("</button>\n");
    // The dev-mode button differs from the regular one only by its id and label suffix. It submits
    // the same name and value.
    if (Environment.getDevMode()) {
      jamonWriter.write("\n<button data-disable-after-click-once=\"true\" id=\"continueDebugButton\" type=\"submit\" name=\"submit\" value=\"ACCEPT_DB_PARAMS\" class=\"btn btn-primary\">");
      Escaping.HTML
        .write(StandardEmitter.valueOf(I18n.t("label.continue"))
        , jamonWriter);
      jamonWriter.write(" (Dev Mode Only)</button>\n");
    }
    jamonWriter.write("\n<button data-disable-after-click-once=\"true\" id=\"continueButton\" type=\"submit\" name=\"submit\" value=\"ACCEPT_DB_PARAMS\" class=\"btn btn-primary\">");
    Escaping.HTML
      .write(StandardEmitter.valueOf(I18n.t("label.continue"))
      , jamonWriter);
    jamonWriter.write("</button>\n");
  }
  
  
}
