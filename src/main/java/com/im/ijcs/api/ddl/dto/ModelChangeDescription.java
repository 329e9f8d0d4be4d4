package com.im.ijcs.api.ddl.dto;

/**
 * Description of a change to the schema model.
 */
public class ModelChangeDescription {
}
