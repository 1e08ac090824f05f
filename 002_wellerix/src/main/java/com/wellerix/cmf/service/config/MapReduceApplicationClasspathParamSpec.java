/*
 * A string-list param spec whose default classpath is computed at lookup time instead of
 * configured. When the HDFS framework-jar upload feature is on and the version is at least
 * UPLOAD_MR2_JARS_SINCE, the default points at the uploaded mr-framework; otherwise it points at
 * HADOOP_MAPRED_HOME. The FeatureManager is fetched from the application context on first use and
 * cached, and resetFm clears it for tests. The Builder rejects any default value, so the computed
 * one cannot be replaced.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapReduceApplicationClasspathParamSpec extends StringListParamSpec {
    private static Logger LOG =
            LoggerFactory.getLogger(MapReduceApplicationClasspathParamSpec.class);
    /**
     * Volatile so a manager cached by one thread is seen by others; null means the next default
     * request looks it up again.
     */
    private volatile FeatureManager fm;

    protected MapReduceApplicationClasspathParamSpec(Builder<?> b) {
        super(b);
    }

    @Override
    public List<String> getDefaultValue(Release version) {
        // The lookup happens on the first default request rather than in the constructor, and
        // later calls reuse the cached manager.
        if (fm == null) {
            fm = AppContext.getBeanByClass(FeatureManager.class);
        }
        // If the framework jars are uploaded to HDFS, use the uploaded
        // mr-framework on the classpath.
        if (fm.hasFeature(ProductState.Feature.YARN_UPLOAD_FRAMEWORK_JARS_TO_HDFS) && version.atLeast(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE)) {
            // Both lists end with $MR2_CLASSPATH; with the feature on but a version before
            // UPLOAD_MR2_JARS_SINCE, the HADOOP_MAPRED_HOME list below is returned.
            return ImmutableList.<String>of(
                    "$HADOOP_CLIENT_CONF_DIR",
                    "$PWD/mr-framework/*",
                    "$MR2_CLASSPATH");
        } else {
            return ImmutableList.<String>of(
                    "$HADOOP_MAPRED_HOME/*",
                    "$HADOOP_MAPRED_HOME/lib/*",
                    "$MR2_CLASSPATH");
        }
    }



    // builder uses the self-type trick so chained calls keep the subclass type
    public static class Builder<S extends Builder<S>>
            extends StringListParamSpec.Builder<S> {
        @Override
        public S defaultValue(List<String> defaultValue, Range<Release> versionRange) {
            // checkState(false) always throws IllegalStateException, so the null return is never
            // reached.
            Preconditions.checkState(false, "Defaults are hard coded, they cannot be set in builder");
            return null;
        }

        @Override
        public S defaultValue(RangeMap<Release, List<String>> versionedDefaultValues) {
            // Same guard for the version-ranged form, so no builder path can set a default.
            Preconditions.checkState(false, "Defaults are hard coded, they cannot be set in builder");
            return null;
        }

        @Override
        public MapReduceApplicationClasspathParamSpec build() {
            return new MapReduceApplicationClasspathParamSpec(this);
        }
    }

    @VisibleForTesting
    void resetFm() {
        // Clearing the cache makes the next getDefaultValue call fetch the FeatureManager bean
        // again.
        LOG.info("Resetting cached Feature Manager");
        this.fm = null;
    }

    public static MapReduceApplicationClasspathParamSpec.Builder<?> builder() {
        return new MapReduceApplicationClasspathParamSpec.Builder<>();
    }
}
