package com.crashlytics.tools.utils.abx;

import static com.crashlytics.tools.utils.abx.AbxConstants.*;

import com.crashlytics.tools.utils.ParseStringStrategy;
import com.crashlytics.tools.utils.Utf16ParseStringStrategy;
import com.crashlytics.tools.utils.Utf8ParseStringStrategy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads Android's compiled XML (AndroidManifest.xml) and resource table (resources.arsc). Both are
 * nested chunks, each starting with a ResChunk_header: type (u16), header size (u16) and total
 * size (u32), little-endian. Offsets below are from the start of the chunk they belong to.
 */
public class AbxParser {

    private final ByteBuffer _buf;

    public AbxParser(byte[] data) {
        _buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns the root element with its children nested, or null when the document has no element.
     * Attribute values: strings as they are, anything else (integers, booleans, resource
     * references) as its data in decimal.
     */
    public AbxNode parseManifest() throws IOException {
        try {
            checkType(0, RES_XML_TYPE);
            String[] strings = null;
            AbxNode root = null;
            Deque<AbxNode> open = new ArrayDeque<AbxNode>();
            for (int chunk = headerSize(0); chunk < end(0); chunk = end(chunk)) {
                int type = type(chunk);
                if (type == RES_STRING_POOL_TYPE) {
                    strings = readStringPool(chunk, null);
                } else if (type == RES_XML_START_ELEMENT_TYPE) {
                    AbxNode node = new AbxNode(open.peek());
                    readElement(chunk, strings, node);
                    open.push(node);
                    if (root == null) {
                        root = node;
                    }
                } else if (type == RES_XML_END_ELEMENT_TYPE) {
                    open.pop();
                }
            }
            return root;
        } catch (RuntimeException e) {
            throw new IOException("Unreadable compiled XML", e);
        }
    }

    /**
     * Returns the plain string values of every package's "string" type. Every string of the
     * table's pools (values, type names, key names) is decoded by the given strategy.
     */
    public StringResourcesMap parseResourceTable(ParseStringStrategy strategy) throws IOException {
        try {
            checkType(0, RES_TABLE_TYPE);
            StringResourcesMap resources = new StringResourcesMap();
            String[] values = null;
            for (int chunk = headerSize(0); chunk < end(0); chunk = end(chunk)) {
                int type = type(chunk);
                if (type == RES_STRING_POOL_TYPE) {
                    values = readStringPool(chunk, strategy);
                } else if (type == RES_TABLE_PACKAGE_TYPE) {
                    readPackage(chunk, values, strategy, resources);
                }
            }
            return resources;
        } catch (RuntimeException e) {
            throw new IOException("Unreadable resource table", e);
        }
    }

    /**
     * ResXMLTree_node (line number at 8) then ResXMLTree_attrExt: name at 4, attributeStart at 8,
     * attributeSize at 10, attributeCount at 12. Each ResXMLTree_attribute: name at 4, then a
     * Res_value at 12 (dataType at 15, data at 16).
     */
    private void readElement(int chunk, String[] strings, AbxNode node) {
        int ext = chunk + headerSize(chunk);
        node.setLineNumber(_buf.getInt(chunk + 8));
        node.setName(strings[_buf.getInt(ext + 4)]);
        int attrStart = ext + u16(ext + 8);
        for (int i = 0; i < u16(ext + 12); i++) {
            int attr = attrStart + i * u16(ext + 10);
            int data = _buf.getInt(attr + 16);
            String value = (u8(attr + 15) == TYPE_STRING) ? strings[data] : Integer.toString(data);
            node.addAttribute(new AbxAttribute(strings[_buf.getInt(attr + 4)], value));
        }
    }

    /**
     * ResTable_package: id at 8, typeStrings at 268, keyStrings at 276 (offsets of the two string
     * pools), then type spec and type chunks.
     */
    private void readPackage(int chunk, String[] values, ParseStringStrategy strategy,
            StringResourcesMap resources) throws IOException {
        int packageId = _buf.getInt(chunk + 8);
        String[] typeNames = readStringPool(chunk + _buf.getInt(chunk + 268), strategy);
        String[] keys = readStringPool(chunk + _buf.getInt(chunk + 276), strategy);
        for (int typeChunk = chunk + headerSize(chunk); typeChunk < end(chunk); typeChunk = end(typeChunk)) {
            int typeId = u8(typeChunk + 8);
            if (type(typeChunk) == RES_TABLE_TYPE_TYPE && "string".equals(typeNames[typeId - 1])) {
                readStrings((packageId << 24) | (typeId << 16), typeChunk, values, keys, resources);
            }
        }
    }

    /**
     * ResTable_type: entryCount at 12, entriesStart at 16, entry offsets after the header. Each
     * ResTable_entry: size at 0, flags at 2, key at 4, then (when not complex) a Res_value.
     */
    private void readStrings(int resIdBase, int typeChunk, String[] values, String[] keys,
            StringResourcesMap resources) {
        int entries = typeChunk + _buf.getInt(typeChunk + 16);
        int offsets = typeChunk + headerSize(typeChunk);
        for (int index = 0; index < _buf.getInt(typeChunk + 12); index++) {
            int offset = _buf.getInt(offsets + 4 * index);
            if (offset == NO_ENTRY) {
                continue;
            }
            int entry = entries + offset;
            int value = entry + u16(entry);
            if ((u16(entry + 2) & FLAG_COMPLEX) == 0 && u8(value + 3) == TYPE_STRING) {
                resources.put(resIdBase | index, keys[_buf.getInt(entry + 4)], values[_buf.getInt(value + 4)]);
            }
        }
    }

    /**
     * ResStringPool_header: stringCount at 8, flags at 16, stringsStart at 20, string offsets after
     * the header. A UTF-8 string is its length in chars and in bytes (1 or 2 bytes each) then its
     * bytes; a UTF-16 string its length in units (2 or 4 bytes) then its units. Without a strategy,
     * the pool's own flag picks the encoding.
     */
    private String[] readStringPool(int chunk, ParseStringStrategy strategy) throws IOException {
        checkType(chunk, RES_STRING_POOL_TYPE);
        boolean utf8 = (_buf.getInt(chunk + 16) & UTF8_FLAG) != 0;
        if (strategy == null) {
            strategy = utf8 ? new Utf8ParseStringStrategy() : new Utf16ParseStringStrategy();
        }
        String[] strings = new String[_buf.getInt(chunk + 8)];
        int offsets = chunk + headerSize(chunk);
        int stringsStart = chunk + _buf.getInt(chunk + 20);
        for (int i = 0; i < strings.length; i++) {
            _buf.position(stringsStart + _buf.getInt(offsets + 4 * i));
            byte[] bytes;
            if (utf8) {
                utf8Length();
                bytes = new byte[utf8Length()];
            } else {
                int units = _buf.getShort() & 0xFFFF;
                if ((units & 0x8000) != 0) {
                    units = ((units & 0x7FFF) << 16) | (_buf.getShort() & 0xFFFF);
                }
                bytes = new byte[2 * units];
            }
            _buf.get(bytes);
            strings[i] = strategy.parseStringFrom(bytes);
        }
        return strings;
    }

    private int utf8Length() {
        int length = _buf.get() & 0xFF;
        return ((length & 0x80) == 0) ? length : ((length & 0x7F) << 8) | (_buf.get() & 0xFF);
    }

    private void checkType(int chunk, int expectedType) throws IOException {
        if (type(chunk) != expectedType) {
            throw new IOException("Expected chunk type 0x" + Integer.toHexString(expectedType)
                    + " at " + chunk + ", found 0x" + Integer.toHexString(type(chunk)));
        }
    }

    private int type(int chunk) {
        return u16(chunk);
    }

    private int headerSize(int chunk) {
        return u16(chunk + 2);
    }

    /** The end of the chunk; a size shorter than a chunk header would never move on. */
    private int end(int chunk) throws IOException {
        int size = _buf.getInt(chunk + 4);
        if (size < 8) {
            throw new IOException("Bad chunk size " + size + " at " + chunk);
        }
        return chunk + size;
    }

    private int u16(int index) {
        return _buf.getShort(index) & 0xFFFF;
    }

    private int u8(int index) {
        return _buf.get(index) & 0xFF;
    }

}
