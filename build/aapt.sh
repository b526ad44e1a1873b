#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies left in $1, puts its classes into $2/classes, and runs
# Debian's aapt over the app's resources and every AAR's, making R for each package and the
# resource table (resources.ap_) that Robolectric reads.
set -euo pipefail
aars=$1; target=$2; framework=$3
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=(-S src/main/res); packages=()
for aar in "$aars"/*/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
    done
    rm -rf "$target/classes/META-INF"
    # Debian's aapt rejects <id name="x"/> in values
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} + 2>/dev/null || true
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_args[@]}" -A src/main/assets -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"
