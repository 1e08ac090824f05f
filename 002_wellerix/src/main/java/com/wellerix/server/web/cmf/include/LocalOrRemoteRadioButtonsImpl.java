/*
 * Writes the HTML for two radio buttons, one whose value is the LOCAL storage name and one whose
 * value is the REMOTE_S3 name, each with a translated label. Both inputs carry the same data-bind
 * attribute. It always contains "checked:" followed by the bound field, and adds ", disable:" plus
 * the disable binding only when one was supplied. Argument values are copied from ImplData once,
 * in the constructor.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.server.web.common.I18n;

public class LocalOrRemoteRadioButtonsImpl
  extends org.jamon.AbstractTemplateImpl
  implements LocalOrRemoteRadioButtons.Intf
{

    private final String boundField;
    private final String disableBinding;
  /**
   * Fills in defaults for optional arguments before the superclass sees the data. Calling the
   * setter with null also sets the not-default flag.
   */
  protected static LocalOrRemoteRadioButtons.ImplData __jamon_setOptionalArguments(LocalOrRemoteRadioButtons.ImplData p_implData)
  {

    if(!p_implData.getDisableBinding__IsNotDefault())
    {
      p_implData.setDisableBinding(null);
    }
    return p_implData;
  }
  public LocalOrRemoteRadioButtonsImpl(org.jamon.TemplateManager p_templateManager, LocalOrRemoteRadioButtons.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Both values are captured at construction time, so changing the ImplData afterwards does not
    // affect this instance.
    boundField = p_implData.getBoundField();
    disableBinding = p_implData.getDisableBinding();
  }

  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // For example, boundField "dest" with disableBinding "busy" yields data-bind="checked: dest,
    // disable: busy". Binding text uses STRICT_HTML escaping because it sits inside an attribute.
    jamonWriter.write("<div class=\"radio\">\n  <label>\n    <input type=\"radio\" data-bind=\"checked: ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(boundField), jamonWriter);
 // When disableBinding is null, the attribute ends right after the checked expression, e.g.
 // data-bind="checked: dest".
 if (disableBinding != null) { 
    jamonWriter.write(", disable: ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(disableBinding), jamonWriter);
     } 
    jamonWriter.write("\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(
ApiHBaseSnapshot.Storage.LOCAL.name()
), jamonWriter);
    jamonWriter.write("\"/>\n    ");
    // Translated labels are written as element text, using the plain HTML escaper.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
I18n.t("label.destination.local")
).toString(), jamonWriter);
    // The second button repeats the first one's binding logic. Only its value and its label key
    // differ.
    jamonWriter.write("\n  </label>\n</div>\n<div class=\"radio\">\n  <label>\n    <input type=\"radio\" data-bind=\"checked: ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(boundField), jamonWriter);
 if (disableBinding != null) { 
    jamonWriter.write(", disable: ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(disableBinding), jamonWriter);
     } 
    jamonWriter.write("\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(
ApiHBaseSnapshot.Storage.REMOTE_S3.name()
), jamonWriter);
    jamonWriter.write("\"/>\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
I18n.t("label.destination.remoteS3")
).toString(), jamonWriter);
    jamonWriter.write("\n  </label>\n</div>\n");
  }

}
