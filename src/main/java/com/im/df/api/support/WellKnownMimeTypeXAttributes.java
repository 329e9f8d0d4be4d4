/*
 * Lists known MIME types, each with a localized display name built from a bundle key and its
 * extension list, a set of extensions, and flags for whether it is offered in display lists and
 * whether it is an image. Each constant's constructor registers its key and display name in two
 * static maps, which back the lookups from key to display name and back. The of method maps a MIME
 * key to a constant, and the getDisplayNames methods filter constants by their display flag.
 */
package com.im.df.api.support;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openide.util.NbBundle;

public enum WellKnownMimeTypeXAttributes {
    /**
     * Only IMAGE, TEXT, TEXT_HTML_XHTML and APPLICATION_CUSTOM have the display flag set, so they
     * are the only ones returned by getDisplayNames; the seven IMAGE constants are the ones
     * flagged as images.
     */
    IMAGE("LBL_MimeType_IMAGE", "image", "jpg, jpeg, png, gif, tif, tiff, bmp", true, true),
    IMAGE_JPEG("LBL_MimeType_JPEG", "image/jpeg", "jpg, jpeg", false, true),
    IMAGE_PNG("LBL_MimeType_PNG", "image/png", "png", false, true),
    IMAGE_GIF("LBL_MimeType_GIF", "image/gif", "gif", false, true),
    IMAGE_TIFF("LBL_MimeType_TIFF", "image/tiff", "tiff, tif", false, true),
    IMAGE_BMP("LBL_MimeType_BMP", "image/bmp", "bmp", false, true),
    IMAGE_EPS("LBL_MimeType_EPS", "x-eps", "eps", false, true),

    TEXT("LBL_MimeType_TEXT", "text", "txt", true, false),
    TEXT_PLAIN("LBL_MimeType_TEXT_PLAIN", "text/plain", "txt", false, false),
    TEXT_HTML_XHTML("LBL_MimeType_TEXT_HTML_XHTML", "text/html.xhtml", "html, xhtml", true, false),
    TEXT_XHTML("LBL_MimeType_TEXT_XHTML", "text/xhtml", "xhtml", false, false),
    TEXT_HTML("LBL_MimeType_TEXT_HTML", "text/html", "html", false, false),

    OPENOFFICE_WRITER("LBL_MimeType_OOWriter", "application/vnd.sun.xml.writer", "sxw", false, false),
    OPENOFFICE_CALC("LBL_MimeType_OOCalc", "application/vnd.sun.xml.calc", "sxc", false, false),
    OPENOFFICE_IMPRESS("LBL_MimeType_OOImpress", "application/vnd.sun.xml.impress", "sxi", false, false),
    OPENOFFICE_DRAW("LBL_MimeType_OODraw", "application/vnd.sun.xml.draw", "sxd", false, false),
    OPENOFFICE_CHART("LBL_MimeType_OOChart", "application/vnd.sun.xml.chart", "sxs", false, false),
    OPENOFFICE_MATH("LBL_MimeType_OOMath", "application/vnd.sun.xml.math", "sxm", false, false),

    OPENDOCUMENT_ODT("LBL_MimeType_ODT", "application/vnd.oasis.opendocument.text", "odt", false, false),
    OPENDOCUMENT_ODS("LBL_MimeType_ODS", "application/vnd.oasis.opendocument.spreadsheet", "ods", false, false),
    OPENDOCUMENT_ODP("LBL_MimeType_ODP", "application/vnd.oasis.opendocument.presentation", "odp", false, false),
    OPENDOCUMENT_ODF("LBL_MimeType_ODF", "application/vnd.oasis.opendocument.formula", "odf", false, false),

    APPLICATION_PDF("LBL_MimeType_PDF", "application/pdf", "pdf", false, false),

    APPLICATION_MSWORD("LBL_MimeType_MSWORD", "application/msword", "doc", false, false),
    APPLICATION_MSEXCEL("LBL_MimeType_MSEXCEL", "application/excel", "xls", false, false),

    APPLICATION_CUSTOM("LBL_MimeType_Other", "application/external", "*", true, false);

    /**
     * Matching is exact and case sensitive on the key; any unknown key, such as "image/webp",
     * falls back to APPLICATION_CUSTOM instead of returning null, and a null argument throws.
     */
    public static WellKnownMimeTypeXAttributes of(String mimeType) {
        Preconditions.checkNotNull(mimeType,"mimeType is null");
        for (WellKnownMimeTypeXAttributes vkMimeType : values()) {
            if (vkMimeType.getKey().equals(mimeType)) {
                return vkMimeType;
            }
        }
        return APPLICATION_CUSTOM;
    }

    /**
     * These maps have no initializer because enum constants are constructed before static field
     * initializers run; an initializer would replace the maps already filled by the constructors.
     */
    private static Map<String, String> keyToDisplayName;
    private static Map<String, String> displayNameToKey;

    private final String displayName;
    private final Set<String> extensions;
    private final String key;
    private final boolean display;
    private final boolean isImage;

    WellKnownMimeTypeXAttributes(String displayNameKey, String key, String extension, boolean display, boolean isImage) {
        this.displayName = NbBundle.getMessage(WellKnownMimeTypeXAttributes.class, "MSG_DisplayNameFormat",
                NbBundle.getMessage(WellKnownMimeTypeXAttributes.class, displayNameKey),
                extension);
        this.key = key;
        // The extension text is split on commas and trimmed, so "tiff, tif" yields {"tiff", "tif"}
        // and "*" yields {"*"}.
        this.extensions = Sets.newHashSet(Splitter.on(',').trimResults().split(extension));
        this.display = display;
        this.isImage = isImage;

        // If two constants produce the same display name, the later constant overwrites the
        // earlier one in displayNameToKey.
        put(key, this.displayName);
    }

    private static void put(String mimeKey, String mimeDisplayValue) {
        if (keyToDisplayName==null) keyToDisplayName = Maps.newHashMap();
        keyToDisplayName.put(mimeKey, mimeDisplayValue);

        if (displayNameToKey==null) displayNameToKey = Maps.newHashMap();
        displayNameToKey.put(mimeDisplayValue, mimeKey);
    }

    public String getKey(){
        return key;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Callers get a read-only view, so the constant's extension set cannot be changed through it.
     */
    public Set<? extends String> extensions(){
        return Collections.unmodifiableSet(extensions);
    }

    public boolean isImage() {
        return this.isImage;
    }

    /**
     * Returns null when the display name matches no constant.
     */
    public static String findKeyByDisplayName(String displayName) {
        return displayNameToKey.get(displayName);
    }

    public static String getDisplayName(String key) {
        return keyToDisplayName.get(key);
    }

    /**
     * Unlike getDisplayNames, this includes every constant in declaration order, regardless of the
     * display flag.
     */
    public static String[] getAllDisplayNames() {
        WellKnownMimeTypeXAttributes[] vals = values();
        String[] r = new String[vals.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = vals[i].getDisplayName();
        }
        return r;
    }

    public static String[] getDisplayNames() {
        WellKnownMimeTypeXAttributes[] vals = values();
        return getDisplayNames(vals);
    }

    /**
     * Keeps the order of the given array and skips entries whose display flag is false; an empty
     * array yields an empty result.
     */
    public static String[] getDisplayNames(final WellKnownMimeTypeXAttributes[] vals) {
        List<String> result = Lists.newArrayList();
        for(WellKnownMimeTypeXAttributes val : vals) {
            if (val.display) {
                result.add(val.getDisplayName());
            }
        }
        return result.toArray(new String[result.size()]);
    }

}
