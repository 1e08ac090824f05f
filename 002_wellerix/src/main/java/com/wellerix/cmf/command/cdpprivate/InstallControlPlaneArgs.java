/*
 * Fills the DownloadAndExecuteArgs hooks for a run of install-cdp.sh. The factory copies the API
 * request and derives a DNS suffix from the server URL of the kubeconfig's selected cluster. The
 * kubeconfig and values YAML texts are listed as files in the working directory, and their paths
 * are exported along with the Kubernetes type, the namespace, the working directory and the
 * override flag. The namespace and DNS suffix together locate the DbControlPlane row.
 * updateDbOnStart creates that row, or changes an existing one only when override is allowed.
 * updateDbOnFinish creates the row or refreshes its version, manifest and values YAML. The result
 * file is the install log.
 */
package com.wellerix.cmf.command.cdpprivate;

import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.CDP_PROJECT;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.CDP_VALUES_YAML;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.CDP_WORKING_DIRECTORY;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.INSTALL_PROGRAM;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.INSTALL_PROGRAM_DIR;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.INSTALL_PROGRAM_LOG;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.IS_OVERRIDE_ALLOWED;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.KUBECONFIG;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.KUBECONFIG_FILENAME;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.KUBERNETES_TYPE;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.MERGED_VALUES_YAML_FILENAME;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.PRODUCT_NAME;
import static com.wellerix.cmf.command.cdpprivate.CdpPrivateConstants.VALUES_YAML_FILENAME;

