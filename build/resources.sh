#!/usr/bin/env bash
# Resource step of the build: adapts the unpacked AARs' res/ for Debian's aapt (aapt 1 against an
# API-29 framework), compiles them with src/main/res into R classes and the resource package that
# Robolectric loads, and puts the AARs' classes on the compile and test class paths.
set -euo pipefail
T="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/libres" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/libres" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

packages=()
resargs=()
for file in "$T"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar="$T/aars/$name/"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  dest="$T/classes"
  [ "$name" = monitor ] && dest="$T/test-classes"
  if [ ! -e "$T/aars/$name.unpacked" ]; then
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$dest"
    done
    touch "$T/aars/$name.unpacked"
  fi
  if [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ]; then
    pkg=$(python3 -c 'import re,sys; print(re.search(r"package=\"([^\"]+)\"", open(sys.argv[1]).read()).group(1))' "${aar}AndroidManifest.xml")
    packages+=("$pkg")
    resargs+=(-S "$T/libres/$name")
    python3 - "${aar}res" "$T/libres/$name" <<'PY'
import os, re, sys
src, dst = sys.argv[1], sys.argv[2]
macros = {}
for d in os.listdir(src):
    if d.startswith('values'):
        for f in os.listdir(os.path.join(src, d)):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(src, d, f), encoding='utf-8').read()):
                macros[m.group(1)] = m.group(2)
for d in os.listdir(src):
    v = re.search(r'-v(\d+)$', d)
    if v and int(v.group(1)) >= 30:
        continue
    os.makedirs(os.path.join(dst, d), exist_ok=True)
    for f in os.listdir(os.path.join(src, d)):
        path = os.path.join(src, d, f)
        if not f.endswith('.xml'):
            open(os.path.join(dst, d, f), 'wb').write(open(path, 'rb').read())
            continue
        s = open(path, encoding='utf-8').read()
        s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
        s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
        s = re.sub(r'<attr name="android:lStar"\s*/>', '', s)
        s = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), s)
        s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
        if d.startswith('layout'):
            s = s.replace('"@id/', '"@+id/')
        open(os.path.join(dst, d, f), 'w', encoding='utf-8').write(s)
PY
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
# aapt 1 knows the foreground service types of API 29 only; it needs none of them.
mkdir -p "$T/aapt"
sed -E 's/\s*android:foregroundServiceType="[^"]*"//' "$ROOT/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m -J "$T/generated-sources/r" -M "$T/aapt/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${resargs[@]}" --auto-add-overlay --extra-packages "$extra" \
  "${assets[@]}" -I "$FRAMEWORK" -F "$T/app.ap_"

# androidx.core reads ColorStateListItem_android_lStar, whose attr aapt 1 cannot declare.
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/^(\s*public static final int )ColorStateListItem_lStar = ([0-9]+);/&\n\1ColorStateListItem_android_lStar = \2;/' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.renroza.glass.widgets
PROPS
