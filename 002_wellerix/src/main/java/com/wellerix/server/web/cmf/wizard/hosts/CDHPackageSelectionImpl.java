/*
 * Writes the release-choice form fragment as HTML with Knockout bindings. When the multi-cluster
 * strict matching feature and its choices are both active, it only embeds the available-releases
 * component. Otherwise it shows radio buttons for the known releases. One block of radios is
 * written for major version 6 and another for 5, each listing UpgradeHandlerRegistry's releases
 * followed by a CUSTOM choice, and the page shows only the block matching cdhVersion(). Every
 * radio binds to the same cdhRelease observable. Choosing CUSTOM reveals a URL field with example
 * repository addresses and help text.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CDHPackageSelectionImpl extends org.jamon.AbstractTemplateImpl implements CDHPackageSelection.Intf
{
  
  /**
   * There are no optional arguments to default, so the data is returned as is.
   */
  protected static CDHPackageSelection.ImplData __jamon_setOptionalArguments(CDHPackageSelection.ImplData p_implData)
  {
    return p_implData;
  }
  
  public CDHPackageSelectionImpl(org.jamon.TemplateManager p_templateManager, CDHPackageSelection.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The label is hidden while cdhVersion() is undefined, empty or the -1 value, unless CUSTOM is
    // chosen. For example, cdhVersion '6' shows it and '-1' hides it, but '-1' with CUSTOM shows
    // it again.
    jamonWriter.write("<!-- ko if: hasMultiClusterStrictVersionMatchingFeature() && showMultiClusterVersionCheckChoices() -->\n    <!-- ko component: availableCDHReleasesComponent --><!-- /ko -->\n<!-- /ko -->\n\n<!-- ko ifnot: hasMultiClusterStrictVersionMatchingFeature() && showMultiClusterVersionCheckChoices() -->\n<div class=\"form-group\">\n    <label class=\"control-label\" data-bind=\"visible: (cdhVersion() !== undefined && cdhVersion() !== '' && cdhVersion() !== '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(-1L), jamonWriter);
    jamonWriter.write("') || cdhRelease() === 'CUSTOM' \">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.minorCDHVersion")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\" data-bind=\"if: cdhVersion() === '");
    // The comparison is against a quoted string, so the observable must hold '6' rather than the
    // number 6 for this block to appear.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(6L), jamonWriter);
    jamonWriter.write("'\">\n        ");
    // Radios follow the order getReleases returns. An empty result leaves only the CUSTOM choice
    // in this block.
    for (VersionString v : UpgradeHandlerRegistry.getReleases(6L))
    {
      jamonWriter.write("\n                ");
      __jamon_innerUnit__renderCDHVersion(jamonWriter, v);
      jamonWriter.write("\n        ");
    } // end for
    // The CUSTOM radio is repeated in each version block with the same name and binding, so either
    // copy sets cdhRelease to CUSTOM.
    jamonWriter.write("\n\n        <div class=\"radio\">\n          <label>\n            <input type=\"radio\" name=\"cdhRelease\" data-bind=\"checked: cdhRelease\"\n              value=\"CUSTOM\" />");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cdhRelease.custom")), jamonWriter);
    jamonWriter.write("\n          </label>\n        </div>\n    </div>\n\n    <div class=\"controls\" data-bind=\"if: cdhVersion() === '");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(5L), jamonWriter);
    jamonWriter.write("'\">\n        ");
    for (VersionString v : UpgradeHandlerRegistry.getReleases(5L))
    {
      jamonWriter.write("\n                ");
      __jamon_innerUnit__renderCDHVersion(jamonWriter, v);
      jamonWriter.write("\n        ");
    } // end for
    jamonWriter.write("\n\n        <div class=\"radio\">\n          <label>\n            <input type=\"radio\" name=\"cdhRelease\" data-bind=\"checked: cdhRelease\"\n              value=\"CUSTOM\" />");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cdhRelease.custom")), jamonWriter);
    // The div is shown only for CUSTOM and is marked has-error whenever isCdhCustomUrlValid() is
    // false. The input is enabled and given the required class only while CUSTOM is selected.
    jamonWriter.write("\n          </label>\n        </div>\n    </div>\n\n\n    <div class=\"controls\" data-bind=\"visible: cdhRelease() === 'CUSTOM', css: { 'has-error': !isCdhCustomUrlValid() }\">\n        <input type=\"text\" name=\"cdhCustomUrl\" class=\"form-control\"\n            data-bind=\"value: cdhCustomUrl, enable: cdhRelease() === 'CUSTOM', css: {required: cdhRelease() === 'CUSTOM'}\"/>\n        ");
    // The example URLs are one base plus a suffix per major version. They appear only as example
    // text inside code elements.
    String CUSTOM_REPO_BASE = "http://LOCAL_SERVER/cloudera-repos";
    String CUSTOM_CDH6_REPO_URL = CUSTOM_REPO_BASE + "/cdh6/6.3.0";
    String CUSTOM_CDH5_REPO_URL = CUSTOM_REPO_BASE + "/cdh5/5.16.0";
    jamonWriter.write("<p class=\"help-block\">\n          ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.example")), jamonWriter);
    // Of the two examples, only the one matching the current cdhVersion() is shown.
    jamonWriter.write(":\n          <!-- ko if: cdhVersion() === '");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(6L), jamonWriter);
    jamonWriter.write("' --><code>");
    Escaping.HTML.write(StandardEmitter.valueOf(CUSTOM_CDH6_REPO_URL), jamonWriter);
    jamonWriter.write("</code><!-- /ko -->\n          <!-- ko if: cdhVersion() === '");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(5L), jamonWriter);
    jamonWriter.write("' --><code>");
    Escaping.HTML.write(StandardEmitter.valueOf(CUSTOM_CDH5_REPO_URL), jamonWriter);
    jamonWriter.write("</code><!-- /ko -->\n          <br/>\n          ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.customRepo.tip")), jamonWriter);
    jamonWriter.write("<br/>\n          ");
    // The learn-more text is built from a help short link and a translated label, and is written
    // with no escaping, so any markup it contains reaches the page as is.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("label.learnMoreAt", CmfPath.Help.generateTinyUrlWithMajor("cm-custom-repo"), I18n.t("message.wizard.customRepository"))), jamonWriter);
    jamonWriter.write("\n        </p>\n    </div>\n</div>\n<!-- /ko -->\n\n");
  }
  
  /**
   * Writes one radio whose value and visible label are both the version's string form. Choosing it
   * stores that string in cdhRelease.
   */
  private void __jamon_innerUnit__renderCDHVersion(final java.io.Writer jamonWriter, VersionString version)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"radio\">\n  <label>\n    <input type=\"radio\" name=\"cdhRelease\" data-bind=\"checked: cdhRelease\"\n      value=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(version.toString()), jamonWriter);
    jamonWriter.write("\" />CDH ");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(version.toString()), jamonWriter);
    jamonWriter.write("\n  </label>\n</div>\n");
  }
  
  
  
  
}
