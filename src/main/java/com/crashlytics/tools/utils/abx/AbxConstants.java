package com.crashlytics.tools.utils.abx;

/**
 * Values of Android's binary XML and resource table formats (ResourceTypes.h).
 */
public class AbxConstants {

    /** The kinds of APK entry ApkUtils reads. */
    public enum AbxFileType {
        MANIFEST,
        STRINGS
    }

    // Chunk types (ResChunk_header.type).
    public static final int RES_STRING_POOL_TYPE        = 0x0001;
    public static final int RES_TABLE_TYPE              = 0x0002;
    public static final int RES_XML_TYPE                = 0x0003;
    public static final int RES_XML_START_ELEMENT_TYPE  = 0x0102;
    public static final int RES_XML_END_ELEMENT_TYPE    = 0x0103;
    public static final int RES_TABLE_PACKAGE_TYPE      = 0x0200;
    public static final int RES_TABLE_TYPE_TYPE         = 0x0201;

    /** ResStringPool_header.flags: strings are UTF-8, not UTF-16. */
    public static final int UTF8_FLAG                   = 0x0100;

    /** ResTable_entry.flags: the entry is a map (style, array...), not a single value. */
    public static final int FLAG_COMPLEX                = 0x0001;

    /** ResTable_type entry offset of an entry absent in that configuration. */
    public static final int NO_ENTRY                    = 0xFFFFFFFF;

    /** Res_value.dataType of a string pool index. */
    public static final int TYPE_STRING                 = 0x03;

    /** The package id of an app's own resources, the top byte of their ids. */
    public static final int DEFAULT_PACKAGE_ID          = 0x7f;

}
