package com.im.df.api.dml;

/**
 *
 *          When calling {@link DFSchemaDataProvider#insert(com.im.df.api.dml.DFInsertDescription, com.im.commons.progress.DFEnvironmentRO) } there can be times,
 *          when there needs to be an additional information regarding the newly inserted data.
 */
public interface DFInsertOptions {

}
