/*
 * Jamon proxy for the change-password template, built on the SettingsBase layout. A caller may set
 * the optional state and validations through the fluent setters, which write into ImplData and
 * mark each value as set, then renders with the required username. renderNoFlush stores the
 * username in the same ImplData, has the template manager build the Impl from it, writes the page,
 * and calls reset(), so the setters' values serve a single render. makeRenderer wraps a later
 * render-and-flush, and makeParentRenderer hands the body to the SettingsBase layout as its child.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares username as the one required argument; of the four optional ones, only state and
 * validations have fields and setters in this class.
 */
@Template(
    signature = "EB76AA5D3B13355CEDB22A8D249A1D18",
    inheritanceDepth=3,
    requiredArguments = {
    @Argument(name = "username", type = "String")},
    optionalArguments = {
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "selectedAppTab", type = "String"),
    @Argument(name = "state", type = "ValidationState"),
    @Argument(name = "validations", type = "Map<String,String>")},
    methods = {
    @Method(name = "title"),
    @Method(name = "bodyclass")})
public class UpdateUserPassword
  extends com.wellerix.server.web.cmf.SettingsBase
{

    protected com.wellerix.cmf.service.Validation.ValidationState state;

    protected java.util.Map<String,String> validations;

    public UpdateUserPassword(org.jamon.TemplateManager p_manager)
    {
        super(p_manager);
    }

    // Lets a subclass supply its own template path instead of this template's path.
    protected UpdateUserPassword(String p_path)
    {
        super(p_path);
    }

    public UpdateUserPassword()
    {
        // The no-argument form points the proxy at this template's own path.
        super("/com/wellerix/server/web/cmf/UpdateUserPassword");
    }

    // Argument holder passed whole to the Impl constructor, which copies the values out of it.
    public static class ImplData
        extends com.wellerix.server.web.cmf.SettingsBase.ImplData
    {
        private String m_username;
        private com.wellerix.cmf.service.Validation.ValidationState m_state;
        /**
         * Each IsNotDefault flag records whether the setter ran, so a value never set can be told
         * apart from one set to null; the Impl fills unset ones with null.
         */
        private boolean m_state__IsNotDefault;
        private java.util.Map<String,String> m_validations;
        private boolean m_validations__IsNotDefault;

        public void setUsername(String p_username)
        {
            m_username = p_username;
        }

        public String getUsername()
        {
            return m_username;
        }

        public void setState(com.wellerix.cmf.service.Validation.ValidationState p_state)
        {
            m_state = p_state;
            m_state__IsNotDefault = true;
        }

        public com.wellerix.cmf.service.Validation.ValidationState getState()
        {
            return m_state;
        }

        public boolean getState__IsNotDefault()
        {
            return m_state__IsNotDefault;
        }

        public void setValidations(java.util.Map<String,String> p_validations)
        {
            m_validations = p_validations;
            m_validations__IsNotDefault = true;
        }

        public java.util.Map<String,String> getValidations()
        {
            return m_validations;
        }

        public boolean getValidations__IsNotDefault()
        {
            return m_validations__IsNotDefault;
        }

    }
    public interface Intf
        extends com.wellerix.server.web.cmf.SettingsBase.Intf
    {

        void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;

    }

    @Override
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
    {
        return new ImplData();
    }

    @Override
    public ImplData getImplData()
    {
        // The cast holds because makeImplData above always creates this subclass.
        return (ImplData) super.getImplData();
    }

    /**
     * Sets the state argument.
     *
     * @param p_state
     * @return this object for further modification
     * @see com.wellerix.server.web.cmf.UpdateUserPasswordImpl#state
     */
    public final UpdateUserPassword setState(com.wellerix.cmf.service.Validation.ValidationState p_state)
    {
        getImplData().setState(p_state);
        return this;
    }

    /**
     * Sets the validations argument.
     *
     * @param p_validations
     * @return this object for further modification
     * @see com.wellerix.server.web.cmf.UpdateUserPasswordImpl#validations
     */
    public final UpdateUserPassword setValidations(java.util.Map<String,String> p_validations)
    {
        getImplData().setValidations(p_validations);
        return this;
    }

    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
    {
        try
        {
            // The Impl class must have a public constructor taking (TemplateManager,
            // UpdateUserPassword.ImplData); runtime exceptions pass through unchanged, checked
            // ones from reflection are wrapped.
            return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, UpdateUserPassword.ImplData.class }).
                newInstance(new Object [] { getTemplateManager(), getImplData() });
        }
        catch(RuntimeException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl()
    {
        // Direct construction of the Impl that renders this template's body.
        return new com.wellerix.server.web.cmf.UpdateUserPasswordImpl(getTemplateManager(), getImplData());
    }

    // Captures the username so the render, with its flush, happens only when renderTo is called.
    public org.jamon.Renderer makeRenderer(final String username)
    {
        return new org.jamon.AbstractRenderer() {
            
            public void renderTo(java.io.Writer jamonWriter)
                throws java.io.IOException
            {
                UpdateUserPassword.this.render(jamonWriter,username);
            }
        }
        ;
    }

    public void render(java.io.Writer jamonWriter,String username)
        throws java.io.IOException
    {
        renderNoFlush(jamonWriter,username);
        // Only render flushes; renderNoFlush leaves that to the caller, as when the page is
        // embedded in a layout.
        jamonWriter.flush();
    }

    public void renderNoFlush(java.io.Writer jamonWriter,String username)
        throws java.io.IOException
    {
        ImplData implData = getImplData();
        // The username is stored before the Impl is built, because the Impl constructor copies it
        // out of ImplData.
        implData.setUsername(username);
        (((Intf) getTemplateManager().constructImpl(this))).renderNoFlush(jamonWriter);
        // After rendering, the proxy's arguments are cleared, so state and validations must be set
        // again before the next render.
        reset();
    }

    public SettingsBase.ParentRenderer makeParentRenderer(final String username)
    {
        // Lets the SettingsBase layout render this body in place of its child.
        return new SettingsBase.ParentRenderer() {
            
            protected void renderChild(Writer jamonWriter)
                throws IOException
            {
                UpdateUserPassword.this.renderNoFlush(jamonWriter,username);
            }
        }
        ;
    }

}
