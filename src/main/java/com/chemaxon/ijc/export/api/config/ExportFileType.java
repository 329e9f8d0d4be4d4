package com.chemaxon.ijc.export.api.config;

/**
 * A file format for export.
 */
public class ExportFileType {
}
