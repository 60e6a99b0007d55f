import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: swaps two resource type ids of the app package in a linked resource apk.
 *
 * R.java gives "array" type id 1 and "attr" type id 2, but Debian's aapt (version 1) must place
 * attr first. So the build links with the two swapped and this step swaps them back: in the
 * resource table (type names, type chunks, every reference held in a value or a style) and in
 * every compiled XML file.
 *
 * Usage: java tools/SwapResourceTypes.java resources.ap_ 1 2
 */
public class SwapResourceTypes {
    static int a, b;

    public static void main(String[] args) throws Exception {
        a = Integer.parseInt(args[1]);
        b = Integer.parseInt(args[2]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc"))
                    table(buffer);
                else if (entry.getName().endsWith(".xml") && data.length > 8 && buffer.getShort(0) == 0x0003)
                    xml(buffer);
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zip.putNextEntry(copy);
                zip.write(data);
                zip.closeEntry();
            }
        }
        try (FileOutputStream file = new FileOutputStream(args[0])) {
            out.writeTo(file);
        }
    }

    static int swapType(int type) {
        return type == a ? b : type == b ? a : type;
    }

    /** A resource id of the app package (0x7f) with its type swapped. */
    static void swapId(ByteBuffer buffer, int at) {
        int id = buffer.getInt(at);
        if ((id >>> 24) == 0x7f)
            buffer.putInt(at, (id & 0xff00ffff) | (swapType((id >> 16) & 0xff) << 16));
    }

    /** A Res_value (size, res0, dataType, data) that refers to a resource or an attribute. */
    static void value(ByteBuffer buffer, int at) {
        int dataType = buffer.get(at + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08)
            swapId(buffer, at + 4);
    }

    static void table(ByteBuffer buffer) {
        int end = buffer.getInt(4);
        for (int at = buffer.getShort(2); at < end; at += buffer.getInt(at + 4))
            if (buffer.getShort(at) == 0x0200 && buffer.getInt(at + 8) == 0x7f)
                pack(buffer, at);
    }

    static void pack(ByteBuffer buffer, int start) {
        // Type names: name i belongs to type i + 1, so the two names' offsets change places.
        int pool = start + buffer.getInt(start + 8 + 4 + 256);
        int offsets = pool + buffer.getShort(pool + 2);
        int first = offsets + 4 * (a - 1), second = offsets + 4 * (b - 1);
        int keep = buffer.getInt(first);
        buffer.putInt(first, buffer.getInt(second));
        buffer.putInt(second, keep);

        int end = start + buffer.getInt(start + 4);
        for (int at = start + buffer.getShort(start + 2); at < end; at += buffer.getInt(at + 4)) {
            int type = buffer.getShort(at);
            if (type == 0x0202 || type == 0x0201)
                buffer.put(at + 8, (byte) swapType(buffer.get(at + 8) & 0xff));
            if (type == 0x0201)
                entries(buffer, at);
        }
    }

    static void entries(ByteBuffer buffer, int chunk) {
        int count = buffer.getInt(chunk + 12);
        int entriesStart = chunk + buffer.getInt(chunk + 16);
        int offsets = chunk + buffer.getShort(chunk + 2);
        for (int i = 0; i < count; i++) {
            int offset = buffer.getInt(offsets + 4 * i);
            if (offset == -1)
                continue;
            int entry = entriesStart + offset;
            int size = buffer.getShort(entry) & 0xffff;
            if ((buffer.getShort(entry + 2) & 0x0001) == 0) {
                value(buffer, entry + size);
                continue;
            }
            swapId(buffer, entry + 8);
            int maps = buffer.getInt(entry + 12);
            for (int m = 0, map = entry + size; m < maps; m++, map += 12) {
                swapId(buffer, map);
                value(buffer, map + 4);
            }
        }
    }

    static void xml(ByteBuffer buffer) {
        int end = buffer.getInt(4);
        for (int at = buffer.getShort(2); at < end; at += buffer.getInt(at + 4)) {
            int type = buffer.getShort(at);
            if (type == 0x0180)
                for (int id = at + 8; id < at + buffer.getInt(at + 4); id += 4)
                    swapId(buffer, id);
            else if (type == 0x0102) {
                int ext = at + buffer.getShort(at + 2);
                int attributeStart = buffer.getShort(ext + 8), attributeSize = buffer.getShort(ext + 10);
                int attributes = buffer.getShort(ext + 12);
                for (int i = 0; i < attributes; i++)
                    value(buffer, ext + attributeStart + i * attributeSize + 12);
            } else if (type == 0x0104)
                value(buffer, at + buffer.getShort(at + 2) + 4);
        }
    }
}
