#!/usr/bin/env bash
# Part of the Maven build (exec-maven-plugin, generate-sources): unpacks every AAR that Maven copied to
# target/aar-files, puts its classes on the class path (target/classes), and compiles
# src/main/AndroidManifest.xml and src/main/res, with every AAR's res/, into the resource apk that
# Robolectric reads, generating the R classes of the app and of each AAR's package.
set -euo pipefail
base=$1; target=$2
aars=$target/aars; classes=$target/classes; rdir=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$aars" "$classes" "$rdir"
resargs=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar); dir=$aars/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # resources newer than the framework that aapt compiles against (API 29) are left out
    [ -d "$dir/res" ] && find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    # aapt (not aapt2) reads older resource XML: <id> as <item type="id">, no <macro>, no repeated attr in a styleable
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec python3 "$base/build/aapt1-values.py" {} +
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' 2>/dev/null || true
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resargs+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ -d "$dir/res" ]; then packages+=("$pkg"); fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.belribex$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" "${resargs[@]}" -A "$base/src/main/assets" -I "$framework" \
  -J "$rdir" --extra-packages "com.belribex.core:com.belribex.data${extra:+:$extra}" \
  -F "$target/resources.ap_"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.belribex
PROPS
