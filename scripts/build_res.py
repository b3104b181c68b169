"""Resource build for Maven (no Android SDK): python3 scripts/build_res.py <basedir> [res-dir]

1. unpacks each AAR (target/aar) and its classes into target/aar-classes and target/classes
2. copies each AAR's res/ to target/lib-res, rewriting what aapt v1 rejects
3. pins every resource of both R.java files (target/gen-res/values/public.xml), attr at
   type 01 and anim at 04, runs aapt, then swaps types 01 and 04 (typeswap.py)
4. writes the library R classes (target/generated-sources/lib-r) and test_config.properties
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

sys.dont_write_bytecode = True
import typeswap  # noqa: E402

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PKG = 'com.bellabex.gamedns'
R_FILES = ['src/main/java/com/bellabex/gamedns/R.java', 'src/main/java/com/galsaren/popupdialog/R.java']
NO_RES = ('android.support.', 'androidx.test.')  # packages: classes only
FIRST = ('com.google.android.material.',)  # overrides the other libraries


def log(msg):
    print('[build_res] ' + msg, flush=True)


def newest(paths):
    m = 0
    for p in paths:
        for root, _, files in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            for f in files:
                try:
                    m = max(m, os.path.getmtime(os.path.join(root, f)))
                except OSError:
                    pass
    return m


def unpack_aars(t):
    """Unzip each AAR, its classes.jar and libs/*.jar (into aar-classes, copied to classes)."""
    libs, changed = [], False
    for aar in sorted(glob.glob(os.path.join(t, 'aar', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        x = os.path.join(t, 'aar-x', name)
        if not os.path.isdir(x) or os.path.getmtime(x) < os.path.getmtime(aar):
            changed = True
            shutil.rmtree(x, ignore_errors=True)
            os.makedirs(x)
            subprocess.check_call(['unzip', '-qo', aar, '-d', x])
            for jar in [os.path.join(x, 'classes.jar')] + glob.glob(os.path.join(x, 'libs', '*.jar')):
                if os.path.isfile(jar):
                    subprocess.check_call(['unzip', '-qo', jar, '-d', os.path.join(t, 'aar-classes'), '-x', 'META-INF/*'],
                                          stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        m = re.search(r'package="([^"]+)"', open(os.path.join(x, 'AndroidManifest.xml')).read())
        libs.append((name, x, m.group(1)))
    stamp = os.path.join(t, 'classes', '.aar-classes')
    if changed or not os.path.isfile(stamp):
        shutil.copytree(os.path.join(t, 'aar-classes'), os.path.join(t, 'classes'), dirs_exist_ok=True)
        open(stamp, 'w').close()
    return libs


def fix_lib_res(src, dst):
    """Copy one AAR's res/, rewriting what aapt v1 rejects."""
    shutil.rmtree(dst, ignore_errors=True)
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        kind = rel.split(os.sep)[0].split('-')[0]
        for f in files:
            s, d = os.path.join(root, f), os.path.join(dst, rel, f)
            if not f.endswith('.xml') or kind == 'raw':
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            if kind == 'values':
                text = re.sub(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr\s[^>]*name="android:[^>]*>',
                              lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
            elif kind == 'layout':
                text = text.replace('"@id/', '"@+id/')
            open(d, 'w', encoding='utf-8').write(text)


def parse_r_java(path):
    """{(type, name): id} of one R.java (ids decimal or hex), attrs from styleables included."""
    text = open(path, encoding='utf-8').read()
    res, arrays, indexes = {}, {}, {}
    for m in re.finditer(r'public static final class (\w+)\s*\{(.*?)\n    \}', text, re.S):
        t, body = m.group(1), m.group(2)
        if t == 'styleable':
            for a in re.finditer(r'(\w+)\s*=\s*new int\[\]\s*\{([^}]*)\}', body):
                arrays[a.group(1)] = [int(v, 0) for v in re.findall(r'0x[0-9a-fA-F]+|\d+', a.group(2))]
            for a in re.finditer(r'public static (?:final )?int (\w+)\s*(?:=\s*(\d+))?;', body):
                indexes[a.group(1)] = int(a.group(2) or 0)
            continue
        for a in re.finditer(r'public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', body):
            res[(t, a.group(1))] = int(a.group(2), 0)
    for field, idx in indexes.items():
        owner = max((s for s in arrays if field.startswith(s + '_')), key=len, default=None)
        if owner and idx < len(arrays[owner]) and arrays[owner][idx] >> 24 == 0x7f:
            res.setdefault(('attr', field[len(owner) + 1:]), arrays[owner][idx])
    return res


def pinned_ids(base):
    pins = {}
    for f in R_FILES:
        p = os.path.join(base, f)
        if not os.path.isfile(p):
            continue
        for key, rid in parse_r_java(p).items():
            if key in pins and pins[key] != rid:
                log('CONFLICT %s/%s: %s vs %s (%s)' % (key[0], key[1], hex(pins[key]), hex(rid), f))
                continue
            pins.setdefault(key, rid)
    by_id = {}
    for key, rid in sorted(pins.items()):
        if rid in by_id:
            log('CONFLICT id %s: %s/%s and %s/%s' % (hex(rid), by_id[rid][0], by_id[rid][1], key[0], key[1]))
        by_id.setdefault(rid, key)
    return pins


def aapt(base, t, res_dirs, apk, rdir=None):
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK, '-F', apk]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(base, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if rdir:
        os.makedirs(rdir, exist_ok=True)
        cmd += ['-m', '-J', rdir]
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if r.returncode:
        sys.stdout.write(r.stdout)
        sys.exit('aapt failed (%d)' % r.returncode)


def defined_resources(apk):
    """{(type, R field name): real name} of every resource in an apk."""
    out = subprocess.check_output(['aapt', 'dump', 'resources', apk], text=True)
    found = {}
    for m in re.finditer(r'spec resource 0x[0-9a-f]+ [\w.]+:(\w+)/(\S+?):', out):
        found[(m.group(1), re.sub(r'[.:-]', '_', m.group(2)))] = m.group(2)
    return found


def write_pins(gen, pins, found):
    vals = os.path.join(gen, 'values')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(vals)
    pub, ids = [], []
    for (t, name), rid in sorted(pins.items(), key=lambda kv: kv[1]):
        real = found.get((t, name))
        if real is None:
            continue
        if t in ('attr', 'anim'):
            rid = typeswap.swap_id(rid)
        pub.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, real, rid))
        if t == 'id':
            ids.append('    <item type="id" name="%s"/>' % real)
    for f, lines in (('public.xml', pub), ('ids.xml', ids)):
        with open(os.path.join(vals, f), 'w') as out:
            out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(lines))
    return len(pub)


def read_aapt_r(path):
    """{(type, name): value-text} from aapt's R.java, ids swapped."""
    text = open(path).read()
    vals, t = {}, None
    for m in re.finditer(r'class (\w+) \{|public static final int(\[\])? (\w+)\s*=\s*(\{[^}]*\}|[^;]+);', text):
        if m.group(1):
            t = m.group(1)
            continue
        v = m.group(4).strip()
        if t != 'styleable' or m.group(2):
            v = re.sub(r'0x7f0[14][0-9a-f]{4}', lambda x: '0x%08x' % typeswap.swap_id(int(x.group(0), 16)), v)
        vals[(t, m.group(3))] = re.sub(r'\s+', ' ', v)
    return vals


def write_lib_r(libs, aapt_r, outdir):
    shutil.rmtree(outdir, ignore_errors=True)
    done = set()
    for name, x, pkg in libs:
        rtxt = os.path.join(x, 'R.txt')
        if pkg in done or pkg == APP_PKG or not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        done.add(pkg)
        classes = {}
        for line in open(rtxt):
            p = line.split()
            if len(p) >= 3 and (p[1], p[2]) in aapt_r:
                decl = 'int[]' if p[0] == 'int[]' else 'int'
                classes.setdefault(p[1], {})[p[2]] = '        public static final %s %s = %s;' % (
                    decl, p[2], aapt_r[(p[1], p[2])])
        d = os.path.join(outdir, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as out:
            out.write('/* Generated by scripts/build_res.py from aapt output. */\npackage %s;\n\n' % pkg)
            out.write('public final class R {\n')
            for t in sorted(classes):
                out.write('    public static final class %s {\n%s\n    }\n' % (t, '\n'.join(
                    classes[t][n] for n in sorted(classes[t]))))
            out.write('}\n')
    return len(done)


