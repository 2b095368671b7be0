#!/usr/bin/env python3
"""Build the binary menu table /mt from menus.txt.

Usage: mkmenus.py [SOURCE [OUTPUT]]
Defaults: menus.txt beside this script, and ../resources/mt beside it.

Output format (big-endian, as unnamed.Menu.loadMenuTable reads it):
  byte count
  per menu, ids 0..count-1:
    byte layout
    byte n                      records in this menu
    per record:
      byte size                 length of the item array, fields 1-2 included
      byte type                 read back as (type & 0xFF)
      int  field * (size - 3)   fields 3..size-1
"""

import os
import struct
import sys

# mnemonic: (type, required fields, optional fields with defaults)
RECORDS = {
    "L": (1, 3, []),
    "R": (2, 3, []),
    "T": (101, 3, []),
    "H": (102, 1, [17]),
    "K": (103, 3, []),
    "I": (104, 2, []),
    "SP": (105, 1, []),
    "B": (201, 3, [0]),
    "B2": (202, 3, []),
    "C": (203, 3, [0]),
    "S": (204, 4, [0]),
    "P": (205, 1, []),
    "N": (206, 1, []),
    "E": (207, 0, []),
    "CT": (208, 4, []),
}

# records whose written fields differ from the numbers given in menus.txt
REORDER = {
    # S min max option step steps -> min, max, value (read from the option at run time), option,
    # step, steps
    "S": lambda f: [f[0], f[1], 0, f[2], f[3], f[4]],
}

# fields that may hold a command, by mnemonic (index into the field list)
COMMAND_FIELDS = {"L": 0, "R": 0, "B": 1, "B2": 1, "CT": 2}

NAMED = {"save": 4098, "restore": 4099, "exit": 4100, "back": 4101}


class SpecError(Exception):
    pass


def number(tok, where):
    low = tok.lower()
    if low in NAMED:
        return NAMED[low]
    for prefix, base in (("open:", 0x4000), ("push:", 0x5000)):
        if low.startswith(prefix):
            m = number(tok[len(prefix):], where)
            if not 0 <= m <= 0xFFF:
                raise SpecError("%s: menu id out of range in %r" % (where, tok))
            return base | m
    try:
        v = int(tok, 0)
    except ValueError:
        raise SpecError("%s: not a number: %r" % (where, tok))
    if not -2**31 <= v < 2**31:
        raise SpecError("%s: %r does not fit an int" % (where, tok))
    return v


def parse(path):
    count = None
    menus = {}
    current = None
    with open(path, encoding="utf-8") as f:
        for lineno, raw in enumerate(f, 1):
            where = "%s:%d" % (os.path.basename(path), lineno)
            line = raw.split("#", 1)[0].split()
            if not line:
                continue
            word = line[0]
            if word == "count":
                if len(line) != 2 or count is not None:
                    raise SpecError("%s: one 'count N' line is needed" % where)
                count = number(line[1], where)
                continue
            if word == "menu":
                if len(line) != 3:
                    raise SpecError("%s: 'menu ID LAYOUT' expected" % where)
                mid, layout = number(line[1], where), number(line[2], where)
                if mid in menus:
                    raise SpecError("%s: menu %d given twice" % (where, mid))
                if not -128 <= layout <= 127:
                    raise SpecError("%s: layout %d does not fit a byte" % (where, layout))
                current = menus[mid] = {"layout": layout, "records": [], "where": where}
                continue
            if word == "code":
                if current is None or len(line) != 1:
                    raise SpecError("%s: 'code' belongs inside a menu, alone" % where)
                current["code"] = True
                continue
            if word not in RECORDS:
                raise SpecError("%s: unknown record %r" % (where, word))
            if current is None:
                raise SpecError("%s: record before any 'menu' line" % where)
            rtype, need, optional = RECORDS[word]
            fields = [number(t, where) for t in line[1:]]
            if not need <= len(fields) <= need + len(optional):
                raise SpecError("%s: %s takes %d to %d numbers, got %d"
                                % (where, word, need, need + len(optional), len(fields)))
            fields += optional[len(fields) - need:]
            if word in REORDER:
                fields = REORDER[word](fields)
            current["records"].append((word, rtype, fields, where))
    if count is None:
        raise SpecError("%s: no 'count N' line" % path)
    if not 1 <= count <= 127:
        raise SpecError("count %d must be 1..127 (a signed byte)" % count)
    for mid, menu in menus.items():
        if not 0 <= mid < count:
            raise SpecError("%s: menu id %d outside 0..%d" % (menu["where"], mid, count - 1))
        if len(menu["records"]) > 127:
            raise SpecError("%s: more than 127 records" % menu["where"])
    return count, menus


def check(count, menus):
    """Warn about commands that open a menu with no items."""
    warnings = []

    def has_items(mid):
        m = menus.get(mid)
        return m is not None and (m.get("code") or any(r[1] >= 100 for r in m["records"]))

    for menu in menus.values():
        for word, rtype, fields, where in menu["records"]:
            if word not in COMMAND_FIELDS:
                continue
            cmd = fields[COMMAND_FIELDS[word]]
            if cmd & 0xF000 in (0x4000, 0x5000):
                target = cmd & 0xFFF
                if target >= count or not has_items(target):
                    warnings.append("%s: command 0x%X opens menu %d, which has no items"
                                    % (where, cmd, target))
    return warnings


def build(count, menus):
    out = bytearray(struct.pack(">b", count))
    for mid in range(count):
        menu = menus.get(mid, {"layout": 1, "records": []})
        out += struct.pack(">bb", menu["layout"], len(menu["records"]))
        for word, rtype, fields, where in menu["records"]:
            out += struct.pack(">bB", len(fields) + 3, rtype)
            for v in fields:
                out += struct.pack(">i", v)
    return bytes(out)


def main(argv):
    here = os.path.dirname(os.path.abspath(__file__))
    src = argv[1] if len(argv) > 1 else os.path.join(here, "menus.txt")
    dst = argv[2] if len(argv) > 2 else os.path.join(here, "..", "resources", "mt")
    try:
        count, menus = parse(src)
    except SpecError as e:
        sys.stderr.write("mkmenus: %s\n" % e)
        return 1
    for w in check(count, menus):
        sys.stderr.write("mkmenus: warning: %s\n" % w)
    data = build(count, menus)
    with open(dst, "wb") as f:
        f.write(data)
    records = sum(len(m["records"]) for m in menus.values())
    print("mkmenus: %d menus, %d records, %d bytes -> %s"
          % (count, records, len(data), os.path.normpath(dst)))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
