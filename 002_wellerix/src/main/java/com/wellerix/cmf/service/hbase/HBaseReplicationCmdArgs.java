/*
 * Holds the arguments of an HBase replication command: the source HBase service, the peer id and
 * cluster key, tables to enable or disable, extra replication properties, the target peer state
 * and the list of operations to run. It is built either from an API replication schedule through
 * the public constructor or from JSON through fromJson and fromJsonSafely. HBaseReplicationCommand
 * and the works it builds then read it. The source service reference lives in one nested object,
 * reached only through flat source* accessors. The list setters copy their input and ignore null,
 * so the list fields are never null.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.model.ApiHBaseReplicationArguments;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.HBasePeerState;
import com.wellerix.api.model.HBaseTableArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * {@link HBaseReplicationCmdArgs} contains the service args of HBase
 * replication and the replication-specific command args(
 * {@link HBasePeerState},{@link HBaseTableArgs}...).
 * The command args are used by builders to assemble the command works,
 * The service args are used by command works.
 */
public class HBaseReplicationCmdArgs extends SvcCmdArgs {

    /**
     * Final and created with the object, so the source* setters can write into it without a null
     * check; its fields stay null until those setters are called.
     */
    private final HBaseClusterRef sourceRef = new HBaseClusterRef();
    private String hbasePeerId;
    private String hbaseClusterKey;
    /**
     * List fields default to an empty immutable list, so callers can iterate them without a null
     * check even when nothing was set.
     */
    private List<HBaseTableArgs> tables = Collections.emptyList();
    private List<String> tableNamesToDisable = Collections.emptyList();
    /**
     * Unlike the lists, this map starts as null and stays null until a non-empty map is given.
     */
    private Map<String, String> replicationProperties;
    private HBasePeerState peerState;
    private List<HBaseReplicationOperation> replicationOperations = Collections.emptyList();

    /**
     * {@link #CREATE_SCHEDULE} It is for HBase replication creation.
     * {@link #UPDATE_PEER_STATE} It is for HBase replication state, enable/disable, update.
     * {@link #UPDATE_PEER_TABLES} It is for HBase table replication update.
     */
    public enum HBaseReplicationOperation {
        CREATE_SCHEDULE,
        UPDATE_PEER_STATE,
        UPDATE_PEER_TABLES;
    }

    public static class HBaseClusterRef {

        public String peerName;
        public String clusterName;
        public String serviceName;
        public String serviceDisplayName;
        public String serviceType;
    }

    /**
     * Only for JSON serialization.
     */
    protected HBaseReplicationCmdArgs() {
    }

    /**
     * apiSchedule.getHbaseArguments() must be non-null, because it is dereferenced at once. Peer
     * id, peer state, tables to disable and replication operations are not taken from the schedule
     * and keep their defaults.
     */
    public HBaseReplicationCmdArgs(ApiReplicationSchedule apiSchedule) {
        this();
        ApiHBaseReplicationArguments apiHBaseArgs = apiSchedule.getHbaseArguments();
        // Set the source HBase cluster reference.
        ApiServiceRef sourceHBaseService = apiHBaseArgs.getSourceHBaseService();
        // Without a source service, all five source* values stay null.
        if (sourceHBaseService != null) {
            setSourcePeerName(sourceHBaseService.getPeerName());
            setSourceClusterName(sourceHBaseService.getClusterName());
            setSourceServiceName(sourceHBaseService.getServiceName());
            setSourceServiceDisplayName(sourceHBaseService.getServiceDisplayName());
            setSourceServiceType(sourceHBaseService.getServiceType());
        }
        // Set other HBase replication arguments.
        setHbaseClusterKey(apiHBaseArgs.getHbaseClusterKey());
        setTables(apiHBaseArgs.getTables());
        setReplicationProperties(apiHBaseArgs.getReplicationProperties());
    }

    /**
     * Only the null check differs from fromJson; any other input goes to the same parser call.
     */
    public static HBaseReplicationCmdArgs fromJsonSafely(String jsonStr) {
        // A null string yields null args.
        if (jsonStr != null) {
            return JsonUtil2.valueFromString(
                    HBaseReplicationCmdArgs.class, jsonStr);
        }
        return null;
    }

    public static HBaseReplicationCmdArgs fromJson(String jsonStr) {
        return JsonUtil2.valueFromString(
                HBaseReplicationCmdArgs.class, jsonStr);
    }

    public String getSourcePeerName() {
        return sourceRef.peerName;
    }

    public void setSourcePeerName(String peerName) {
        this.sourceRef.peerName = peerName;
    }

    public String getSourceClusterName() {
        return sourceRef.clusterName;
    }

    public void setSourceClusterName(String clusterName) {
        this.sourceRef.clusterName = clusterName;
    }

    public String getSourceServiceName() {
        return sourceRef.serviceName;
    }

    public void setSourceServiceName(String serviceName) {
        this.sourceRef.serviceName = serviceName;
    }

    public String getSourceServiceDisplayName() {
        return sourceRef.serviceDisplayName;
    }

    public void setSourceServiceDisplayName(String serviceDisplayName) {
        this.sourceRef.serviceDisplayName = serviceDisplayName;
    }

