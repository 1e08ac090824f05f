/*
 * Holds the arguments for enabling Jt high availability: the target host id, a logical name, three
 * role names, a zkIdForAutoFailover and a flat list of role property strings. Most fields are
 * plain getter and setter pairs. roleProperties is only appended to, by setRoleProperties, which
 * flattens the new non-database role settings of an AutoConfigCollection into strings.
 * getRoleProperties is hidden from JSON. equals, hashCode and toStringHelper each cover all eight
 * fields.
 */
package com.wellerix.cmf.command;

import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class EnableJtHaCmdArgs extends SvcCmdArgs {

    private String newJtHostId;
    private String logicalName;
    /**
     * Stays true unless setForceInitZNode(false) is called.
     */
    private boolean forceInitZNode = true;
    private String newJtRoleName;
    private String fc1RoleName;
    private String fc2RoleName;
    /**
     * Starts as an empty mutable list so setRoleProperties can append to it without a null check.
     * getRoleProperties hands out this same list, so callers can modify it.
     */
    private List<String> roleProperties = Lists.newLinkedList();
    private Long zkIdForAutoFailover;

    public String getNewJtHostId() {
        return newJtHostId;
    }

    public void setNewJtHostId(String newJtHostId) {
        this.newJtHostId = newJtHostId;
    }

    public boolean getForceInitZNode() {
        return forceInitZNode;
    }

    public void setForceInitZNode(boolean forceInitZNode) {
        this.forceInitZNode = forceInitZNode;
    }

    public String getNewJtRoleName() {
        return newJtRoleName;
    }

    public void setNewJtRoleName(String newJtRoleName) {
        this.newJtRoleName = newJtRoleName;
    }

    public String getFc1RoleName() {
        return fc1RoleName;
    }

    public void setFc1RoleName(String fc1RoleName) {
        this.fc1RoleName = fc1RoleName;
    }

    public String getFc2RoleName() {
        return fc2RoleName;
    }

    public void setFc2RoleName(String fc2RoleName) {
        this.fc2RoleName = fc2RoleName;
    }

    public Long getZkIdForAutoFailover() {
        return zkIdForAutoFailover;
    }

    public void setZkIdForAutoFailover(Long zkId) {
        this.zkIdForAutoFailover = zkId;
    }

    /**
     * Appends rather than replaces, so calling it twice with the same collection doubles the
     * entries; a null collection leaves the list unchanged. Example: settings for role r1 with
     * template t and value v, plus one with a null role, add just r1, t, v, making the list three
     * entries longer.
     */
    public void setRoleProperties(AutoConfigCollection acc) {
        if (acc != null) {
            roleProperties.addAll(FluentIterable
                    .from(acc.getServiceToNewNonDbRoleSettings().values())
                    .transformAndConcat(autoConfigAsStringList()).toList());
        }
    }

    @JsonIgnore
    public List<String> getRoleProperties() {
        return roleProperties;
    }

    /**
     * Supplies the Function that transformAndConcat applies to each AutoConfig. A null role maps
     * to an empty list and contributes nothing. Any other setting maps to exactly three strings,
     * always in the order role name, template name, new value, and readers of roleProperties rely
     * on that order to group them.
     */
    private static Function<AutoConfig, List<String>> autoConfigAsStringList() {
        return new Function<AutoConfig, List<String>>() {
            @Override
            public List<String> apply(AutoConfig ac) {
                if (ac.getRole() == null) {
                    return ImmutableList.of();
                } else {
                    return ImmutableList.of(ac.getRole().getName(),
                            ac.getParamSpec().getTemplateName(),
                            ac.getNewValue());
                }
            }
        };
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        // Builds a new helper rather than extending super.toStringHelper(), so only this class's
        // fields are listed.
        return MoreObjects.toStringHelper(this).add("newJtHostId", newJtHostId)
        .add("logicalName", logicalName)
        .add("forceInitZnode", forceInitZNode)
        .add("newJtRoleName", newJtRoleName).add("fc1RoleName", fc1RoleName)
        .add("fc2RoleName", fc2RoleName)
        .add("roleProperties", roleProperties)
        .add("zkIdForAutoFailover", zkIdForAutoFailover);
    }

    @Override
    public boolean equals(Object o) {
        // A null argument returns false before getClass is compared; there is no identity
        // shortcut.
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        EnableJtHaCmdArgs that = (EnableJtHaCmdArgs) o;
        // roleProperties is compared as a list, so both the order and any duplicates of the
        // triples affect equality.
        return super.equals(that)
        && Objects.equal(newJtHostId, that.getNewJtHostId())
        && Objects.equal(logicalName, that.getLogicalName())
        && forceInitZNode == that.getForceInitZNode()
        && Objects.equal(newJtRoleName, that.getNewJtRoleName())
        && Objects.equal(fc1RoleName, that.getFc1RoleName())
        && Objects.equal(fc2RoleName, that.getFc2RoleName())
        && Objects.equal(roleProperties, that.getRoleProperties())
        && Objects.equal(zkIdForAutoFailover, that.getZkIdForAutoFailover());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), newJtHostId, logicalName,
                forceInitZNode, newJtRoleName, fc1RoleName, fc2RoleName,
                roleProperties, zkIdForAutoFailover);
    }

    public String getLogicalName() {
        return logicalName;
    }

    public void setLogicalName(String logicalName) {
        this.logicalName = logicalName;
    }

}
