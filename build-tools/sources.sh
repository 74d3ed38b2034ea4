#!/usr/bin/env bash
# Copies src/main/java into <builddir>/src-main, less the files named in build-tools/left-out.txt
# (paths under src/main/java/com/ixdevia/student/spike/; '#' starts a comment). The README says why each stays out.
# Usage: sources.sh <basedir> <builddir>
set -euo pipefail
BASE=$1; OUT=$2/src-main; PKG=com/ixdevia/student/spike
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/build-tools/left-out.txt" | while read -r f; do
  [ -n "$f" ] || continue
  [ -f "$OUT/$PKG/$f" ] || { echo "left-out.txt names $f, which is not in src/main/java/$PKG" >&2; exit 1; }
  rm "$OUT/$PKG/$f"
done
echo "sources: $(find "$OUT" -name '*.kt' | wc -l) Kotlin files compiled, $(grep -cv '^[[:space:]]*\(#\|$\)' "$BASE/build-tools/left-out.txt" || true) left out"
