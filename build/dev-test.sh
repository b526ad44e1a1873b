#!/usr/bin/env bash
# Dev only: compiles the tree and runs the named test classes under Robolectric without Maven, in
# a temp dir of its own, so several runs can go at once. Needs one `mvn test` run before.
# The tests' server stand-in (stubs/server) binds 127.0.0.1:443, so the test JVMs take turns on a
# lock; they get the same hosts file and trust store as Maven's surefire argLine.
# Usage: build/dev-test.sh com.edu.emgs.StartTest [more classes]
cd "$(dirname "$0")/.." || exit 1
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
cp=$(cat target/cp.txt):target/classes
bash build/keystore.sh target/emgs-tls.p12 emgs-stand-in || exit 1
bash build/aapt.sh target/aars "$tmp" /usr/share/android-framework-res/framework-res.apk >/dev/null || exit 1
javac -nowarn -encoding UTF-8 -d "$tmp/main" -cp "$cp" \
  $(find src/main/java stubs/java "$tmp/generated-sources/r" -name '*.java') 2>&1 | grep -v '^Note:' || true
javac -nowarn -encoding UTF-8 -d "$tmp/test" -cp "$tmp/main:$cp" $(find src/test/java stubs/server -name '*.java') 2>&1 | grep -v '^Note:' || true
cp -r src/test/resources/. "$tmp/test/"
sed -i "s|\${project.build.directory}|$tmp|; s|\${project.basedir}|$PWD|" "$tmp/test/com/android/tools/test_config.properties"
flock /tmp/emgs-port443.lock java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file="$PWD/stubs/hosts" \
  -Djavax.net.ssl.trustStore="$PWD/target/emgs-tls.p12" -Djavax.net.ssl.trustStorePassword=emgs-stand-in \
  -cp "$tmp/test:$tmp/main:$cp" org.junit.runner.JUnitCore "$@"
