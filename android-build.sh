#!/bin/sh
# Run by pom.xml: unpacks the AARs in $1, renames the refresh-* jars' support classes with jarjar ($2), makes R.
set -e
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes
cat > $t/jarjar.rules <<'RULES'
rule android.support.annotation.** androidx.annotation.@1
rule android.support.v4.app.** androidx.fragment.app.@1
rule android.support.v4.content.** androidx.core.content.@1
rule android.support.v4.view.ViewPager** androidx.viewpager.widget.ViewPager@1
rule android.support.v4.view.** androidx.core.view.@1
rule android.support.v4.widget.** androidx.core.widget.@1
rule android.support.v7.widget.RecyclerView** androidx.recyclerview.widget.RecyclerView@1
rule android.support.design.widget.CoordinatorLayout android.widget.AbsoluteLayout
rule android.support.design.widget.AppBarLayout android.widget.TableLayout
rule android.support.design.widget.*OnOffsetChangedListener java.util.EventListener
RULES
for aar in $(sed -n 's/^[^=]*=//p' "$1"); do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    case "$d" in
        *refresh-*) java -cp "$2" com.tonicsystems.jarjar.Main process $t/jarjar.rules "$d/classes.jar" "$d/renamed.jar"
                    mv "$d/renamed.jar" "$d/classes.jar" ;;
    esac
    unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/module_camera.apk -J $t/gen \
    --extra-packages "${packages#:}"
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
