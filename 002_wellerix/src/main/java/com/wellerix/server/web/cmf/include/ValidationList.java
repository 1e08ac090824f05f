/*
 * Proxy for a Jamon template that renders grouped validation messages from a ValidationCollection.
 * The required validations argument is passed to render, renderNoFlush or makeRenderer. The
 * optional category and filterParamContext have to be set first through the chainable setters,
 * which store each value in the ImplData together with a flag marking it as given. renderNoFlush
 * then stores validations, asks the template manager for an implementation built over that
 * ImplData, renders it and resets the proxy.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;

import java.io.Writer;

@org.jamon.annotations.Template(signature="DB8BE9B9AFBA79D1EDAF5370E6612797", requiredArguments={@org.jamon.annotations.Argument(name="validations", type="ValidationCollection")}, optionalArguments={@org.jamon.annotations.Argument(name="category", type="ValidationContext.Category"), @org.jamon.annotations.Argument(name="filterParamContext", type="ParamSpec.ParamContext")})
public class ValidationList
  extends org.jamon.AbstractTemplateProxy
{
  protected ValidationContext.Category category;
  protected ParamSpec.ParamContext filterParamContext;
  
  public ValidationList(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ValidationList(String p_path)
  {
    super(p_path);
  }
  
  public ValidationList()
  {
    super("/com/wellerix/server/web/cmf/include/ValidationList");
  }
  
  // Carries all three arguments to the implementation. Each optional one has an __IsNotDefault
  // flag that its setter sets to true even when the value is null, so "explicitly set" can be told
  // apart from "never set".
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setValidations(ValidationCollection p_validations) { this.m_validations = p_validations; }
    private ValidationCollection m_validations;
    public ValidationCollection getValidations() { return this.m_validations; }
    public void setCategory(ValidationContext.Category p_category) { this.m_category = p_category;
      this.m_category__IsNotDefault = true; }
    private ValidationContext.Category m_category;
    public ValidationContext.Category getCategory() { return this.m_category; }
    private boolean m_category__IsNotDefault;
    public boolean getCategory__IsNotDefault() { return this.m_category__IsNotDefault; }
    public void setFilterParamContext(ParamSpec.ParamContext p_filterParamContext) { this.m_filterParamContext = p_filterParamContext;
      this.m_filterParamContext__IsNotDefault = true; }
    private ParamSpec.ParamContext m_filterParamContext;
    public ParamSpec.ParamContext getFilterParamContext() { return this.m_filterParamContext; }
    private boolean m_filterParamContext__IsNotDefault;
    public boolean getFilterParamContext__IsNotDefault() { return this.m_filterParamContext__IsNotDefault; }
  }
  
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
  
  
  // Must be called before render or renderNoFlush, because those build the implementation from the
  // current ImplData. It returns this so it can be chained, as in new
  // ValidationList().setCategory(c).render(w, v).
  public final ValidationList setCategory(ValidationContext.Category p_category) {
    getImplData().setCategory(p_category);
    return this;
  }
  
  
  
  // Same ordering rule as setCategory. A null value means the implementation applies no
  // parameter-context filter.
  public final ValidationList setFilterParamContext(ParamSpec.ParamContext p_filterParamContext) {
    getImplData().setFilterParamContext(p_filterParamContext);
    return this;
  }
  
  
  
  // Requires a public (TemplateManager, ImplData) constructor on the class; checked failures are
  // wrapped in RuntimeException, and runtime exceptions pass through unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
        return p_class
          .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ValidationListImpl(getTemplateManager(), getImplData());
  }
  
  // Only validations is captured here; the category and filter used are whatever is on this
  // proxy's ImplData when renderTo finally runs.
  public org.jamon.Renderer makeRenderer(final ValidationCollection validations)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, validations);
      }
    };
  }
  

  public void render(Writer jamonWriter, ValidationCollection validations)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, validations);
    jamonWriter.flush();
  }
  
  // validations is set last, after any optional setters, and always before constructImpl, because
  // the implementation copies every argument in its constructor.
  public void renderNoFlush(Writer jamonWriter, ValidationCollection validations)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setValidations(validations);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs after every render, so optional arguments are set for each render call rather
    // than relied on across calls.
    reset();
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws java.io.IOException;
  }
}
