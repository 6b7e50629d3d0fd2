#!/usr/bin/env python3
"""Gives the resources that aapt packed into an .ap_ file the type ids that R.java holds.

Debian's aapt always makes attr type 1, so res/values/public.xml pins each other type one id above
R.java (drawable 0x7f02 for R's 0x7f01, and so on). This moves each of them down by one and attr to
the last id: the type ids in resources.arsc, the order of its type names, and every reference to
the app's own resources in the table and in the compiled XML files. Usage: pin-ids.py app.ap_"""
import re, struct, sys, zipfile

path = sys.argv[1]
with zipfile.ZipFile(path) as apk:
    entries = [(info, apk.read(info)) for info in apk.infolist()]
table = bytearray(next(data for info, data in entries if info.filename == "resources.arsc"))
package = 12 + struct.unpack_from("<I", table, 16)[0]  # after the table header and its string pool
names = package + struct.unpack_from("<I", table, package + 268)[0]
count = struct.unpack_from("<I", table, names + 8)[0]

def move(type_id):
    return count if type_id == 1 else type_id - 1

def references(data):
    # A Res_value of 8 bytes, a reference or attribute type, and data 0x7fTTEEEE.
    return re.sub(rb"(\x08\x00\x00[\x01\x02]..)(.)\x7f",
                  lambda m: m.group(1) + bytes([move(m.group(2)[0])]) + b"\x7f", data, flags=re.S)

table = bytearray(references(bytes(table)))
# A type's name is the type name string at index id - 1, so the name offsets turn with the ids.
offsets = names + struct.unpack_from("<H", table, names + 2)[0]
order = struct.unpack_from("<%dI" % count, table, offsets)
struct.pack_into("<%dI" % count, table, offsets, *(order[1:] + order[:1]))
chunk, end = names, package + struct.unpack_from("<I", table, package + 4)[0]
while chunk < end:
    if struct.unpack_from("<H", table, chunk)[0] in (0x201, 0x202):  # type and type spec chunks
        table[chunk + 8] = move(table[chunk + 8])
    chunk += struct.unpack_from("<I", table, chunk + 4)[0]

with zipfile.ZipFile(path, "w") as apk:
    for info, data in entries:
        if info.filename == "resources.arsc":
            data = bytes(table)
        elif info.filename.endswith(".xml"):
            data = references(data)
        apk.writestr(info, data)
