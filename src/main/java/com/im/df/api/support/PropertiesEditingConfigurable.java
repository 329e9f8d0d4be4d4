package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;

/** Objects implementing this interface (ideally) allows update/create operations on it's properties. If
 * properties for create and edit are different - they are usually determined at compile time.
 * However this interface exposes simple API to check editability of properties at runtime or apply edit
 * mode at runtime.
 * When entity or entities are generated thay can be made only fully editable, or fully read only. And
 * this can be changed later using PropertiesEditingConfigurable.Extra interface.
 * When object is not editable it might make sense to throw IllegalStateException when attempting to
 * modify.
 * Implementations should try to disable visual tools (such as editor or form editor) when properties
 * are not editable, and the user can't modify anything.
 */
public interface PropertiesEditingConfigurable {

    /** Check whether a property whose name is described by the argument is editable.
     * If property is not editable, it can only be changed through code, not by a UI tool.
     * @param propertyName name of property to check editing state; might be null in which case
     * method returns whether ALL properties are editable
     * @return true if property value can be changed through a visual tool, false otherwise
     */
    boolean isPropertyEditable(String propertyName);


    /** Exposes API to change editability of properties in
     * PropertiesEditingConfigurable instances.
     */
    interface Extra extends PropertiesEditingConfigurable {

        /** Set a property which will be more or less appropriate for most of applications.
         * If properties for create and edit are different - they are usually determined at compile time.
         * However this interface exposes simple API to check editability of properties at runtime or apply edit
         * mode at runtime.
         * When entity or entities are generated thay can be made only fully editable, or fully read only. And
         * this can be changed later using PropertiesEditingConfigurable.Extra interface.
         * When object is not editable it might make sense to throw IllegalStateException when attempting to
         * modify.
         * Implementations should try to disable visual tools (such as editor or form editor) when properties
         * are not editable, and the user can't modify anything.
         * @param propertyName name of property to change; might be null in which case method refers to
         * ALL properties.
         * @param editable new editing state. If provided flag is equal to flag returned from isPropertyEditable
         * then this operation is no op - no changes to environment are made (but the environemnt can fire it's own
         * events)
         * @param environment environment in which the change is applied
         */
        void setPropertyEditable (String propertyName, boolean editable, DFEnvironmentRW environment);

    }
}
