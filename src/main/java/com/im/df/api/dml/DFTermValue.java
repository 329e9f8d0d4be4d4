/*
 * Leaf term that holds a non-null value to compare against; equality and hash follow that value.
 * toString(operator) renders the value for display, with special handling for structures and
 * dates, and accept dispatches to visitValue.
 */
package com.im.df.api.dml;

import chemaxon.formats.MolExporter;
import chemaxon.license.LicenseManager;

import com.im.df.api.chem.MarvinStructure;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This term is used as operand and contains value to be compared.
 * This value may be MarvinStructure.
 */
public final class DFTermValue extends DFTerm {

    /**
     * Never null, because create rejects null, so equals and hashCode can call it directly.
     */
    private Object value;

    private DFTermValue(Object value) {
        this.value = value;
    }

    /*package*/
    static DFTermValue create(Object value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        return new DFTermValue(value);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DFTermValue) {
            return ((DFTermValue) obj).value.equals(this.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return toString(null);
    }

    public String toString(DFOperator operator) {

        // A structure is exported as a name when the "Structure to Name" license is present,
        // otherwise as SMILES. If the export throws IOException, it is logged and the structure's
        // own simple text for the given operator is used instead.
        if (value instanceof MarvinStructure) {
            MarvinStructure mol = (MarvinStructure) value;
            String result = null;
            try {
                //test capability here and avoid unnecessary exceptions
                if (LicenseManager.isLicensed("Structure to Name")) {
                    result = MolExporter.exportToFormat(mol.getNative(), "name:t");
                } else {
                    result = MolExporter.exportToFormat(mol.getNative(), "smiles");
                }
            } catch (IOException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
                result = mol.asSimpleText(operator);
            }
            return result;
        }
        if (value instanceof Date) {
            Date date = (Date) value;
            // The medium date format has no time of day. The formatted text is used only when
            // parsing it back gives the same Date; a date with a time part falls through to the
            // plain toString.
            DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            String text = format.format(date);
            try {
                if (format.parse(text).equals(date)) {
                    return text;
                }
            } catch (ParseException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }
        // Trimming and then replacing newlines with spaces keeps multi-line values on one display
        // line.
        return value.toString().trim().replaceAll("\n", " ");
    }
    static final Logger logger = Logger.getLogger(DFTermValue.class.getName());

    @Override
    public void accept(DFTermVisitor visitor) {
        visitor.visitValue(this);
    }
}
