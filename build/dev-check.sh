#!/usr/bin/env bash
# Quick compile check while developing (no Maven): aapt makes R into a temp dir, then javac
# compiles src/main/java, stubs/java and R. Needs one `mvn generate-sources` run before.
cd "$(dirname "$0")/.." || exit 1
tmp=$(mktemp -d)
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
bash build/aapt.sh target/aars "$tmp" /usr/share/android-framework-res/framework-res.apk 2>&1 | grep -v '^$' | head -50
javac -nowarn -Xmaxerrs 5000 -encoding UTF-8 -d "$tmp/out" -cp "$(cat target/cp.txt):target/classes" \
  $(find src/main/java stubs/java "$tmp/generated-sources/r" -name '*.java' 2>/dev/null) 2>&1
rm -rf "$tmp"
