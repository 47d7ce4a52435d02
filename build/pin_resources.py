#!/usr/bin/env python3
"""Pins the shipped resources to the numbers of the committed R.java, and checks aapt's numbers against it.

pin RJAVA RESDIR   writes RESDIR/values/public.xml and ids.xml for every resource RESDIR holds
check RJAVA AAPT_R fails when aapt gave a resource another number than the committed R.java, or one R.java lacks
"""
import os, re, sys
import xml.etree.ElementTree as ET


def read_r(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def shipped(resdir):
    found = set()
    for d in os.listdir(resdir):
        kind = d.split("-")[0]
        for f in os.listdir(os.path.join(resdir, d)):
            if kind != "values":
                found.add((kind, f.split(".")[0]))
                continue
            for el in ET.parse(os.path.join(resdir, d, f)).getroot().iter():
                name = el.get("name")
                if el.tag in ("string", "attr") and name and not name.startswith("android:"):
                    if el.tag == "string" or el.get("format") or len(el):
                        found.add((el.tag, name))
    return found


def pin(rjava, resdir):
    r = read_r(rjava)
    values = os.path.join(resdir, "values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "ids.xml"), "w") as out:
        out.write("<resources>\n")
        for kind, name in sorted(k for k in r if k[0] == "id"):
            out.write('  <item type="id" name="%s"/>\n' % name)
        out.write("</resources>\n")
    missing = sorted(k for k in shipped(resdir) if k not in r)
    if missing:
        sys.exit("resources that R.java lacks: %s" % missing)
    pins = set(k for k in r if k[0] == "id") | shipped(resdir)
    with open(os.path.join(values, "public.xml"), "w") as out:
        out.write("<resources>\n")
        for kind, name in sorted(pins):
            out.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, r[(kind, name)]))
        out.write("</resources>\n")


def check(rjava, aapt_r):
    r, a = read_r(rjava), read_r(aapt_r)
    bad = ["%s/%s: aapt 0x%08x, R.java %s" % (k[0], k[1], v, hex(r[k]) if k in r else "none")
           for k, v in sorted(a.items()) if r.get(k) != v]
    if bad:
        sys.exit("resource numbers differ from R.java:\n" + "\n".join(bad))


if __name__ == "__main__":
    {"pin": pin, "check": check}[sys.argv[1]](sys.argv[2], sys.argv[3])
