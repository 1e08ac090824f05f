/*
 * Writes the generator's toString output through HTML escaping, then a newline. There are no
 * optional arguments, so setting defaults returns the data unchanged.
 */
package com.wellerix.server.web.common;

import com.wellerix.server.common.CsvInMemoryGenerator;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class CsvImpl
  extends AbstractTemplateImpl
  implements Csv.Intf
{

  protected static Csv.ImplData __jamon_setOptionalArguments(Csv.ImplData p_implData)
  {
    return p_implData;
  }
  
  public CsvImpl(TemplateManager p_templateManager, Csv.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    csv = p_implData.getCsv();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Escaping turns a field like a&b into a&amp;b.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( csv.toString() ), jamonWriter);
    jamonWriter.write("\n");
  }
  
  private final CsvInMemoryGenerator csv;
}