import com.wellerix.api.model.ApiInstallControlPlaneArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteArgs;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallControlPlaneArgs extends DownloadAndExecuteArgs {

    // Matches the API server URL; group 2 holds the DNS suffix.
    private static final Pattern SERVER_REGEX = Pattern.compile("http[s?]:\\/\\/(api|[^.]*.apps).([^:]*)(:[0-9]+)", Pattern.CASE_INSENSITIVE);

    private String kubernetesType;
    private String remoteRepoUrl;
    private String namespace;
    private String dnsSuffix;
    /**
     * The suffix is computed once in the factory and stored, so it stays fixed even if the
     * kubeconfig would parse differently later.
     */
    private boolean isOverrideAllowed;
    /**
     * Excluded from Jackson serialization. The kubeconfig and values YAML texts are used only to
     * write the local files.
     */
    @JsonIgnore
    private String kubeConfig;
    @JsonIgnore
    private String valuesYaml;

    public static InstallControlPlaneArgs of(ApiInstallControlPlaneArgs args) {
        Preconditions.checkNotNull(args);

        InstallControlPlaneArgs cmdArgs = new InstallControlPlaneArgs();
        cmdArgs.kubernetesType = args.getKubernetesType();
        cmdArgs.remoteRepoUrl = args.getRemoteRepoUrl();
        cmdArgs.namespace = args.getNamespace();
        cmdArgs.kubeConfig = args.getKubeConfig();
        cmdArgs.valuesYaml = args.getValuesYaml();
        cmdArgs.isOverrideAllowed = args.getIsOverrideAllowed();
        // If the server URL cannot be found or parsed, this becomes the empty string, and that
        // empty string then acts as part of the database lookup key.
        cmdArgs.dnsSuffix = generateDnsSuffixFromKubeConfig(args.getKubeConfig());

        return cmdArgs;
    }

    public static String generateDnsSuffixFromKubeConfig(String kubeConfig) {
        String dnsSuffix = "";
        try {
            String server = getCurrentServer(kubeConfig);
            Matcher matcher = SERVER_REGEX.matcher(server);
            if (!matcher.matches()) {
                return dnsSuffix;
            }
            return matcher.group(2);
        } catch (JsonProcessingException e) {
            return dnsSuffix;
        }
    }

    private static String getCurrentServer(String kubeConfig) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory().enable(YAMLGenerator.Feature.MINIMIZE_QUOTES));
        // The cast requires the document root to be a mapping; any other root throws
        // ClassCastException.
        ObjectNode tree = (ObjectNode) mapper.readTree(kubeConfig);
        String currentContext = null;
        // When there is no current-context, currentContext stays null, and the loop below treats
        // every context as selected.
        if (tree.get("current-context") != null) {
            currentContext = tree.get("current-context").asText();
        }
        ArrayNode contexts = (ArrayNode) tree.get("contexts");
        ArrayNode clusters = (ArrayNode) tree.get("clusters");

        String serverName = "";
        // The loops never break, so the last matching context and cluster win. For example, with
        // no current-context and two contexts, the server of the later one is returned.
        for (int i = 0; i < contexts.size(); i++) {
            ObjectNode contextAndName = (ObjectNode) contexts.get(i);
            if (currentContext == null || currentContext.equals(contextAndName.get("name").asText())) {
                ObjectNode context = (ObjectNode) contextAndName.get("context");
                String clusterName = "";
                if (context != null) {
                    // A context entry without a cluster key throws NullPointerException here,
                    // because get returns null.
                    clusterName = context.get("cluster").asText();
                    if (clusterName != null) {
                        for (int j = 0; j < clusters.size(); j++) {
                            ObjectNode clusterAndName = (ObjectNode) clusters.get(j);
                            if (clusterAndName != null && clusterName.equals(clusterAndName.get("name").asText())) {
                                ObjectNode cluster = (ObjectNode) clusterAndName.get("cluster");
                                if (cluster != null) {
                                    serverName = cluster.get("server").asText();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Stays "" when no context or cluster matched, and the regex then fails to match.
        return serverName;
    }

    @JsonIgnore
    private String getKubeConfigFileName() {
        return getWorkingDirectory() + "/" + KUBECONFIG_FILENAME;
    }

    @JsonIgnore
    private String getValuesYamlFileName() {
        return getWorkingDirectory() + "/" + VALUES_YAML_FILENAME;
    }

    @Override
    @JsonIgnore
    protected String getMergedValuesYamlFileName() {
        // For "/w", this gives "/w/values.yaml.merged". This is the only class in this package
        // that supplies a merged values path.
        return getWorkingDirectory() + "/" + MERGED_VALUES_YAML_FILENAME;
    }

    @JsonIgnore
    @Override
    public String getResultFileName() {
        // The result here is the installer's log file rather than a generated artifact.
        return getWorkingDirectory() + "/" + INSTALL_PROGRAM_LOG;
    }

    @Override
    protected String getRemoteRepoUrl() {
        return remoteRepoUrl;
    }

    @Override
    @JsonIgnore
    protected Map<String, String> getLocalFilesToBeGeneratedByName() {
        // Guava's ImmutableMap.of rejects null values, so both kubeConfig and valuesYaml must be
        // non-null when this is called.
        return ImmutableMap.of(
                getKubeConfigFileName(), kubeConfig,
                getValuesYamlFileName(), valuesYaml);
    }

    @JsonIgnore
    @Override
    protected String getProductName() {
        return PRODUCT_NAME + " Installer";
    }

    @JsonIgnore
    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this);
    }

    @JsonIgnore
    @Override
    protected Map<String, String> getEnvironmentVariables() {
        // These checks throw NullPointerException before any variable is set if the type, the
        // namespace or the working directory is missing.
        Preconditions.checkNotNull(kubernetesType);
        Preconditions.checkNotNull(namespace);
        Preconditions.checkNotNull(getWorkingDirectory());
        Preconditions.checkNotNull(getKubeConfigFileName());
        Preconditions.checkNotNull(getValuesYamlFileName());

        Map<String, String> env = Maps.newHashMap();

        env.put(KUBECONFIG, getKubeConfigFileName());
        env.put(CDP_VALUES_YAML, getValuesYamlFileName());
        env.put(KUBERNETES_TYPE, kubernetesType);
        env.put(CDP_PROJECT, namespace);
        env.put(CDP_WORKING_DIRECTORY, getWorkingDirectory());
        // The override flag is exported as the string "true" or "false".
        env.put(IS_OVERRIDE_ALLOWED, Boolean.toString(isOverrideAllowed));

        return env;
    }

    @JsonIgnore
    @Override
    protected String getProgramFileName() {
        return INSTALL_PROGRAM;
    }

    @JsonIgnore
    @Override
    protected String getProgramDir() {
        return INSTALL_PROGRAM_DIR;
    }

    /*
     * Called just before executing the install script, to update values
     * related to the control plane in the database.
     */
    @Override
    protected void updateDbOnStart(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
        // The lookup key is the namespace plus the derived DNS suffix. Two installs with the same
        // namespace whose kubeconfigs yield the same suffix, including "", resolve to the same
        // row.
        DbControlPlane cp = cmfEM.findControlPlaneByNamespaceDomain(namespace, dnsSuffix);

        // Create control plane object if not already present
        if (cp == null) {
            // A new row is built from the request values and the version, manifest and values YAML
            // passed to the hook, and is then persisted.
            cp = DbControlPlane.createDbControlPlaneFrom(namespace, dnsSuffix, getRemoteRepoUrl(), kubernetesType, newVersion, manifest, valuesYaml);
            cmfEM.persistControlPlane(cp);
        } else if (isOverrideAllowed) { // If control plane already exists, update only if isOverrideAllowed is true
            cp.setRemoteRepoUrl(getRemoteRepoUrl());
            cp.setk8Type(kubernetesType);
            // A null argument keeps the stored value, so only the values that were supplied
            // overwrite the row.
            if (newVersion != null) {
                cp.setVersion(newVersion);
            }
            if (manifest != null) {
                cp.setManifest(manifest);
            }
            if (valuesYaml != null) {
                cp.setValuesYaml(valuesYaml);
            }
            cmfEM.persistControlPlane(cp);
        }
    }

    /*
     * Updates the version, manifest, and valuesYaml of the DB control plane.
     * This is needed because the install command may or may not have been updated
     * the control plane in OnStart. In either case, updating it here ensure that
     * the latest values are installed in the database.
     */
    @Override
    protected void updateDbOnFinish(CmfEntityManager cmfEM, String newVersion, String manifest, String valuesYaml) {
        DbControlPlane cp = cmfEM.findControlPlaneByNamespaceDomain(namespace, dnsSuffix);
        // Create control plane object if not already present
        if (cp == null) {
            cp = DbControlPlane.createDbControlPlaneFrom(namespace, dnsSuffix, getRemoteRepoUrl(), kubernetesType, newVersion, manifest, valuesYaml);
        } else {
            if (newVersion != null) {
                cp.setVersion(newVersion);
            }
            if (manifest != null) {
                cp.setManifest(manifest);
            }
            if (valuesYaml != null) {
                cp.setValuesYaml(valuesYaml);
            }
        }

        // The row is persisted in both branches, whether it was newly created or updated.
        cmfEM.persistControlPlane(cp);
    }
}
