#!/usr/bin/env bash
# Android steps of the Maven build (called from pom.xml): aapt makes R and the resource table from
# the app's res/ and each AAR's; kotlinc (with the Kotlin Android Extensions plugin) and javac
# compile the app; kotlinc compiles the tests and the server stand-in.
# Environment: KOTLINC_CP (the compiler), CP (the class path), BASEDIR.
set -euo pipefail
cd "$BASEDIR/target"
# android-all carries android.annotation.Nullable, which an SDK android.jar does not show to Kotlin:
# its findViewById results stay platform types, as the app's code expects.
android_ext="-Xplugin=kotlin-android-extensions.jar -P plugin:org.jetbrains.kotlin.android:package=com.obrirel.jainmoneypay -P plugin:org.jetbrains.kotlin.android:variant=main;$BASEDIR/src/main/res"
kotlinc() { java -cp "$KOTLINC_CP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 1.8 \
  -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn -nowarn $android_ext "$@"; }

case "$1" in
resources)
  rm -rf aar aar-classes generated-sources/r && mkdir -p aar aar-classes generated-sources/r
  res=() pkgs=()
  for f in aars/*.aar; do
    n=$(basename "$f" .aar); unzip -qo "$f" -d "aar/$n"
    for j in "aar/$n/classes.jar" "aar/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d aar-classes -x 'META-INF/*'
    done
    if [ -n "$(ls -A "aar/$n/res" 2>/dev/null)" ]; then
      res+=(-S "aar/$n/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "aar/$n/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
  aapt package -f -m --auto-add-overlay -M "$BASEDIR/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$BASEDIR/src/main/res" "${res[@]}" \
    -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  ;;
compile)
  kotlinc -module-name jainmoneypay -cp "aar-classes:$CP" -d classes "$BASEDIR/src/main/java" generated-sources/r
  find "$BASEDIR/src/main/java" generated-sources/r -name '*.java' > java-sources.txt
  javac -nowarn -Xlint:-options -source 8 -target 8 -encoding UTF-8 -cp "classes:aar-classes:$CP" -d classes @java-sources.txt
  ;;
test-compile)
  # test-parameter-injector (from Robolectric) carries Kotlin 2 metadata that kotlinc 1.7 can't read.
  cp=$(echo "$CP" | tr ':' '\n' | grep -v test-parameter-injector | paste -sd:)
  kotlinc -module-name jainmoneypay-test -Xfriend-paths="$BASEDIR/target/classes" -cp "aar-classes:$cp" \
    -d test-classes "$BASEDIR/src/test/java" "$BASEDIR/stubs"
  ;;
esac
