#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the AARs of the class path, rewrites the
# two support-library ones to androidx, lets Debian's aapt write R and the resource package, and
# compiles the Kotlin sources (with kotlin-android-extensions) into target/classes before javac.
set -euo pipefail
T=target; B=$T/build
FW=/usr/share/android-framework-res/framework-res.apk
IFS=: read -ra COMPILE < <(cat $B/compile.cp; echo)
TOOLS=$(cat $B/tools.cp)
mkdir -p $B/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools

# The AARs, copied by maven-dependency-plugin into $B/aars/, are unpacked into $B/aar/<artifact>-<version>/.
res=(); pkgs=()
for f in $B/aars/*.aar; do
  d=$B/aar/$(basename "$f" .aar)
  if [ ! -f "$d/.prepared" ]; then
    unzip -qo "$f" -d "$d"
    case $(basename "$d") in
      library-0.4.3|library-1.4.0)  # stickyheadersrecyclerview and materialratingbar: support library
        java -cp "$TOOLS" build/Jetify.java "$d/classes.jar" "$d/classes-androidx.jar"
        [ ! -f "$d/classes-androidx.jar" ] || mv "$d/classes-androidx.jar" "$d/classes.jar" ;;
    esac
    # Debian's aapt reads no <id name="x"/> tag.
    [ ! -f "$d/res/values/values.xml" ] || sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
    touch "$d/.prepared"
  fi
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.cardview's R is checked in with the sources.
  [ "$pkg" = androidx.cardview ] || pkgs+=("$pkg")
done
jars=(); for f in "${COMPILE[@]}"; do [[ $f != *.jar ]] || jars+=("$f"); done

if [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $B/app.ap_ 2>/dev/null | head -1)" ] && [ -f $B/app.ap_ ]; then
  echo "resources up to date"
else
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I $FW -J $T/generated-sources/r -F $B/app.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$B/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.welratec.android
PROPS

if [ -f $B/kotlin.stamp ] && [ -z "$(find src/main/java stubs/android $B/app.ap_ -newer $B/kotlin.stamp | head -1)" ]; then
  echo "Kotlin classes up to date"
else
  ext=$(tr : '\n' <<< "$TOOLS" | grep kotlin-android-extensions-)
  java -cp "$TOOLS" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -Xplugin="$ext" \
    -P plugin:org.jetbrains.kotlin.android:package=com.welratec.android \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
    -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn -no-stdlib -no-reflect -jvm-target 11 -nowarn \
    -d $T/classes -cp "$T/classes:$(IFS=:; echo "${jars[*]}")" \
    src/main/java stubs/android/java $T/generated-sources/r
  touch $B/kotlin.stamp
fi
