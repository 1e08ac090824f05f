/*
 * Declares the template contract for attempt pages. Service and attempt summary are required; time
 * control, login flag, app tab, breadcrumbs and selected tab are optional, and title and bodyclass
 * are template methods. It extends ActivitiesBase, and its ImplData adds the attempt summary and
 * selected tab so an implementation such as AttemptBaseImpl can read them. ParentRenderer lets a
 * child template fill the body: makeParentRenderer captures an attempt summary and adapts the
 * parent's two-argument renderChild to a three-argument one. Setters return their receiver so
 * calls can be chained.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/** An interface for rendering information about an attempt.
 *
 *  This template is intended to be overlaid with more specific subclasses
 *  that use attemptSummary to add a particular view as a region.
 */
@Template(signature = "0F6DE0535A4A85DFCAC9F8BE72C79674", inheritanceDepth = 3, requiredArguments = {@Argument(name = "service", type = "DbService"), @Argument(name = "attemptSummary", type = "AttemptSummaryModel")}, optionalArguments = {@Argument(name = "timeControlModel", type = "TimeControlModel"), @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "selectedAppTab", type = "String"), @Argument(name = "breadcrumbs", type = "List<Link>"), @Argument(name = "selectedTab", type = "CmfPath.Type")}, methods = {@Method(name = "title"), @Method(name = "bodyclass")})
public abstract class AttemptBase extends ActivitiesBase
{
  public AttemptBase(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected AttemptBase(String p_path)
  {
    super(p_path);
  }
  
  // A non-static inner class, so every ParentRenderer belongs to one AttemptBase, and its setters
  // change that template's arguments.
  public abstract class ParentRenderer
  {
    /**
     * The anonymous renderer keeps attemptSummary. When the parent calls renderChild(writer,
     * service), the call is forwarded with the captured summary to this class's abstract
     * renderChild.
     */
    public ActivitiesBase.ParentRenderer makeParentRenderer(final AttemptSummaryModel attemptSummary)
    {
      return new ActivitiesBase.ParentRenderer()
        {
          @Override
          protected void renderChild(Writer jamonWriter, DbService service)
            throws IOException
          {
            AttemptBase.ParentRenderer.this.renderChild(jamonWriter, service, attemptSummary);
          }
        };
    }
    
    protected abstract void renderChild(Writer paramWriter, DbService paramDbService, AttemptSummaryModel paramAttemptSummaryModel)
      throws IOException;
    
    protected ParentRenderer()
    {
    }
    
    /**
     * Each setter stores the value on the enclosing template and returns this ParentRenderer, so
     * chained calls stay on the renderer.
     */
    public final AttemptBase.ParentRenderer setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      AttemptBase.this.setTimeControlModel(p_timeControlModel);
      return this;
    }
    
    public final AttemptBase.ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      AttemptBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    
    public final AttemptBase.ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      AttemptBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    
    public final AttemptBase.ParentRenderer setBreadcrumbs(List<Link> p_breadcrumbs)
    {
      AttemptBase.this.setBreadcrumbs(p_breadcrumbs);
      return this;
    }
    
    public final AttemptBase.ParentRenderer setSelectedTab(CmfPath.Type p_selectedTab)
    {
      AttemptBase.this.setSelectedTab(p_selectedTab);
      return this;
    }
  }
  

  public static class ImplData extends ActivitiesBase.ImplData
  {
    /**
     * Holds the required attempt summary; unlike the selected tab, it has no was-set flag and no
     * default.
     */
    private AttemptSummaryModel m_attemptSummary;
    
    
    public void setAttemptSummary(AttemptSummaryModel attemptSummary)
    {
      this.m_attemptSummary = attemptSummary;
    }
    
    public AttemptSummaryModel getAttemptSummary()
    {
      return this.m_attemptSummary;
    }
    


    private CmfPath.Type m_selectedTab;
    /**
     * Becomes true on any call to setSelectedTab, even one passing null, and is never reset.
     * AttemptBaseImpl therefore applies its DETAILS default only when the setter was never called.
     */
    private boolean m_selectedTab__IsNotDefault;
    
    public void setSelectedTab(CmfPath.Type selectedTab)
    {
      this.m_selectedTab = selectedTab;
      this.m_selectedTab__IsNotDefault = true;
    }
    
    public CmfPath.Type getSelectedTab()
    {
      return this.m_selectedTab;
    }
    
    public boolean getSelectedTab__IsNotDefault()
    {
      return this.m_selectedTab__IsNotDefault;
    }
    
  }
  
  
  protected CmfPath.Type selectedTab;
  
  public interface Intf extends ActivitiesBase.Intf {}
  
  // Stores the tab in ImplData rather than in the selectedTab field, and returns this for
  // chaining.
  public final AttemptBase setSelectedTab(CmfPath.Type p_selectedTab)
  {
    getImplData().setSelectedTab(p_selectedTab);
    return this;
  }
  
  // The cast succeeds only when the ImplData in use is an AttemptBase.ImplData; any other kind
  // throws ClassCastException.
  @Override
  public AttemptBase.ImplData getImplData()
  {
    return (AttemptBase.ImplData)super.getImplData();
  }
}
