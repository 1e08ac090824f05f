/*
 * Holds the validation page's three arguments (cluster name, check results and the mode-supported
 * flag) and passes them to the template implementation. A caller builds a renderer with
 * makeRenderer or calls render directly. renderNoFlush stores the arguments in ImplData and asks
 * the template manager to build the implementation, which copies them in its constructor. It then
 * writes the page and calls reset.
 */
package com.wellerix.server.web.cmf.wizard.service.aws_s3;

import com.wellerix.server.web.cmf.wizard.common.objstore.RequirementCheckResults;

import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Validation step for the add object store wizard.
 */
@Template(signature = "71F358ED0A2E6986A8FCF124B0CD674A", requiredArguments = {@Argument(name = "clusterName", type = "String"), @Argument(name = "res", type = "RequirementCheckResults"), @Argument(name = "isModeSupported", type = "boolean")})
public class ValidationStep
  extends AbstractTemplateProxy
{

  public interface Intf
    extends AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  public ValidationStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ValidationStep(String p_path)
  {
    super(p_path);
  }

  public ValidationStep()
  {
    // This path names the template to the template manager when no manager or path is given.
    super("/com/wellerix/server/web/cmf/wizard/service/aws_s3/ValidationStep");
  }

  // Carries the required arguments from this proxy to the implementation. The fields stay unset
  // until renderNoFlush fills them.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {

    private String m_clusterName;

    public void setClusterName(String clusterName)
    {
      m_clusterName = clusterName;
    }

    public String getClusterName()
    {
      return m_clusterName;
    }

    private RequirementCheckResults m_res;

    public void setRes(RequirementCheckResults res)
    {
      m_res = res;
    }

    public RequirementCheckResults getRes()
    {
      return m_res;
    }

    private boolean m_isModeSupported;

    public void setIsModeSupported(boolean isModeSupported)
    {
      m_isModeSupported = isModeSupported;
    }

    public boolean getIsModeSupported()
    {
      return m_isModeSupported;
    }

  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Builds an implementation of the given class by reflection, so that class needs a public
  // constructor taking a TemplateManager and an ImplData. Runtime exceptions pass through
  // unchanged and checked ones are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class, ImplData.class).newInstance(
          getTemplateManager(), getImplData());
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the default implementation directly from the manager and the current ImplData.
    return new ValidationStepImpl(getTemplateManager(), getImplData());
  }

  // Returns a renderer that writes nothing until renderTo is called, then renders with the
  // captured arguments and flushes.
  public org.jamon.Renderer makeRenderer(final String clusterName, final RequirementCheckResults res, final boolean isModeSupported)
  {
    return new org.jamon.AbstractRenderer()
      {

        @Override
        public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          render(jamonWriter, clusterName, res, isModeSupported);
        }

      };
  }

  public void render(final java.io.Writer jamonWriter, final String clusterName, final RequirementCheckResults res, final boolean isModeSupported)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, clusterName, res, isModeSupported);
    // Flushes the writer after the page is written. renderNoFlush leaves flushing to the caller.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String clusterName, final RequirementCheckResults res, final boolean isModeSupported)
    throws java.io.IOException
  {
    // ImplData must be filled before constructImpl, because the implementation reads these values
    // only once, in its constructor.
    ImplData implData = getImplData();
    implData.setClusterName(clusterName);
    implData.setRes(res);
    implData.setIsModeSupported(isModeSupported);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
