"""Swap the resource type ids 0x01 and 0x04 of package 0x7f in an aapt-built apk.

aapt v1 insists that type 0x01 is attr, while the app's R.java has anim at 0x7f01 and
attr at 0x7f04. The build pins attr at 01 and anim at 04, then this swaps them once:
resources.arsc (type names, type/typeSpec ids, every reference, bag key and parent) and
every compiled XML file (resource map, attribute and text values).
"""
import struct
import zipfile

REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap_id(v):
    if v >> 24 == 0x7f:
        t = (v >> 16) & 0xff
        if t == 0x01:
            return (v & 0xff00ffff) | 0x040000
        if t == 0x04:
            return (v & 0xff00ffff) | 0x010000
    return v


def _swap_u32(buf, off):
    v = struct.unpack_from('<I', buf, off)[0]
    struct.pack_into('<I', buf, off, swap_id(v))


def _swap_value(buf, off):
    """Res_value at off: size(u16) res0(u8) dataType(u8) data(u32)."""
    if buf[off + 3] in REF_TYPES:
        _swap_u32(buf, off + 4)


def _swap_type_chunk(buf, start):
    hsize, size = struct.unpack_from('<HI', buf, start + 2)
    buf[start + 8] = {1: 4, 4: 1}.get(buf[start + 8], buf[start + 8])
    count, entries = struct.unpack_from('<II', buf, start + 12)
    for i in range(count):
        eo = struct.unpack_from('<I', buf, start + hsize + 4 * i)[0]
        if eo == 0xffffffff:
            continue
        e = start + entries + eo
        esize, flags = struct.unpack_from('<HH', buf, e)
        if flags & 0x0001:  # complex: ResTable_map_entry
            _swap_u32(buf, e + 8)  # parent
            n = struct.unpack_from('<I', buf, e + 12)[0]
            m = e + esize
            for _ in range(n):
                _swap_u32(buf, m)  # key
                _swap_value(buf, m + 4)
                m += 12
        else:
            _swap_value(buf, e + esize)


def swap_arsc(data):
    buf = bytearray(data)
    _, hsize, _ = struct.unpack_from('<HHI', buf, 0)
    pos = hsize
    while pos < len(buf):
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200 and struct.unpack_from('<I', buf, pos + 8)[0] == 0x7f:
            type_strings = struct.unpack_from('<I', buf, pos + 8 + 4 + 256)[0]
            sp = pos + type_strings
            sp_hsize = struct.unpack_from('<H', buf, sp + 2)[0]
            o0, o3 = sp + sp_hsize, sp + sp_hsize + 12
            a, b = struct.unpack_from('<I', buf, o0)[0], struct.unpack_from('<I', buf, o3)[0]
            struct.pack_into('<I', buf, o0, b)
            struct.pack_into('<I', buf, o3, a)
            p = pos + chsize
            end = pos + csize
            while p < end:
                t, _, s = struct.unpack_from('<HHI', buf, p)
                if t == 0x0202:  # typeSpec
                    buf[p + 8] = {1: 4, 4: 1}.get(buf[p + 8], buf[p + 8])
                elif t == 0x0201:
                    _swap_type_chunk(buf, p)
                p += s
        pos += csize
    return bytes(buf)


def swap_xml(data):
    buf = bytearray(data)
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:  # resource map
            for o in range(pos + chsize, pos + csize, 4):
                _swap_u32(buf, o)
        elif ctype == 0x0102:  # start element
            ext = pos + chsize
            astart, asize, acount = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(acount):
                _swap_value(buf, ext + astart + i * asize + 12)
        elif ctype == 0x0104:  # CDATA
            _swap_value(buf, pos + chsize + 4)
        pos += csize
    return bytes(buf)


def is_binary_xml(data):
    return len(data) >= 8 and data[0:4] == b'\x03\x00\x08\x00'


def swap_apk(src, dst):
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dst, 'w') as zout:
        for info in zin.infolist():
            data = zin.read(info.filename)
            if info.filename == 'resources.arsc':
                data = swap_arsc(data)
            elif info.filename.endswith('.xml') and not info.filename.startswith('res/raw') \
                    and is_binary_xml(data):
                data = swap_xml(data)
            zout.writestr(info, data)
