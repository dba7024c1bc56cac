#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: the classes of the AARs that
# maven-dependency-plugin copied into TARGET/aar go into TARGET/classes, Debian's aapt makes R and
# the resource file that Robolectric loads (with the tests' assets, which Robolectric reads from
# it), and gcc builds the native engine's stand-in.
set -euo pipefail
target="$1"
mkdir -p "$target/aar-x" "$target/classes" "$target/generated-sources/r" "$target/native"
for aar in "$target"/aar/*.aar; do
	dir="$target/aar-x/$(basename "$aar" .aar)"
	mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; fi
	done
done
aapt package -f -m --auto-add-overlay \
	-J "$target/generated-sources/r" \
	-M src/main/AndroidManifest.xml \
	-S src/main/res \
	-A src/test/assets \
	-S "$target"/aar-x/odnoklassniki-android-sdk-*/res \
	-S "$target"/aar-x/androidsdk-*/res \
	-S "$target"/aar-x/HockeySDK-*/res \
	-S "$target"/aar-x/play-services-basement-*/res \
	-S "$target"/aar-x/facebook-android-sdk-*/res \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages com.oblalor.gamesystem:ru.ok.android.sdk:com.vk.sdk:net.hockeyapp.android:com.google.android.gms.common:com.facebook.android \
	-F "$target/resources.ap_"
gcc -shared -fPIC -o "$target/native/libgladiators.so" stubs/gladiators.c
