/*
 * Renders the rolling-restart confirmation dialog for one cluster through Jamon's template-proxy
 * pattern. The proxy stores the two required arguments, a DbCluster and a JSON argument string, in
 * its ImplData. It then asks the TemplateManager for an implementation, which writes the markup
 * and fills in the optional dialog arguments inherited from ModalDialogBase. renderNoFlush must
 * store both arguments before constructing the implementation, because the implementation copies
 * them out of ImplData in its constructor. makeRenderer and makeParentRenderer keep the same
 * arguments and make that call later, once a writer is available.
 */
package com.wellerix.server.web.cmf.rr;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.ModalDialogBase;

@org.jamon.annotations.Template(
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster"),
        @org.jamon.annotations.Argument(name = "jsonArgs", type = "String") },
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
        @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean") },
    signature = "FFB59B65A4B6FC75BE57DEE7CAA9F52A",
    methods = {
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
public class ClusterRollingRestartConfirmPopup
  extends ModalDialogBase
{


    // The given TemplateManager is the one asked to build the implementation on each render.
    public ClusterRollingRestartConfirmPopup(org.jamon.TemplateManager p_manager)
    {
        super(p_manager);
    }

    // Lets a subclass give the base proxy its own template path in place of this one.
    protected ClusterRollingRestartConfirmPopup(String p_path)
    {
         super(p_path);
    }

    // The path passed here is how the manager identifies this template when it builds the
    // implementation.
    public ClusterRollingRestartConfirmPopup ()
    {
        super("/com/wellerix/server/web/cmf/rr/ClusterRollingRestartConfirmPopup");
    }



    // Carries the required arguments from the proxy to the implementation. These fields have no
    // not-default flag, so every render call simply overwrites them.
    public static class ImplData
      extends ModalDialogBase.ImplData
    {
        private DbCluster m_cluster;


        public void setCluster(DbCluster p_cluster)
        {
            m_cluster = p_cluster;

        }

        public DbCluster getCluster()
        {
            return m_cluster;
        }

        private String m_jsonArgs;


        public void setJsonArgs(String p_jsonArgs)
        {
            m_jsonArgs = p_jsonArgs;

        }

        public String getJsonArgs()
        {
            return m_jsonArgs;
        }

    }

    public interface Intf extends ModalDialogBase.Intf
    {



        public void renderNoFlush(java.io.Writer jamonWriter)
            throws java.io.IOException;
    }

    // The base proxy calls this to create its argument holder. Returning this subclass type is
    // what lets the cast in getImplData succeed.
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
    {
        return new ClusterRollingRestartConfirmPopup.ImplData();
    }
    @Override
    public ClusterRollingRestartConfirmPopup.ImplData getImplData() {
        return (ClusterRollingRestartConfirmPopup.ImplData) super.getImplData();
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

        return new ClusterRollingRestartConfirmPopupImpl(getTemplateManager(), getImplData());
    }


    // Holds the two arguments until renderTo is called. Because renderTo goes through render, each
    // use also flushes the writer.
    public org.jamon.Renderer makeRenderer(final DbCluster cluster, final String jsonArgs) {
        return new org.jamon.AbstractRenderer() {


            public void renderTo(java.io.Writer jamonWriter)
                throws java.io.IOException
            {
                render(jamonWriter, cluster, jsonArgs);
            }

        };
    }
    // Same output as renderNoFlush, followed by a flush, so the text reaches the underlying stream
    // before this returns.
    public void render(final java.io.Writer jamonWriter, final DbCluster cluster, final String jsonArgs)
        throws java.io.IOException
    {

        renderNoFlush(jamonWriter, cluster, jsonArgs);
        jamonWriter.flush();
    }
    public void renderNoFlush(final java.io.Writer jamonWriter, final DbCluster cluster, final String jsonArgs)
        throws java.io.IOException
    {
        // Both arguments are stored first because constructImpl builds an implementation that
        // reads them at construction time.
        ClusterRollingRestartConfirmPopup.ImplData implData = getImplData();
        implData.setCluster(cluster);
        implData.setJsonArgs(jsonArgs);
        ClusterRollingRestartConfirmPopup.Intf instance = (ClusterRollingRestartConfirmPopup.Intf) getTemplateManager().constructImpl(this);
        instance.renderNoFlush(jamonWriter);
        // Clears the argument state after output, so the next render on this proxy starts over.
        reset();
    }
    // Lets an enclosing template render this dialog as its child. It calls renderNoFlush, so
    // flushing stays with the parent.
    public ParentRenderer makeParentRenderer(final DbCluster cluster, final String jsonArgs)
    {
        return new ParentRenderer()
        {
            @Override
            protected void renderChild(java.io.Writer jamonWriter)
                throws java.io.IOException
            {
                ClusterRollingRestartConfirmPopup.this.renderNoFlush(jamonWriter, cluster, jsonArgs);


            }
        };
    }
}
