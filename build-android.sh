#!/usr/bin/env bash
# Turns the project's aar dependencies + src/main/res + stubs/aidl into things Maven can use.
# Called by exec-maven-plugin in generate-sources with: $1 = ${project.basedir}, $2 = ${project.build.directory}
set -euo pipefail
BASE="$1"; OUT="$2"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
AARS="$OUT/aars"            # filled by maven-dependency-plugin:copy-dependencies (includeTypes=aar)
EXPLODED="$OUT/aar-exploded"
CLASSES="$OUT/classes"      # aar classes.jar contents land here, so javac/kotlinc/surefire all see them
GEN="$OUT/generated-sources/android"
rm -rf "$EXPLODED" "$GEN"; mkdir -p "$EXPLODED" "$CLASSES" "$GEN"

RES_ARGS=(); PKGS=()
for aar in "$AARS"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$EXPLODED/$name"
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  # keep META-INF (*.kotlin_module files matter to kotlinc, services files to ServiceLoader)
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$CLASSES"; fi
  if [ -d "$dir/libs" ]; then for j in "$dir"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$CLASSES"; done; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2-only shorthand <id name="x"/> -> aapt v1 form <item type="id" name="x"/>
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
rm -f "$CLASSES/META-INF/MANIFEST.MF"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

# aapt v1: R.java for the app + every library package, and a resource apk for Robolectric.
# The app's own res goes first, so it wins over library res.
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" \
  -F "$OUT/app-resources.ap_"

# AIDL -> Java
# (stubs/aidl-framework only declares android.content.Intent for the -I path)
find "$BASE/stubs/aidl" -name '*.aidl' -print0 | xargs -0 -r aidl --lang=java -I"$BASE/stubs/aidl" -I"$BASE/stubs/aidl-framework" -o"$GEN"
