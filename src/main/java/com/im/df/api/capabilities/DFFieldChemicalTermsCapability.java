/*
 * Field capability holding a formula string, named PROP_FORMULA, read by getFormula and replaced
 * by setFormula within a writable environment.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

public interface DFFieldChemicalTermsCapability extends DFCapability {
    
    public static final String PROP_FORMULA = "formula";
    
    String getFormula();
    void setFormula(String formula, DFEnvironmentRW env);
}
