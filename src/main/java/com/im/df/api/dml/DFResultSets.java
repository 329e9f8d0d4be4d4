package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;

import org.openide.util.NbBundle;

/**
 * Contains the operations for accessing the default result sets.
 *
 */
public final class DFResultSets {


    private DFResultSets() {
    }


    /**
     * @param dataTree data tree not part of a view (it will not modify a view).
     * @return
     */
    public static DFResultSet forDataTree(DFDataTree dataTree) {
        // The environment is finished in finally, so its progress feedback ends even when loading
        // throws.
        final String msg = NbBundle.getMessage(DFResultSets.class, "DFResultSets.loadingIds");
        DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(msg, false);
        try {
            // true forces IDs to be loaded when the default result set has none yet.
            return dataTree.getDefaultResultSet(true, env);
        } finally {
            env.getFeedback().finish();
        }
    }
    
    /**
     * 
     * @param view can be part of a view (it will not modify a view).
     * @return
     */
    public static DFResultSet forView(DFView view) {
        return forDataTree(view.getDataTree());
    }
}
