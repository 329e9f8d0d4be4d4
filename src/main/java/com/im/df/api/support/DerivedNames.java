/*
 * Turns database identifiers into readable display names. Underscores become spaces, then each
 * word is either split at camel-case humps or given an initial capital, with ID and FK kept in
 * upper case. The schema passed to getInstance is not stored, and each call returns a new
 * instance.
 */
package com.im.df.api.support;

import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.ijcs.api.ddl.JChemCols;

import java.text.BreakIterator;

public class DerivedNames {
    
    public static DerivedNames getInstance(DFSchema schema) {
        return new DerivedNames(schema);
    }
    
    private DerivedNames(DFSchema schema) {
        
    }
    
    private String removeUnderscores(String name) {
        return name.replaceAll("_+", " ");
    }
    
    private String explodeCamelCase(String word) {
        StringBuilder sb = new StringBuilder();
        // Starts at 0, so a capital at index 0 or 1 never causes a split; "xY" stays as it is.
        int lastUppercase = 0;
        int lastCopied = 0;
        for (int i=0;i<word.length();i++) {
            char c = word.charAt(i);
            if (Character.isUpperCase(c)) {
                // A space goes before a capital only when the previous capital is at least two
                // characters back, so runs of capitals stay together: "myURL" becomes "my URL".
                if (i - lastUppercase > 1) {
                    sb.append(word.substring(lastCopied, i)).append(" ");
                    lastCopied = i;
                }
                lastUppercase = i;
            }
        }
        if (lastCopied < word.length()) {
            sb.append(word.substring(lastCopied));
        }
        return sb.toString();
    }    
    
    private String normalizeWords(String name) {    
        
        BreakIterator iter = BreakIterator.getWordInstance();
        iter.setText(name);
        StringBuilder result = new StringBuilder();
        int start = iter.first();
        
        for (int end = iter.next(); end != BreakIterator.DONE; start = end, end = iter.next()) {
            String s = name.substring(start,end);
            
            if (s.equalsIgnoreCase("ID") || s.equalsIgnoreCase("FK")) {
                result.append(s.toUpperCase());
            }
            else {
                String camel = explodeCamelCase(s);
                // The exploded form differs only by added spaces, so this detects a split. Split
                // words keep their own casing, e.g. "orderId" gives "order Id".
                if (!camel.equalsIgnoreCase(s)) {
                    result.append(camel);
                }
                else {
                    // Otherwise the segment, spaces and punctuation included, is capitalized:
                    // "ORDER ITEM ID" becomes "Order Item ID".
                    StringBuffer word = new StringBuffer().append(Character.toUpperCase(name.charAt(start)));
                    s = s.toLowerCase();
                    word.append(s.substring(1));
                    result.append(word);                
                }
            }
        }        
        return result.toString();
    }
    
    public String createEntityName(String tableName) {
        return normalizeWords(removeUnderscores(tableName));        
    }
    
    public String createFieldName(String columnName, DFEntity parent) {
        String n = columnName;
        if (parent==null || DFEntities.isJChemEntity(parent)) {
            n = JChemCols.removeJChemPrefix(n);
        }
        return normalizeWords(removeUnderscores(n));        
    }
    
    public String createRelationshipName(String fkName) {
        String tmpFkName = fkName;
        if (tmpFkName.startsWith("FK")) {
            // Removes the leading FK and one optional underscore, so "FK_ORDER_ITEM" ends as
            // "Order Item".
            tmpFkName = tmpFkName.replaceFirst("FK_?", "");
        }
        return normalizeWords(removeUnderscores(tmpFkName));        
    }
    
}
