#!/usr/bin/env python3
"""Finds the sources that compile: builds, moves every file with an error to build-excludes.txt, and repeats
until the build is green. `tools/fixpoint.py --all` starts from the whole tree (empties the list first);
without it, it starts from the current list. Extra arguments go to mvn."""
import re, subprocess, sys, os
os.chdir(os.path.dirname(os.path.abspath(__file__)) + '/..')
args = [a for a in sys.argv[1:] if a != '--all']
excl_path = 'build-excludes.txt'
def read():
    return [l.strip() for l in open(excl_path) if l.strip() and not l.startswith('#')]
def write(paths):
    head = [l for l in open(excl_path) if l.startswith('#')]
    with open(excl_path, 'w') as f:
        f.writelines(head)
        f.writelines(p + '\n' for p in sorted(set(paths)))
if '--all' in sys.argv:
    write([])
pat = re.compile(r'(?:file://)?[^\s]*?/target/src/([^\s:]+\.(?:kt|java))')
for round_ in range(40):
    r = subprocess.run(['mvn', '-B', '-o', '-q', 'compile'] + args, capture_output=True, text=True)
    out = r.stdout + r.stderr
    open('target/fixpoint-last.log', 'w').write(out)
    bad = set(m.group(1) for line in out.splitlines() if line.startswith('[ERROR]') for m in [pat.search(line)] if m)
    print(f'round {round_}: exit {r.returncode}, {len(bad)} files with errors', flush=True)
    if r.returncode == 0:
        break
    if not bad:
        print(out[-3000:]); sys.exit(1)
    write(read() + sorted(bad))
print(f'excluded: {len(read())}')
