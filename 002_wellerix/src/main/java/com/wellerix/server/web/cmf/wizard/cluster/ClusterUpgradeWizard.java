/*
 * Acts as the caller-facing proxy for the cluster upgrade wizard page template. Callers pass
 * eleven required values, which are stored in this proxy's ImplData and read from there by an
 * implementation object that writes the page. A render call sets all the values, gets the
 * implementation from the TemplateManager, has it write to the Writer, and then calls reset.
 * render flushes the writer afterwards; renderNoFlush and the parent renderer leave flushing to
 * the caller. Because the arguments sit in the proxy's single ImplData during a call, each render
 * uses and then resets that shared state.
 */
package com.wellerix.server.web.cmf.wizard.cluster;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;

/**
 * Records the template's eleven required and eight optional arguments along with the methods it
 * inherits. The optional ones, such as pageId and showFooter, belong to the base page templates.
 * inheritanceDepth 3 gives this template's depth in the parent chain.
 */
@org.jamon.annotations.Template(
  signature="2FA94340AC4598D2D0F9CB5EC705F070",
  inheritanceDepth=3,
  requiredArguments={ @org.jamon.annotations.Argument(name="cluster", type="DbCluster"), @org.jamon.annotations.Argument(name="pv", type="ProductVersion"), @org.jamon.annotations.Argument(name="suggestedCDHVersions", type="List<String>"), @org.jamon.annotations.Argument(name="suggestedParcels", type="List<ProductVersion>"), @org.jamon.annotations.Argument(name="detectedRelease", type="Release"), @org.jamon.annotations.Argument(name="error", type="String"), @org.jamon.annotations.Argument(name="returnUrl", type="String"), @org.jamon.annotations.Argument(name="mrService", type="DbService"), @org.jamon.annotations.Argument(name="yarnService", type="DbService"), @org.jamon.annotations.Argument(name="usingParcels", type="boolean"), @org.jamon.annotations.Argument(name="hasKeyTrusteeFeature", type="boolean") },
  optionalArguments={ @org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="showSideBar", type="boolean"), @org.jamon.annotations.Argument(name="showFooter", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String") },
  methods={@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderWizardFooter"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="renderWizardTitleBar", requiredArguments= { @org.jamon.annotations.Argument(name="title", type="String") }), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="wizardHelpBoilerplate"), @org.jamon.annotations.Method(name="renderKOStep", requiredArguments={ @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="componentName", type="String") })})
public class ClusterUpgradeWizard
  extends WizardBase
{
  // Holds the required arguments as plain fields with no checks, so nulls are stored as given. The
  // two booleans read false until they are set.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private DbCluster m_cluster;
    public void setCluster(DbCluster p_cluster) { m_cluster = p_cluster; }
    public DbCluster getCluster() { return m_cluster; }
    private ProductVersion m_pv;
    public void setPv(ProductVersion p_pv) { m_pv = p_pv; }
    public ProductVersion getPv() { return m_pv; }
    private List<String> m_suggestedCDHVersions;
    public void setSuggestedCDHVersions(List<String> p_suggestedCDHVersions) { m_suggestedCDHVersions = p_suggestedCDHVersions; }
    public List<String> getSuggestedCDHVersions() { return m_suggestedCDHVersions; }
    private List<ProductVersion> m_suggestedParcels;
    public void setSuggestedParcels(List<ProductVersion> p_suggestedParcels) { m_suggestedParcels = p_suggestedParcels; }
    public List<ProductVersion> getSuggestedParcels() { return m_suggestedParcels; }
    private Release m_detectedRelease;
    public void setDetectedRelease(Release p_detectedRelease) { m_detectedRelease = p_detectedRelease; }
    public Release getDetectedRelease() { return m_detectedRelease; }
    private String m_error;
    public void setError(String p_error) { m_error = p_error; }
    public String getError() { return m_error; }
    private String m_returnUrl;
    public void setReturnUrl(String p_returnUrl) { m_returnUrl = p_returnUrl; }
    public String getReturnUrl() { return m_returnUrl; }
    private DbService m_mrService;
    public void setMrService(DbService p_mrService) { m_mrService = p_mrService; }
    public DbService getMrService() { return m_mrService; }
    private DbService m_yarnService;
    public void setYarnService(DbService p_yarnService) { m_yarnService = p_yarnService; }
    public DbService getYarnService() { return m_yarnService; }
    private boolean m_usingParcels;
    public void setUsingParcels(boolean p_usingParcels) { m_usingParcels = p_usingParcels; }
    public boolean getUsingParcels() { return m_usingParcels; }
    private boolean m_hasKeyTrusteeFeature;
    public void setHasKeyTrusteeFeature(boolean p_hasKeyTrusteeFeature) { m_hasKeyTrusteeFeature = p_hasKeyTrusteeFeature; }
    public boolean getHasKeyTrusteeFeature() { return m_hasKeyTrusteeFeature; }
  }
  // The implementation's renderNoFlush takes only the writer and reads every argument from
  // ImplData.
  public static interface Intf
    extends WizardBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  // Overrides the base factory so the object behind getImplData is this subtype, which the cast in
  // getImplData relies on.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ClusterUpgradeWizard.ImplData();
  }
  
  // Lets callers supply a template path other than this template's own.
  protected ClusterUpgradeWizard(String path)
  {
    super(path);
  }
  
  public ClusterUpgradeWizard(TemplateManager p_templateManager) {
    super(p_templateManager);
  }
  
  // Uses this template's own path, so the TemplateManager resolves the default implementation.
  public ClusterUpgradeWizard() {
    this("/com/wellerix/server/web/cmf/wizard/cluster/ClusterUpgradeWizard");
  }
  
  // The cast holds because makeImplData always creates ClusterUpgradeWizard.ImplData.
  public ClusterUpgradeWizard.ImplData getImplData() {
    return (ClusterUpgradeWizard.ImplData) super.getImplData();
  }
  
  // Builds an implementation class by reflection. getConstructor finds only a public constructor
  // taking exactly (TemplateManager, ClusterUpgradeWizard.ImplData). RuntimeExceptions pass
  // through unchanged. Checked failures, such as a missing constructor or an exception inside it,
  // are wrapped in RuntimeException so callers need not declare them.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try {
      Constructor<? extends AbstractTemplateImpl> c = p_class.getConstructor(new Class [] { TemplateManager.class, ClusterUpgradeWizard.ImplData.class });
      
      return (AbstractTemplateImpl)c.newInstance(new Object [] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  // Creates the default implementation directly, without reflection, sharing this proxy's
  // ImplData.
  protected AbstractTemplateImpl constructImpl()
  {
    return new ClusterUpgradeWizardImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments in final variables and renders nothing until renderTo is called.
  // renderTo then goes through render, so the writer is flushed afterwards.
  public Renderer makeRenderer(final DbCluster cluster, final ProductVersion pv, final List<String> suggestedCDHVersions, final List<ProductVersion> suggestedParcels, final Release detectedRelease, final String error, final String returnUrl, final DbService mrService, final DbService yarnService, final boolean usingParcels, final boolean hasKeyTrusteeFeature) { return new AbstractRenderer() {
      public void renderTo(Writer jamonWriter) throws IOException {
        ClusterUpgradeWizard.this.render(jamonWriter, cluster, pv, suggestedCDHVersions, suggestedParcels, detectedRelease, error, returnUrl, mrService, yarnService, usingParcels, hasKeyTrusteeFeature);
      }
    }; }
  
  public void render(Writer jamonWriter, DbCluster cluster, ProductVersion pv, List<String> suggestedCDHVersions, List<ProductVersion> suggestedParcels, Release detectedRelease, String error, String returnUrl, DbService mrService, DbService yarnService, boolean usingParcels, boolean hasKeyTrusteeFeature) throws IOException
  {
    renderNoFlush(jamonWriter, cluster, pv, suggestedCDHVersions, suggestedParcels, detectedRelease, error, returnUrl, mrService, yarnService, usingParcels, hasKeyTrusteeFeature);
    // The flush runs only after renderNoFlush has returned without an exception.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, DbCluster cluster, ProductVersion pv, List<String> suggestedCDHVersions, List<ProductVersion> suggestedParcels, Release detectedRelease, String error, String returnUrl, DbService mrService, DbService yarnService, boolean usingParcels, boolean hasKeyTrusteeFeature) throws IOException {
    ClusterUpgradeWizard.ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setPv(pv);
    implData.setSuggestedCDHVersions(suggestedCDHVersions);
    implData.setSuggestedParcels(suggestedParcels);
    implData.setDetectedRelease(detectedRelease);
    implData.setError(error);
    implData.setReturnUrl(returnUrl);
    implData.setMrService(mrService);
    implData.setYarnService(yarnService);
    implData.setUsingParcels(usingParcels);
    implData.setHasKeyTrusteeFeature(hasKeyTrusteeFeature);
    // The TemplateManager picks and builds the implementation for this proxy. The cast to Intf
    // exposes its argument-free renderNoFlush.
    ClusterUpgradeWizard.Intf instance = (ClusterUpgradeWizard.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset is reached only when rendering succeeds. There is no finally block, so an IOException
    // skips it.
    reset();
  }
  
  // Used when this page is rendered as a child of an enclosing template. It calls renderNoFlush,
  // leaving any flush to whichever code drives the outer render.
  public ParentRenderer makeParentRenderer(final DbCluster cluster, final ProductVersion pv, final List<String> suggestedCDHVersions, final List<ProductVersion> suggestedParcels, final Release detectedRelease, final String error, final String returnUrl, final DbService mrService, final DbService yarnService, final boolean usingParcels, final boolean hasKeyTrusteeFeature) { return new ParentRenderer() {
      protected void renderChild(Writer jamonWriter) throws IOException {
        ClusterUpgradeWizard.this.renderNoFlush(jamonWriter, cluster, pv, suggestedCDHVersions, suggestedParcels, detectedRelease, error, returnUrl, mrService, yarnService, usingParcels, hasKeyTrusteeFeature);
      }
    }; }
}