def main():
    base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
    app_res = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(base, 'src/main/res')
    t = os.path.join(base, 'target')
    apk = os.path.join(t, 'app-res.apk')
    libs = unpack_aars(t)
    inputs = [app_res, os.path.join(base, 'src/main/AndroidManifest.xml'), os.path.join(base, 'src/main/assets'),
              os.path.join(t, 'aar'), os.path.dirname(os.path.abspath(__file__))] + [os.path.join(base, f) for f in R_FILES]
    stamp = os.path.join(t, 'app-res.stamp')
    if os.path.isfile(stamp) and open(stamp).read() == app_res and os.path.getmtime(stamp) >= newest(inputs):
        log('resources up to date')
        return
    lib_dirs = []
    order = sorted(libs, key=lambda l: (not l[0].startswith(FIRST), l[0]))
    for name, x, pkg in order:
        if os.path.isdir(os.path.join(x, 'res')) and not pkg.startswith(NO_RES):
            d = os.path.join(t, 'lib-res', name)
            fix_lib_res(os.path.join(x, 'res'), d)
            lib_dirs.append(d)
    res_dirs = ([app_res] if os.path.isdir(app_res) else []) + lib_dirs
    # pass 1: what is defined at all (real names); pass 2: pinned
    aapt(base, t, res_dirs, apk + '.pass1')
    found = defined_resources(apk + '.pass1')
    gen = os.path.join(t, 'gen-res')
    n = write_pins(gen, pinned_ids(base), found)
    scratch = os.path.join(t, 'aapt-r')
    shutil.rmtree(scratch, ignore_errors=True)
    aapt(base, t, [gen] + res_dirs, apk + '.unswapped', scratch)
    typeswap.swap_apk(apk + '.unswapped', apk)
    aapt_r = read_aapt_r(os.path.join(scratch, *APP_PKG.split('.'), 'R.java'))
    k = write_lib_r(libs, aapt_r, os.path.join(t, 'generated-sources', 'lib-r'))
    cfg = os.path.join(t, 'generated-test-resources', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as out:
        out.write('android_merged_manifest=%s\nandroid_resource_apk=%s\n' % (
            os.path.join(base, 'src/main/AndroidManifest.xml'), apk))
    open(stamp, 'w').write(app_res)
    log('%s: %d resources pinned, %d library R classes' % (apk, n, k))


if __name__ == '__main__':
    main()
