/*
 * Concrete Jamon proxy for the CloudStack variant of the add-cloud-hosts wizard main page. A
 * caller sets optional arguments through the inherited fluent setters, then calls render or
 * renderNoFlush with the four required arguments. Those arguments are copied into ImplData, and
 * the TemplateManager builds an implementation object that receives the same ImplData and writes
 * the page. makeRenderer and makeParentRenderer capture the required arguments and delay that same
 * call until a writer is supplied.
 */
package com.wellerix.server.web.cmf.cloud;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.cmf.cloud.CloudConstants;
import com.wellerix.server.web.cmf.AddHostsWizardControllerBase;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/** Cloud stack **/
@Template(
  inheritanceDepth = 4,
  optionalArguments =
  {
    @Argument(name = "oses", type = "List<OS>"),
    @Argument(name = "loggedIn", type="boolean"),
    @Argument(name = "jsonOsToImageId", type = "String"),
    @Argument(name = "pageCount", type = "int"),
    @Argument(name = "customImagePossible", type = "boolean"),
    @Argument(name = "provider", type = "String"),
    @Argument(name = "selectedAppTab", type="String"),
    @Argument(name = "hardwareIds", type = "List<HardwareId>"),
    @Argument(name = "showUnderlyingImageId", type = "boolean"),
    @Argument(name = "regions", type = "List<Region>")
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
    @Method(name = "wizardHelpBoilerplate"),
    @Method(name = "renderProgress"),
    @Method(name = "renderWelcome"),
    @Method(name = "renderSpinner"),
    @Method(name = "renderCDHSelection"),
    @Method(name = "renderMain"),
    @Method(name = "renderClassicWizardOption"),
    @Method(name = "renderSpecs"),
    @Method(name = "chooseHardwareId"),
    @Method(name = "renderInstallReview"),
    @Method(name = "renderBackButton"),
    @Method(name = "renderWarning"),
    @Method(name = "title"),
    @Method(name = "renderPreselectedImagesFurtherInfo"),
    @Method(name = "credentialsFurtherInfo"),
    @Method(name = "chooseRegion"),
    @Method(name = "bodyclass"),
    @Method(name = "renderAuthenticationType"),
    @Method(name = "renderReview"),
    @Method(name = "renderCreds"),
    @Method(name = "supplyCustomGroupName"),
    @Method(name = "renderWizardButtons", requiredArguments = @Argument(name = "pageCount", type = "int")),
    @Method(name = "renderLabel", requiredArguments =
    {
      @Argument(name = "label", type = "String"),
      @Argument(name = "helpTitle", type = "String"),
      @Argument(name = "helpText", type = "String")
    }),
    @Method(name = "chooseImageId"),
    @Method(name = "chooseNumberOfInstances"),
    @Method(name = "renderAdditionalSpecs"),
    @Method(name = "renderPagination", requiredArguments = @Argument(name = "pageCount", type = "int")),
    @Method(name = "hardwareIdFurtherInfo"),
    @Method(name = "renderFakePagination2", requiredArguments =
    {
      @Argument(name = "currentIndex", type = "int"),
      @Argument(name = "totalPageCount", type = "int")
    }),
    @Method(name = "renderAWSReviewWarning"),
    @Method(name = "renderClusterSelection")
  },
  signature = "A87AF0FE3BD9D3B0D0CD7970310EAC2A"
)
public class AddCloudHostsWizardMainCloudStack
  extends com.wellerix.server.web.cmf.cloud.AddCloudHostsWizardMainBase
{
  public AddCloudHostsWizardMainCloudStack(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AddCloudHostsWizardMainCloudStack(String p_path)
  {
    super(p_path);
  }

  public AddCloudHostsWizardMainCloudStack()
  {
    // Uses the fixed template path of this class, so the no-argument form needs no TemplateManager
    // argument.
    super("/com/wellerix/server/web/cmf/cloud/AddCloudHostsWizardMainCloudStack");
  }

  // Adds no fields. It gives makeImplData and both constructImpl methods a type specific to this
  // template, and the implementation constructor must accept it.
  public static class ImplData
    extends com.wellerix.server.web.cmf.cloud.AddCloudHostsWizardMainBase.ImplData
  {


  }
  // Called by the proxy machinery to create the data object. The casts in both getImplData
  // overrides depend on it returning this ImplData.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflectively looks up a public constructor taking exactly (TemplateManager, this ImplData) and
  // invokes it with this proxy's manager and data. A runtime exception is rethrown unchanged. Any
  // checked failure, such as a missing constructor or an exception thrown inside it, is wrapped in
  // a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(
          new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // Direct construction of AddCloudHostsWizardMainCloudStackImpl with the same manager and data,
  // without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddCloudHostsWizardMainCloudStackImpl(getTemplateManager(), getImplData());
  }

  // Captures the required arguments; nothing is written until renderTo is given a writer, which
  // then calls render and so also flushes.
  public org.jamon.Renderer makeRenderer(
    final AddHostsWizardControllerBase.Mode mode,
    final long numExistingHosts,
    final CloudConstants.Region autodetectedRegion,
    final java.util.List<DbCluster> clusters)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddCloudHostsWizardMainCloudStack.this.render(
          jamonWriter,
          mode,
          numExistingHosts,
          autodetectedRegion,
          clusters);
      }
    };
  }

  public void render(
    final java.io.Writer jamonWriter,
    final AddHostsWizardControllerBase.Mode mode,
    final long numExistingHosts,
    final CloudConstants.Region autodetectedRegion,
    final java.util.List<DbCluster> clusters)
    throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter,
      mode,
      numExistingHosts,
      autodetectedRegion,
      clusters);
    // Only this entry point flushes. renderNoFlush leaves buffered output in the writer so an
    // enclosing render can keep appending.
    jamonWriter.flush();
  }

  // The object built by the TemplateManager must implement this interface; the cast in
  // renderNoFlush depends on it.
  public interface Intf
    extends com.wellerix.server.web.cmf.cloud.AddCloudHostsWizardMainBase.Intf
  {
    void renderNoFlush(
      final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  public void renderNoFlush(
    final java.io.Writer jamonWriter,
    final AddHostsWizardControllerBase.Mode mode,
    final long numExistingHosts,
    final CloudConstants.Region autodetectedRegion,
    final java.util.List<DbCluster> clusters)
    throws java.io.IOException
  {
    // Required arguments are stored before the implementation is built, so the implementation sees
    // them together with any optional values set earlier on this proxy.
    ImplData implData = getImplData();

    implData.setMode(mode);
    implData.setNumExistingHosts(numExistingHosts);
    implData.setAutodetectedRegion(autodetectedRegion);
    implData.setClusters(clusters);
    // The TemplateManager decides which implementation class to build. An object that does not
    // implement Intf makes this cast throw ClassCastException.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the implementation has finished writing, so the data it reads stays in place
    // for the whole render.
    reset();
  }

  // Gives an enclosing template a hook: its renderChild writes this page through renderNoFlush,
  // with no flush, using the arguments captured by ParentRenderer.makeParentRenderer.
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(
          java.io.Writer jamonWriter,
          AddHostsWizardControllerBase.Mode mode,
          long numExistingHosts,
          CloudConstants.Region autodetectedRegion,
          java.util.List<DbCluster> clusters)
          throws java.io.IOException
      {
        AddCloudHostsWizardMainCloudStack.this.renderNoFlush(
          jamonWriter,
          mode,
          numExistingHosts,
          autodetectedRegion,
          clusters);
      }
    };
  }
}
