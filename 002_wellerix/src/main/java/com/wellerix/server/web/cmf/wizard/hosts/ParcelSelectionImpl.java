/*
 * Renders the parcel version choice as Knockout-bound HTML. It covers a notice when no product
 * versions exist, a CDH version section with a warning that names the running release, and an
 * optional section for other products. An inline script template draws radio buttons for one
 * product's versions, and both the CDH list and the additional list reuse it by its id.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.common.I18n;

public class ParcelSelectionImpl
    extends org.jamon.AbstractTemplateImpl
  implements ParcelSelection.Intf
{
    protected static ParcelSelection.ImplData __jamon_setOptionalArguments(ParcelSelection.ImplData p_implData)
    {
      return p_implData;
    }
  
    public ParcelSelectionImpl(org.jamon.TemplateManager p_templateManager, ParcelSelection.ImplData p_implData)
    {
      super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    }
    

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Shown only when the view model lists no product versions at all.
    jamonWriter.write("<!-- ko if: availableProductVersions().length === 0 -->\n<div class=\"form-group\">\n    <div class=\"controls\">\n      ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parcel.wizard.noParcels")), jamonWriter);
    jamonWriter.write("\n    </div>\n</div>\n<!-- /ko -->\n\n<div class=\"form-group\">\n    <label class=\"control-label\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cdhVersion")), jamonWriter);
    jamonWriter.write("\n    </label>\n    <div class=\"controls\">\n      <p class=\"help-block\">\n        <span class=\"text-warning\">");
    // The running release's version string fills the warning text. NONE escaping lets markup in
    // the translation render as HTML.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.cluster.upgrade.welcome.tooNewReminder", com.wellerix.cmf.VersionData.getRelease().getVersion().toString())), jamonWriter);
    // Shows only when nothing is chosen yet some versions exist. It therefore never appears
    // together with the block above, which needs zero versions.
    jamonWriter.write("</span>\n      </p>\n\n      <!-- ko foreach: chosenCDH -->\n      <!-- ko template: {name: 'template-parcel-selection-product-versions'} --><!-- /ko -->\n      <!-- /ko -->\n\n      <!-- ko if: chosenCDH().length === 0 && availableProductVersions().length > 0 -->\n      ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parcel.wizard.noParcels")), jamonWriter);
    jamonWriter.write("\n      <!-- /ko -->\n\n      <!-- ko template: {name: 'template-multi-cluster-version-check'} --><!-- /ko -->\n    </div>\n</div>\n\n<!-- ko if: otherAvailableProductVersions().length > 0 -->\n<div class=\"form-group\">\n\n    <label class=\"control-label\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.additionalParcels")), jamonWriter);
    // The script id must match the template name used in both lists. Each radio's name is set to
    // its parent product, so the versions of one product form their own group. Checking one writes
    // its value into that product's chosenVersion.
    jamonWriter.write("\n    </label>\n\n    <div class=\"controls\">\n      <!-- ko foreach: otherAvailableProductVersions -->\n      <!-- ko template: {name: 'template-parcel-selection-product-versions'} --><!-- /ko -->\n      <br/>\n      <!-- /ko -->\n    </div>\n</div>\n<!-- /ko -->\n\n<script id=\"template-parcel-selection-product-versions\" type=\"text/html\">\n<!-- ko foreach: availableVersions -->\n<div class=\"radio\">\n  <label data-bind=\"css: { disabled: disabled }\">\n    <input type=\"radio\" data-bind=\"value: value, disable: disabled, checked: $parent.chosenVersion, attr: {name: $parent.product}\"/>\n      <span data-bind=\"text: label\"></span> <span data-bind=\"text: extraLabel\"></span>\n  </label>\n</div>\n<!-- /ko -->\n</script>\n");
  }

}
