#!/bin/bash
# Builds the WHOLE tree once (build-excludes.txt emptied for this run only) and writes kotlinc's errors, one per line
# with the file path relative to src/main/java, to target/all-errors.txt. These are the root errors: none is caused by
# an excluded file. (javac errors appear only once kotlinc passes, so Java files' own errors are not listed.)
cd "$(dirname "$0")/.."
cp build-excludes.txt target/excludes.bak 2>/dev/null || { mkdir -p target; cp build-excludes.txt target/excludes.bak; }
trap 'cp target/excludes.bak build-excludes.txt' EXIT
grep '^#' target/excludes.bak > build-excludes.txt || true
mvn -B -o -q compile "$@" > target/all-build.log 2>&1
grep '^\[ERROR\] file' target/all-build.log | sed 's#.*target/src/##' > target/all-errors.txt
echo "$(wc -l < target/all-errors.txt) errors; per file: awk -F: '{print \$1}' target/all-errors.txt | sort | uniq -c | sort -rn"
