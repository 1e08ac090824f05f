/*
 * Renders the rolling-restart confirmation dialog for a single service with the same Jamon proxy
 * pattern. Five required arguments pass through ImplData to the RollingRestartConfirmPopupImpl
 * built by the TemplateManager: the service, the restart command arguments, a map of role types, a
 * flag for slave arguments and a caveat message. formId is the one extra optional argument. It is
 * set fluently before rendering and carries a flag that records whether the caller supplied it.
 * Each render stores the arguments, builds an implementation, writes it and resets the proxy, so
 * the arguments must be passed again on every call.
 */
package com.wellerix.server.web.cmf.rr;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.server.web.common.ModalDialogBase;

import java.util.Map;

@org.jamon.annotations.Template(
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "service", type = "DbService"),
        @org.jamon.annotations.Argument(name = "arguments", type = "RollingRestartCmdArgs"),
        @org.jamon.annotations.Argument(name = "allRoleTypes", type = "Map<String,String>"),
        @org.jamon.annotations.Argument(name = "showSlaveArgs", type = "boolean"),
        @org.jamon.annotations.Argument(name = "caveatMessage", type = "String") },
    optionalArguments = {
        @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"),
        @org.jamon.annotations.Argument(name = "backdrop", type = "String"),
        @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
        @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
        @org.jamon.annotations.Argument(name = "templateId", type = "String"),
        @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"),
        @org.jamon.annotations.Argument(name = "dialogClass", type = "String"),
        @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "id", type = "String"),
        @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"),
        @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
        @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean"),
        @org.jamon.annotations.Argument(name = "formId", type = "String") },
    signature = "B4F068CE4637557CAAD6E45EED244A24",
    methods = {
        @org.jamon.annotations.Method(
            name = "renderInteger",
            requiredArguments = {
                @org.jamon.annotations.Argument(name = "label", type = "String"),
                @org.jamon.annotations.Argument(name = "inputName", type = "String"),
                @org.jamon.annotations.Argument(name = "inputValue", type = "int") }),

        @org.jamon.annotations.Method(
            name = "renderSet",
            requiredArguments = {
                @org.jamon.annotations.Argument(name = "label", type = "String"),
                @org.jamon.annotations.Argument(name = "inputName", type = "String"),
                @org.jamon.annotations.Argument(name = "inputValues", type = "Set<String>"),
                @org.jamon.annotations.Argument(name = "allValues", type = "Map<String,String>") }),

        @org.jamon.annotations.Method(
            name = "renderBoolean",
            requiredArguments = {
                @org.jamon.annotations.Argument(name = "label", type = "String"),
                @org.jamon.annotations.Argument(name = "inputName", type = "String"),
                @org.jamon.annotations.Argument(name = "inputValue", type = "boolean") }),

        @org.jamon.annotations.Method(name = "cancelButton"),

        @org.jamon.annotations.Method(name = "footer"),

        @org.jamon.annotations.Method(
            name = "dismissButton",
            requiredArguments = {
                @org.jamon.annotations.Argument(name = "label", type = "String"),
                @org.jamon.annotations.Argument(name = "clazz", type = "String") }),

        @org.jamon.annotations.Method(
            name = "closeButton",
            optionalArguments = {
                @org.jamon.annotations.Argument(name = "clazz", type = "String") }),

        @org.jamon.annotations.Method(name = "subtitle"),

        @org.jamon.annotations.Method(name = "end"),

        @org.jamon.annotations.Method(name = "title") },
    inheritanceDepth = 1)
