package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Encapsulates context necessary to perform a work step.
 */
public class CmdWorkCtx {

    /**
     * The fixed name for .json result files.
     */
    public static final String RESULT_FILE_NAME = "result.json";

    /**
     * Type token for reading result data as a string-to-string map; a single shared instance is
     * enough because it carries only the generic type.
     */
    private static final TypeReference<Map<String, String>> RESULT_TYPE_TOKEN =
            new TypeReference<Map<String, String>>() {};

    /**
     * This interface is for internal communication only. It allows for the
     * implementation to be notified about the command lifecycle.
     *
     */
    interface Listener {
        /**
         * The method called when a child command has been added.
         *
         * @param childCmd The child command that was just added to command
         */
        void childCmdAdded(DbCommand childCmd);

        /**
         * The method called when a context has been added to the command.
         * @param context The new context that was just added
         */
        void contextAdded(TypedDbBase context);

        /**
         * The method called whenever a child command has been removed from
         * being a child.
         *
         * @param childCmd The child command that was just removed from the
         * command
         *
         * @return True if the child found and removed; false otherwise
         */
        boolean childCmdRemoved(DbCommand childCmd);
    };

    private final DbCommand cmd;
    private final ServiceDataProvider sdp;
    private final CmfEntityManager cmfEM;
    private final ServiceHandlerRegistry shr;
    private final HeartbeatRequester hbRequester;
    /**
     * Per-context scratch map; it is never persisted by this class, so values last only as long as
     * this object.
     */
    private final Map<String, String> bag = Maps.newHashMap();
    /**
     * Starts as the no-op listener so notification calls never need a null check.
     */
    private Listener listener = NULL_LISTENER;

    private CmdWorkCtx(DbCommand cmd, ServiceDataProvider sdp,
            CmfEntityManager cmfEM) {
        this.cmd = cmd;
        this.sdp = sdp;
        // The registry and heartbeat requester are read once here, so later changes on the
        // provider are not seen by this context.
        this.shr = sdp.getServiceHandlerRegistry();
        this.hbRequester = sdp.getHeartbeatRequester();
        this.cmfEM = cmfEM;
    }

    public ServiceDataProvider getServiceDataProvider() {
        return sdp;
    }

    public CmfEntityManager getCmfEM() {
        return cmfEM;
    }

    public static CmdWorkCtx of(DbCommand cmd, ServiceDataProvider sdp,
            CmfEntityManager cmfEM) {
        return new CmdWorkCtx(cmd, sdp, cmfEM);
    }

    /**
     * Sets the result data source for the command. This should only be called
     * once per command.
     *
     * @param data The data to store
     * @param filename The file name of the result data
     * @param mimeType The mime type of the data
     *
     * @deprecated To return a file to the client, call
     * {@link #setResultFile(String, String, File)} instead.
     */
    @Deprecated
    public void setResultData(byte [] data, String filename, String mimeType) {
        setResultDataInternal(data, filename, mimeType, false);
    }

    /**
     * Overwrites the result data for the command.
     * @param data The data to store
     * @param filename The file name of the result data
     * @param mimeType The mime type of the data
     *
     * @see #setResultData(byte[], String, String)
     * @deprecated To return a file to the client, call
     * {@link #setResultFile(String, String, File)} instead.
     */
    @Deprecated
    public void overwriteResultData(byte [] data,
            String filename,
            String mimeType) {
        setResultDataInternal(data, filename, mimeType, true);
    }

    private void setResultDataInternal(byte [] data,
            String filename,
            String mimeType,
            boolean allowOverwrites) {
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(filename);
        Preconditions.checkNotNull(mimeType);
        // The non-overwriting path fails with IllegalStateException if result data is already
        // present; the filename and MIME type are checked only through the data field.
        if (!allowOverwrites) {
            /*
             * Existing results must not be overwritten unless explicitly allowed.
             */
            Preconditions.checkState(cmd.getResultData() == null);
        }
        cmd.setResultData(data);
        cmd.setResultDataFilename(filename);
        cmd.setResultDataMimeType(mimeType);
    }

    /**
     * Notifies the listener that the given entity is a context of the
     * command.
     *
     * @param entity The entity to add as a context
     */
    public void addContext(TypedDbBase entity) {
        listener.contextAdded(entity);
    }

