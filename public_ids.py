#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml so that every resource res/ defines keeps the id
src/main/java/com/braratra/R.java gives it (run by the build before aapt; the file is not tracked)."""
import glob, os, re

R = open('src/main/java/com/braratra/R.java').read()
given = {}
for cls, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', R, re.S):
    for name, value in re.findall(r'int (\w+)=(0x7f[0-9a-f]+);', body):
        given[(cls, name)] = value
defined = {}
for path in glob.glob('src/main/res/*/*'):
    kind = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.basename(path).split('.')[0]
    if kind != 'values':
        defined[(kind, name)] = name
    elif not path.endswith('public.xml'):
        for tag, attrs in re.findall(r'<(string|color|dimen|style|attr|drawable|string-array|integer-array|array|item)(?=\s)([^>]*)>', open(path).read()):
            m = re.search(r'\bname="([^"]+)"', attrs)
            t = re.search(r'\btype="(\w+)"', attrs)
            if m and (tag != 'item' or t):
                kind = t.group(1) if tag == 'item' else 'array' if tag.endswith('array') else tag
                defined[(kind, m.group(1).replace('.', '_'))] = m.group(1)
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for (cls, name), value in sorted(given.items()):
    if cls == 'id':
        lines.append('  <item type="id" name="%s"/>' % name)
        lines.append('  <public type="id" name="%s" id="%s"/>' % (name, value))
    elif (cls, name) in defined:
        lines.append('  <public type="%s" name="%s" id="%s"/>' % (cls, defined[(cls, name)], value))
lines.append('</resources>')
open('src/main/res/values/public.xml', 'w').write('\n'.join(lines) + '\n')
