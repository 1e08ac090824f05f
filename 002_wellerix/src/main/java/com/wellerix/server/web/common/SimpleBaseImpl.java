/*
 * Renders the common page shell with Jamon. The constructor first fills in defaults for any
 * optional arguments the caller left unset, then copies them into final fields. child_render_1
 * writes a usage-tracking include for logged-in users and a NavBar script whose parameters come
 * from the session state and the menus. It then writes a hidden main container holding the license
 * banner. Only when the license check passes does it add the custom banner text, the title bar
 * hook and a main element filled by the subclass's child_render_2.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.SimpleScript;
import com.wellerix.server.web.common.include.LicenseBanner;
import com.wellerix.server.web.common.include.TrackUsageData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

public abstract class SimpleBaseImpl extends com.wellerix.server.web.common.MegaBaseImpl
  implements SimpleBase.Intf
{

  /**
   * Each optional argument the caller left unset gets its default, and then MegaBaseImpl applies
   * its own defaults. The same object is returned so the call can sit inside the super(...)
   * argument list.
   */
  protected static SimpleBase.ImplData __jamon_setOptionalArguments(SimpleBase.ImplData p_implData)
  {
    if (!p_implData.getPageClass__IsNotDefault())
    {
      p_implData.setPageClass("container-fluid");
    }
    if (!p_implData.getAllowNoLicense__IsNotDefault())
    {
      p_implData.setAllowNoLicense(false);
    }
    if (!p_implData.getBodyClass__IsNotDefault())
    {
      p_implData.setBodyClass("Fill");
    }
    if (!p_implData.getPageId__IsNotDefault())
    {
      p_implData.setPageId("main-page-content");
    }
    if (!p_implData.getSelectedAppTab__IsNotDefault())
    {
      p_implData.setSelectedAppTab("");
    }
    com.wellerix.server.web.common.MegaBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SimpleBaseImpl(org.jamon.TemplateManager p_templateManager, SimpleBase.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so both the parent constructor and the field
    // reads below see the filled-in values; with no page id given, pageId becomes
    // "main-page-content".
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    loggedIn = p_implData.getLoggedIn();
    pageClass = p_implData.getPageClass();
    allowNoLicense = p_implData.getAllowNoLicense();
    bodyClass = p_implData.getBodyClass();
    pageId = p_implData.getPageId();
    selectedAppTab = p_implData.getSelectedAppTab();
  }

  protected void child_render_1(java.io.Writer jamonWriter) throws IOException
  {
    // The banner text is read before any output is written. It is printed further down only when
    // the license check passes and the text is neither null nor empty.
    String bannerText = AppContext.getBeanByClass(ScmParamTrackerStore.class).get(ScmParams.CUSTOM_BANNER_HTML);

    if (loggedIn) {
      jamonWriter.write("\n  ");

      TrackUsageData trackUsageData = new TrackUsageData(getTemplateManager());

      trackUsageData.renderNoFlush(jamonWriter);

      jamonWriter.write("\n");
    }

    jamonWriter.write("\n\n");

    // The header colour is read from the same store, and name() is taken from the returned value.
    String customHeaderColor = AppContext.getBeanByClass(ScmParamTrackerStore.class).get(ScmParams.CUSTOM_HEADER_COLOR).name();

    ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
    b.put("showNavBar", Boolean.TRUE);
    b.put("loggedIn", loggedIn);
    b.put("mainPageContainer", "cmf-main-page-container");

    // The customHeaderColor key is left out of the map when name() gives null, so the script sees
    // no entry at all.
    if (customHeaderColor != null) {
      b.put("customHeaderColor", customHeaderColor);
    }

    // The left-nav items are sent for any non-null tab, including the default "". Only a tab
    // explicitly set to null sends an empty list.
    b.put("leftNavMenuItems", selectedAppTab != null ? CmfPath.TopNav.getMenuItems() : ImmutableList.of());
    b.put("topNavMenuItems", CmfPath.GlobalTopNav.getMenuItems(loggedIn));
    // The label key is "label." plus the tab, so a tab "hosts" looks up "label.hosts"; the default
    // "" looks up "label.".
    b.put("selectedLeftNavTabText", selectedAppTab != null ? I18n.t("label." + selectedAppTab) : "");
    b.put("version", VersionData.getVersion());

    SimpleScript navBarScript = new SimpleScript(getTemplateManager());

    // mainPageContainer in the parameters names the same id as the container written next, so the
    // script can find it.
    navBarScript.setJsPath("cloudera/cmf/common/NavBar");
    navBarScript.setParameters(b.build());

    // The script is rendered into the element with id "cmf-main-body".
    navBarScript.renderNoFlush(jamonWriter, "cmf-main-body");

    jamonWriter.write("\n\n<div id=\"cmf-main-page-container\" class=\"cmf-main-page-container\" data-bind=\"stopBinding: true\" style=\"display: none\">\n  ");

    LicenseBanner licenseBanner = new LicenseBanner(getTemplateManager());

    // The license banner is written whatever the license state, before the check that gates the
    // rest of the content.
    licenseBanner.renderNoFlush(jamonWriter);

    jamonWriter.write("\n  ");
 // When allowNoLicense is false and the license needs updating, the container holds only the
 // license banner, with no title bar and no page content.
 if (allowNoLicense || !LicenseData.needToUpdateLicense()) { jamonWriter.write("\n  ");
 if ((bannerText != null) && (bannerText.length() > 0)) { jamonWriter.write("\n  <div class=\"cmf-banner-text\">\n    <span>");
     // The banner text is HTML-escaped, so markup in the stored value shows as text.
     org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(bannerText), jamonWriter);
     jamonWriter.write("</span>\n  </div>\n  ");
 }  jamonWriter.write("\n  ");
 __jamon_innerUnit__renderTitleBar(jamonWriter); jamonWriter.write("\n  <main class=\"");
 __jamon_innerUnit__pageclass(jamonWriter); jamonWriter.write("\" id=\"");
 // The page id goes into an attribute, so it uses STRICT_HTML escaping rather than the plain HTML
 // escaping used for the class.
 org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(pageId), jamonWriter);
 jamonWriter.write("\">\n    ");
 child_render_2(jamonWriter); jamonWriter.write("\n  </main>\n  ");
 }  jamonWriter.write("\n</div>\n\n");
  }

  /**
   * Subclasses write the page body here, inside the main element.
   */
  protected abstract void child_render_2(java.io.Writer jamonWriter)
    throws IOException;

  /**
   * This is empty by default, so no title bar is written unless a subclass overrides it.
   */
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws IOException
  {
  }

  protected void __jamon_innerUnit__pageclass(java.io.Writer jamonWriter)
    throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(pageClass), jamonWriter);
  }

  /**
   * Writes the escaped body class; child_render_1 never calls it.
   */
  protected void __jamon_innerUnit__bodyclass(java.io.Writer jamonWriter)
    throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(bodyClass), jamonWriter);
  }

  /**
   * The six fields are set once in the constructor from the defaulted argument data.
   */
  private final boolean loggedIn;

  private final String pageClass;

  private final boolean allowNoLicense;

  private final String bodyClass;

  private final String pageId;

  private final String selectedAppTab;
}
