package com.wellerix.cmf.service.upgrade;

import com.wellerix.enterprise.MessageWithArgs;

/**
 * Helper methods for constructing formatted messages used in the context of a Cluster pre-upgrade check.
 */
public class ClusterPreUpgradeCheckHelper {

    /**
     * Construct a pre-upgrade check type message.
     */
    public static MessageWithArgs constructCheckType(String serviceCmdKey) {
        // With key "hdfs" this gives "validation.preUpgradeCheck.hdfs.type".
        return constructCheckFormat(serviceCmdKey, "type");
    }

    /**
     * Helper method to construct a sequence of typical formatted messages strings for pre-upgrade checks.
     */
    public static MessageWithArgs constructCheckFormat(String prefix, String suffix, String... args) {
        // The args fill placeholders in the looked-up message; the prefix and suffix form only the
        // key, e.g. ("yarn", "ok") becomes "validation.preUpgradeCheck.yarn.ok".
        return MessageWithArgs.of(String.format("validation.preUpgradeCheck.%s.%s", prefix, suffix), args);
    }

    public static MessageWithArgs okCheckMessage(String prefix) {
        return constructCheckFormat(prefix, "ok");
    }

    public static MessageWithArgs abortedCheckMessage(String prefix) {
        return constructCheckFormat(prefix, "abort");
    }

    public static MessageWithArgs warningOrErrorCheckMessage(String prefix) {
        // Warnings and errors use the same "error" suffix; the state on the result tells them
        // apart.
        return constructCheckFormat(prefix, "error");
    }

}
