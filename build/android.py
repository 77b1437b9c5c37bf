#!/usr/bin/env python3
"""Build step of the Android parts Maven lacks (run by exec-maven-plugin at generate-sources).

- unzips each AAR's classes.jar (and libs/*.jar) into target/classes, Robolectric's own test AARs
  into target/test-classes;
- runs Debian's aapt over src/main/res plus every AAR's res/: R.java for the app and each library
  package, and the resource APK that Robolectric loads (named in test_config.properties);
- links the sources that pom.xml does not exclude into target/src-view, the folder both compilers read.
"""
import fnmatch, io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
TEST_ONLY = ('/androidx/test/', '/androidx/tracing/')


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        if entry.endswith('.class'):
                            jar.extract(entry, dest)


def unzip_res(aar, dest):
    """Returns the AAR's package name, and its res folder if it has one."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        for n in res:
            z.extract(n, dest)
    return package, (os.path.join(dest, 'res') if res else None)


def main():
    aars = [p for p in open(os.path.join(TARGET, 'aar-classpath.txt')).read().strip().split(os.pathsep) if p]
    stamp = os.path.join(TARGET, 'aars', 'done')
    packages, res_dirs = [], []
    fresh = not os.path.exists(stamp)
    for aar in sorted(aars):
        test = any(t in aar for t in TEST_ONLY)
        if fresh:
            unzip_classes(aar, os.path.join(TARGET, 'test-classes' if test else 'classes'))
        if test:
            continue
        package, res = unzip_res(aar, os.path.join(TARGET, 'aars', os.path.basename(aar)[:-4]))
        if package not in packages:
            packages.append(package)
        if res:
            res_dirs.append(res)
    open(stamp, 'w').close()

    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    os.makedirs(r_dir, exist_ok=True)
    apk = os.path.join(TARGET, 'vega-resources.apk')
    cmd = ['aapt', 'package', '-f', '-m', '-J', r_dir, '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-I', FRAMEWORK, '-S', os.path.join(ROOT, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['--auto-add-overlay', '--extra-packages', ':'.join(packages), '-F', apk]
    subprocess.run(cmd, check=True)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % apk)

    # The compiled sources: src/main/java less the files excluded in pom.xml, as links, so that
    # kotlinc and javac see the same set and nothing pulls an excluded file back in
    excluded = re.findall(r'<exclude>([^<]+)</exclude>', open(os.path.join(ROOT, 'pom.xml')).read())
    view = os.path.join(TARGET, 'src-view')
    shutil.rmtree(view, ignore_errors=True)
    src = os.path.join(ROOT, 'src/main/java')
    for base, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(base, f), src)
            if not any(fnmatch.fnmatch(rel, e) for e in excluded):
                os.makedirs(os.path.join(view, os.path.dirname(rel)), exist_ok=True)
                os.symlink(os.path.join(base, f), os.path.join(view, rel))


if __name__ == '__main__':
    sys.exit(main())
