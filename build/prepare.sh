#!/bin/bash
# Unpacks the AAR libraries (classes on the class path, resources for aapt), compiles the
# resources with Debian's aapt into the package Robolectric loads, and writes the R classes.
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/generated-sources/r
# packages of this program that get an R (public_resource keeps its given R)
# (every package of the tree, for the files that use their own package's R, and each one imported)
OWN=$( (grep -rhoE 'import com\.fennoria\.[a-z_0-9.]+\.R\b' src/main/java | sed 's/import //; s/\.R$//'
        grep -rhoE '^package com\.fennoria[a-z_0-9.]*' src/main/java | sed 's/package //') | sort -u | grep -v public_resource)
RES=(-S src/main/res)
PKGS=()
for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  n=$(basename "$aar" .aar); d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $T/classes; done
    if [ -d "$d/res" ]; then
      # what Debian's aapt (API 29) can't read in newer AAR resources
      find "$d/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' \
        -e 's|<attr format="[^"]*" name="android:\([^"]*\)"/>|<attr name="android:\1"/>|'
      # ids named before the view that declares them
      find "$d/res" -name '*.xml' -path '*layout*' -print0 | xargs -0 -r sed -i 's|"@id/|"@+id/|g'
    fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(printf '%s\n' $OWN "${PKGS[@]}" | sort -u | grep -v '^com.fennoria$' | paste -sd:)
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${RES[@]}" \
  --auto-add-overlay --extra-packages "$EXTRA" -I $FW -F $T/resources.ap_
# the given public_resource.R stays the one R of its package
rm -rf $T/generated-sources/r/com/fennoria/public_resource
# androidx.core reads the lStar entry that the line dropped above declared
for f in $(grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r || true); do
  grep -q 'ColorStateListItem_android_lStar' "$f" ||
    sed -i 's|\(public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9x]*\);\)|\1 public static final int ColorStateListItem_android_lStar=\3;|' "$f"
done
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(realpath $T)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fennoria
P
