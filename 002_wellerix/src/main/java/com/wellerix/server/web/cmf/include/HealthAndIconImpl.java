/*
 * Implementation side of HealthAndIcon. The proxy places the summary in its ImplData, this
 * constructor copies it into the health field, and renderNoFlush writes a span whose class is the
 * summary's tag plus "Health". The translated label is used both as the icon's title and as the
 * visible text.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

/**
 * Writes a health summary as its icon (classed by the summary's tag, e.g. "goodHealth") followed
 * by its label.
 */
public class HealthAndIconImpl
  extends AbstractTemplateImpl
  implements HealthAndIcon.Intf
{

  protected static HealthAndIcon.ImplData __jamon_setOptionalArguments(HealthAndIcon.ImplData p_implData)
  {
    return p_implData;
  }

  public HealthAndIconImpl(TemplateManager p_templateManager, HealthAndIcon.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The summary is copied once, at construction, so it must be set on the ImplData before the
    // implementation is built.
    health = p_implData.getHealth();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws IOException
  {
    // The label is looked up once and written twice: with strict escaping inside the title
    // attribute, and with plain HTML escaping as the visible text.
    String label = I18n.t(health.getResourceId());
    jamonWriter.write("<span class=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(health.tag()), jamonWriter);
    jamonWriter.write("Health\"><i class=\"icon\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(label), jamonWriter);
    jamonWriter.write("\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(label), jamonWriter);
    jamonWriter.write("</span>\n");
  }

  private final HealthTestResult.Summary health;
}
