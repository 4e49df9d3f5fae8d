#!/usr/bin/env python3
"""Prepares the Android side of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks every AAR that maven-dependency-plugin copied: classes.jar and libs/*.jar into
   target/classes (test-only AARs into target/test-classes), merging META-INF/services files.
2. Copies each AAR's res, rewriting what Debian's aapt v1 rejects.
3. Links the app's res with all of them (aapt package) into target/resources.ap_ and writes the
   app's R, and each library's R from the library's R.txt names with the app's values
   (androidx.recyclerview's R is the project's own, in src/main/java).
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"
OWN_R = {"androidx.recyclerview"}
LSTAR = 0x01010647  # android:lStar, newer than Debian's framework-res

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
gen = os.path.join(target, "generated-sources", "r")
work = os.path.join(target, "aar-unpacked")


def unpack_classes(aar, out_dir, services):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            tmp = os.path.join(work, "jar.tmp")
            with open(tmp, "wb") as f:
                f.write(z.read(name))
            with zipfile.ZipFile(tmp) as j:
                for entry in j.namelist():
                    if entry.endswith("/"):
                        continue
                    if entry.startswith("META-INF/services/"):
                        services.setdefault(entry, []).append(j.read(entry).decode())
                    elif entry.endswith(".class") or not entry.startswith("META-INF/"):
                        j.extract(entry, out_dir)


def write_services(out_dir, services):
    for entry, parts in services.items():
        path = os.path.join(out_dir, entry)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("\n".join(p.strip() for p in parts) + "\n")


def fix_res_file(path, ids):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'\s+android:lStar="[^"]*"|<attr\s+name="android:lStar"\s*/>', "", new)
    new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", new)
    new = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
    ids.update(re.findall(r'@\+?id/([A-Za-z0-9_]+)', new))
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def read_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { a, b }'."""
    entries = []
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                entries.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return entries


def library_r(package, symbols, app):
    by_type = {}
    styleables = {}
    current, current_name = None, ""
    for kind, rtype, name, value in symbols:
        if rtype == "styleable" and kind == "int[]":
            current, current_name = styleables.setdefault(name, {"ids": [], "children": {}}), name
            current["ids"] = [int(v, 16) for v in value.strip("{} ").replace(",", " ").split()]
        elif rtype == "styleable":
            # Children follow their array in R.txt.
            current["children"][name[len(current_name) + 1:]] = int(value)
        elif (rtype, name) in app:
            by_type.setdefault(rtype, {})[name] = app[(rtype, name)]
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype, items in sorted(by_type.items()):
        lines.append("    public static final class %s {" % rtype)
        lines += ["        public static final int %s = %s;" % item for item in sorted(items.items())]
        lines.append("    }")
    lines.append("    public static final class styleable {")
    for sname, s in sorted(styleables.items()):
        attrs = []
        for attr, index in s["children"].items():
            if attr == "android_lStar":
                attrs.append((LSTAR, attr))
            elif attr.startswith("android_"):
                attrs.append((s["ids"][index], attr))
            elif ("attr", attr) in app:
                attrs.append((int(app[("attr", attr)], 16), attr))
        attrs.sort()
        lines.append("        public static final int[] %s = { %s };" % (sname, ", ".join("0x%08x" % i for i, _ in attrs)))
        lines += ["        public static final int %s_%s = %d;" % (sname, attr, i) for i, (_, attr) in enumerate(attrs)]
    lines += ["    }", "}"]
    out = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w") as f:
        f.write("\n".join(lines) + "\n")


def main():
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(work)
    os.makedirs(gen)
    libraries = []  # (package, res dir, R.txt)
    assets = os.path.join(work, "assets")
    os.makedirs(assets)
    ids = set()
    for folder, out_dir in (("aar", os.path.join(target, "classes")), ("aar-test", os.path.join(target, "test-classes"))):
        src = os.path.join(target, folder)
        if not os.path.isdir(src):
            continue
        services = {}
        for aar in sorted(os.listdir(src)):
            path = os.path.join(src, aar)
            unpack_classes(path, out_dir, services)
            if folder != "aar":
                continue
            dest = os.path.join(work, aar[:-4])
            with zipfile.ZipFile(path) as z:
                for n in z.namelist():
                    if n.startswith(("res/", "assets/")) or n in ("AndroidManifest.xml", "R.txt"):
                        z.extract(n, dest)
            manifest = ET.parse(os.path.join(dest, "AndroidManifest.xml")).getroot()
            res = os.path.join(dest, "res")
            if os.path.isdir(res):
                for root, _, files in os.walk(res):
                    for name in files:
                        if name.endswith(".xml"):
                            fix_res_file(os.path.join(root, name), ids)
            if os.path.isdir(os.path.join(dest, "assets")):
                shutil.copytree(os.path.join(dest, "assets"), assets, dirs_exist_ok=True)
            libraries.append((manifest.get("package"), res, os.path.join(dest, "R.txt")))
        write_services(out_dir, services)

    # Forward @id references in library layouts: declare every id up front.
    extra = os.path.join(work, "extra-res", "values")
    os.makedirs(extra)
    with open(os.path.join(extra, "ids.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join('    <item type="id" name="%s"/>\n' % i for i in sorted(ids)))

    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(base, "src", "main", "res"), "-S", os.path.dirname(extra)]
    for _, res, _ in libraries:
        if os.path.isdir(res):
            cmd += ["-S", res]
    cmd += ["-A", assets, "-J", gen, "--output-text-symbols", work, "-F", apk]
    subprocess.run(cmd, check=True)

    app = {(rtype, name): value for _, rtype, name, value in read_symbols(os.path.join(work, "R.txt"))}
    merged = {}
    for package, _, rtxt in libraries:
        if package in OWN_R or not os.path.exists(rtxt):
            continue
        merged.setdefault(package, []).extend(read_symbols(rtxt))
    for package, symbols in merged.items():
        library_r(package, symbols, app)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
        f.write("android_merged_resources=%s\n" % os.path.join(base, "src", "main", "res"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=com.dalrovex.alarmclock\n")


if __name__ == "__main__":
    main()
