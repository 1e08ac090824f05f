/*
 * Proxy base for the Jamon template of the add-cloud-hosts wizard main page, layered on
 * WizardBase. Optional arguments such as regions, OS list, provider, image and hardware choices
 * and page count are stored in an ImplData object that extends WizardBase's. Each optional value
 * is paired with a flag that records whether its setter was called. The four required arguments
 * (mode, number of existing hosts, autodetected region, clusters) have no fluent setter here; they
 * travel as render parameters and a concrete subclass such as AddCloudHostsWizardMainCloudStack
 * copies them into ImplData. ParentRenderer sets optional values on the enclosing proxy and then
 * supplies a WizardBase.ParentRenderer that forwards the required values to renderChild.
 */
package com.wellerix.server.web.cmf.cloud;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.cmf.cloud.CloudConstants;
import com.wellerix.server.web.cmf.AddHostsWizardControllerBase;
import com.wellerix.server.web.cmf.WizardBase;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Template metadata. It lists optional and required argument names with their types, the template
 * methods that can be called together with their own required arguments, and a signature string.
 * The required list matches the four parameters taken by makeParentRenderer and renderChild below.
 */
@Template(
  inheritanceDepth = 3,
  optionalArguments =
  {
    @Argument(name = "loggedIn", type="boolean"),
    @Argument(name = "selectedAppTab", type="String"),
    @Argument(name = "regions", type = "List<Region>"),
    @Argument(name = "oses", type = "List<OS>"),
    @Argument(name = "provider", type = "String"),
    @Argument(name = "customImagePossible", type = "boolean"),
    @Argument(name = "jsonOsToImageId", type = "String"),
    @Argument(name = "showUnderlyingImageId", type = "boolean"),
    @Argument(name = "pageCount", type = "int"),
    @Argument(name = "hardwareIds", type = "List<HardwareId>")
  },
  requiredArguments =
  {
    @Argument(name = "mode", type = "Mode"),
    @Argument(name = "numExistingHosts", type = "long"),
    @Argument(name = "autodetectedRegion", type = "Region"),
    @Argument(name = "clusters", type = "List<DbCluster>")
  },
  methods =
  {
    @Method(name = "renderCreds"),
    @Method(name = "renderWelcome"),
    @Method(name = "supplyCustomGroupName"),
    @Method(name = "renderCDHSelection"),
    @Method(name = "renderMain"),
    @Method(name = "renderClassicWizardOption"),
    @Method(name = "renderLabel", requiredArguments =
    {
      @Argument(name = "label", type = "String"),
      @Argument(name = "helpTitle", type = "String"),
      @Argument(name = "helpText", type = "String")
    }),
    @Method(name = "renderSpecs"),
    @Method(name = "chooseNumberOfInstances"),
    @Method(name = "chooseImageId"),
    @Method(name = "renderInstallReview"),
    @Method(name = "chooseHardwareId"),
    @Method(name = "renderWarning"),
    @Method(name = "renderAdditionalSpecs"),
    @Method(name = "renderPreselectedImagesFurtherInfo"),
    @Method(name = "credentialsFurtherInfo"),
    @Method(name = "chooseRegion"),
    @Method(name = "hardwareIdFurtherInfo"),
    @Method(name = "renderAWSReviewWarning"),
    @Method(name = "renderClusterSelection"),
    @Method(name = "renderAuthenticationType"),
    @Method(name = "wizardHelpBoilerplate"),
    @Method(name = "renderProgress"),
    @Method(name = "renderBackButton"),
    @Method(name = "title"),
    @Method(name = "renderPagination", requiredArguments = @Argument(name = "pageCount", type = "int")),
    @Method(name = "renderSpinner"),
    @Method(name = "renderFakePagination2", requiredArguments =
    {
      @Argument(name = "currentIndex", type = "int"),
      @Argument(name = "totalPageCount", type = "int")
    }),
    @Method(name = "renderWizardButtons", requiredArguments = @Argument(name = "pageCount", type = "int")),
    @Method(name = "bodyclass"),
    @Method(name = "renderReview")
  },
  signature = "9D3683AE6F12FFBAFB088938D265437E"
)
public abstract class AddCloudHostsWizardMainBase
  extends com.wellerix.server.web.cmf.WizardBase
{
  // Binds the proxy to the TemplateManager that later builds the implementation object for a
  // render.
  public AddCloudHostsWizardMainBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Path-based form for subclasses; AddCloudHostsWizardMainCloudStack's no-argument constructor
  // passes its own template path through here.
  protected AddCloudHostsWizardMainBase(String p_path)
  {
    super(p_path);
  }

  protected java.util.List<CloudConstants.Region> regions;
  protected java.util.List<CloudConstants.OS> oses;
  protected String provider;
  protected boolean customImagePossible;
  protected String jsonOsToImageId;
  protected boolean showUnderlyingImageId;
  protected int pageCount;
  protected java.util.List<CloudConstants.HardwareId> hardwareIds;
  // Argument holder shared by the proxy and the implementation. Required values have plain
  // setters. Each optional value also sets an __IsNotDefault flag, so the implementation can tell
  // an explicit value apart from one never supplied, even when that value is false, 0 or null.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {

    /**
     * Required argument with no default flag; it is filled by the concrete subclass's
     * renderNoFlush just before the implementation is built.
     */
    private AddHostsWizardControllerBase.Mode m_mode;
    public void setMode(AddHostsWizardControllerBase.Mode p_mode)
    {
      m_mode = p_mode;
    }
    public AddHostsWizardControllerBase.Mode getMode()
    {
      return m_mode;
    }

    private long m_numExistingHosts;
    public void setNumExistingHosts(long p_numExistingHosts)
    {
      m_numExistingHosts = p_numExistingHosts;
    }
    public long getNumExistingHosts()
    {
      return m_numExistingHosts;
    }

    private CloudConstants.Region m_autodetectedRegion;
    public void setAutodetectedRegion(CloudConstants.Region p_autodetectedRegion)
    {
      m_autodetectedRegion = p_autodetectedRegion;
    }
    public CloudConstants.Region getAutodetectedRegion()
    {
      return m_autodetectedRegion;
    }

    private java.util.List<DbCluster> m_clusters;
    public void setClusters(java.util.List<DbCluster> p_clusters)
    {
      m_clusters = p_clusters;
    }
    public java.util.List<DbCluster> getClusters()
    {
      return m_clusters;
    }

    private java.util.List<CloudConstants.Region> m_regions;
    /**
     * Starts false and turns true on any setRegions call, even one that passes null. The flag
     * therefore records that the setter was called, not that the list is non-null.
     */
    private boolean m_regions__IsNotDefault;
    public void setRegions(java.util.List<CloudConstants.Region> p_regions)
    {
      m_regions = p_regions;
      m_regions__IsNotDefault = true;
    }
    public java.util.List<CloudConstants.Region> getRegions()
    {
      return m_regions;
    }
    public boolean getRegions__IsNotDefault()
    {
      return m_regions__IsNotDefault;
    }

    private java.util.List<CloudConstants.OS> m_oses;
    private boolean m_oses__IsNotDefault;
    public void setOses(java.util.List<CloudConstants.OS> p_oses)
    {
      m_oses = p_oses;
      m_oses__IsNotDefault = true;
    }
    public java.util.List<CloudConstants.OS> getOses()
    {
      return m_oses;
    }
    public boolean getOses__IsNotDefault()
    {
      return m_oses__IsNotDefault;
    }

    private String m_provider;
    private boolean m_provider__IsNotDefault;
    public void setProvider(String p_provider)
    {
      m_provider = p_provider;
      m_provider__IsNotDefault = true;
    }
    public String getProvider()
    {
      return m_provider;
    }
    public boolean getProvider__IsNotDefault()
    {
      return m_provider__IsNotDefault;
    }

    private boolean m_customImagePossible;
    /**
     * Needed because a boolean field already defaults to false. Without it, an explicit
     * setCustomImagePossible(false) would look the same as no call at all.
     */
    private boolean m_customImagePossible__IsNotDefault;
    public void setCustomImagePossible(boolean p_customImagePossible)
    {
      m_customImagePossible = p_customImagePossible;
      m_customImagePossible__IsNotDefault = true;
    }
    public boolean getCustomImagePossible()
    {
      return m_customImagePossible;
    }
    public boolean getCustomImagePossible__IsNotDefault()
    {
      return m_customImagePossible__IsNotDefault;
    }

    private String m_jsonOsToImageId;
    private boolean m_jsonOsToImageId__IsNotDefault;
    public void setJsonOsToImageId(String p_jsonOsToImageId)
    {
      m_jsonOsToImageId = p_jsonOsToImageId;
      m_jsonOsToImageId__IsNotDefault = true;
    }
    public String getJsonOsToImageId()
    {
      return m_jsonOsToImageId;
    }
    public boolean getJsonOsToImageId__IsNotDefault()
    {
      return m_jsonOsToImageId__IsNotDefault;
    }

    private boolean m_showUnderlyingImageId;
    private boolean m_showUnderlyingImageId__IsNotDefault;
    public void setShowUnderlyingImageId(boolean p_showUnderlyingImageId)
    {
      m_showUnderlyingImageId = p_showUnderlyingImageId;
      m_showUnderlyingImageId__IsNotDefault = true;
    }
    public boolean getShowUnderlyingImageId()
    {
      return m_showUnderlyingImageId;
    }
    public boolean getShowUnderlyingImageId__IsNotDefault()
    {
      return m_showUnderlyingImageId__IsNotDefault;
    }

    private int m_pageCount;
    /**
     * Same role for int: pageCount is 0 both when unset and after setPageCount(0), and only this
     * flag separates the two cases.
     */
    private boolean m_pageCount__IsNotDefault;
    public void setPageCount(int p_pageCount)
    {
      m_pageCount = p_pageCount;
      m_pageCount__IsNotDefault = true;
    }
    public int getPageCount()
    {
      return m_pageCount;
    }
    public boolean getPageCount__IsNotDefault()
    {
      return m_pageCount__IsNotDefault;
    }

    private java.util.List<CloudConstants.HardwareId> m_hardwareIds;
    private boolean m_hardwareIds__IsNotDefault;
    public void setHardwareIds(java.util.List<CloudConstants.HardwareId> p_hardwareIds)
    {
      m_hardwareIds = p_hardwareIds;
      m_hardwareIds__IsNotDefault = true;
    }
    public java.util.List<CloudConstants.HardwareId> getHardwareIds()
    {
      return m_hardwareIds;
    }
    public boolean getHardwareIds__IsNotDefault()
    {
      return m_hardwareIds__IsNotDefault;
    }


  }
  // The narrowing cast holds only if the concrete subclass's makeImplData returns this ImplData or
  // a subclass of it. AddCloudHostsWizardMainCloudStack returns its own ImplData, which extends
  // this one.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Each fluent setter writes into ImplData and returns the proxy, so calls chain, e.g.
  // setRegions(r).setPageCount(3) before a render. Being final, subclasses cannot bypass the
  // flag-setting ImplData setter.
  public final AddCloudHostsWizardMainBase setRegions(java.util.List<CloudConstants.Region> p_regions)
  {
    getImplData().setRegions(p_regions);
    return this;
  }

  public final AddCloudHostsWizardMainBase setOses(java.util.List<CloudConstants.OS> p_oses)
  {
    getImplData().setOses(p_oses);
    return this;
  }

  public final AddCloudHostsWizardMainBase setProvider(String p_provider)
  {
    getImplData().setProvider(p_provider);
    return this;
  }

  public final AddCloudHostsWizardMainBase setCustomImagePossible(boolean p_customImagePossible)
  {
    getImplData().setCustomImagePossible(p_customImagePossible);
    return this;
  }

  public final AddCloudHostsWizardMainBase setJsonOsToImageId(String p_jsonOsToImageId)
  {
    getImplData().setJsonOsToImageId(p_jsonOsToImageId);
    return this;
  }

  public final AddCloudHostsWizardMainBase setShowUnderlyingImageId(boolean p_showUnderlyingImageId)
  {
    getImplData().setShowUnderlyingImageId(p_showUnderlyingImageId);
    return this;
  }

  public final AddCloudHostsWizardMainBase setPageCount(int p_pageCount)
  {
    getImplData().setPageCount(p_pageCount);
    return this;
  }

  public final AddCloudHostsWizardMainBase setHardwareIds(java.util.List<CloudConstants.HardwareId> p_hardwareIds)
  {
    getImplData().setHardwareIds(p_hardwareIds);
    return this;
  }


  // Non-static inner class bound to one proxy instance. Its setters write into that proxy's
  // ImplData, so values set here are the ones seen when the same proxy renders the child content.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }

    /**
     * loggedIn and selectedAppTab are inherited optional arguments, so this delegates to the
     * setter the enclosing proxy inherits from WizardBase.
     */
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      AddCloudHostsWizardMainBase.this.setLoggedIn(p_loggedIn);
      return this;
    }

    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      AddCloudHostsWizardMainBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

    public final ParentRenderer setRegions(java.util.List<CloudConstants.Region> p_regions)
    {
      AddCloudHostsWizardMainBase.this.setRegions(p_regions);
      return this;
    }

    public final ParentRenderer setOses(java.util.List<CloudConstants.OS> p_oses)
    {
      AddCloudHostsWizardMainBase.this.setOses(p_oses);
      return this;
    }

    public final ParentRenderer setProvider(String p_provider)
    {
      AddCloudHostsWizardMainBase.this.setProvider(p_provider);
      return this;
    }

    public final ParentRenderer setCustomImagePossible(boolean p_customImagePossible)
    {
      AddCloudHostsWizardMainBase.this.setCustomImagePossible(p_customImagePossible);
      return this;
    }

    public final ParentRenderer setJsonOsToImageId(String p_jsonOsToImageId)
    {
      AddCloudHostsWizardMainBase.this.setJsonOsToImageId(p_jsonOsToImageId);
      return this;
    }

    public final ParentRenderer setShowUnderlyingImageId(boolean p_showUnderlyingImageId)
    {
      AddCloudHostsWizardMainBase.this.setShowUnderlyingImageId(p_showUnderlyingImageId);
      return this;
    }

    public final ParentRenderer setPageCount(int p_pageCount)
    {
      AddCloudHostsWizardMainBase.this.setPageCount(p_pageCount);
      return this;
    }

    public final ParentRenderer setHardwareIds(java.util.List<CloudConstants.HardwareId> p_hardwareIds)
    {
      AddCloudHostsWizardMainBase.this.setHardwareIds(p_hardwareIds);
      return this;
    }

    /**
     * The four required values are captured as final parameters. The returned
     * WizardBase.ParentRenderer needs only a writer: its renderChild passes that writer plus the
     * captured values to this class's abstract renderChild.
     */
    public WizardBase.ParentRenderer makeParentRenderer(
      final AddHostsWizardControllerBase.Mode mode,
      final long numExistingHosts,
      final CloudConstants.Region autodetectedRegion,
      final java.util.List<DbCluster> clusters)
    {
      return new WizardBase.ParentRenderer()
      {
        @Override
        protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ParentRenderer.this.renderChild(
            jamonWriter,
            mode,
            numExistingHosts,
            autodetectedRegion,
            clusters);
        }
      };
    }

    /**
     * Implemented by the concrete template's makeParentRenderer; in
     * AddCloudHostsWizardMainCloudStack it calls renderNoFlush with these same arguments.
     */
    protected abstract void renderChild(
      java.io.Writer jamonWriter,
      AddHostsWizardControllerBase.Mode mode,
      long numExistingHosts,
      CloudConstants.Region autodetectedRegion,
      java.util.List<DbCluster> clusters)
      throws java.io.IOException;
  }

  // Adds no methods of its own; the concrete template's Intf extends it with the
  // renderNoFlush(Writer) that the implementation object must provide.
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
  }

}
