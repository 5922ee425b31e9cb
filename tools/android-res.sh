#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin in generate-sources):
# copies the app sources less the excluded files, unpacks the AARs, compiles the app's and the
# libraries' res with Debian's aapt v1 against framework-res.apk, pins every id to the value that
# the committed R.java gives, and writes Robolectric's test_config.properties.
set -euo pipefail
build=$1 manifest=$2 res=$3 assets=$4 src=$5 appsrc=$6 excludes="${*:7}"
fw=/usr/share/android-framework-res/framework-res.apk
rjava=$src/cn/ms/pages/replica/R.java
and=$build/android gen=$build/generated-sources/aapt
say() { echo "android-res: $*"; }

# 1. the sources that the build compiles
rm -rf "$appsrc" && mkdir -p "$appsrc" && cp -r "$src/." "$appsrc/"
for f in $excludes; do rm -f "$appsrc/$f"; done

# 2. unpack the AARs and fix the two things in library res that aapt v1 rejects
rm -rf "$build/aar" "$and" "$gen" && mkdir -p "$build/aar" "$and/pins/values" "$gen" \
  "$build/classes" "$and/assets"
for f in "$build"/aars/test/*.aar; do
  name=$(basename "$f" .aar)
  mkdir -p "$build/aar/$name" && unzip -q -o "$f" -d "$build/aar/$name"
  # test-only AARs (androidx.test) land here too: Maven puts no AAR on the test compile class path
  [ -f "$build/aar/$name/classes.jar" ] && unzip -q -o "$build/aar/$name/classes.jar" -d "$build/classes"
  if [ -d "$build/aar/$name/res" ]; then
    grep -rl 'android:lStar' "$build/aar/$name/res" | xargs -r sed -i '/android:lStar/d' || true
    grep -rl '<id name=' "$build/aar/$name/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
  fi
done
libres=() pkgs=()
for d in $(ls -d "$build"/aar/*/ | sort); do
  [ -f "$build/aars/main/$(basename "$d").aar" ] || continue
  [ -d "$d/res" ] && libres+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d "$assets" ] && assetdir=$assets || assetdir=$and/assets

# 3. pass 1: every resource of the merged table with its real name
aapt package -f --auto-add-overlay -M "$manifest" -I "$fw" -S "$res" "${libres[@]}" -P "$and/all-resources.xml"

# 4. pins: each resource whose name R.java gives gets R.java's id; every other type gets one pin in a
#    free type slot (aapt v1 aborts with "First type is not attr!" unless type 0x01 is left empty)
awk '
  FNR == NR {
    if (match($0, /static final class [a-z_]+/)) { t = substr($0, RSTART + 19, RLENGTH - 19); next }
    if (match($0, /public static int [A-Za-z0-9_]+ = [0-9]+;/)) {
      split(substr($0, RSTART + 18, RLENGTH - 19), a, " = ")
      committed[t "/" a[1]] = a[2] + 0; typebyte[t] = int((a[2] + 0) / 65536) % 256
      if ((a[2] + 0) % 65536 >= top[t]) top[t] = (a[2] + 0) % 65536 + 1
    }
    next
  }
  match($0, /<public type="[^"]+" name="[^"]+"/) {
    split($0, q, "\""); type = q[2]; name = q[4]
    if (!(type in seen)) { seen[type] = 1; order[++n] = type; first[type] = name }
    key = name; gsub(/[.:-]/, "_", key)
    if ((type "/" key) in committed) { pin[++m] = type SUBSEP name SUBSEP committed[type "/" key] }
  }
  END {
    for (t in typebyte) used[typebyte[t]] = 1
    slot = 2
    print "<resources>" > pub; print "<resources>" > ids
    for (i = 1; i <= m; i++) {
      split(pin[i], p, SUBSEP)
      printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", p[1], p[2], p[3] > pub
      if (p[1] == "id") printf "  <item type=\"id\" name=\"%s\" />\n", p[2] > ids
      pinned[p[1]] = 1
    }
    for (i = 1; i <= n; i++) {
      t = order[i]
      if (t in pinned) continue
      if (t in typebyte) { b = typebyte[t] } else { while (slot in used) slot++; b = slot; used[slot] = 1 }
      printf "  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x%04x\" />\n", t, first[t], b, (t in typebyte) ? top[t] : 0 > pub
      if (t == "id") printf "  <item type=\"id\" name=\"%s\" />\n", first[t] > ids
    }
    print "</resources>" > pub; print "</resources>" > ids
    printf "android-res: %d resources pinned from R.java, %d types in all\n", m, n
  }' pub="$and/pins/values/public.xml" ids="$and/pins/values/ids.xml" "$rjava" "$and/all-resources.xml"

# 5. pass 2: the resources apk and the library R classes
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$fw" -S "$res" -S "$and/pins" "${libres[@]}" \
  -J "$gen" -F "$and/resources.ap_" -A "$assetdir" --extra-packages "$extra"

# 6. aapt's ids must be the committed ones; the committed R.java is the one compiled
awk '
  FNR == NR {
    if (match($0, /static final class [a-z_]+/)) { t = substr($0, RSTART + 19, RLENGTH - 19); next }
    if (match($0, /public static int [A-Za-z0-9_]+ = [0-9]+;/)) {
      split(substr($0, RSTART + 18, RLENGTH - 19), a, " = "); committed[t "/" a[1]] = a[2] + 0
    }
    next
  }
  match($0, /static final class [a-z_]+/) { t = substr($0, RSTART + 19, RLENGTH - 19); next }
  match($0, /public static final int [A-Za-z0-9_]+=0x[0-9a-f]+;/) {
    split(substr($0, RSTART + 24, RLENGTH - 25), a, "=")
    if ((t "/" a[1]) in committed) {
      n++; v = 0; h = substr(a[2], 3)
      for (k = 1; k <= length(h); k++) v = v * 16 + index("0123456789abcdef", substr(h, k, 1)) - 1
      if (v != committed[t "/" a[1]]) { bad++; printf "id mismatch: %s.%s committed 0x%08x aapt 0x%08x\n", t, a[1], committed[t "/" a[1]], v }
    }
  }
  END { printf "android-res: %d ids of the committed R.java checked against aapt, %d differ\n", n, bad; exit bad > 0 }
' "$rjava" "$gen/cn/ms/pages/replica/R.java"
rm -f "$gen/cn/ms/pages/replica/R.java"
say "${#pkgs[@]} library R packages"

# 7. Robolectric's view of the app
mkdir -p "$build/generated-test-resources/robolectric/com/android/tools"
cat > "$build/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$and/resources.ap_
android_merged_manifest=$manifest
android_merged_assets=$assetdir
android_custom_package=cn.ms.pages.replica
EOF
