/*
 * Renders a license-choice wizard page that compares standard, trial and enterprise licenses and
 * hands the chosen values to a client-side script. The constructor copies every template argument
 * once into final fields, and the render methods only read them. child_render_3 writes the page in
 * order: a stylesheet include, a heading, an info paragraph, the comparison table from
 * __jamon_innerUnit__renderMainTable, more paragraphs, a hidden continue button, and a script that
 * builds the client module from the same fields. The table method calls
 * __jamon_innerUnit__renderLicenseForm inside the enterprise column. trialHasTried controls both
 * the heading text and whether the trial column appears anywhere in the table.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.LicenseData;

import java.util.List;

public class LicenseWizardImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements LicenseWizard.Intf
{

  /**
   * Lets the base class fill defaults for optional arguments and returns the same ImplData.
   * Because it returns its argument, it can run inline inside the super(...) call, which must be
   * the constructor's first statement.
   */
  protected static LicenseWizard.ImplData __jamon_setOptionalArguments(LicenseWizard.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public LicenseWizardImpl(org.jamon.TemplateManager p_templateManager, LicenseWizard.ImplData p_implData)
  {
    // Defaults are applied before the base constructor sees the data, and the fields below are
    // read only after super returns.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // features is iterated directly in the table loop, so it must be non-null by the time
    // rendering happens.
    features = p_implData.getFeatures();
    nextUrlForStandard = p_implData.getNextUrlForStandard();
    nextUrlForTrial = p_implData.getNextUrlForTrial();
    nextUrlForEnterprise = p_implData.getNextUrlForEnterprise();
    trialExpiredRequireRestart = p_implData.getTrialExpiredRequireRestart();
    trialHasTried = p_implData.getTrialHasTried();
    trialDuration = p_implData.getTrialDuration();
    productUrl = p_implData.getProductUrl();
  }
  
  /**
   * Each piece is written straight to jamonWriter in document order and nothing is buffered, so a
   * failing write leaves a partial page behind the thrown IOException.
   */
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The stylesheet include is rendered with renderNoFlush so that flushing stays with the outer
    // caller.
    com.wellerix.server.web.common.include.Css __jamon__var_438 = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    __jamon__var_438.renderNoFlush(jamonWriter, "/static/cms/css/LicenseWizard.css");
    jamonWriter.write(
"\n"
+ "\n"
+ "<div class=\"LicenseWizard\">\n"
+ "    <div id=\"Main\">\n"
+ "        <div class=\"Wizard container\">\n"
+ "            ");
    // The heading message key depends on trialHasTried. When it is true the expired-trial text is
    // used; otherwise the plain welcome text is used.
    if (trialHasTried) {
      jamonWriter.write(
"\n"
+ "            <h1>");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"message.license.expired.welcomeAndUpgrade"
        )
      ),
        jamonWriter);
      jamonWriter.write(
"</h1>\n"
+ "            ");
    }
    else {
      jamonWriter.write(
"\n"
+ "            <h1>");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"message.license.welcomeAndUpgrade"
        )
      ),
        jamonWriter);
      jamonWriter.write(
"</h1>\n"
+ "            ");
    }
    jamonWriter.write(
"\n"
+ "\n"
+ "            <p>");
    // Escaping.NONE copies the translated text verbatim, so any markup inside the message reaches
    // the page as HTML. The HTML-escaped heading above does not keep markup this way.
    org.jamon.escaping.Escaping.NONE.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"message.license.enterpriseFeatures.info"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"</p>\n"
+ "\n"
+ "            ");
    // The table sits between the info paragraph and the legend that explains its icons.
    __jamon_innerUnit__renderMainTable(jamonWriter);
    jamonWriter.write(
"\n"
+ "\n"
+ "            <p>");
    org.jamon.escaping.Escaping.NONE.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"message.license.enterpriseFeatures.legend"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"</p>\n"
+ "            <p>");
    // productUrl is passed as a message argument, so the translation decides where it appears in
    // the text.
    org.jamon.escaping.Escaping.NONE.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"message.license.enterpriseFeatures.additionalInfo"
