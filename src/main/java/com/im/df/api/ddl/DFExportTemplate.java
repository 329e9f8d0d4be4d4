package com.im.df.api.ddl;

import com.chemaxon.ijc.export.api.config.ExportFileType;

import java.util.List;

/**
 * Saved export settings for one data tree: the field IDs, template name, file format and output
 * file name.
 */
public interface DFExportTemplate extends DFUserItem {

    public DFDataTree getDataTree();

    /**
     * Gets list of IDs of fields meant to be exported.
     */
    public List<String> getFieldIds();

    /**
     * Gets name of the template used for exporting.
     */
    public String getTemplateName();

    /**
     * Gets format for export.
     */
    public ExportFileType getExportFormat();

    /**
     * Gets exported file name.
     */
    public String getFileName();
}
