package com.im.ijcs.api.ddl.dto;

/**
 * Server-side description of a field.
 */
public class FieldInfo {

    /**
     * The script of a calculated field.
     */
    public static class Script {

        private final String code;

        public Script(String code) {
            // The code is stored as given. Null is not rejected, so getCode may return null.
            this.code = code;
        }

        /**
         * The script's source code.
         */
        public String getCode() {
            return code;
        }
    }
}
