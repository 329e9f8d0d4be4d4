/*
 * Describes a typed extra property of an item: its attribute name and labels, and conversion
 * between a string and a value of type S via parse and serialize. It also supplies a Customizer
 * whose component edits the value and reports whether it is valid.
 */
package com.im.df.api.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFItem;

import java.awt.Component;
import java.beans.PropertyChangeListener;

public interface ExtraDFItemProperty<T extends DFItem, S> {

    public interface Customizer<S> {

        public static final String VALUE_PROPERTY = "VALUE"; //NOI18N

        public void addPropertyChangeListener(PropertyChangeListener l);

        public void removePropertyChangeListener(PropertyChangeListener l);

        public Component getComponent();

        public S getValue();

        public boolean isValueValid();
    }

    public boolean isCompatible(DFItem item);

    public String getPropertyName();

    public String getDisplayName();

    public String getShortDescription();

    public Customizer<S> createCustomizer(T item, S signature);

    public S parse(T item, String str);

    public String serialize(S value);

    public String getDisplayValue(S value);
    
    public void applyChange(String oldValue, String newValue, DFEnvironmentRW env);
}