    public String getSourceServiceType() {
        return sourceRef.serviceType;
    }

    public void setSourceServiceType(String serviceType) {
        this.sourceRef.serviceType = serviceType;
    }

    public String getHbasePeerId() {
        return hbasePeerId;
    }

    public void setHbasePeerId(String hbasePeerId) {
        this.hbasePeerId = hbasePeerId;
    }

    public String getHbaseClusterKey() {
        return hbaseClusterKey;
    }

    public void setHbaseClusterKey(String hbaseClusterKey) {
        this.hbaseClusterKey = hbaseClusterKey;
    }

    public List<HBaseTableArgs> getTables() {
        return tables;
    }

    /**
     * A null list is ignored and the previous value kept; otherwise the list is copied, so later
     * changes to the caller's list do not show here.
     */
    public void setTables(List<HBaseTableArgs> tables) {
        if (tables != null) {
            this.tables = new ArrayList<>(tables);
        }
    }

    public List<String> getTableNamesToDisable() {
        return tableNamesToDisable;
    }

    public void setTableNamesToDisable(List<String> tableNamesToDisable) {
        if (tableNamesToDisable != null) {
            this.tableNamesToDisable = new ArrayList<>(tableNamesToDisable);
        }
    }

    public Map<String, String> getReplicationProperties() {
        return replicationProperties;
    }

    public void setReplicationProperties(Map<String, String> replicationProperties) {
        // Null and empty maps are both ignored, so an empty map never clears properties set
        // earlier; a non-empty map replaces the old one with a copy.
        if (!MapUtils.isEmpty(replicationProperties)) {
            this.replicationProperties = new HashMap<>(replicationProperties);
        }
    }

    /**
     * Requires replicationProperties to have been set with a non-empty map; while the field is
     * null, this call throws NullPointerException.
     */
    public String getReplicationProperty(String key) {
        return replicationProperties.get(key);
    }

    /**
     * This also needs a non-null map. putIfAbsent keeps an existing value: with a=1 present,
     * setting a to 2 leaves 1.
     */
    public void setReplicationProperty(String key, String valve) {
        replicationProperties.putIfAbsent(key, valve);
    }

    public HBasePeerState getPeerState() {
        return peerState;
    }

    public void setPeerState(HBasePeerState peerState) {
        this.peerState = peerState;
    }

    /**
     * Returns the stored list itself; HBaseReplicationCommand builds its works in the order of
     * this list.
     */
    public List<HBaseReplicationOperation> getReplicationOperations() {
        return replicationOperations;
    }

    public void setReplicationOperations(List<HBaseReplicationOperation> replicationOperations) {
        // Null is ignored and a copy is stored, as in setTables.
        if (replicationOperations != null) {
            this.replicationOperations = new ArrayList<>(replicationOperations);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The cast below relies on super.equals having returned true for obj. Every own field,
        // including each source reference field, is then compared by value.
        if (!super.equals(obj)) {
            return false;
        }
        HBaseReplicationCmdArgs that = (HBaseReplicationCmdArgs) obj;
        return Objects.equal(this.sourceRef.peerName, that.sourceRef.peerName)
                && Objects.equal(this.sourceRef.clusterName, that.sourceRef.clusterName)
                && Objects.equal(this.sourceRef.serviceName, that.sourceRef.serviceName)
                && Objects.equal(this.sourceRef.serviceDisplayName, that.sourceRef.serviceDisplayName)
                && Objects.equal(this.sourceRef.serviceType, that.sourceRef.serviceType)
                && Objects.equal(this.hbasePeerId, that.hbasePeerId)
                && Objects.equal(this.hbaseClusterKey, that.hbaseClusterKey)
                && Objects.equal(this.tables, that.tables)
                && Objects.equal(this.tableNamesToDisable, that.tableNamesToDisable)
                && Objects.equal(this.replicationProperties, that.replicationProperties)
                && Objects.equal(this.peerState, that.peerState)
                && Objects.equal(this.replicationOperations, that.replicationOperations);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return super.toStringHelper()
                .add("sourceRef.peerName", sourceRef.peerName)
                .add("sourceRef.clusterName", sourceRef.clusterName)
                .add("sourceRef.serviceName", sourceRef.serviceName)
                .add("sourceRef.serviceDisplayName", sourceRef.serviceDisplayName)
                .add("sourceRef.serviceType", sourceRef.serviceType)
                .add("hbasePeerId", hbasePeerId)
                .add("hbaseClusterKey", hbaseClusterKey)
                .add("tables", tables)
                .add("tableNamesToDisable", tableNamesToDisable)
                .add("replicationProperties", replicationProperties)
                .add("peerState", peerState != null ? peerState.name() : null)
                .add("replicationOperations", replicationOperations);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash together with the same fields that equals compares, so equal
        // objects get equal hash codes.
        return Objects.hashCode(super.hashCode(),
                sourceRef.peerName,
                sourceRef.clusterName,
                sourceRef.serviceName,
                sourceRef.serviceDisplayName,
                sourceRef.serviceType,
                hbasePeerId,
                hbaseClusterKey,
                tables,
                tableNamesToDisable,
                replicationProperties,
                peerState,
                replicationOperations);
    }
}
