// Run by gmavenplus-plugin (goal execute) at generate-sources, after Maven has resolved the
// test-scope dependency graph. It does what a Gradle/AGP build would otherwise do (1-4), runs
// Debian's aidl over src/main/aidl (5), and lays the sources to compile: src/main/java and stubs/
// less the files named in the left-out list and less stubs/host, which the tests compile (6):
//  1. unpacks every resolved AAR (type aar, transitive ones included) under target/aar/ and
//     turns the Maven artifact into its classes.jar so that compile, test-compile and surefire
//     class paths (all computed later from project.artifacts) contain the AAR classes;
//  2. runs Debian's aapt over src/main/res plus every AAR's res/ (as auto-added overlays) to
//     write R.java for the app package and for every library package (--extra-packages),
//     and a resource apk (resources.ap_) for Robolectric's binary resources mode;
//  3. writes com/android/tools/test_config.properties into target/test-classes;
//  4. rewrites the kotlin-android-extensions compiler plugin (published shaded for the
//     embeddable compiler) so that it links against kotlin-maven-plugin's unshaded compiler.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import groovy.xml.XmlSlurper

File basedir = project.basedir
File target = new File(project.build.directory)
String appPackage = project.properties['android.package']
String aaptExe = project.properties['aapt.executable'] ?: 'aapt'
String frameworkRes = project.properties['android.framework.res']

// aidl's own framework.aidl is not shipped by Debian; an empty preprocessed file will do
def frameworkAidl = {
    File fa = new File(target, 'aidl-framework.aidl')
    if (!fa.exists()) { fa.parentFile.mkdirs(); fa.text = '' }
    fa.path
}

// ---- 1. AARs -> classes.jar on the class paths ---------------------------------------------
File aarRoot = new File(target, 'aar')
def handler = new DefaultArtifactHandler('aar')
handler.extension = 'jar'
handler.language = 'java'
handler.addedToClasspath = true

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { ZipEntry e ->
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { it << ins } }
        }
    }
}

// AAR values were merged by AGP for aapt2; Debian's aapt (v1) rejects two aapt2-isms in them:
//  <id name="x"/>  (aapt1 wants <item type="id" name="x"/>), and a format="..." on an android:
//  attribute inside <declare-styleable> ('Attribute "android:alpha" has already been defined').
def sanitizeRes = { File res ->
    if (!res.isDirectory()) return
    res.eachDir { File d ->
        if (!d.name.startsWith('values')) return
        d.eachFileMatch(~/.*\.xml/) { File f ->
            String s = f.getText('UTF-8')
            String t = s.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
                        .replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
            if (t != s) f.setText(t, 'UTF-8')
        }
    }
}

def libs = []   // [package, resDir] for AARs in compile/runtime scope, in resolution order
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        sanitizeRes(new File(dir, 'res'))
        stamp.text = a.file.path
    }
    File classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {   // an AAR without code: give Maven an empty jar
        new ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = handler
    // jars bundled inside an AAR (libs/*.jar) are rare; warn so that they are not missed
    File libsDir = new File(dir, 'libs')
    if (libsDir.isDirectory() && libsDir.listFiles().any { it.name.endsWith('.jar') }) {
        log.warn("AAR ${a} bundles libs/*.jar, which are not on the class path")
    }
    if (a.scope in ['compile', 'runtime']) {
        def manifest = new XmlSlurper(false, false).parse(new File(dir, 'AndroidManifest.xml'))
        String pkg = manifest.@package.text()
        File res = new File(dir, 'res')
        libs << [pkg, res.isDirectory() && res.list().length > 0 ? res : null, new File(dir, 'assets')]
    }
}
log.info("AARs on the class path: ${project.artifacts.count { it.type == 'aar' }}; with resources: ${libs.count { it[1] != null }}")

