#!/usr/bin/env bash
# Dev helper: javac every source (main + stubs + generated R) into a scratch dir, printing errors only.
cd "$(dirname "$0")/.."
out=${1:-/tmp/check-$$}; mkdir -p "$out"
find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null > "$out.files"
javac -nowarn -Xmaxerrs 100000 --release 11 -encoding UTF-8 -proc:none -d "$out" -cp "target/classes:$(cat target/cp.txt)" @"$out.files" 2>&1 | grep -v '^Note:'
