/*
 * Jamon template proxy for a debug page that shows the host-to-role assignment table. A caller
 * passes seven required values to render, renderNoFlush, makeRenderer or makeParentRenderer.
 * renderNoFlush stores them in this proxy's ImplData, asks the TemplateManager for an
 * implementation bound to that ImplData, renders through it and then calls reset(). The ImplData
 * is the only state shared with HostRoleAssignmentDemoImpl, which copies the values out in its
 * constructor, so every setter has to run before the implementation is built. The optional
 * loggedIn and selectedAppTab and the title and bodyclass methods are declared in the annotation
 * but have no fields or parameters here.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.cmf.HostRoleAssignmentTableColumn;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation lists the seven required arguments in the order every render overload takes them,
 * and keeps them apart from the two optional arguments and two methods. An argument added to the
 * render signatures belongs here too, in the same position.
 */
@Template(signature="5463DE45A48F31E3155B334F3209CB14", inheritanceDepth=3, requiredArguments={ @Argument(name="shr", type="ServiceHandlerRegistry"), @Argument(name="rolesByHost", type="Map<DbHost,List<DbRole>>"), @Argument(name="hostHealthAndState", type="HostHealthAndState"), @Argument(name="userSettings", type="Map<String,String>"), @Argument(name="nameservice", type="String"), @Argument(name="enableHA", type="boolean"), @Argument(name="assignmentCols", type="List<HostRoleAssignmentTableColumn>") }, optionalArguments={ @Argument(name="loggedIn", type="boolean"), @Argument(name="selectedAppTab", type="String") }, methods={ @Method(name="title"), @Method(name="bodyclass") })
public class HostRoleAssignmentDemo
  extends DebugBase
{
    // Binds the proxy to a given TemplateManager, which later supplies the implementation in
    // renderNoFlush.
    public HostRoleAssignmentDemo(TemplateManager p_manager)
    {
        super(p_manager);
    }
    
    protected HostRoleAssignmentDemo(String p_path)
    {
        super(p_path);
    }
    
    // Identifies the template by its fixed package path instead of by a manager.
    public HostRoleAssignmentDemo()
    {
        super("/com/wellerix/server/web/cmf/debug/HostRoleAssignmentDemo");
    }
    
    // Carries the arguments of one render call from renderNoFlush to the implementation's
    // constructor. The fields accept anything, with no null checks, so a null passed to render
    // reaches the implementation unchanged.
    public static class ImplData
      extends DebugBase.ImplData
    {
        private ServiceHandlerRegistry m_shr;
        
        public void setShr(ServiceHandlerRegistry shr)
        {
            m_shr = shr;
        }
        
        /** @return ServiceHandlerRegistry
         **/
        public ServiceHandlerRegistry getShr()
        {
            return m_shr;
        }
        
        private Map<DbHost,List<DbRole>> m_rolesByHost;
        
        public void setRolesByHost(Map<DbHost,List<DbRole>> rolesByHost)
        {
            m_rolesByHost = rolesByHost;
        }
        
        /** @return Map<DbHost,List<DbRole>>
         **/
        public Map<DbHost,List<DbRole>> getRolesByHost()
        {
            return m_rolesByHost;
        }
        
        private HostHealthAndState m_hostHealthAndState;
        
        public void setHostHealthAndState(HostHealthAndState hostHealthAndState)
        {
            m_hostHealthAndState = hostHealthAndState;
        }
        
        /** @return HostHealthAndState
         **/
        public HostHealthAndState getHostHealthAndState()
        {
            return m_hostHealthAndState;
        }
        
        private Map<String,String> m_userSettings;
        
        public void setUserSettings(Map<String,String> userSettings)
        {
            m_userSettings = userSettings;
        }
        
        /** @return Map<String,String>
         **/
        public Map<String,String> getUserSettings()
        {
            return m_userSettings;
        }
        
        private String m_nameservice;
        
        public void setNameservice(String nameservice)
        {
            m_nameservice = nameservice;
        }
        
        /** @return String
         **/
        public String getNameservice()
        {
            return m_nameservice;
        }
        
        /**
         * Primitive, so a value that was never set reads as false rather than null.
         */
        private boolean m_enableHA;
        
        public void setEnableHA(boolean enableHA)
        {
            m_enableHA = enableHA;
        }
        
        /** @return boolean
         **/
        public boolean getEnableHA()
        {
            return m_enableHA;
        }
        
        private List<HostRoleAssignmentTableColumn> m_assignmentCols;
        
        public void setAssignmentCols(List<HostRoleAssignmentTableColumn> assignmentCols)
        {
            m_assignmentCols = assignmentCols;
        }
        
        /** @return List<HostRoleAssignmentTableColumn>
         **/
        public List<HostRoleAssignmentTableColumn> getAssignmentCols()
        {
            return m_assignmentCols;
        }
        
    }
    // renderNoFlush casts whatever the manager builds to this interface, so an implementation
    // class that doesn't implement it fails there with ClassCastException.
    public interface Intf
      extends DebugBase.Intf
    {
        
        public void renderNoFlush(final Writer jamonWriter)
          throws IOException;
        
    }
    // Lets the inherited proxy create this subclass of ImplData, which the cast in getImplData
    // below depends on.
    @Override
    protected AbstractTemplateProxy.ImplData makeImplData()
    {
        return new ImplData();
    }
    
    @Override
    public ImplData getImplData()
    {
        return (ImplData) super.getImplData();
    }
    
    // Builds an implementation of a caller-chosen class by reflection. The class needs a public
    // constructor taking exactly (TemplateManager, ImplData) with this ImplData type.
    // RuntimeExceptions pass through unchanged. Checked failures, such as a missing constructor,
    // are wrapped in RuntimeException. An exception thrown inside the constructor arrives wrapped
    // in InvocationTargetException and is then wrapped again.
    public AbstractTemplateImpl constructImpl(Class <? extends AbstractTemplateImpl> p_class)
    {
        try
        {
            Constructor<? extends AbstractTemplateImpl> constructor = p_class.getConstructor(new Class [] {
                TemplateManager.class, ImplData.class
            });
            return (AbstractTemplateImpl) constructor.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    
    // Default implementation, built directly from the current ImplData, so the arguments must
    // already be set when this runs.
    @Override
    protected AbstractTemplateImpl constructImpl()
    {
        return new HostRoleAssignmentDemoImpl(getTemplateManager(), getImplData());
    }
    
    // Captures the arguments now but renders only when renderTo is called. Each renderTo goes
    // through render, so it also flushes the writer.
    public Renderer makeRenderer(final ServiceHandlerRegistry shr, final Map<DbHost,List<DbRole>> rolesByHost, final HostHealthAndState hostHealthAndState, final Map<String,String> userSettings, final String nameservice, final boolean enableHA, final List<HostRoleAssignmentTableColumn> assignmentCols)
    {
        return new AbstractRenderer()
        {
            @Override
            public void renderTo(final Writer jamonWriter)
              throws IOException
            {
                HostRoleAssignmentDemo.this.render(jamonWriter, shr, rolesByHost, hostHealthAndState, userSettings, nameservice, enableHA, assignmentCols);
            }
        }
        ;
    }
    
    
    
    // Same output as renderNoFlush, followed by exactly one flush of the writer.
    public void render(final Writer jamonWriter, final ServiceHandlerRegistry shr, final Map<DbHost,List<DbRole>> rolesByHost, final HostHealthAndState hostHealthAndState, final Map<String,String> userSettings, final String nameservice, final boolean enableHA, final List<HostRoleAssignmentTableColumn> assignmentCols)
      throws IOException
    {
        this.renderNoFlush(jamonWriter, shr, rolesByHost, hostHealthAndState, userSettings, nameservice, enableHA, assignmentCols);
        jamonWriter.flush();
    }
    
    public void renderNoFlush(final Writer jamonWriter, final ServiceHandlerRegistry shr, final Map<DbHost,List<DbRole>> rolesByHost, final HostHealthAndState hostHealthAndState, final Map<String,String> userSettings, final String nameservice, final boolean enableHA, final List<HostRoleAssignmentTableColumn> assignmentCols)
      throws IOException
    {
        // The setters must all run before constructImpl below, because the implementation reads
        // them only once, in its constructor.
        ImplData implData = getImplData();
        implData.setShr(shr);
        implData.setRolesByHost(rolesByHost);
        implData.setHostHealthAndState(hostHealthAndState);
        implData.setUserSettings(userSettings);
        implData.setNameservice(nameservice);
        implData.setEnableHA(enableHA);
        implData.setAssignmentCols(assignmentCols);
        // The built implementation is bound to the ImplData just filled; the cast to Intf exposes
        // its writer-only renderNoFlush.
        Intf instance = (Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        // reset() is reached only when rendering returns normally; an IOException from the
        // implementation propagates before it.
        reset();
    }
    
    // For a template that wraps this one: renderChild renders this page with the captured
    // arguments and leaves flushing to the caller.
    public ParentRenderer makeParentRenderer(final ServiceHandlerRegistry shr, final Map<DbHost,List<DbRole>> rolesByHost, final HostHealthAndState hostHealthAndState, final Map<String,String> userSettings, final String nameservice, final boolean enableHA, final List<HostRoleAssignmentTableColumn> assignmentCols)
    {
        return new ParentRenderer()
        {
            @Override
            protected void renderChild(final Writer jamonWriter)
              throws IOException
            {
                HostRoleAssignmentDemo.this.renderNoFlush(jamonWriter, shr, rolesByHost, hostHealthAndState, userSettings, nameservice, enableHA, assignmentCols);
            }
        }
        ;
    }
    
}