// ---- 2. aapt: R.java for app + library packages, and the resource apk -----------------------
File genDir = new File(target, 'generated-sources/aapt')
File aaptOut = new File(target, 'aapt')
genDir.deleteDir(); genDir.mkdirs(); aaptOut.mkdirs()
File apk = new File(aaptOut, 'resources.ap_')
// Debian's aapt (v1) rejects the res/navigation type (an aapt2 addition). Stage the app's res with
// navigation*/ moved to xml*/ and @navigation/ references rewritten to @xml/; R.navigation is
// added back to the generated R classes below as an alias of the R.xml ids.
File stagedRes = new File(aaptOut, 'res-app')
stagedRes.deleteDir()
def navNames = [] as Set
new File(basedir, 'src/main/res').eachDir { File d ->
    boolean nav = d.name == 'navigation' || d.name.startsWith('navigation-')
    File outDir = new File(stagedRes, nav ? 'xml' + d.name.substring('navigation'.length()) : d.name)
    outDir.mkdirs()
    d.eachFile { File f ->
        File o = new File(outDir, f.name)
        if (o.exists()) throw new IllegalStateException("res name clash after moving navigation to xml: ${o}")
        if (f.name.endsWith('.xml')) {
            o.text = f.getText('UTF-8').replace('@navigation/', '@xml/')
        } else {
            o.bytes = f.bytes
        }
        if (nav) navNames << f.name.replaceFirst(/\.xml$/, '')
    }
}
// aapt (v1) wants every @id/x declared (by @+id/x) before it is used in file order; aapt2 does
// not. Declare every id named anywhere (app and AAR res) up front in a values file.
def ids = new TreeSet<String>()
def scanIds = { File root ->
    root.eachFileRecurse { File f ->
        if (f.name.endsWith('.xml')) (f.getText('UTF-8') =~ /@\+?id\/([A-Za-z0-9_.]+)/).each { ids << it[1] }
    }
}
scanIds(stagedRes)
libs.each { if (it[1] != null) scanIds(it[1]) }
new File(stagedRes, 'values').mkdirs()
new File(stagedRes, 'values/aapt1_declared_ids.xml').setText(
    '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    ids.collect { "    <item type=\"id\" name=\"${it}\"/>" }.join('\n') + '\n</resources>\n', 'UTF-8')
libs.each { if (it[1] != null && new File(it[1], 'navigation').exists()) throw new IllegalStateException("AAR res/navigation not handled: ${it[1]}") }
File manifest = new File(basedir, 'src/main/AndroidManifest.xml')
def extraPkgs = libs.collect { it[0] }.unique().findAll { it != appPackage }
def cmd = [aaptExe, 'package', '-f', '--auto-add-overlay', '-m',
           '-M', manifest.path,
           '-I', frameworkRes,
           '-J', genDir.path,
           '-F', apk.path,
           '-S', stagedRes.path]
libs.each { if (it[1] != null) { cmd << '-S'; cmd << it[1].path } }
// assets: the AARs' merged with the app's (the app's win), as AGP merges them
File assets = new File(aaptOut, 'assets')
assets.deleteDir(); assets.mkdirs()
(libs.collect { it[2] } + [new File(basedir, 'src/main/assets')]).each { File from ->
    if (!from.isDirectory()) return
    from.eachFileRecurse { File f ->
        if (f.directory) return
        File o = new File(assets, from.toPath().relativize(f.toPath()).toString())
        o.parentFile.mkdirs()
        o.bytes = f.bytes
    }
}
cmd << '-A'; cmd << assets.path
cmd << '--extra-packages'; cmd << extraPkgs.join(':')
File cmdFile = new File(aaptOut, 'aapt-command.txt')
cmdFile.text = cmd.join('\n')
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
String out = proc.inputStream.text
int rc = proc.waitFor()
if (out.trim()) log.info(out.trim())
if (rc != 0) throw new IllegalStateException("aapt failed (${rc}); command in ${cmdFile}")
if (navNames) {
    genDir.eachFileRecurse { File f ->
        if (f.name != 'R.java') return
        String src = f.text
        def m = (src =~ /(?s)public static final class xml \{(.*?)\n\s*\}/)
        if (!m.find()) throw new IllegalStateException("no R.xml in ${f}")
        def fields = m.group(1).readLines().findAll { l -> navNames.any { n -> l.contains(" ${n}=") } }
        String cls = "    public static final class navigation {\n" + fields.join('\n') + "\n    }\n"
        int end = src.lastIndexOf('}')
        f.text = src.substring(0, end) + cls + src.substring(end)
    }
}
project.addCompileSourceRoot(genDir.path)

File leftOutFile = new File(session.userProperties['build.left.out'] ?: project.properties['build.left.out'])
def leftOut = leftOutFile.exists() ? leftOutFile.readLines().collect { it.trim() }.findAll { it && !it.startsWith('#') } as Set : [] as Set

// ---- 5. aidl: Java for the AIDL interfaces ------------------------------------------------------
File aidlSrc = new File(basedir, 'src/main/aidl')
File aidlGen = new File(target, 'generated-sources/aidl')
aidlGen.deleteDir(); aidlGen.mkdirs()
if (aidlSrc.isDirectory()) {
    aidlSrc.eachFileRecurse { File f ->
        if (!f.name.endsWith('.aidl')) return
        if (new File(f.parentFile, f.name).text =~ /(?m)^\s*parcelable\s/) return
        if (aidlSrc.toPath().relativize(f.toPath()).toString() in leftOut) return
        def acmd = [project.properties['aidl.executable'] ?: 'aidl', "-I${aidlSrc.path}", "-p${frameworkAidl()}", f.path,
                    new File(aidlGen, aidlSrc.toPath().relativize(f.toPath()).toString().replaceFirst(/\.aidl$/, '.java')).path]
        acmd = acmd.collect { it.toString() }
        new File(acmd[-1]).parentFile.mkdirs()
        def ap = new ProcessBuilder(acmd).redirectErrorStream(true).start()
        String aout = ap.inputStream.text
        if (ap.waitFor() != 0) throw new IllegalStateException("aidl failed: ${aout}")
    }
}
project.addCompileSourceRoot(aidlGen.path)

// ---- 6. the sources: src/main/java and stubs/ less the left-out list, as links -----------------
File included = new File(target, 'generated-sources/included')
included.deleteDir(); included.mkdirs()
[new File(basedir, 'src/main/java'), new File(basedir, 'stubs')].each { File root ->
    if (!root.isDirectory()) return
    root.eachFileRecurse { File f ->
        if (f.directory || !(f.name.endsWith('.kt') || f.name.endsWith('.java'))) return
        String rel = root.toPath().relativize(f.toPath()).toString()
        if (rel in leftOut || rel.startsWith('host/')) return
        File link = new File(included, rel)
        link.parentFile.mkdirs()
        java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath())
    }
}
project.compileSourceRoots.remove(new File(basedir, 'src/main/java').path)
project.addCompileSourceRoot(included.path)
// stubs/host: the host's side (stand-in server and wheel), compiled with the tests
project.addTestCompileSourceRoot(new File(basedir, 'stubs/host').path)

