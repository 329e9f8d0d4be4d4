package com.im.ijcs.api.ddl.dto;

/**
 * A script in its XML form.
 */
public class ScriptXml {
}
