/*
 * Writes the HTML body of the parcel-selection step. Before the base constructor runs, a null
 * description and an internationalized title are applied as defaults. It then emits a heading and
 * a no-parcels notice that Knockout shows only when the version list is empty, with admin and
 * read-only wording. An optional description paragraph follows, then one radio group per product
 * version, and, for global admins only, links to the repository and parcel settings dialogs.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;

public class ParcelSelectionStepImpl extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl implements ParcelSelectionStep.Intf
{
  protected static ParcelSelectionStep.ImplData __jamon_setOptionalArguments(ParcelSelectionStep.ImplData p_implData)
  {
    // An unset description stays null, which makes child_render_1 skip its paragraph.
    if(!p_implData.getAdditionalDesc__IsNotDefault())
    {
      p_implData.setAdditionalDesc(null);
    }
    if(!p_implData.getTitle__IsNotDefault())
    {
      // An unset title falls back to the localized default wizard title.
      p_implData.setTitle(I18n.t("label.wizard.parcelSelection.title"));
    }
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ParcelSelectionStepImpl(org.jamon.TemplateManager p_templateManager, ParcelSelectionStep.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so the ImplData is complete before the base
    // class and the fields below read it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    additionalDesc = p_implData.getAdditionalDesc();
    title = p_implData.getTitle();
  }
  
  final private String additionalDesc;
  final private String title;
  
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    // The title is HTML-escaped, while the messages below use Escaping.NONE and reach the page
    // with any markup they contain.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( title ), jamonWriter);
    jamonWriter.write("</h2>\n\n<p data-bind=\"if: availableProductVersions().length === 0\">\n  ");
     // Global admins get the full no-parcels message; every other user gets the read-only variant.
     if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
    jamonWriter.write("\n  ");
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.wizard.parcelSelection.noParcels") ), jamonWriter);
    jamonWriter.write("\n  ");
     } else {
    jamonWriter.write("\n  ");
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.wizard.parcelSelection.noParcels.readonly") ), jamonWriter);
    jamonWriter.write("\n  ");
     }
    jamonWriter.write("\n</p>\n\n");
     if (additionalDesc != null) { 
    jamonWriter.write("\n<p>");
    // The description is written unescaped, so any markup a caller puts in it is rendered as HTML.
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf( additionalDesc ), jamonWriter);
    jamonWriter.write("</p>\n");
     } 
    // There is one radio group per product. Its name attribute is the product, so selections in
    // different products are independent, and each checked binding writes to that product's
    // chosenVersion.
    jamonWriter.write("\n\n<div class=\"form-vertical well\">\n  <div class=\"control-group\" data-bind=\"visible: availableProductVersions().length > 0\">\n    <!-- ko foreach: availableProductVersions -->\n    <div class=\"controls\">\n      <!-- ko foreach: availableVersions -->\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" data-bind=\"value: value, checked: $parent.chosenVersion, attr: {name: $parent.product}\"/> <span data-bind=\"text: label\"></span>\n        </label>\n      </div>\n      <!-- /ko -->\n    </div>\n    <!-- /ko -->\n  </div>\n\n  ");
     if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) { 
    jamonWriter.write("\n  <p>\n    <a class=\"AjaxLink btn btn-link btn-xs btn-mini\" href=\"");
    // STRICT_HTML escapes the URL because it is placed inside an href attribute value.
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf( CmfPath.Parcel.buildGetUrl("repoModal", null) ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.allRepositorySettings") ), jamonWriter);
    jamonWriter.write("</a>\n    <a class=\"AjaxLink btn btn-link btn-xs btn-mini\" href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf( CmfPath.GenericConfig.buildUrlForDialog(CommonConfigOperation.ALL_PARCEL_SETTINGS) ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.configuration.allParcelSettings") ), jamonWriter);
    jamonWriter.write("</a>\n  </p>\n  ");
     } 
    jamonWriter.write("\n</div>\n");
  }
}
