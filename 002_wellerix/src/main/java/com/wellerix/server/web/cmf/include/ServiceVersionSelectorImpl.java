/*
 * Writes the service version input of a form. If the set holds more than one version it writes
 * radio buttons; otherwise it writes a single hidden input carrying the only value. Both arguments
 * come from ServiceVersionSelector's ImplData in the constructor.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

public class ServiceVersionSelectorImpl extends org.jamon.AbstractTemplateImpl
  implements ServiceVersionSelector.Intf
{


  private final Set<Long> allVersions;
  private final Long selectedVersion;

  public ServiceVersionSelectorImpl(org.jamon.TemplateManager p_manager, ServiceVersionSelector.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    allVersions = p_implData.getAllVersions();
    selectedVersion = p_implData.getSelectedVersion();
  }
  
  /**
   * There are no optional arguments, so the data is returned unchanged.
   */
  protected static ServiceVersionSelector.ImplData __jamon_setOptionalArguments(ServiceVersionSelector.ImplData p_implData)
  {
    
    return p_implData;
  }


  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // An empty set falls to the else branch, where iterator().next() throws
    // NoSuchElementException.
    if (allVersions.size() > 1) {
      jamonWriter.write("\n<p>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepServicesCDH")), jamonWriter);
      jamonWriter.write("</p>\n");
          // Radios appear in the set's iteration order. If selectedVersion is null, none of them
          // is checked.
          for (Long version : allVersions) {
      jamonWriter.write("\n<label class=\"radio\">\n    <input type=\"radio\" name=\"serviceVersion\" value=\"");
          org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( version), jamonWriter);
      jamonWriter.write("\"\n        ");
          if (version.equals(selectedVersion)) {
      jamonWriter.write("checked=\"checked\"");
          }
      jamonWriter.write("\n        data-bind=\"click: cdhVersionClicked\" />");
          // The label key is a fixed prefix followed by the version number, so each version needs
          // its own resource entry.
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cdhVersion.cdh" + version)), jamonWriter);
      jamonWriter.write("\n</label>\n");
          }
      jamonWriter.write("\n");
    } else {
      jamonWriter.write("\n    <input type=\"hidden\" name=\"serviceVersion\" value=\"");
          org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( allVersions.iterator().next()), jamonWriter);
      jamonWriter.write("\" />\n");
    }
    jamonWriter.write("\n\n");
  }

}
