#!/usr/bin/env python3
"""git merge driver for build-excludes.txt: a three-way merge of the sets of lines.
A file stays excluded only where neither side took it out; a file either side newly excluded is excluded."""
import sys
def lines(p):
    return [l.rstrip('\n') for l in open(p)]
o, a, b = (lines(p) for p in sys.argv[1:4])
head = [l for l in a if l.startswith('#')]
O, A, B = (set(l for l in x if l and not l.startswith('#')) for x in (o, a, b))
result = (O & A & B) | (A - O) | (B - O)
open(sys.argv[2], 'w').write(''.join(l + '\n' for l in head + sorted(result)))
