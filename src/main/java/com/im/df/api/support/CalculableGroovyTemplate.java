/*
 * Compiles one Groovy calculation script in the background and evaluates it for a row by binding
 * named variables to field values. Each variable maps to a FieldDetails that names a field, either
 * on the entity itself or reached through a relationship, plus an operation that turns the related
 * values into one script input. getValue returns a lazy CalculatedValue. On first read it collects
 * plain row values and fetches child rows through the schema data provider, then runs the script
 * and converts the result to the return type. getTestValue runs the same script on values supplied
 * by the caller.
 */
package com.im.df.api.support;

import com.chemaxon.ijc.data.convertors.DataConvertorUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldValueWrapperCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.calculated.DFWrappedValue;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * Scriptable implementation which uses Groovy to define calculations.
 */
public class CalculableGroovyTemplate implements Scriptable {

    private static final Logger LOG = Logger.getLogger(CalculableGroovyTemplate.class.getName());

    private FieldInfo.Script script;
    private DFEntity entity;
    /**
     * Maps each script variable name to the field it is read from. The map given to the
     * constructor is kept as is, not copied, and addField writes into it.
     */
    private final Map<String, FieldDetails> fieldsMap;

    /**
     * One loader is shared by every instance, so every script class is defined in it with
     * CalculationsScriptBaseClass as its base class.
     */
    private static GroovyClassLoader groovyClassLoader;  //static class loader

    static{
        final CompilerConfiguration groovyConfig = new CompilerConfiguration();
        // Making every script extend this base class lets evaluate cast each instance to set the
        // return type, and lets script code call sum, avg, concat and the other helpers directly.
        groovyConfig.setScriptBaseClass(CalculationsScriptBaseClass.class.getName());
        groovyClassLoader = new GroovyClassLoader(CalculableGroovyTemplate.class.getClassLoader(),
                groovyConfig);
    }

    private Class<?> returnType;
    /**
     * Completes once parsing has finished; evaluate blocks on it, and a parse failure surfaces
     * there rather than in the constructor.
     */
    private Future<Class<Script>> scriptClass;
    
    public CalculableGroovyTemplate(DFEntity ent, FieldInfo.Script script, Map<String, FieldDetails> varNameToField, Class<?> returnType) {
        this.entity = ent;
        this.script = script;
        this.fieldsMap = varNameToField == null ? new HashMap<String, FieldDetails>() : varNameToField;
        this.returnType = returnType;
        // Compilation starts as soon as the object is built, so the first evaluation may only have
        // to wait for the remainder.
        scriptClass = prepareScript(script.getCode());
    }

