/*
 * Base class for configuration validators. It stores whether a validation can be suppressed and
 * the notification producer id, and it reports every validation as a CONFIG notification. The
 * display name and description come from i18n keys built from the lower-cased producer id that
 * getNotificationProducerId returns.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

public abstract class AbstractValidator implements Validator {
    private final boolean suppressible;
    private final String notificationProducerId;

    protected AbstractValidator(boolean suppressible,
            String notificationProducerId) {
        Preconditions.checkNotNull(notificationProducerId);
        this.suppressible = suppressible;
        this.notificationProducerId = notificationProducerId;
    }

    @Override
    public String getDisplayName() {
        // For the id "agent_system_user_group_validator" the key is
        // config.common.validator.agent_system_user_group_validator.display_name. getDescription
        // builds the same key with a .description suffix.
        return I18n.t(String.format("config.common.validator.%s.display_name",
                getNotificationProducerId().toLowerCase()));
    }

    @Override
    public String getDescription() {
        return I18n.t(String.format("config.common.validator.%s.description",
                getNotificationProducerId().toLowerCase()));
    }

    @Override
    public NotificationProducer.NotificationType getType() {
        return NotificationProducer.NotificationType.CONFIG;
    }

    @Override
    public String getNotificationProducerId() {
        return notificationProducerId;
    }

    @Override
    public boolean isSuppressible() {
        return suppressible;
    }
}
