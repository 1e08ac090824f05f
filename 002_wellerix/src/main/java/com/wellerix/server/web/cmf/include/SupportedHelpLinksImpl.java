/*
 * Writes a help paragraph and a list of three links for the supported operating systems, databases
 * and JDKs. Every visible text comes from I18n and every URL from CmfPath.Help.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class SupportedHelpLinksImpl
  extends org.jamon.AbstractTemplateImpl
  implements SupportedHelpLinks.Intf
{

  /**
   * No optional arguments exist, so the data is returned unchanged.
   */
  protected static SupportedHelpLinks.ImplData __jamon_setOptionalArguments(final SupportedHelpLinks.ImplData p_implData)
  {
    return p_implData;
  }
  
  public SupportedHelpLinksImpl(org.jamon.TemplateManager p_templateManager, SupportedHelpLinks.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    // The translated help text receives the link and the label as arguments and is written without
    // escaping, so any markup it produces reaches the page as HTML.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("label.supportedPCM.helpText", CmfPath.Help.SUPPORTED_PCM, I18n.t("label.supportedPCM"))), jamonWriter);
    // Each link opens in a new tab and carries data-event-category and data-event attributes
    // naming its entry.
    jamonWriter.write("</p>\n<ul>\n  <li><a target=\"_blank\" data-event-category=\"Support\" data-event=\"Supported OS\" href=\"");
    // The URL goes through strict HTML escaping because it sits inside a quoted attribute, while
    // the labels below use plain HTML escaping as element text.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.Help.SUPPORTED_OS), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.supportedOS")), jamonWriter);
    jamonWriter.write("<i class=\"externalLink\"></i></a></li>\n  <li><a target=\"_blank\" data-event-category=\"Support\" data-event=\"Supported DB\" href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.Help.SUPPORTED_DB), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.supportedDB")), jamonWriter);
    jamonWriter.write("<i class=\"externalLink\"></i></a></li>\n  <li><a target=\"_blank\" data-event-category=\"Support\" data-event=\"Supported JDK\" href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.Help.SUPPORTED_JDK), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.supportedJDK")), jamonWriter);
    jamonWriter.write("<i class=\"externalLink\"></i></a></li>\n</ul>\n");
  }
  
}
