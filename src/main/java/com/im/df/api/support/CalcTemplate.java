package com.im.df.api.support;

import com.im.commons.progress.DFStatusDisplayer;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.calculated.DFWrappedValues;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Helper that simulates a Dynamic Fields.
 *
 * <br>
 * It is possible to compose template using basically all message formats and parameters must be fields.
 */
public final class CalcTemplate implements Calculable {
    //~ Instance fields --------------------------------------------------------------------------------------------------------------------

    private MessageFormat msgFormat;
    /**
     * May be null for the entity-based constructor.
     */
    private String        msgFormatPattern;

    /** IDs of the entity fields */
    private String[]      fieldIDs;
    /** Fields associated with this calculated field. */
    private DFField[]     params = null;

    /** If field is encoded. */
    private boolean[] encode = null;
    
    /**
     * Set only by the entity-based constructor; fields are resolved from it on first use.
     */
    private DFEntity        entity;

    //~ Constructors -----------------------------------------------------------------------------------------------------------------------

    private CalcTemplate (String msgFormatPattern, String[] fieldIDs, DFEntity entity) {
        this.msgFormatPattern = msgFormatPattern;
        // A null pattern leaves msgFormat unset.
        if (msgFormatPattern != null) {
            msgFormat = new MessageFormat(msgFormatPattern);
        }

        // Fields are not looked up here; params stays null until initParams runs.
        this.fieldIDs = fieldIDs;
        this.entity = entity;
    }

    /**
     * Constructor
     *
     * @throws NullPointerException
     * @throws IllegalArgumentException Number of parameters does not match with the pattern
     *                                  or some parameter field is invalid.
     */
    private CalcTemplate (String msgFormatPattern, DFField[] params) {
        this.msgFormatPattern = msgFormatPattern;
        // The fields are copied into a new array, so later changes to the caller's array do not
        // affect this template.
        this.params = new DFField[params.length];
        this.encode = new boolean[params.length];
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                throw new IllegalArgumentException("Field[" + i + "] is null ");
            }
            if (!params[i].isValid()) {
                throw new IllegalArgumentException("Field is not valid: " + params[i].getName());
            }
            this.params[i] = params[i];
            // Decided per index from the pattern, e.g. "a?q={0}" encodes argument 0.
            this.encode[i] = isParamEncoded(msgFormatPattern, i);
        }

        msgFormat = new MessageFormat(msgFormatPattern);
        // The array has one slot per argument index up to the highest used, so "{0} {2}" with two
        // fields gives 3 and fails the check.
        Format[] formats = msgFormat.getFormatsByArgumentIndex();
        if (formats.length != params.length) {
            throw new IllegalArgumentException("Parameters count does not match (pattern=" + formats.length + ",fields count=" +
                                               params.length + ")");
        }
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------

    /**
     * Creates a calculated value for dynamic fields. The fields are resolved lazily from the entity.
     * @param msgFormatPattern Format pattern.
     * @param fieldIDs IDs of the entity fields used as parameters.
     * @param entity Entity owning the fields.
     */
    public static CalcTemplate create (String msgFormatPattern, String[] fieldIDs, DFEntity entity) {
        return new CalcTemplate(msgFormatPattern, fieldIDs, entity);
    }

    /**
     * Creates a calculated value for given fields.
     * @param msgFormatPattern Format pattern.
     *
     * @throws NullPointerException Template or the params array is null.
     * @throws IllegalArgumentException Number of parameters does not match with the pattern
     *                                  or some parameter field is null or invalid.
     */
    public static CalcTemplate create (String msgFormatPattern, DFField[] params) {
        return new CalcTemplate(msgFormatPattern, params);
    }

    public String getFormatPattern () {
        return msgFormatPattern;
    }

    @Override public DFField[] getParams () {
        initParams();
        // None when some field ID could not be resolved.
        return params == null ? new DFField[0] : Arrays.copyOf(params, params.length);
    }

    public boolean isValid () {
        initParams();
        // Null here means some field ID did not resolve in the entity.
        if (params == null) {
            return false;
        }
        for (DFField f : params) {
            if (!f.isValid()) {
                return false;
            }
        }

        return true;
    }

    @Override public String getValue (Map<String, Object> values) {
        initParams();
        // Empty when some field ID could not be resolved, or there is no pattern.
        if (params == null || msgFormat == null) {
            return "";
        }
        Format[] formats = msgFormat.getFormatsByArgumentIndex();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            String key = params[i].getId();
            // Each field needs an entry in values keyed by its ID; a key mapped to null passes
            // this check.
            if (!values.containsKey(key)) {
                throw new IllegalArgumentException("Field " + params[i].getName() + " not found in data.");
            }

            Object value = DFWrappedValues.getUnwrappedValue(values.get(key));
            // One null value empties the whole result instead of formatting a partial string.
            if (value == null) {
                return "";
            }
            try {
                // A value for a format element such as {0,number} is passed as it is, for the
                // format to read.
                args[i] = formats[i] != null ? value : value.toString();
                if (encode[i]) {
                    // UTF-8 is always supported by the Java platform, so this exception does not
                    // occur.
                    args[i] = URLEncoder.encode(value.toString(), "UTF-8");
                }
            } catch (UnsupportedEncodingException ex) {
                return "";
            }
        }
        // Arguments of plain {n} elements are strings, after toString and optional URL encoding.
        return msgFormat.format(args);
    }

    private void initParams() {
        // Does nothing once params is set; after a failed lookup params is null again, so the
        // lookup is retried on the next call.
        if (params == null) {
            if (entity == null) {
                throw new IllegalArgumentException("Entity is null");
            }
            DFContainer<DFField> entityFields = entity.getFields();
            params = new DFField[fieldIDs.length];
            encode = new boolean[fieldIDs.length];
            for (int i=0; i<params.length; i++) {
                params[i] = entityFields.findItemById(fieldIDs[i]);
                encode[i] = isParamEncoded(msgFormatPattern, i);
                // An unknown field ID is reported on the status line and leaves params null.
                if (params[i] == null) {
                    params = null;
                    DFStatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(CalcTemplate.class, "Warn_DynamicFieldParameterDoesNotExist", fieldIDs[i], i));
                    return;
                } else if (!params[i].isValid()) {
                    String name = params[i].getName();
                    // Reset before throwing so a partly filled array is never kept.
                    params = null;
                    throw new IllegalArgumentException("Field is not valid: " + name);
                }
            }
            final Format[] formats = msgFormat == null ? null : msgFormat.getFormatsByArgumentIndex();
            // Same count check as the field-based constructor, done here because the fields are
            // only known now; a null pattern has nothing to check. A failed check resets params,
            // so it is made again on the next call.
            if (formats != null && formats.length != params.length) {
                params = null;
                throw new IllegalArgumentException("Parameters count does not match (pattern=" + formats.length + ",fields count=" +
                                                   fieldIDs.length + ")");
            }
        }
    }
    
    /** Returns true if the parameter with the given index appears after the '?' of the pattern.
     * @param pattern
     * @param index 0 based.
     */
    private static boolean isParamEncoded(String pattern, int index) {
        // Only the first '?' in the pattern counts; a null pattern has none.
        int indexOfQuestionMark = pattern == null ? -1 : pattern.indexOf("?");
        if (indexOfQuestionMark != -1) {
            String argStr = "{"+index+"}";
            // Matches only a plain "{n}"; a reference such as "{0,number}" gives -1 and is never
            // encoded.
            int i = pattern.indexOf(argStr);
            return (i > indexOfQuestionMark);
        }
        return false;
    }
}
