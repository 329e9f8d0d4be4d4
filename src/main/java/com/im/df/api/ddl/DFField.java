/*
 * Declares a column of an entity, covering its required mode, default value, value class, sort and
 * query support, data convertor and extra string attributes. Each setter here takes a
 * DFEnvironmentRW, and Required pairs each of its three modes with the server API constant of the
 * same name.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.Map;

public interface DFField extends DFItem {

    public static enum Required {

        FALSE(AbstractFieldInfo.Required.FALSE),
        TRUE(AbstractFieldInfo.Required.TRUE),
        AUTO(AbstractFieldInfo.Required.AUTO);
        private AbstractFieldInfo.Required serverApiConstant;

        private Required(AbstractFieldInfo.Required serverApiConstant) {
            this.serverApiConstant = serverApiConstant;
        }

        /**
         * Returns the AbstractFieldInfo.Required constant given to the constructor, so it is never
         * null.
         */
        public AbstractFieldInfo.Required getFieldInfoConstant() {
            return serverApiConstant;
        }
    }
    public static final String PROP_REQUIRED = "required";

    @Deprecated
    public final static String PROP_DISTINCT_VALUES = "distinctValues";
    public final static String PROP_DEFAULT_VALUE = "defaultValue";

    /**
     * Gets the parent entity.
     */
    public DFEntity getEntity();

    @Deprecated
    public boolean isDistinctValues();

    @Deprecated
    public void setDistinctValues(boolean distinctValues, DFEnvironmentRW env);

    public Required getRequired();

    public void setRequired(Required required, DFEnvironmentRW env);

    /**
     * Lists the Required modes this field accepts, so a caller can check a value before passing it
     * to setRequired.
     */
    public Required[] getValidRequiredValues();

    public DefaultValue getDefaultValue();

    public void setDefaultValue(DefaultValue defaultValue, DFEnvironmentRW env);

    public Class<?> getFieldClass();

    public boolean isSortable();

    /**
     * DFEntities.isQueryable counts an entity as queryable when any of its fields returns true
     * here.
     */
    public boolean isQueryable();

    /**
     * Gets data convertor used to convert values between data source and
     * applications. For example, String - JChem structure.
     */
    public DFDataConvertor getConvertor();

    /**
     * @see Handle
     */
    @Override
    public Handle<DFField> getHandle();

    public Map<String, String> getXAttributes();

    /**
     * Adds or replaces one named entry of the map that getXAttributes returns.
     */
    public void putXAttribute(String name, String value, DFEnvironmentRW env);
}