    private static Future<Class<Script>> prepareScript(final String groovyScript){
        // supplyAsync with no executor runs the parse on the common fork-join pool.
        return CompletableFuture.supplyAsync(() -> {
            Class<Script> scriptCls = groovyClassLoader.parseClass(groovyScript);
            LOG.log(Level.INFO, "Created class {0} for script: {1}", new Object[]{scriptCls.getName(), groovyScript});
            return scriptCls;
        });
    }
    /**
     * Runs the compiled script with the given variable bindings. Errors are
     * logged and thrown as a ScriptException.
     */
    private Object evaluate(Map<String, Object> values) throws ScriptException {
        Object evaluatedValue;
        try {
            // A new script instance per evaluation keeps one call's bindings and return type out
            // of another; get() waits for compilation and throws if parsing failed.
            Script scriptTask = scriptClass.get().newInstance();
            ((CalculationsScriptBaseClass) scriptTask).setReturnType(returnType);
            Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> e = it.next();
                scriptTask.getBinding().setVariable(e.getKey(), e.getValue());
            }

            evaluatedValue = scriptTask.run();

        } catch (Exception e) {
            String msg = MessageFormat.format("Calculated field evaluation error. Entity: {0} ({1}), Script: {2}",
                    entity.getName(), entity.getId(), script.getCode());
            ScriptException se = new ScriptException(msg);
            se.initCause(e);
            LOG.log(Level.INFO, null, se);
            throw se;
        }
        return evaluatedValue;

    }

    /**
     * Adds a new field to be used as a script parameter.
     */
    public void addField(String varName, FieldDetails field) {
        // A variable name that is already mapped is replaced.
        this.fieldsMap.put(varName, field);
    }

    @Override
    public DFWrappedValue getValue(Map<String, Object> values) {
        // Nothing is evaluated here; the script runs only when the returned value is unwrapped.
        return new CalculatedValue(values);
    }

    /**
     * Values are keyed by field ID. A List is taken as several related values and anything else as
     * one value, then reduced by the field's operation. For example, SUM with [2, 3] binds 5.0. A
     * field ID missing from values becomes a one-element list holding null, so SINGLE gives null,
     * SUM gives 0.0 and AVG gives NaN.
     */
    public Object getTestValue(Map<String, Object> values) throws ScriptException {
        Map<String, Object> vars = new HashMap<String, Object>();
        for (Map.Entry<String, FieldDetails> entry : getFieldsMapping().entrySet()) {
            FieldDetails fieldDetails = entry.getValue();
            Object rawValue = values.get(fieldDetails.getFieldId());
            List<Object> fieldValue;
            if (rawValue instanceof List) {
                fieldValue = (List) rawValue;
            } else {
                fieldValue = Collections.singletonList(rawValue);
            }
            vars.put(entry.getKey(), getChildData(fieldValue, fieldDetails));
        }

        return evaluate(vars);
    }

    private static DFRelationship.Direction getRelationshipDir(DFEntity srcEnt, DFRelationship rel) {
        // Compares entity identity: the forward direction is used when its source field belongs to
        // srcEnt, otherwise the reverse.
        return rel.getForward().getSrcField().getEntity() == srcEnt ? rel.getForward() : rel.getReverse();
    }

    @Override
    public FieldInfo.Script getScript() {
        return script;
    }

    /**
     * Reduces related values for a variable. SINGLE takes the first, SUM and AVG give doubles over
     * numeric values, LIST drops nulls, LIST_NULLS keeps the list as is, and STR_CAT joins the
     * non-null values with commas.
     */
    public static enum CalcOperation {

        SINGLE, SUM, AVG, LIST, LIST_NULLS, STR_CAT
    }

    /**
     * Describes one script variable. It holds either a resolved DFField or only its ID, resolved
     * on first use, together with the owning entity, an optional relationship ID, the operation, a
     * test value and extra params.
     */
    public static final class FieldDetails {

        private DFField field;
        private CalcOperation calcOperation;
        private List<String> params;
        private String fieldId;
        private DFEntity masterEntity;
        private String relationshipId;
        private String testValue;

        /**
         * Constructor with late resolution of the DFField object from its ID.
         */
        public FieldDetails(DFEntity masterEntity, String fieldId, String relationshipId, CalcOperation calcOperation, String testValue, List<String> params) {
            this.calcOperation = calcOperation;
            this.params = params;
            this.fieldId = fieldId;
            this.masterEntity = masterEntity;
            this.relationshipId = relationshipId;
            this.testValue = testValue;
        }

        public FieldDetails(DFEntity masterEntity, DFField field, String relationshipId, CalcOperation calcOperation, String testValue, List<String> params) {
            this.field = field;
            this.calcOperation = calcOperation;
            this.params = params;
            this.masterEntity = masterEntity;
            this.relationshipId = relationshipId;
            this.testValue = testValue;
        }

        public FieldDetails(FieldDetails details) {
            field = details.field;
            calcOperation = details.calcOperation;
            // The copy gets its own params list, while the field, entity and other references are
            // shared with the source.
            params = details.params == null ? null : new ArrayList<>(details.params);
            fieldId = details.fieldId;
            masterEntity = details.masterEntity;
            relationshipId = details.relationshipId;
            testValue = details.testValue;
        }

        /**
         * Splits on commas, converts each piece with the field's convertor and drops pieces that
         * convert to null; for example "1,2" on an integer field gives two values. It returns null
         * when there is no value or the field cannot be resolved, and convertor exceptions
         * propagate.
         */
        public Object[] convertStringToTestValue(String aValue) throws IllegalArgumentException{
            if (aValue == null || getField() == null){
                return null;
            }
            List<Object> vals = new ArrayList<>();
            for (String val : Splitter.on(',').split(aValue)) {
                Object converted = getField().getConvertor().convert(val, null);
                if (converted != null){
                    vals.add(converted);
                }
            }
            return vals.toArray(new Object[vals.size()]);
        }
        
        /**
         * Chooses a sample literal by data type. For a value-wrapper type it uses the calculated
         * capability's underlying type. Dates are today's date in the default locale's short
         * format, with medium time for date-time fields. Other types give null.
         */
        public String getDefaultTestValue(){
            DFFieldDataTypeCapability dataType = DIFUtilities.findCapability(getField(), DFFieldDataTypeCapability.class);
            if (dataType instanceof DFFieldValueWrapperCapability) {
                DFFieldCalculatedCapability calcCap = DIFUtilities.findCapability(field, DFFieldCalculatedCapability.class);
                if (calcCap != null) {
                    dataType = calcCap.getTypeCapability();
                }
            }

            if (dataType instanceof DFFieldFloatCapability) {
                return "1.0";
            } else if (dataType instanceof DFFieldIntegerCapability) {
                return "1";
            } else if (dataType instanceof DFFieldTextCapability) {
                return "a";
            } else if (dataType instanceof DFFieldBooleanCapability) {
                return "true";
            } else if (dataType instanceof DFFieldDateCapability) {
                DFFieldDateCapability dateCap = (DFFieldDateCapability)dataType;
                if (dateCap.isDateTime()){
                   return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date());
                }else{
                   return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("field", field)
                    .add("calcOperation", calcOperation)
                    .add("params", params)
                    .add("fieldId", fieldId)
                    .add("entity", masterEntity)
                    .add("relationshipId", relationshipId)
                    .add("testValue", testValue)
                    .toString();
        }

        /**
         * Resolution order is the master entity's fields, then the entity of the relationship's
         * forward source field, then the entity of its forward destination field. A hit is cached
         * in field, while a miss stays null and is retried on the next call.
         */
        public DFField getField() {
            if (field == null) {
                field = masterEntity.getFields().findItemById(fieldId);
                if (field == null) {
                    DFRelationship relationship = getRelationship();
                    if (relationship != null) {
                        field = relationship.getForward().getSrcField().getEntity().getFields().findItemById(getFieldId());
                        if (field == null) {
                            field = relationship.getForward().getDestField().getEntity().getFields().findItemById(getFieldId());
                        }
                    }
                }
            }
            return field;
        }

        public String getFieldId() {
            // Once a field object is known, its ID takes precedence over the stored fieldId.
            return field != null ? field.getId() : fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public void setField(DFField field) {
            this.field = field;
        }

        public String getRelationshipId() {
            return relationshipId;
        }

        public void setRelationshipId(String relationshipId) {
            this.relationshipId = relationshipId;
        }

        public CalcOperation getCalcOperation() {
            return calcOperation;
        }

        public void setCalcOperation(CalcOperation calcOperation) {
            this.calcOperation = calcOperation;
        }

        public List<String> getParams() {
            // Never returns null, so callers can iterate without a check.
            return params == null ? Collections.<String>emptyList() : params;
        }

        public void setParams(List<String> params) {
            this.params = params;
        }

        public DFRelationship getRelationship() {
            return masterEntity.getSchema().getRelationships().findItemById(relationshipId);
        }

        public void setTestValue(String testValue) {
            this.testValue = testValue;
        }

        public String getTestValue() {
            return testValue;
        }

    }

    /**
     * With an empty list, SINGLE, SUM and AVG give null, LIST and LIST_NULLS give an empty list,
     * and STR_CAT gives "". For example [1, null, 3] gives 4.0 for SUM, 2.0 for AVG, [1, 3] for
     * LIST and "1,3" for STR_CAT.
     */
    private static Object getChildData(List<?> values, FieldDetails field) {
        switch (field.getCalcOperation()) {
            case SINGLE:
                return values.isEmpty() ? null : values.get(0);
            case SUM:
                return values.isEmpty() ? null : Double.valueOf(computeSum(values));
            case AVG:
                return values.isEmpty() ? null : Double.valueOf(computeAvg(values));
            case LIST:
                return filterNulls(values);
            case LIST_NULLS:
                return values;
            case STR_CAT:
                return computeCat(values);
            default:
                throw new IllegalStateException("Operation  " + field.getCalcOperation() + " is not supported.");
        }
    }

    /**
     * Nulls are skipped, and a comma goes only between non-null values, joined by their toString.
     */
    private static String computeCat(List<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object object : values) {
            if (object == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(object);
        }
        return sb.toString();
    }

    /**
     * Non-numeric entries are ignored rather than rejected.
     */
    private static double computeSum(List<?> values) {
        double sum = 0;
        for (Object object : values) {
            if (object instanceof Number) {
                Number n = (Number) object;
                sum = sum + n.doubleValue();
            }
        }
        return sum;
    }

    private static double computeAvg(List<?> values) {
        double sum = 0;

        int count = 0;
        for (Object object : values) {
            if (object instanceof Number) {
                Number n = (Number) object;
                sum = sum + n.doubleValue();
                count++;
            }
        }
        // With no numeric entries count stays 0 and the double division yields NaN.
        return sum / count;
    }

    private static List<?> filterNulls(List<?> values) {
        // When there is no null the input list itself is returned, not a copy.
        if (values.contains(null)) {
            List<Object> filtered = Lists.newArrayListWithExpectedSize(values.size());
            for (Object o : values) {
                if (o != null) {
                    filtered.add(o);
                }
            }
            return filtered;
        } else {
            return values;
        }
    }

    public Map<String, FieldDetails> getFieldsMapping() {
        // A read-only view; later addField calls still show through it.
        return Collections.unmodifiableMap(fieldsMap);
    }

    @Override
    public DFField[] getParams() {
        List<DFField> fields = new ArrayList<>();

        for (FieldDetails fieldDetails : fieldsMap.values()) {
            DFField field = fieldDetails.getField();
            if (field != null) {
                fields.add(field);
            } else {
                LOG.log(Level.WARNING, "Cannot retrieve DFField with ID {0} from entity {1}", new Object[]{fieldDetails.getFieldId(), fieldDetails.masterEntity});
            }
        }

        return fields.toArray(new DFField[fields.size()]);
    }

    /**
     * The lazily computed value of the calculated field for one row. It is evaluated at most once
     * successfully, then cached.
     */
    private final class CalculatedValue implements DFWrappedValue {

        private final Map<String, Object> row;
        /**
         * Child rows per relationship, in related-ID order. A CalculatedValue found in the same
         * row shares its map, so several calculated fields of one row fetch each relationship's
         * children only once.
         */
        private final Map<DFRelationship, Map<Comparable<?>, Map<String, Object>>> childEntityData;
        /**
         * Set only after value has been stored, so a reader that sees true also sees the value.
         */
        private volatile boolean computed;
        private Object value;

        CalculatedValue(final Map<String, Object> row) {
            super();
            this.row = row;

            // Takes the cache of the first CalculatedValue found among the row's values, or starts
            // a new one.
            Map<DFRelationship, Map<Comparable<?>, Map<String, Object>>> ced = null;
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                if (!(entry.getValue() instanceof CalculatedValue)) {
                    continue;
                }
                ced = ((CalculatedValue) entry.getValue()).childEntityData;
                if (ced != null) {
                    break;
                }
            }

            childEntityData = ced != null ? ced : new HashMap<DFRelationship, Map<Comparable<?>, Map<String, Object>>>();
        }

        @Override
        public Object getUnwrappedValue() throws ScriptException {
            if (!computed) {
                Map<String, Object> vars = new HashMap<String, Object>();

                // First pass: fields without a relationship are read straight from the row by
                // field ID.
                for (Map.Entry<String, FieldDetails> entry : fieldsMap.entrySet()) {
                    FieldDetails val = entry.getValue();
                    if (val.getRelationshipId() == null) {
                        vars.put(entry.getKey(), row.get(val.getFieldId()));
                    }
                }

                for (Map.Entry<String, FieldDetails> entry : fieldsMap.entrySet()) {
                    FieldDetails fieldDetails = entry.getValue();
                    DFField field = fieldDetails.getField();
                    // Second pass handles fields on other entities. Unresolvable fields and fields
                    // of this entity are skipped here.
                    if (field == null || field.getEntity() == entity) {
                        continue;
                    }
                    DFRelationship relationship = fieldDetails.getRelationship();
                    if (relationship == null) {
                        continue;
                    }
                    Map<Comparable<?>, Map<String, Object>> data = childEntityData.get(relationship);
                    // Children are fetched once per relationship and kept in the shared cache.
                    if (data == null) { // get them only once

                        DFSchemaDataProvider dataProv = entity.getSchema().getDataProvider();
                        DFRelationship.Direction dir = getRelationshipDir(entity, relationship);
                        DFRelationDataProvider rdp = dataProv.getRelationshipDataProvider(dir);

                        String idFieldId = entity.getIdField().getId();
                        // Related IDs are looked up from this row's ID value.
                        List<? extends Comparable<?>> relatedIds = rdp.getRelatedIds((Comparable) row.get(idFieldId), null, null);
                        // When there are no related IDs nothing is cached, so data stays null, the
                        // variable gets the empty-list result of its operation, and the lookup is
                        // repeated on the next computation.
                        if (!relatedIds.isEmpty()) {
                            DFEntityDataProvider edp = dataProv.getEntityDataProvider(field.getEntity());

                            Map<Comparable<?>, Map<String, Object>> unsortedData = edp.getWrappedData(relatedIds, DFEnvironmentRO.DEV_NULL);
                            // Rows are put in relatedIds order, and an ID with no returned row
                            // maps to an empty row. That way each related ID adds exactly one
                            // value, null if absent, to the list below.
                            data = Maps.newLinkedHashMap();
                            for (Comparable<?> id : relatedIds) {
                                Map<String, Object> childRow = MoreObjects.firstNonNull(unsortedData.get(id), ImmutableMap.<String, Object>of());
                                data.put(id, childRow);
                            }

                            childEntityData.put(relationship, data);

                            if (LOG.isLoggable(Level.FINER)) {
                                LOG.log(Level.FINER, "{0}: childEntityData computed, rowId={1}, relationship={2}", new Object[]{CalculableGroovyTemplate.this, row.get(idFieldId), relationship});
                            }

                        } else {
                            if (LOG.isLoggable(Level.FINER)) {
                                LOG.log(Level.FINER, "childEntityData not available");
                            }
                        }
                    }
                    List<Object> values = new ArrayList<>();
                    if (data != null) {
                        for (Map<String, Object> idToVal : data.values()) {
                            values.add(idToVal.get(fieldDetails.getFieldId()));
                        }
                    }
                    // For example, three children holding 2, null and 4 give 6.0 under SUM and [2,
                    // 4] under LIST.
                    Object fieldVal = getChildData(values, fieldDetails);
                    vars.put(entry.getKey(), fieldVal);
                }

                // If evaluate throws, computed stays false and the next read tries again.
                value = evaluate(vars);
                computed = true;
            }
            try {
                // Conversion runs on every read. If it fails, the unconverted script result is
                // returned after logging.
                return DataConvertorUtils.convert(value, returnType);
            } catch (IllegalArgumentException iae) {
                LOG.log(Level.INFO, iae.getMessage(), iae);
                return value;
            }
        }

        @Override
        public boolean isValueReady() {
            return computed;
        }

    }

}