// ---- 3. Robolectric's build-system properties --------------------------------------------------
File tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""

// ---- 4. kotlin-android-extensions: undo the com.intellij shading --------------------------------
String kv = project.properties['kotlin.version']
File kaeIn = new File(target, "kae/kotlin-android-extensions-${kv}.jar")
File kaeOut = new File(target, 'kae/kotlin-android-extensions-unshaded.jar')
if (kaeIn.exists() && (!kaeOut.exists() || kaeOut.lastModified() < kaeIn.lastModified())) {
    def fix = { String s -> s.replace('org/jetbrains/kotlin/com/intellij/', 'com/intellij/')
                             .replace('org.jetbrains.kotlin.com.intellij.', 'com.intellij.') }
    // Rewrites the CONSTANT_Utf8 entries of a class file's constant pool; the rest is copied as is.
    def remapClass = { byte[] bytes ->
        def din = new DataInputStream(new ByteArrayInputStream(bytes))
        def bout = new ByteArrayOutputStream(bytes.length)
        def dout = new DataOutputStream(bout)
        dout.writeInt(din.readInt()); dout.writeShort(din.readUnsignedShort()); dout.writeShort(din.readUnsignedShort())
        int count = din.readUnsignedShort(); dout.writeShort(count)
        for (int i = 1; i < count; i++) {
            int tag = din.readUnsignedByte(); dout.writeByte(tag)
            switch (tag) {
                case 1: dout.writeUTF(fix(din.readUTF())); break
                case [3, 4]: dout.writeInt(din.readInt()); break
                case [5, 6]: dout.writeLong(din.readLong()); i++; break
                case [7, 8, 16, 19, 20]: dout.writeShort(din.readUnsignedShort()); break
                case [9, 10, 11, 12, 17, 18]: dout.writeInt(din.readInt()); break
                case 15: dout.writeByte(din.readUnsignedByte()); dout.writeShort(din.readUnsignedShort()); break
                default: throw new IllegalStateException("constant pool tag ${tag}")
            }
        }
        dout.flush()
        bout.write(din.readAllBytes())
        bout.toByteArray()
    }
    new ZipFile(kaeIn).withCloseable { zf ->
        new ZipOutputStream(new FileOutputStream(kaeOut)).withCloseable { zout ->
            zf.entries().each { ZipEntry e ->
                zout.putNextEntry(new ZipEntry(e.name))
                if (!e.directory) {
                    byte[] b = zf.getInputStream(e).readAllBytes()
                    zout.write(e.name.endsWith('.class') ? remapClass(b) : b)
                }
                zout.closeEntry()
            }
        }
    }
    log.info("wrote ${kaeOut}")
}