    /**
     * Executes the given role command and sets that role command as a child of
     * the current command.
     *
     * @param role The role on which to execute the command
     * @param commandName The name of command that the role supports
     * @param arg The arguments for the command
     *
     * @return The command that is a child of the current command
     */
    public DbCommand execRoleCmd(DbRole role, String commandName,
            CmdArgs arg) {
        return addChildCmd(shr.executeRoleCommand(role, commandName, arg, cmd));
    }

    /**
     * Executes the given cluster command and sets that command as a child of
     * the current command.
     *
     * @param cluster Cluster to execute the command on
     * @param commandName The name of command that the cluster supports
     * @param arg The arguments for the command
     *
     * @return The command that is a child of the current command
     */
    public DbCommand execClusterCmd(DbCluster cluster,
            String commandName,
            CmdArgs arg) {
        return addChildCmd(shr
                .executeClusterCommand(commandName, cluster, arg, cmd));
    }

    /**
     * Executes the specified service command and sets that service command as a child of
     * the current command.
     *
     * @param svc Service to execute the command on
     * @param cmdName The command name
     * @param args The service command arguments
     *
     * @return The command that is a child of the current command
     */
    public DbCommand execSvcCmd(DbService svc,
            String cmdName,
            SvcCmdArgs args) {
        return addChildCmd(shr.executeCommand(svc, cmdName, args, cmd));
    }

    /**
     * Executes the specified host command and sets that host command as a child of
     * the current command.
     *
     * @param host Host to execute the command on
     * @param cmdName The command name
     * @param args The host command arguments

     * @return The command that is a child of the current command
     */
    public DbCommand execHostCmd(DbHost host, String cmdName, CmdArgs args) {
        return addChildCmd(shr.executeHostCommand(shr.getHostHandler(), host, cmdName, args, cmd));
    }

    /**
     * Executes the specified global command and sets that global command as a child of
     * the current command.
     *
     * @param cmdName The command name
     * @param args The global command arguments

     * @return The command that is a child of the current command
     */
    public DbCommand execGlobalCmd(String cmdName, CmdArgs args) {
        return addChildCmd(shr.executeGlobalCommand(cmdName, args, cmd));
    }

    /**
     * Removes the given command as a child of the current command.
     *
     * @param child Command that is a child of this command
     *
     * @return true if the command was removed; false otherwise
     */
    public boolean removeChildCmd(DbCommand child) {
        return listener.childCmdRemoved(child);
    }

    public DbCommand addChildCmd(DbCommand child) {
        // The child is linked to this command before the listener hears of it, so a listener
        // already sees it among the children.
        cmd.getChildren().add(child);

        listener.childCmdAdded(child);

        return child;
    }

    /**
     * Shared no-op listener: additions are ignored and removal always reports false, so
     * removeChildCmd returns false until a real listener is set.
     */
    private static final Listener NULL_LISTENER = new Listener() {

        @Override
        public void childCmdAdded(DbCommand childCmd) {
            // do nothing
        }

        @Override
        public void contextAdded(TypedDbBase context) {
        // do nothing
        }

        @Override
        public boolean childCmdRemoved(DbCommand childCmd) {
            return false;
        }
    };

    /**
     * Sets the listener for the command. A null argument installs a
     * listener that ignores all notifications.
     *
     * @param listener The listener that will be called when a context is added
     */
    void setListener(Listener listener) {
        // Passing null restores the no-op listener rather than leaving a null field.
        this.listener = (listener == null) ? NULL_LISTENER : listener;
    }

    /**
     * Return a value from the bag of strings, or null if it is not found. The
     * bag is only valid for the lifetime of a command. It's semantics are not
     * well defined, so consumers must understand how values are put into the
     * bag before trusting what they get out of it.
     *
     * @param key The non-null key for which to find a value
     *
     * @return The value for the key, or null if the key is not found
     */
    public String getFromBag(String key) {
        return bag.get(key);
    }

    /**
     * Puts a value into the bag of strings.
     *
     * @param key The non-null key for which put a value
     * @param value The value to put in the map; nulls are not allowed
     *
     * @return The old value that was mapped to the key if it exists; null
     * otherwise
     *
     * @see #getFromBag(String)
     */
    public String putIntoBag(String key, String value) {
        return bag.put(key, value);
    }

    /**
     * Return a copy of the bag.
     */
    public Map<String, String> getBag() {
        // Returns an immutable snapshot; it throws on a null key or value in the bag, and later
        // puts are not reflected in it.
        return ImmutableMap.copyOf(this.bag);
    }

