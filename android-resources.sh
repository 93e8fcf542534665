#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources) in target/aars: unpacks each AAR, puts its classes on the
# class path (target/classes), and has aapt make every R class and the resources apk (target/kaye.ap_).
set -e
for f in *.aar; do [ -d "${f%.aar}" ] || unzip -qo "$f" -d "${f%.aar}"; done
# aapt 1 knows neither the short id form nor android:lStar (the Android 10 framework lacks it)
find . -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
res=(); pkgs=()
for d in */; do
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d ../classes; done
  [ -d "$d"res ] || continue
  res+=(-S "$d"res)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
mkdir -p ../generated-sources/r
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk -J ../generated-sources/r -F ../kaye.ap_
