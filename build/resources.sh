#!/usr/bin/env bash
# Links the app's resources with Debian's aapt: generates io.prirevo.walks.R (and the support
# libraries' R classes), the resource package Robolectric reads, and puts the classes of the
# AARs that Maven left off the class path into the output folders.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
libres=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$aars/$name"
  [ -d "$dir" ] || unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  if [ -f "$dir/classes.jar" ]; then
    case "$name" in
      *.monitor|*.espresso-idling-resource) (cd "$target/test-classes" && unzip -qo "$dir/classes.jar") ;;
      *) (cd "$target/classes" && unzip -qo "$dir/classes.jar") ;;
    esac
  fi
  case "$name" in *.monitor|*.espresso-idling-resource) continue ;; esac
  [ -f "$dir/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] && libres+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=() ; [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libres[@]}" \
  "${assets[@]}" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# io.prirevo.walks.Manifest is the project's own source file
rm -f "$target/generated-sources/r/io/prirevo/walks/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=io.prirevo.walks
PROPS