    /**
     * Populate the bag with the given values. If keys already found in the bag,
     * then those values are overwritten.
     *
     * @param bag The bag of key/value pairs to register
     */
    void populateBag(Map<String, String> bag) {
        // Entries in the argument win over existing keys; the argument map is copied, not kept.
        this.bag.putAll(bag);
    }

    /**
     * Returns the id of the command.
     *
     * @return The id of the command; may be null
     */
    public Long getCommandId() {
        return cmd.getId();
    }

    /**
     * Attaches a {@link DbProcess} to a command.
     *
     * @param process The process that should be attach the command; <code>null</code> is
     * not allowed
     *
     * @return True if the process was added to the command;
     * false if already found
     */
    public boolean attach(DbProcess process) {

        Preconditions.checkNotNull(process);

        // The host is checked before any side effect, so a hostless process is rejected without
        // being added or announced.
        Preconditions.checkNotNull(process.getHost());

        // The listener is told about the process even when the command already holds it.
        addContext(process);

        boolean added = cmd.addProcess(process);

        // The heartbeat requester is only told about newly added processes, and only when the
        // provider supplied one.
        if (hbRequester != null && added) {
            hbRequester.addProcess(cmfEM, process);
        }

        return added;
    }

    /**
     * Helper method to manage the member variable "DbCommand.resultData".
     * Basically it assumes the member is a serialized JSON map and will
     * deserialize it appropriately.
     *
     * @param cmd The command whose resultData should be evaluated
     *
     * @return A non-null map of the values in the JSON map; the map is empty
     * if the resultData is null. Note that this is a modifiable
     * map.
     *
     * @throws NullPointerException If the cmd is null
     *
     * @throws IllegalArgumentException If the MIME type of the {@link DbCommand}
     * is not "application/json" and the resultData is not null
     */
    @VisibleForTesting
    public static Map<String, String> getDeserializedResultData(DbCommand cmd) {
        Preconditions.checkNotNull(cmd);

        // Null result data means no results yet; a fresh mutable map is returned so setResult can
        // add to it.
        if (cmd.getResultData() == null) {
            return Maps.newHashMap();
        }

        // Non-null data with any MIME type other than JSON, including null, fails here rather than
        // being parsed.
        Preconditions.checkArgument(
                "application/json".equals(cmd.getResultDataMimeType()));

        return JsonUtil2.valueFromBytes(
                RESULT_TYPE_TOKEN, cmd.getResultData());
    }


    /**
     * Sets a result value for the command. It is important that only one
     * execution path does this to avoid race conditions.
     *
     * @param key The key to set
     * @param val A string-encoded version of the value to set
     *
     * @see #getResult(String)
     */
    public void setResult(String key, String val) {

        // safe-guard we are dealing with pure JSON
        if (cmd.getResultDataMimeType() == null) {
            cmd.setResultDataMimeType("application/json");
        } else {
            // Fails if the command already holds result data of another type, e.g. set through
            // setResultData with a non-JSON MIME type.
            Preconditions.checkState(
                    "application/json".equals(cmd.getResultDataMimeType()));
        }

        // The filename is forced to result.json on every call, replacing any name set earlier.
        cmd.setResultDataFilename(RESULT_FILE_NAME);

        // Pick out values if things exist

        Map<String, String> map = getDeserializedResultData(this.cmd);

        map.put(key, val);

        // The map is written back whole; e.g. an existing {"a":"1"} plus setResult("b","2") stores
        // {"a":"1","b":"2"}.
        cmd.setResultData(JsonUtil2.valueAsBytes(map));
    }

    /**
     * Gets a result key that might have been set by an execution path.
     *
     * @param key The key to read
     *
     * @return The string-encoded value if the key is set; null otherwise
     *
     * @see #setResult(String, String)
     */
    public String getResult(String key) {

        // Parses the stored JSON on each call; a missing key and no result data at all both give
        // null.
        return getDeserializedResultData(this.cmd).get(key);
    }

    /**
     * Put a file into result storage for this command
     *
     * @param name that only needs to be unique per command
     * @param mimeType e.g. text/plain
     * @param file the file
     * @throws IOException
     */
    public void setResultFile(String name, String mimeType, File file) throws IOException {
        // Storage is fetched from the application context, and the storage call uses the thread's
        // current entity manager, not the one held by this context.
        CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
        storage.setCommandResult(CmfEntityManager.currentCmfEntityManager(), cmd, name, mimeType, file);
    }

    public DbCommandSchedule getCommandSchedule() {
        return cmd.getSchedule();
    }
}
