/*
 * Static helpers that find an entity's data provider through its schema, and count an entity's
 * rows inside a temporary read-only environment whose feedback is finished even when counting
 * throws.
 */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFEntity;

public final class DFEntityDataProviders {
    private DFEntityDataProviders() {
    }

    public static DFEntityDataProvider find(final DFEntity ent) {
        return ent.getSchema().getDataProvider().getEntityDataProvider(ent);
    }

    public static DFEntityDataProvider find(final DFResultSet.VertexState vertexState) {
        return find(vertexState.getVertex().getEntity());
    }

    public static int getRowCount(final DFEntityDataProvider edp) {
        // The progress message names the entity, taken from this package's bundle.
        final DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(Bundle.readingTotalRowsCount(edp.getEntity().getName()), false);
        try {
            return edp.getRowCount(env);
        } finally {
            env.getFeedback().finish();
        }
    }
}
