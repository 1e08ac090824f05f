/*
 * Renders a debug page of settings, either one user's or the global ones, through Jamon's
 * proxy-and-implementation split. A caller passes isUser and the settings map to render or
 * renderNoFlush, which store both in ImplData. The TemplateManager builds the implementation
 * (UserSettingsDebugImpl by default) from it, the implementation writes the HTML, and reset clears
 * the proxy afterwards. Both values must be set before construction, because the implementation
 * copies them in its constructor.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature="F87DB5998BEB9772250F6E318261361D",
    inheritanceDepth=3,
    requiredArguments={@Argument(name="isUser", type="boolean"), @Argument(name="userSettings", type="Map<String,String>")},
    optionalArguments={@Argument(name="pageId", type="String"), @Argument(name="pageClass", type="String"), @Argument(name="loggedIn", type="boolean"), @Argument(name="allowNoLicense", type="boolean"), @Argument(name="bodyClass", type="String"), @Argument(name="selectedAppTab", type="String")},
    methods={@Method(name="bodyclass"), @Method(name="renderTitleBar"), @Method(name="pageclass"), @Method(name="title")}
)
public class UserSettingsDebug extends DebugBase
{
    public UserSettingsDebug(TemplateManager manager) {
        super(manager);
    }

    protected UserSettingsDebug(String path) {
        super(path);
    }

    public UserSettingsDebug()
    {
        super("/com/wellerix/server/web/cmf/debug/UserSettingsDebug");
    }

    // Holds the two required arguments next to the optional ones inherited from
    // DebugBase.ImplData; m_isUser stays false until it is set.
    public static class ImplData extends DebugBase.ImplData {
        private boolean m_isUser;
        public void setIsUser(boolean p_isUser)
        {
            m_isUser = p_isUser;
        }
        public boolean getIsUser()
        {
            return m_isUser;
        }

        private Map<String,String> m_userSettings;
        public void setUserSettings(Map<String,String> p_userSettings)
        {
            m_userSettings = p_userSettings;
        }
        public Map<String,String> getUserSettings()
        {
            return m_userSettings;
        }

    }

    // The implementation's renderNoFlush takes only the writer because every argument reaches it
    // through ImplData.
    public static interface Intf
        extends DebugBase.Intf
    {

        public void renderNoFlush(final Writer jamonWriter)
            throws IOException;

    }

    // Returns this subclass so the cast in getImplData holds.
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
        return new ImplData();
    }

    public ImplData getImplData() {
        return (ImplData) super.getImplData();
    }

    // p_class needs a public (TemplateManager, ImplData) constructor; reflective failures become
    // RuntimeException, and runtime exceptions are rethrown as they are.
    public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
        try {
            return p_class
                .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class  })
                .newInstance(new Object [] { getTemplateManager(), getImplData()});
        }
        catch (RuntimeException e) { throw e; }
        catch (Exception e) { throw new RuntimeException(e); }
    }
    protected org.jamon.AbstractTemplateImpl constructImpl() {
        return new UserSettingsDebugImpl(getTemplateManager(), getImplData());
    }
    // Captures both arguments and renders later through render, so the writer gets flushed.
    public org.jamon.Renderer makeRenderer(final boolean isUser, final Map<String,String> userSettings)
    {
        return new org.jamon.AbstractRenderer() { public void renderTo(final Writer jamonWriter) throws IOException { UserSettingsDebug.this.render(jamonWriter,isUser,userSettings); } };
    }

    public void render(final Writer jamonWriter, final boolean isUser, final Map<String,String> userSettings)
        throws IOException
    {
        // Flushing happens only here, after the whole page has been written.
        renderNoFlush(jamonWriter,isUser,userSettings);
        jamonWriter.flush();
    }

    public void renderNoFlush(final Writer jamonWriter, final boolean isUser, final Map<String,String> userSettings)
        throws IOException
    {
        ImplData implData = getImplData();
        // Set before constructImpl, since the implementation reads these once in its constructor;
        // values set afterwards would not reach it.
        implData.setIsUser(isUser);
        implData.setUserSettings(userSettings);
        Intf instance = (Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        reset();
    }

    // Used when this page is the child of another template; it renders without flushing.
    public ParentRenderer makeParentRenderer(final boolean isUser, final Map<String,String> userSettings)
    {
        return new ParentRenderer() { protected void renderChild(final Writer jamonWriter) throws IOException { UserSettingsDebug.this.renderNoFlush(jamonWriter,isUser,userSettings); } };
    }

}
