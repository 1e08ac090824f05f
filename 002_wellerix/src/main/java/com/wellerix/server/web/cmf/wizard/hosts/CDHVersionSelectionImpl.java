/*
 * Writes one form group as fixed HTML: a translated label, a warning paragraph naming the running
 * release, and Knockout markup that builds the radio buttons in the browser. Nothing here queries
 * versions on the server.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

public class CDHVersionSelectionImpl
  extends org.jamon.AbstractTemplateImpl
  implements CDHVersionSelection.Intf
{
  
  /**
   * The template declares no optional arguments, so the ImplData is returned untouched.
   */
  protected static CDHVersionSelection.ImplData  __jamon_setOptionalArguments(CDHVersionSelection.ImplData p_implData)
  {

    return p_implData;
  }

  public CDHVersionSelectionImpl(org.jamon.TemplateManager p_templateManager, CDHVersionSelection.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"form-group\">\n  <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.cdhVersion")), jamonWriter); jamonWriter.write("</label>\n  <div class=\"controls\">\n    <p class=\"help-block text-warning\">\n      ");
    // The message is written with NONE escaping, so any markup in the translation reaches the page
    // as is. The release version is passed as its toString form. Each radio's value and checked
    // state bind to the client-side cdhVersion observable.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.cluster.upgrade.welcome.tooNewReminder", com.wellerix.cmf.VersionData.getRelease().getVersion().toString())), jamonWriter); jamonWriter.write("\n    </p>\n\n    <!-- ko foreach: availableCDHPackageVersions() -->\n    <div class=\"radio\">\n      <label>\n        <input type=\"radio\" name=\"cdhVersion\" data-bind=\"value: $data.value, checked: $parent.cdhVersion\"/>\n        <span data-bind=\"text: $data.label\"></span>\n      </label>\n    </div>\n    <!-- /ko -->\n\n    <!-- ko template: {name: 'template-multi-cluster-version-check'} --><!-- /ko -->\n  </div>\n</div>\n");
  }


}
