package com.im.commons.db.util;

import java.util.Objects;

/**
 * The name of a database object together with the schema it is in.
 */
public final class SchemaQualifiedName {

    private final String schemaName;
    private final String name;

    public SchemaQualifiedName(String schemaName, String name) {
        this.schemaName = schemaName;
        this.name = name;
    }

    /**
     * True when this names the object {@code name} in schema {@code schemaName}.
     */
    public boolean equals(String schemaName, String name) {
        // Null matches null in either part, and names compare case-sensitively. This overloads
        // equals; equals(Object) and hashCode still come from Object.
        return Objects.equals(this.schemaName, schemaName) && Objects.equals(this.name, name);
    }
}
