/*
 * Field capability holding a Calculable template, exposed under PROP_CALC_TEMPLATE and replaced
 * through a writable environment carrying lock and feedback.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.support.Calculable;

public interface DFFieldCalcCapability extends DFCapability {
    
    public static final String PROP_CALC_TEMPLATE = "calcTemplate";
    
    Calculable getCalcTemplate();
    void setCalcTemplate(Calculable template, DFEnvironmentRW env);
}
