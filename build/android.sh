#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, links the app's
# resources with the AARs' through Debian's aapt into R, and builds the native libraries.
set -euo pipefail
java_home=$1
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/aapt $t/native
# The lists have no final newline; split them on ':'.
compile=$(tr ':' '\n' < $t/aar-compile.txt)
test_only=$(tr ':' '\n' < $t/aar-test.txt | grep -vxF "$compile" || true)
res_dirs=()
n=0
unpack() { # aar, class folder
    n=$((n + 1))
    local dir=$t/aar/$n-$(basename "$1" .aar)
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qqo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    if [ "$2" = $t/classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_dirs+=(-S "$dir/res"); fi
}
for aar in $compile; do unpack "$aar" $t/classes; done
for aar in $test_only; do unpack "$aar" $t/test-classes; done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.design:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview:android.support.mediacompat \
    -J $t/generated-sources/aapt -F $t/resources.ap_

jni=(-I"$java_home/include" -I"$java_home/include/linux")
gcc -shared -fPIC -O2 stubs/fmod/fmod.c -o $t/native/libfmod.so
gcc -shared -fPIC -O2 -Wall "${jni[@]}" src/main/c/vcmain.c $(pkg-config --cflags --libs sndfile) -lm -lpthread \
    -o $t/native/libvcmain.so
