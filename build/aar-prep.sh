#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources). Turns the AARs that Maven
# resolved into something javac/kotlinc/Robolectric can use, with Debian's aapt (v1):
#   1. unpack each AAR; its classes.jar + libs/*.jar go into target/classes
#      (test-scope AARs into target/test-classes), so they are on every classpath;
#   2. copy each AAR's res/ to target/aapt/res/<aar>, rewriting aapt2-only syntax;
#   3. build target/aapt/android-extra.apk: the public android:attr's of the SDK in
#      android-all that framework-res.apk (API 29) lacks (android:lStar, ...), with their real ids;
#   4. aapt package -> R.java for the app and every library whose code reads its own R,
#      and target/aapt/resources.ap_ (binary manifest + resources.arsc + res/ + assets/);
#   5. write com/android/tools/test_config.properties for Robolectric.
#   0. stage the sources to compile into target/main-src (see build/staged.lst);
# Usage: aar-prep.sh <basedir> <build-dir> <android-all.jar>
set -euo pipefail
export LC_ALL=C

BASE=$1 T=$2 ANDROID_ALL=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
W=$T/aapt
GEN=$T/generated-sources/r

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$W/aar" "$W/res" "$T/classes" "$T/test-classes" "$GEN"

# 0. sources to compile: the files listed in build/staged.lst (paths under src/main/java) while
#    not every file compiles yet; all of src/main/java once that list is gone
rm -rf "$T/main-src"; mkdir -p "$T/main-src"
if [ -f "$BASE/build/staged.lst" ]; then
  (cd "$BASE/src/main/java" && grep -v '^#' "$BASE/build/staged.lst" | sed '/^$/d' | xargs -r cp --parents -t "$T/main-src")
else
  cp -r "$BASE/src/main/java/." "$T/main-src/"
fi

unjar() { # unjar <zip> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# aars-main.txt / aars-all.txt: ':'-separated AAR paths in Maven classpath order,
# written by dependency:build-classpath (includeScope runtime / test).
aar_list() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }  # (file has no final newline)
aar_list "$W/aars-main.txt" > "$W/main.lst"
aar_list "$W/aars-all.txt" | grep -vxF -f "$W/main.lst" > "$W/test.lst" || true

# 1. unpack AARs, put their classes on the classpath
explode() { # explode <list> <classes-dir>
  while read -r aar; do
    name=$(basename "$aar" .aar)
    d=$W/aar/$name
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; unjar "$aar" "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unjar "$j" "$d/classes"; fi
      done
      touch "$d/.done"
    fi
    if [ -d "$d/classes" ]; then cp -r "$d/classes/." "$2/"; fi
  done < "$1"
}
explode "$W/main.lst" "$T/classes"
explode "$W/test.lst" "$T/test-classes"

# 2. library res dirs (Maven order = precedence), sanitized for aapt1; R packages
RES_ARGS=() PKGS=() RTXT_PKGS=() RTXT_FILES=()
while read -r aar; do
  name=$(basename "$aar" .aar)
  d=$W/aar/$name
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r=$W/res/$name
    if [ ! -f "$r.done" ]; then   # (stamp beside, not inside: aapt would read it)
      rm -rf "$r"; mkdir -p "$r"; cp -r "$d/res/." "$r/"
      # aapt2-only short forms -> aapt1 forms
      find "$r" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
      # aapt1 cannot resolve forward @id/ references: declare them where used
      find "$r" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \) -type f -print0 \
        | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
      touch "$r.done"
    fi
    RES_ARGS+=(-S "$r")
  fi
  # R class for the library only if its bytecode references <pkg>/R$...
  pkg=$(pkg_of "$d/AndroidManifest.xml")
  if [ -n "$pkg" ] && [ -d "$d/classes" ] && grep -rqaF "${pkg//.//}/R\$" "$d/classes"; then
    PKGS+=("$pkg")
    if [ -s "$d/R.txt" ]; then RTXT_PKGS+=("$pkg"); RTXT_FILES+=("$d/R.txt"); fi
  fi
done < "$W/main.lst"

# 3. android-extra.apk: public attrs of android-all's SDK that API-29 framework-res lacks
EXTRA=$W/android-extra
if [ ! -f "$W/android-extra.apk" ]; then
  rm -rf "$EXTRA"; mkdir -p "$EXTRA/res/values"
  echo '<manifest package="android"/>' > "$EXTRA/AndroidManifest.xml"
  "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
    | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$EXTRA/fw-attrs.txt"
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' \
    | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' | sort > "$EXTRA/sdk-attrs.txt"
  {
    echo '<resources>'
    join -v1 "$EXTRA/sdk-attrs.txt" "$EXTRA/fw-attrs.txt" | while read -r n id; do
      printf '  <attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n' "$n"
      printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$id"
    done
    echo '</resources>'
  } > "$EXTRA/res/values/attrs.xml"
  "$AAPT" package -f -x -M "$EXTRA/AndroidManifest.xml" -S "$EXTRA/res" -F "$W/android-extra.apk"
fi

# 4. aapt package (R.java for the app; libraries without an R.txt get theirs via --extra-packages)
APP_PKG=$(pkg_of "$MANIFEST")
EXTRA_PKGS=$(printf '%s\n' "${PKGS[@]}" | grep -vxF "$APP_PKG" | grep -vxF -f <(printf '%s\n' "${RTXT_PKGS[@]}") | sort -u | paste -sd: - || true)
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
APP_RES=()
[ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")
rm -rf "$GEN"; mkdir -p "$GEN"
# (aapt warns "entry count inconsistent"/"beyond type entryCount" for the extra attrs: harmless)
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" -I "$W/android-extra.apk" \
  ${EXTRA_PKGS:+--extra-packages "$EXTRA_PKGS"} \
  -J "$GEN" -F "$W/resources.ap_" --output-text-symbols "$W" \
  2> >(grep -v -e 'entry count inconsistent' -e 'beyond type entryCount' >&2)

# Library R classes as AGP makes them: the symbols listed in the AAR's R.txt, with the app's final
# ids (from aapt's R.txt). Much smaller than aapt's --extra-packages copies of the whole app R.
for i in "${!RTXT_PKGS[@]}"; do
  pkg=${RTXT_PKGS[$i]}
  [ "$pkg" = "$APP_PKG" ] && continue
  mkdir -p "$GEN/${pkg//.//}"
  awk -v pkg="$pkg" '
    function key(a, t, n) { return (a == "int[]" ? "[]" : "") t " " n }
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key($1, $2, $3)] = v; next }
    (key($1, $2, $3) in val) {
      if (!($2 in body)) order[++nt] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[key($1, $2, $3)] ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= nt; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      print "}"
    }' "$W/R.txt" "${RTXT_FILES[$i]}" > "$GEN/${pkg//.//}/R.java"
done

# 5. Robolectric build-system config (keys read by Robolectric 4.18.1's DefaultManifestFactory)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$W/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "aar-prep: $(wc -l < "$W/main.lst") main + $(wc -l < "$W/test.lst") test AARs, $((${#RES_ARGS[@]} / 2)) res dirs; R for $APP_PKG, ${#RTXT_PKGS[@]} libraries from R.txt, $(echo "$EXTRA_PKGS" | tr ':' '\n' | grep -c . || true) via --extra-packages"