public class RollingRestartConfirmPopup
  extends ModalDialogBase
{


    // The given TemplateManager is the one asked to build the implementation on each render.
    public RollingRestartConfirmPopup(org.jamon.TemplateManager p_manager)
    {
        super(p_manager);
    }

    // Lets a subclass give the base proxy its own template path in place of this one.
    protected RollingRestartConfirmPopup(String p_path)
    {
         super(p_path);
    }

    // The path passed here is how the manager identifies this template when it builds the
    // implementation.
    public RollingRestartConfirmPopup ()
    {
        super("/com/wellerix/server/web/cmf/rr/RollingRestartConfirmPopup");
    }



    // Holds the five required arguments, which every render call overwrites, plus the optional
    // formId and its not-default flag.
    public static class ImplData
      extends ModalDialogBase.ImplData
    {
        private DbService m_service;


        public void setService(DbService p_service)
        {
            m_service = p_service;

        }

        public DbService getService()
        {
            return m_service;
        }

        private RollingRestartCmdArgs m_arguments;


        public void setArguments(RollingRestartCmdArgs p_arguments)
        {
            m_arguments = p_arguments;

        }

        public RollingRestartCmdArgs getArguments()
        {
            return m_arguments;
        }

        /**
         * Used as given: the map is stored by reference, so later changes by the caller are
         * visible to the implementation.
         */
        private Map<String,String> m_allRoleTypes;


        public void setAllRoleTypes(Map<String,String> p_allRoleTypes)
        {
            m_allRoleTypes = p_allRoleTypes;

        }

        public Map<String,String> getAllRoleTypes()
        {
            return m_allRoleTypes;
        }

        /**
         * This is a primitive, so it reads false until a render call sets it.
         */
        private boolean m_showSlaveArgs;


        public void setShowSlaveArgs(boolean p_showSlaveArgs)
        {
            m_showSlaveArgs = p_showSlaveArgs;

        }

        public boolean getShowSlaveArgs()
        {
            return m_showSlaveArgs;
        }

        /**
         * Stored as given, null included; nothing shown here checks or replaces it.
         */
        private String m_caveatMessage;


        public void setCaveatMessage(String p_caveatMessage)
        {
            m_caveatMessage = p_caveatMessage;

        }

        public String getCaveatMessage()
        {
            return m_caveatMessage;
        }

        /**
         * Has no value of its own until setFormId is called; filling in a default is left to the
         * code that checks the flag below.
         */
        private String m_formId;
        /**
         * Becomes true on any setFormId call, including one that passes null, and nothing shown
         * here clears it. It records that the caller chose a value, not that the value is
         * non-null.
         */
        private boolean m_formId__IsNotDefault;

        public void setFormId(String p_formId)
        {
            m_formId = p_formId;
            m_formId__IsNotDefault = true;
        }

        public String getFormId()
        {
            return m_formId;
        }

        /**
         * Tells whoever applies the optional defaults whether formId was chosen explicitly and so
         * must not be replaced.
         */
        public boolean getFormId__IsNotDefault()
        {
            return m_formId__IsNotDefault;
        }
    }

    // The contract the built implementation must meet so that renderNoFlush can cast to it and
    // render.
    public interface Intf extends ModalDialogBase.Intf
    {




        public void renderNoFlush(java.io.Writer jamonWriter)
            throws java.io.IOException;
    }

    protected String formId;

    // The base proxy calls this to create its argument holder. Returning this subclass type is
    // what lets the cast in getImplData succeed.
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
    {
        return new RollingRestartConfirmPopup.ImplData();
    }
    @Override
    public RollingRestartConfirmPopup.ImplData getImplData() {
        return (RollingRestartConfirmPopup.ImplData) super.getImplData();
    }


    // Writes into the current ImplData and returns this, so it can be chained, as in
    // popup.setFormId("f").render(writer, ...). It must come before render, because render builds
    // the implementation from ImplData as it stands then.
    public final RollingRestartConfirmPopup setFormId(String p_formId)
    {
        getImplData().setFormId(p_formId);
        return this;
    }


    // Builds an implementation by reflection, looking up a constructor that takes a
    // TemplateManager and this ImplData type. Checked reflection failures are wrapped in a
    // RuntimeException, while runtime exceptions are rethrown unchanged.
    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
    {
        try
        {
            return p_class
                .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
                .newInstance(new Object [] { getTemplateManager(), getImplData() });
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

    // Builds the fixed implementation directly, handing it the same ImplData that renderNoFlush
    // has just filled.
    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl()
    {

        return new RollingRestartConfirmPopupImpl(getTemplateManager(), getImplData());
    }


    // Captures all five arguments for a later renderTo. showSlaveArgs is fixed at the value it had
    // here, while the service, arguments and map are shared references, so changes made to them
    // before rendering do show up.
    public org.jamon.Renderer makeRenderer(final DbService service, final RollingRestartCmdArgs arguments, final Map<String,String> allRoleTypes, final boolean showSlaveArgs, final String caveatMessage) {
        return new org.jamon.AbstractRenderer() {


            public void renderTo(java.io.Writer jamonWriter)
                throws java.io.IOException
            {
                render(jamonWriter, service, arguments, allRoleTypes, showSlaveArgs, caveatMessage);
            }

        };
    }
    // Same output as renderNoFlush, followed by a flush, so the text reaches the underlying stream
    // before this returns.
    public void render(final java.io.Writer jamonWriter, final DbService service, final RollingRestartCmdArgs arguments, final Map<String,String> allRoleTypes, final boolean showSlaveArgs, final String caveatMessage)
        throws java.io.IOException
    {

        renderNoFlush(jamonWriter, service, arguments, allRoleTypes, showSlaveArgs, caveatMessage);
        jamonWriter.flush();
    }
    public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final RollingRestartCmdArgs arguments, final Map<String,String> allRoleTypes, final boolean showSlaveArgs, final String caveatMessage)
        throws java.io.IOException
    {
        // All five arguments are stored before constructImpl because the implementation is built
        // from this ImplData; any formId set earlier is kept alongside them.
        RollingRestartConfirmPopup.ImplData implData = getImplData();
        implData.setService(service);
        implData.setArguments(arguments);
        implData.setAllRoleTypes(allRoleTypes);
        implData.setShowSlaveArgs(showSlaveArgs);
        implData.setCaveatMessage(caveatMessage);
        // The manager's result must implement Intf, or this cast throws a ClassCastException
        // before anything is written.
        RollingRestartConfirmPopup.Intf instance = (RollingRestartConfirmPopup.Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        // Clears the argument state after output, so the next render on this proxy starts over.
        reset();
    }
    // Lets an enclosing template render this dialog as its child. It calls renderNoFlush, so
    // flushing stays with the parent.
    public ParentRenderer makeParentRenderer(final DbService service, final RollingRestartCmdArgs arguments, final Map<String,String> allRoleTypes, final boolean showSlaveArgs, final String caveatMessage)
    {
        return new ParentRenderer()
        {
            @Override
            protected void renderChild(java.io.Writer jamonWriter)
                throws java.io.IOException
            {
                RollingRestartConfirmPopup.this.renderNoFlush(jamonWriter, service, arguments, allRoleTypes, showSlaveArgs, caveatMessage);


            }
        };
    }
}
