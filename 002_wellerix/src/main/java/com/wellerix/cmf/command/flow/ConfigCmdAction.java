/*
 * Describes a configuration change as a plain value: a key and value to set, the config scope and
 * the id within that scope, plus a message exposed through CmdAction. getType always reports
 * CONFIG. There are no setters, so the fields change only through the constructors. equals,
 * hashCode and toString all use the same five fields.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.model.Enums;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Action implementation for a config that should be executed.
 */
public class ConfigCmdAction implements CmdAction {

    private String key;
    private String value;
    private Enums.ConfigScope scope;
    private String scopeId;
    private String message;

    /**
     * Leaves every field null; the Guava equality and hashing helpers accept nulls.
     */
    public ConfigCmdAction() {}

    /**
     * Arguments come in the order scope, scopeId, key, value, message, which differs from the
     * field order; callers passing key and value first would store them in the wrong fields.
     */
    public ConfigCmdAction(Enums.ConfigScope scope,
            String scopeId,
            String key,
            String value,
            String message) {
        this.scope = scope;
        this.scopeId = scopeId;
        this.key = key;
        this.value = value;
        this.message = message;
    }

    @Override
    public ActionType getType() {
        return ActionType.CONFIG;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public Enums.ConfigScope getScope() {
        return scope;
    }

    public String getScopeId() {
        return scopeId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, keeping equal actions on equal hash codes.
        return Objects.hashCode(scope, scopeId, key, value, message);
    }

    @Override
    public boolean equals(Object obj) {

        // False for null as well as for other types, so no cast is attempted.
        if (obj instanceof ConfigCmdAction == false) {
            return false;
        }

        ConfigCmdAction other = (ConfigCmdAction) obj;

        return Objects.equal(scope, other.getScope())
                && Objects.equal(scopeId, other.getScopeId())
                && Objects.equal(key, other.getKey())
                && Objects.equal(value, other.getValue())
                && Objects.equal(message, other.getMessage());
    }

    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this)
                .add("scope", scope)
                .add("scopeId", scopeId)
                .add("key", key)
                .add("value", value)
                .add("message", message);
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }

}
