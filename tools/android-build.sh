#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that the dependency plugin
# copied to target/aars and target/test-aars, packages the app's resources and assets with Debian's
# aapt into target/resources.ap_, writes one R class per AAR package with aapt's final ids, checks
# the committed R.java against aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$t/aar" "$t/aar-test" "$t/generated-sources/aapt" "$t/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$t/aapt"

# Classes of each AAR go straight onto the class path (main or test).
unpack() { # aar, classes dir, unpack dir
  local d=$3/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  true
}
for a in "$t"/aars/*.aar; do unpack "$a" "$t/classes" "$t/aar"; done
for a in "$t"/test-aars/*.aar; do unpack "$a" "$t/test-classes" "$t/aar-test"; done

# aapt v1 reads neither the <id name=".."/> shorthand nor android:lStar (newer than its framework).
res_args=(-S src/main/res)
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] || continue
  { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g'
  { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
  res_args+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" \
  "${res_args[@]}" -A src/main/assets -J "$t/aapt" --output-text-symbols "$t/aapt" \
  -F "$t/resources.ap_"
syms=$t/aapt/R.txt

# androidx.core's ColorStateListItem gets android:lStar (0x01010647) back, sorted after the two
# older framework attributes, so its indexes match what ColorStateListInflaterCompat reads.
grep -q 'ColorStateListItem { 0x010101a5, 0x0101031f, 0x7f' "$syms"
sed -i -e 's/ColorStateListItem { 0x010101a5, 0x0101031f, /&0x01010647, /' \
  -e 's/^int styleable ColorStateListItem_alpha 2$/int styleable ColorStateListItem_alpha 3/' \
  -e 's/^int styleable ColorStateListItem_lStar 3$/int styleable ColorStateListItem_lStar 4\nint styleable ColorStateListItem_android_lStar 2/' "$syms"

# One R class per AAR package, holding that AAR's symbols with aapt's final values.
for d in "$t"/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  out=$t/generated-sources/aapt/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; arr[k] = ($1 == "int[]"); next }
    { k = $2 " " $3; if (!(k in val)) next; types[$2] = 1; n[$2]++; line[$2, n[$2]] = k }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (ty in types) {
        print "  public static final class " ty " {"
        for (i = 1; i <= n[ty]; i++) {
          k = line[ty, i]; split(k, p, " ")
          if (arr[k]) { v = val[k]; gsub(/[{}]/, "", v); print "    public static int[] " p[2] " = {" v "};" }
          else print "    public static int " p[2] " = " val[k] ";"
        }
        print "  }"
      }
      print "}"
    }' "$syms" "$d/R.txt" > "$out"
done

# The committed R.java keeps its ids (res/values/public.xml pins them): check them against aapt.
grep -o 'int [a-z_A-Z0-9]* = [0-9]*' src/main/java/com/quavifen/app/R.java | while read -r _ name _ id; do
  printf -v hex '0x%08x' "$id"
  grep -q " $name $hex\$" "$syms" || { echo "R.java: $name=$hex differs from aapt's $(grep " $name " "$syms")" >&2; exit 1; }
done

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.quavifen.app
EOF
