#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aar/main, target/aar/test): their classes.jar and
# libs/*.jar go into target/classes (test-only ones into target/test-classes), their res/ and
# manifest package feed Debian's aapt, which writes R.java and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
resargs=()
pkgs=()
for scope in main test; do
  [ -d "$T/aar/$scope" ] || continue
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -f "$T/aar/main/$name.aar" ] && continue
    dir=$T/aar-x/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out" || [ $? -eq 11 ]; fi
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt1 does not know aapt2's <id name="x"/> in values files
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      resargs+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} -J "$T/generated-sources/r" -F "$T/resources.ap_"
