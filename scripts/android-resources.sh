#!/bin/bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin in generate-sources:
# the AARs' classes onto the class path, the app's and the AARs' resources linked by Debian's aapt
# (R.java's numbers kept through a generated public.xml), and the config Robolectric reads.
#   android-resources.sh <basedir> <build dir>
set -euo pipefail
base=$1 out=$2
aars=$out/aars work=$out/android gen=$out/generated-sources/r
rm -rf "$work" "$gen" && mkdir -p "$work/res" "$gen" "$out/classes" "$out/test-classes/com/android/tools"

# AAR classes: main-scope AARs into classes, test-only ones into test-classes.
resdirs=() packages=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar) dir=$work/aar/$name
  [[ $aar == */test/* && -e $aars/main/$name.aar ]] && continue
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  dest=$out/classes; [[ $aar == */test/* ]] && dest=$out/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*/module-info.class' >/dev/null 2>&1
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/> and framework attributes newer than API 29 (android:lStar).
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E "s# android:lStar=\"[^\"]*\"##g" {} +
    resdirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# The app's resources with public.xml from R.java, so every id keeps its number.
cp -r "$base/src/main/res/." "$work/res/"
python3 - "$base/src/main/java/com/quadelin/kochbuch/R.java" "$work/res/values/public.xml" <<'PY'
import re, sys
cur, rows = None, []
for line in open(sys.argv[1], encoding='utf-8'):
    m = re.search(r'class (\w+)\s*\{', line)
    if m: cur = m.group(1); continue
    m = re.search(r'public static (?:final )?int (\w+)\s*=\s*(\d+);', line)
    if m and cur != 'R':
        name = m.group(1).replace('_', '.') if cur == 'style' else m.group(1)
        rows.append(f'    <public type="{cur}" name="{name}" id="0x{int(m.group(2)):08x}"/>')
open(sys.argv[2], 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(rows) + '\n</resources>\n')
PY

# The manifest Robolectric reads; aapt gets a copy without the attributes framework-res (API 29) lacks.
manifest=$work/AndroidManifest.xml
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$manifest"
mkdir -p "$work/aapt" && sed -E 's#android:dataExtractionRules="[^"]*"##' "$manifest" > "$work/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-crunch -M "$work/aapt/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$work/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" -m -J "$gen" --extra-packages "$extra" -F "$work/resources.ap_"
rm -f "$gen/com/quadelin/kochbuch/R.java"   # the handwritten R.java is the source of the app's ids

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$work/resources.ap_
android_custom_package=com.quadelin.kochbuch
PROPS
