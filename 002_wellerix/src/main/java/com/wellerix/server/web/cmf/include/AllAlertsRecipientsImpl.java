/*
 * Renders an HTML fragment that lists alert recipients under a localized "recipients" label,
 * followed by a link for sending a test alert. The recipient spans can also be wrapped in a link
 * to the alert publisher configuration. The constructor copies the recipients array and the
 * configuration URL out of the ImplData holder, and renderNoFlush then writes markup to the
 * caller's writer without flushing it. Every dynamic value passes through a Jamon escaper before
 * it is written.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class AllAlertsRecipientsImpl extends
        org.jamon.AbstractTemplateImpl implements AllAlertsRecipients.Intf {
    public AllAlertsRecipientsImpl(
        org.jamon.TemplateManager p_templateManager,
        AllAlertsRecipients.ImplData p_implData)
    {
        // The ImplData goes through __jamon_setOptionalArguments before the superclass stores it,
        // but this template has no optional arguments, so the holder is passed on unchanged.
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        recipients = p_implData.getRecipients();
        alertPublisherConfigUrl = p_implData.getAlertPublisherConfigUrl();
    }
    
    protected static AllAlertsRecipients.ImplData __jamon_setOptionalArguments(
        AllAlertsRecipients.ImplData p_implData)
    {
        return p_implData;
    }
    
    private final String[] recipients;
    private final String alertPublisherConfigUrl;
    
    @Override public void renderNoFlush(final java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        jamonWriter.write("<strong>");
        org.jamon.escaping.Escaping.HTML.write(
            org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.recipients")), jamonWriter);
        jamonWriter.write("</strong>:\n\n");
        
        // This check opens an anchor that the matching check further down closes, so the recipient
        // spans sit inside the link. Both checks must stay in step or the markup is left
        // unbalanced. The URL goes through STRICT_HTML escaping because it lands inside a quoted
        // attribute.
        if (alertPublisherConfigUrl != null) {
            jamonWriter.write("\n<a href=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(alertPublisherConfigUrl), jamonWriter);
            jamonWriter.write("\"><i class=\"icon-wrench\" title=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.edit")), jamonWriter);
            jamonWriter.write("\"></i>\n\n");
        }
        
        jamonWriter.write("\n\n");
        
        // An empty array writes no spans, and a null array throws NullPointerException here. Each
        // name is HTML-escaped separately.
        for (String recipient : recipients) {
            jamonWriter.write("\n    <span class=\"recipient\">");
            org.jamon.escaping.Escaping.HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(recipient), jamonWriter);
            jamonWriter.write("</span>\n");
        }
        
        jamonWriter.write("\n\n");
        
        if (alertPublisherConfigUrl != null) {
            jamonWriter.write("\n</a>\n");
        }
        
        // The href "test" is relative, so it resolves against the URL of the page that includes
        // this fragment.
        jamonWriter.write("\n\n<a href=\"test\" class=\"PopupLink\">");
        org.jamon.escaping.Escaping.HTML.write(
            org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.sendTestAlert")), jamonWriter);
        jamonWriter.write("<i class=\"popupLink\"></i></a>\n");
    }
    
}
