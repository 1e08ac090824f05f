/*
 * Renders the body of the release-detection result step as HTML bound to the client-side
 * observables detectedReleases, detectedTooNew and detecting, plus a detectAgain click handler. On
 * the server it only fills in localized texts and a supported-version pattern derived from the
 * running release. Which paragraph shows (no release, one, several, or too new) is decided in the
 * browser.
 */
package com.wellerix.server.web.cmf.wizard.express;

import com.wellerix.cmf.VersionData;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class ReleaseDetectionResultStepImpl
  extends WizardStepBaseImpl
  implements ReleaseDetectionResultStep.Intf
{
  
  /**
   * No step-specific optional arguments exist; only the base step's defaults are applied.
   */
  protected static ReleaseDetectionResultStep.ImplData __jamon_setOptionalArguments(final ReleaseDetectionResultStep.ImplData p_implData)
  {

    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ReleaseDetectionResultStepImpl(final TemplateManager p_templateManager,
    final ReleaseDetectionResultStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    

  }
  

  @Override
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // The version string is taken after rounding the release down to its minor version, then its
    // last character is replaced by x: a string 5.4.0 becomes 5.4.x, which fills the too-new tip.
    // This assumes the final position holds a single version character.
    final String cmVersion = VersionData.getRelease().roundDownMinor().getVersion().toString();
    final String supported = cmVersion.substring(0, cmVersion.length() - 1) + "x";


    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.express.detect.title") ), jamonWriter);
    // The alert is styled as danger when the count is not exactly one or the release is too new,
    // and as success when exactly one release was found.
    jamonWriter.write("</h2>\n\n<div class=\"alert alert-block\" data-bind=\"css: {'alert-danger': detectedReleases().length !== 1 || detectedTooNew(), 'alert-success': detectedReleases().length === 1}\">\n    <p data-bind=\"if: detectedReleases().length === 0\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.express.detect.none") ), jamonWriter);
    jamonWriter.write(" <a href=\"#\" data-bind=\"click: detectAgain\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.checkAgain") ), jamonWriter);
    jamonWriter.write("</a> <i data-bind=\"spinner: { spin: detecting }\"></i>\n\n    <p data-bind=\"if: detectedReleases().length === 1\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.express.detect.singular") ), jamonWriter);
    jamonWriter.write("<!-- ko if: detectedTooNew() --> <a href=\"#\" data-bind=\"click: detectAgain\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.checkAgain") ), jamonWriter);
    jamonWriter.write("</a> <i data-bind=\"spinner: { spin: detecting }\"></i><!-- /ko --></p>\n\n    <p data-bind=\"if: detectedReleases().length > 1\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.express.detect.multiple") ), jamonWriter);
    jamonWriter.write(" <a href=\"#\" data-bind=\"click: detectAgain\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.checkAgain") ), jamonWriter);
    // Each detected release's message is inserted as HTML through the safeHTML binding, and the
    // list appears only when at least one release was detected.
    jamonWriter.write("</a> <i data-bind=\"spinner: { spin: detecting }\"></i></p>\n\n    <!-- ko if: detectedReleases().length > 0 -->\n    <br/>\n\n    <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: detectedReleases\">\n        <li data-bind=\"safeHTML: message\"></li>\n    </ul>\n\n    <br/>\n    <!-- /ko -->\n\n    <p data-bind=\"if: detectedReleases().length !== 1\">\n        ");
    // The tip takes the localized Check Again label as its argument, so it names the same link
    // text shown above it.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.express.detect.multiple.tip", I18n.t("label.checkAgain")) ), jamonWriter);
    jamonWriter.write("\n    </p>\n    <p data-bind=\"if: detectedTooNew\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.express.detect.tooNew.tip", I18n.t("label.checkAgain"), supported) ), jamonWriter);
    jamonWriter.write("\n    </p>\n</div>\n");
  }
}