, productUrl
        )
      ),
        jamonWriter);
    // The continue link starts with display:none. Its visibility, disabled state, click handler
    // and href then come from the client module's bindings: for example, it stays hidden while
    // licenseType() is the empty string.
    jamonWriter.write(
"</p>\n"
+ "\n"
+ "        </div><!-- Wizard container -->\n"
+ "    </div><!-- Main -->\n"
+ "\n"
+ "    <div id=\"bottomButtons\" class=\"toolbar\">\n"
+ "        <div class=\"container\">\n"
+ "            <div class=\"alignRight\">\n"
+ "                <a class=\"btn btn-primary btn-large\"\n"
+ "                    data-bind=\"css: {'disabled': !enableContinue()}, visible: licenseType() !== '', click: onContinueClick, attr: {'href': continueUrl}\" style=\"display:none\"\n"
+ "                    data-disable-after-click-once=\"true\">");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.continue"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"</a>\n"
+ "            </div>\n"
+ "        </div>\n"
+ "    </div><!-- bottomButtons -->\n"
+ "</div><!-- LicenseWizard -->\n"
+ "\n"
+ "<script type=\"text/javascript\">\n"
+ "require([\n"
+ "    \"cloudera/cmf/page/LicenseWizard\"\n"
+ "], function(LicenseWizard) {\n"
+ "    jQuery(function($){\n"
+ "        var options = {\n"
+ "            trialExpiredRequireRestart: ");
    // Both booleans print as the bare words true or false, so they become unquoted JavaScript
    // boolean literals in the options object.
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          trialExpiredRequireRestart
        ),
        jamonWriter);
    jamonWriter.write(
",\n"
+ "            trialHasTried: ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          trialHasTried
        ),
        jamonWriter);
    jamonWriter.write(
",\n"
+ "            container: \".LicenseWizard\",\n"
+ "            nextUrlForStandard: \"");
    // Each URL is written between double quotes with JavaScript escaping. Quotes or backslashes in
    // a URL are escaped rather than ending the string literal early.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf(
          nextUrlForStandard
        ),
        jamonWriter);
    jamonWriter.write(
"\",\n"
+ "            nextUrlForTrial: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf(
          nextUrlForTrial
        ),
        jamonWriter);
    jamonWriter.write(
"\",\n"
+ "            nextUrlForEnterprise: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(
        org.jamon.emit.StandardEmitter.valueOf(
          nextUrlForEnterprise
        ),
        jamonWriter);
    // The module is built and applyBindings is called inside the jQuery ready callback, so the
    // bindings attach only after the markup above exists in the DOM.
    jamonWriter.write(
"\"\n"
+ "        };\n"
+ "        var module = new LicenseWizard(options);\n"
+ "        module.applyBindings();\n"
+ "    });\n"
+ "});\n"
+ "</script>\n");
  }
  
  /**
   * Writes the upload control for the enterprise cell. When a new license is already pending, only
   * a trailing newline is written, so the cell shows just its label.
   */
  private void __jamon_innerUnit__renderLicenseForm(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The upload button and form are only offered while no new license is pending
    if (!LicenseData.isNewLicensePending()) {
      // The button starts hidden and is shown by the client binding only while licenseFormShown()
      // is false. Clicking it calls showLicenseForm.
      jamonWriter.write(
"\n"
+ "    <div class=\"note\">\n"
+ "        <button class=\"btn btn-large btn-primary\"\n"
+ "            data-bind=\"click: showLicenseForm, visible: !licenseFormShown()\" style=\"display: none\">");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.license.uploadFile"
        )
      ),
        jamonWriter);
      jamonWriter.write(
"</button>\n"
+ "    </div>\n"
+ "    <div data-bind=\"visible: licenseFormShown\" style=\"display: none\">\n"
+ "        ");
      // The form include goes inside a div that the client shows once licenseFormShown becomes
      // true, so the button and the form swap visibility.
      com.wellerix.server.web.cmf.include.LicenseForm __jamon__var_439 = new com.wellerix.server.web.cmf.include.LicenseForm(getTemplateManager());
      __jamon__var_439.renderNoFlush(jamonWriter);
      jamonWriter.write(
"\n"
+ "    </div>\n"
+ "    ");
    }
    jamonWriter.write(
"\n");
  }
  
  /**
   * Builds the comparison table. The header row is followed by a license row, a node-limit row and
   * one row per feature, and each row has a label cell, a standard cell, an optional trial cell
   * and an enterprise cell.
   */
  private void __jamon_innerUnit__renderMainTable(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(
"<table class=\"DataTable license-table wrap\">\n"
+ "    <thead>\n"
+ "        <tr>\n"
+ "            <th class=\"license-feature-label\"></th>\n"
+ "            <th class=\"license-standard showTooltip\" title=\"");
    // Tooltip text goes into a double-quoted title attribute, so STRICT_HTML escaping is used to
    // keep quotes in the message from closing the attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"message.license.standard.title"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"\"\n"
+ "                data-bind=\"click: useStandard, event: { mouseover: highlightStandard, mouseout: unhighlightStandard}\">\n"
+ "                ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.productName.express"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"<br/>\n"
+ "                <i data-bind=\"visible: usingStandard\" style=\"display: none\" class=\"icon-ok\"></i>\n"
+ "            </th>\n"
+ "            ");
    // This trial test is repeated in every row below so that each row has the same number of cells
    // as the header. With trialHasTried true the table has three columns (label, standard,
    // enterprise); with false it has four.
    if (!trialHasTried) {
      jamonWriter.write(
"\n"
+ "            <th class=\"license-trial showTooltip\" title=\"");
      // trialDuration is turned into a string message argument; for example, 30 becomes "30" in
      // the translated tooltip.
      org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"message.license.trial.title",
String.valueOf(trialDuration)
        )
      ),
        jamonWriter);
      jamonWriter.write(
"\"\n"
+ "                data-bind=\"click: useTrial, event: { mouseover: highlightTrial, mouseout: unhighlightTrial}\">\n"
+ "                ");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.productName.trial"
        )
      ),
        jamonWriter);
      jamonWriter.write(
"<br/>\n"
+ "                <i data-bind=\"visible: usingTrial\" style=\"display: none\" class=\"icon-ok\"></i>\n"
+ "            </th>\n"
+ "            ");
    }
    jamonWriter.write(
"\n"
+ "            <th class=\"license-enterprise showTooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"message.license.enterprise.title"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"\"\n"
+ "                data-bind=\"click: useEnterprise, event: { mouseover: highlightEnterprise, mouseout: unhighlightEnterprise}\">\n"
+ "                ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.productName.enterprise"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"<br/>\n"
+ "                <i data-bind=\"visible: usingEnterprise\" style=\"display: none\" class=\"icon-ok\"></i>\n"
+ "            </th>\n"
+ "        </tr>\n"
+ "    </thead>\n"
+ "    <tbody>\n"
+ "        <tr class=\"license\">\n"
+ "            <td class=\"license-feature-label\">\n"
+ "                ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.license"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"\n"
+ "            </td>\n"
+ "            <td class=\"license-standard\" data-bind=\"click: useStandard, event: { mouseover: highlightStandard, mouseout: unhighlightStandard}\">\n"
+ "                ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.license.standard"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"\n"
+ "            </td>\n"
+ "            ");
    // The trial cell in the license row repeats the duration argument and adds an unescaped
    // learn-more note.
    if (!trialHasTried) {
      jamonWriter.write(
"\n"
+ "            <td class=\"license-trial\" data-bind=\"click: useTrial, event: { mouseover: highlightTrial, mouseout: unhighlightTrial}\">\n"
+ "                ");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.license.trial", String.valueOf(trialDuration)
        )
      ),
        jamonWriter);
      jamonWriter.write(
"\n"
+ "                <div class=\"note\">\n"
+ "                    ");
      org.jamon.escaping.Escaping.NONE.write(
          org.jamon.emit.StandardEmitter.valueOf(
            com.wellerix.server.web.common.I18n.t(
"message.license.trial.learnMore"
          )
        ),
          jamonWriter);
      jamonWriter.write(
"\n"
+ "                </div>\n"
+ "            </td>\n"
+ "            ");
    }
    jamonWriter.write(
"\n"
+ "            <td class=\"license-enterprise\">\n"
+ "                ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.license.enterprise"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"\n"
+ "                ");
    // The enterprise license cell holds the upload button and form, or nothing extra while a new
    // license is pending.
    __jamon_innerUnit__renderLicenseForm(jamonWriter);
    jamonWriter.write(
"\n"
+ "            </td>\n"
+ "        </tr>\n"
+ "\n"
+ "        <tr class=\"node-limit\">\n"
+ "            <td class=\"license-feature-label\">\n"
+ "                ");
    // The node-limit row prints the same unlimited label in every license column that is shown.
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.license.nodeLimit"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"\n"
+ "            </td>\n"
+ "            <td class=\"license-standard\" data-bind=\"click: useStandard, event: { mouseover: highlightStandard, mouseout: unhighlightStandard}\">\n"
+ "                ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.license.unlimited"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"\n"
+ "            </td>\n"
+ "            ");
    if (!trialHasTried) {
      jamonWriter.write(
"\n"
+ "            <td class=\"license-trial\" data-bind=\"click: useTrial, event: { mouseover: highlightTrial, mouseout: unhighlightTrial}\">\n"
+ "                ");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.license.unlimited"
        )
      ),
        jamonWriter);
      jamonWriter.write(
"\n"
+ "            </td>\n"
+ "            ");
    }
    jamonWriter.write(
"\n"
+ "            <td class=\"license-enterprise\" data-bind=\"click: useEnterprise, event: { mouseover: highlightEnterprise, mouseout: unhighlightEnterprise}\">\n"
+ "                ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          com.wellerix.server.web.common.I18n.t(
"label.license.unlimited"
        )
      ),
        jamonWriter);
    jamonWriter.write(
"\n"
+ "            </td>\n"
+ "        </tr>\n"
+ "\n"
+ "        ");
    // One row is written per feature, in list order. An empty list still produces a table with the
    // header, license and node-limit rows.
    for (LicenseFeature feature : features)
    {
      jamonWriter.write(
"\n"
+ "        <tr class=\"license-feature\">\n"
+ "            <td class=\"license-feature-label\">\n"
+ "                <span>");
      // The feature summary is written unescaped, so markup in it is kept as HTML.
      org.jamon.escaping.Escaping.NONE.write(
          org.jamon.emit.StandardEmitter.valueOf(
          feature.getSummary()
        ),
          jamonWriter);
      jamonWriter.write(
"</span>\n"
+ "            </td>\n"
+ "            <td class=\"license-standard\" data-bind=\"click: useStandard, event: { mouseover: highlightStandard, mouseout: unhighlightStandard}\">\n"
+ "                ");
      // Each availability flag decides only whether the check icon appears. An unavailable feature
      // leaves an empty cell that is still clickable, so the column stays aligned.
      if (feature.isAvailableInStandard()) {
        jamonWriter.write(
"\n"
+ "                    <i class=\"icon-ok\"></i>\n"
+ "                ");
      }
      jamonWriter.write(
"\n"
+ "            </td>\n"
+ "            ");
      // A tried trial drops this feature's trial cell, matching the missing trial header.
      if (!trialHasTried) {
        jamonWriter.write(
"\n"
+ "            <td class=\"license-trial\" data-bind=\"click: useTrial, event: { mouseover: highlightTrial, mouseout: unhighlightTrial}\">\n"
+ "                ");
        if (feature.isAvailableInTrial()) {
          jamonWriter.write(
"\n"
+ "                    <i class=\"icon-ok\"></i>\n"
+ "                ");
        }
        jamonWriter.write(
"\n"
+ "            </td>\n"
+ "            ");
      }
      jamonWriter.write(
"\n"
+ "            <td class=\"license-enterprise\" data-bind=\"click: useEnterprise, event: { mouseover: highlightEnterprise, mouseout: unhighlightEnterprise}\">\n"
+ "                ");
      if (feature.isAvailableInEnterprise()) {
        jamonWriter.write(
"\n"
+ "                    <i class=\"icon-ok\"></i>\n"
+ "                ");
      }
      jamonWriter.write(
"\n"
+ "            </td>\n"
+ "        </tr>\n"
+ "        ");
    }
    jamonWriter.write(
"\n"
+ "    </tbody>\n"
+ "</table>\n");
  }
  /**
   * Set once in the constructor. They are shared by all three render methods and also passed into
   * the client-side options.
   */
  private final List<LicenseFeature> features;
  private final String nextUrlForStandard;
  private final String nextUrlForTrial;
  private final String nextUrlForEnterprise;
  private final boolean trialExpiredRequireRestart;
  private final boolean trialHasTried;
  private final int trialDuration;
  private final String productUrl;
}
