/*
 * Prepares the Android side of a plain Java build in a fixed order, all from main: it mirrors the
 * app sources, unpacks AARs, merges manifests, links resources with aapt2, checks the committed
 * ids and writes library R classes. Every method resolves its paths against the static base and
 * target, which main sets first. Unpacking has to come before the manifest merge, the resource
 * link and the R classes, which all read the unpacked directories. The link writes R.txt, which
 * the id check and the R classes then read. aapt2 runs as a child process through exec and run,
 * and a failure ends the build with IllegalStateException.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, run by exec-maven-plugin at generate-sources (java tools/AndroidBuild.java).
 * Args: basedir minSdk targetSdk excludes [BuildConfig FIELD=value ...]. It reads target/aar-main.txt, target/aar-all.txt and target/android-all.txt
 * (written by maven-dependency-plugin) and:
 *  1. lays target/app-src: links to every file of src/main/java but the excluded ones (the pom's app.excludes list),
 *     and BuildConfig.java with the given field values;
 *  2. unpacks each AAR and its classes (classes.jar, libs/*.jar) into target/classes, test AARs into target/test-classes;
 *  3. compiles the AAR and app resources with Debian's aapt2 and links them against framework-res.apk, with the ids of
 *     the committed R.java pinned (--stable-ids), then checks that every R.java field equals its linked id;
 *  4. writes each AAR's R class (non-transitive, final ids) into target/generated-sources/aar-r;
 *  5. merges the AAR manifests into the app's (android:debuggable when BuildConfig's DEBUG is true, which also makes
 *     BUILD_TYPE "debug") and writes Robolectric's test_config.properties.
 */
public class AndroidBuild {
    /**
     * The app's package: it prefixes the stable ids, replaces ${applicationId} in AAR manifests
     * and goes into the test config; an AAR that declares it gets no library R class.
     */
    static final String PKG = "com.obmelix.android";
    /**
     * Every link resolves android: references against this fixed system path; the symbols it lacks
     * go into the stub APK.
     */
    static final Path FRAMEWORK = Paths.get("/usr/share/android-framework-res/framework-res.apk");
    /**
     * Set once at the start of main and read by every other method, so none of them works before
     * main has set them.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        String minSdk = args[1], targetSdk = args[2];
        Set<String> excludes = new TreeSet<>();
        // args[3] holds one exclude per line; only the first whitespace-separated token of a line
        // counts and blank lines are skipped, so "  a/B.java  old" adds just a/B.java.
        for (String line : args.length > 3 ? args[3].split("\n") : new String[0]) {
            String t = line.trim();
            if (!t.isEmpty()) excludes.add(t.split("\\s+")[0]);
        }
        Map<String, String> buildConfig = new LinkedHashMap<>();
        // Each later argument splits at its first '=', so "NAME=a=b" gives NAME with the value
        // a=b; an argument without '=' makes substring throw.
        for (int i = 4; i < args.length; i++) buildConfig.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        boolean debug = Boolean.parseBoolean(buildConfig.getOrDefault("DEBUG", "false"));
        // Any DEBUG value other than "true" (in any case), or no DEBUG at all, means release;
        // BUILD_TYPE is always set from it, so a BUILD_TYPE argument is overwritten.
        buildConfig.put("BUILD_TYPE", debug ? "debug" : "release");
        layAppSources(excludes, buildConfig);
        List<Path> mainAars = readPaths(target.resolve("aar-main.txt"));
        List<Path> testAars = new ArrayList<>(readPaths(target.resolve("aar-all.txt")));
        // Test-only AARs are those in aar-all.txt but not in aar-main.txt; their Aar records are
        // dropped, so only their classes are used and their resources and manifests stay out of
        // the link and the merge.
        testAars.removeAll(mainAars);
        List<Aar> aars = new ArrayList<>();
        for (Path p : mainAars) aars.add(unpack(p, target.resolve("classes")));
        for (Path p : testAars) unpack(p, target.resolve("test-classes"));
        // Created before the merge, which writes the merged manifest into it.
        Path res = Files.createDirectories(target.resolve("res"));
        Path manifest = mergeManifests(aars, res.resolve("AndroidManifest.xml"), debug);
        linkResources(aars, manifest, minSdk, targetSdk);
        // The symbols from the link: the same map serves the pinned-id check and supplies every
        // library R value.
        Map<String, String> linked = readSymbols(res.resolve("R.txt"));
        checkPinnedIds(linked);
        writeLibraryRClasses(aars, linked);
        Path cfg = Files.createDirectories(target.resolve("test-classes/com/android/tools")).resolve("test_config.properties");
        // Points Robolectric at the merged manifest, the linked resource table and the app
        // package.
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + res.resolve("resources.ap_")
                + "\nandroid_custom_package=" + PKG + "\n");
    }

    // ---- 1. sources ----
    static void layAppSources(Set<String> excludes, Map<String, String> buildConfig) throws IOException {
        Path src = base.resolve("src/main/java"), out = target.resolve("app-src");
        // Cleared first, so files deleted from src/main/java or newly excluded leave no stale
        // links behind.
        deleteTree(out);
        Set<String> unused = new TreeSet<>(excludes);
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String rel = src.relativize(f).toString();
                // Excludes are paths relative to src/main/java; each match is struck from unused,
                // so any entry left at the end names no existing file and fails the build.
                if (unused.remove(rel)) continue;
                Path link = out.resolve(rel);
                Files.createDirectories(link.getParent());
                // BuildConfig.java is written as an edited copy and the source stays untouched;
                // every other file is a symbolic link, so edits show through at once, but added or
                // removed files need this step to run again.
                if (rel.endsWith("/BuildConfig.java")) Files.writeString(link, buildConfig(Files.readString(f), buildConfig));
                else Files.createSymbolicLink(link, f);
            }
        }
        if (!unused.isEmpty()) throw new IllegalStateException("app.excludes names files that do not exist: " + unused);
    }

    /** BuildConfig with the values the build was given (the pom's defaults are the committed ones). */
    static String buildConfig(String source, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            // Finds the first "KEY = value;" with the key at a word boundary and keeps any quotes
            // around the value: DEBUG=true turns "boolean DEBUG = false;" into "boolean DEBUG =
            // true;", and BUILD_TYPE=debug turns "release" into "debug" inside its quotes. The key
            // goes into the pattern unescaped, and a key missing from the source changes nothing.
            Matcher m = Pattern.compile("(\\b" + e.getKey() + " = )(\"?)[^;]*?(\"?);").matcher(source);
            // quoteReplacement keeps any '$' and '\' in a value literal.
            source = m.replaceFirst(mr -> Matcher.quoteReplacement(mr.group(1) + mr.group(2) + e.getValue() + mr.group(3) + ";"));
        }
        return source;
    }

    // ---- 2. AARs ----
    static final class Aar {
        /**
         * name is the file name without ".aar" and names the unpack directory under target/aars;
         * pkg is null when the manifest has no package attribute.
         */
        String name, pkg;
        Path dir;
    }

    static Aar unpack(Path aarFile, Path classesOut) throws IOException {
        Aar aar = new Aar();
        aar.name = aarFile.getFileName().toString().replaceAll("\\.aar$", "");
        aar.dir = target.resolve("aars").resolve(aar.name);
        // The stamp is kept per destination folder, so an AAR unpacked for classes is unzipped
        // again if it is also unpacked for test-classes. The stamp is written only after all jars
        // are extracted, so an interrupted unpack is redone on the next run.
        Path stamp = aar.dir.resolve(".unpacked-" + classesOut.getFileName());
        if (!Files.exists(stamp)) {
            unzip(aarFile, aar.dir, n -> true);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(aar.dir.resolve("classes.jar"))) jars.add(aar.dir.resolve("classes.jar"));
            Path libs = aar.dir.resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
            // Jar entries under META-INF/ are dropped except Kotlin module files, and so is
            // module-info.class; when several jars hold the same class, the copy extracted last is
            // kept.
            for (Path jar : jars) unzip(jar, classesOut, n -> (!n.startsWith("META-INF/") || n.endsWith(".kotlin_module")) && !n.equals("module-info.class"));
            Files.writeString(stamp, "");
        }
        // Read on every run, stamp or not, because pkg is not cached.
        String m = Files.readString(aar.dir.resolve("AndroidManifest.xml"));
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
        // Takes the first package="..." anywhere in the manifest text.
        aar.pkg = pm.find() ? pm.group(1) : null;
        return aar;
    }

    static void unzip(Path zip, Path out, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path f = out.resolve(e.getName()).normalize();
                // An entry whose normalized path lands outside out, such as "../x", is skipped.
                if (!f.startsWith(out)) continue;
                Files.createDirectories(f.getParent());
                // Copies only the current entry, because the stream stops at the end of that
                // entry.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- 3. resources ----
    static void linkResources(List<Aar> aars, Path manifest, String minSdk, String targetSdk) throws Exception {
        Path res = target.resolve("res"), flat = Files.createDirectories(res.resolve("flat"));
        // The link command; the rounds of the retry loop below rerun it unchanged, and only the
        // stub APK named by the second -I is rebuilt between them.
        List<String> cmd = new ArrayList<>(List.of("aapt2", "link", "-I", FRAMEWORK.toString()));
        Path stubApk = res.resolve("framework-stub.apk");
        cmd.addAll(List.of("-I", stubApk.toString(), "--manifest", manifest.toString(), "--auto-add-overlay",
                "--min-sdk-version", minSdk, "--target-sdk-version", targetSdk, "--no-version-vectors",
                "--stable-ids", writeStableIds().toString(), "-o", res.resolve("resources.ap_").toString(),
                "--output-text-symbols", res.resolve("R.txt").toString()));
        for (Aar aar : aars) {
            Path r = aar.dir.resolve("res");
            // An AAR with no res folder, or an empty one, adds nothing to the link.
            if (!Files.isDirectory(r) || isEmptyDir(r)) continue;
            Path z = flat.resolve(aar.name + ".zip");
            // Compiled archives are cached by AAR name, so macro expansion and compiling happen
            // once per AAR until target is cleaned, while the app's own resources are recompiled
            // on every run.
            if (!Files.exists(z)) {
                // Edits the unpacked copy in place before aapt2 compile reads it.
                expandMacros(r);
                run(List.of("aapt2", "compile", "--dir", r.toString(), "-o", z.toString()));
            }
            cmd.addAll(List.of("-R", z.toString()));
        }
        Path appZip = flat.resolve("app.zip");
        Files.deleteIfExists(appZip);
        run(List.of("aapt2", "compile", "--dir", base.resolve("src/main/res").toString(), "-o", appZip.toString()));
        cmd.addAll(List.of("-R", appZip.toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // Symbols that the API 29 framework-res.apk lacks get a stub "android" package holding just them, with their real ids.
        Set<String> missing = frameworkSymbolsMissing(aars);
        // Each failed link adds the android: symbols it reports as not found to the stub, then
        // links again. The loop stops when a failure names no new symbol, or when the link of
        // round 21 fails, which allows 22 attempts at most.
        for (int round = 0; ; round++) {
            buildFrameworkStub(missing, stubApk);
            // Uses exec rather than run, because a failure here is expected and its output is
            // parsed.
            Result r = exec(cmd);
            if (r.code == 0) break;
            Set<String> found = new TreeSet<>();
            // Matches output of the shape "resource android:attr/foo ... not found" and records
            // "attr/foo".
            Matcher m = Pattern.compile("(?:resource |attribute )?android:(\\w+)/([\\w.]+)[^\\n]*not found").matcher(r.output);
            while (m.find()) found.add(m.group(1) + "/" + m.group(2));
            // Symbols the stub already holds are discarded, so a failure the stub cannot cure ends
            // the loop instead of repeating it.
            found.removeAll(missing);
            if (found.isEmpty() || round > 20) {
                System.err.println(r.output);
                throw new IllegalStateException("aapt2 link failed");
            }
            // A newly found symbol that android-all lacks makes the next buildFrameworkStub throw.
            missing.addAll(found);
        }
    }

    /** The android: symbols that the resources name, less those framework-res.apk holds, less those android-all lacks. */
    static Set<String> frameworkSymbolsMissing(List<Aar> aars) throws Exception {
        Path names = target.resolve("res/framework-names.txt");
        // aapt2's dump of the framework APK is parsed once and cached as framework-names.txt until
        // target is cleaned.
        if (!Files.exists(names)) {
            Set<String> have = new TreeSet<>();
            // Keeps type/name for each resource with a 0x01 id.
            Matcher m = Pattern.compile("resource 0x01\\w+ (\\w+/[\\w.]+)").matcher(exec(List.of("aapt2", "dump", "resources", FRAMEWORK.toString())).output);
            while (m.find()) have.add(m.group(1));
            Files.write(names, have);
        }
        Set<String> have = new HashSet<>(Files.readAllLines(names)), wanted = new TreeSet<>();
        List<Path> dirs = new ArrayList<>(List.of(base.resolve("src/main/res")));
        for (Aar aar : aars) if (Files.isDirectory(aar.dir.resolve("res"))) dirs.add(aar.dir.resolve("res"));
        // Five reference forms: @android:type/name keeps its type, while ?android:attr/name,
        // ?android:name, name="android:name" and an attribute written android:name= all count as
        // attr, so android:layout_width="..." yields attr/layout_width.
        Pattern ref = Pattern.compile("@android:(\\w+)/([\\w.]+)|\\?android:(?:attr/)?(\\w+)|name=\"android:(\\w+)\"|\\sandroid:(\\w+)=");
        for (Path dir : dirs) try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                Matcher m = ref.matcher(Files.readString(f));
                while (m.find()) {
                    if (m.group(1) != null) wanted.add(m.group(1) + "/" + m.group(2));
                    else wanted.add("attr/" + (m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5)));
                }
            }
        }
        wanted.removeAll(have);
        ClassLoader androidAll = androidAll();
        // Keeps a symbol only if android-all's android.R has a field for it whose package byte is
        // 0x01 (for example 0x01010000 >>> 24 = 0x01). A missing class or field drops the symbol,
        // so buildFrameworkStub only gets symbols it can look up.
        wanted.removeIf(sym -> {
            try {
                // R field names replace '.' with '_', as in Theme_Material for Theme.Material.
                int id = androidAll.loadClass("android.R$" + sym.substring(0, sym.indexOf('/'))).getField(sym.substring(sym.indexOf('/') + 1).replace('.', '_')).getInt(null);
                return (id >>> 24) != 0x01;
            } catch (ReflectiveOperationException e) {
                return true;
            }
        });
        return wanted;
    }

    static ClassLoader androidAll() throws IOException {
        // Loads from the first path in android-all.txt with a null parent, so android.R comes from
        // that jar and not from the running JVM; an empty list makes get(0) throw.
        return new URLClassLoader(new URL[]{readPaths(target.resolve("android-all.txt")).get(0).toUri().toURL()}, null);
    }

    /**
     * Builds an APK of package "android" that holds exactly the given type/name symbols at their
     * real ids, for linkResources to pass beside framework-res.apk.
     */
    static void buildFrameworkStub(Set<String> symbols, Path apk) throws Exception {
        Path dir = target.resolve("res/framework-stub");
        // Rebuilt from scratch on each call, because each retry round brings a larger symbol set.
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        ClassLoader androidAll = androidAll();
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        for (String s : symbols) {
            String type = s.substring(0, s.indexOf('/')), name = s.substring(s.indexOf('/') + 1);
            Field f = androidAll.loadClass("android.R$" + type).getField(name.replace('.', '_'));
            int id = f.getInt(null);
            switch (type) {
                // The values are placeholders, since only names and ids matter to the link; an
                // attr accepts all the listed formats, and a type without its own case becomes a
                // bare <item>.
                case "attr": values.append("<attr name=\"").append(name).append("\" format=\"float|reference|color|dimension|integer|string|boolean\"/>\n"); break;
                case "color": values.append("<color name=\"").append(name).append("\">#FF000000</color>\n"); break;
                case "dimen": values.append("<dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                case "style": values.append("<style name=\"").append(name).append("\"/>\n"); break;
                case "string": values.append("<string name=\"").append(name).append("\"></string>\n"); break;
                case "integer": values.append("<integer name=\"").append(name).append("\">0</integer>\n"); break;
                default: values.append("<item type=\"").append(type).append("\" name=\"").append(name).append("\"/>\n");
            }
            // Keeps the real entry bits under package 0x7f, so 0x01010000 becomes 0x7f010000; the
            // patch below turns the 0x7f back into 0x01.
            pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, 0x7f000000 | (id & 0xffffff)));
        }
        Files.writeString(dir.resolve("res/values/values.xml"), values + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Path z = dir.resolve("stub.zip");
        run(List.of("aapt2", "compile", "--dir", dir.resolve("res").toString(), "-o", z.toString()));
        Path linked = dir.resolve("stub.apk");
        run(List.of("aapt2", "link", "--manifest", dir.resolve("AndroidManifest.xml").toString(), "-o", linked.toString(), z.toString()));
        // This aapt2 links no package id under 0x7f: the table is linked as 0x7f and its package id set to 0x01 after.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(linked));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            // Every entry is copied, only resources.arsc is changed, and all entries are written
            // STORED; ZipOutputStream needs the size and CRC of a stored entry before
            // putNextEntry.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) {
                    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    // Walks the table's top-level chunks. The first chunk starts right after the
                    // table header, whose size is the short at offset 2, and each step adds the
                    // chunk's size, the int at offset 4. In a package chunk (type 0x0200), the int
                    // at offset 8 is the package id, which is set here to 1.
                    for (int pos = b.getShort(2); pos < data.length; pos += b.getInt(pos + 4)) {
                        if (b.getShort(pos) == 0x0200) b.putInt(pos + 8, 1);
                    }
                }
                ZipEntry stored = new ZipEntry(e.getName());
                CRC32 crc = new CRC32();
                crc.update(data);
                stored.setMethod(ZipEntry.STORED);
                stored.setSize(data.length);
                stored.setCrc(crc.getValue());
                out.putNextEntry(stored);
                out.write(data);
            }
        }
    }

    /** Debian's aapt2 predates <macro>: each @macro/name is replaced by the macro's text, and the macros are dropped. */
    static void expandMacros(Path resDir) throws IOException {
        // One map serves the whole folder, so a file may use a macro defined in another file; a
        // name defined twice keeps the value read last.
        Map<String, String> macros = new HashMap<>();
        // Only bodies without '<' match, so a macro that holds markup is neither recorded nor
        // removed.
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> files;
        try (Stream<Path> s = Files.walk(resDir)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            Matcher m = def.matcher(text);
            boolean any = false;
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); any = true; }
            // The definitions, together with the whitespace after them, are removed from the file
            // before aapt2 reads it.
            if (any) Files.writeString(f, def.matcher(text).replaceAll(""));
        }
        if (macros.isEmpty()) return;
        Pattern ref = Pattern.compile("@macro/([\\w.]+)");
        for (Path f : files) {
            String text = Files.readString(f), out = text;
            // Up to five passes, so macros that refer to other macros resolve; an unknown name
            // stays as written, and a chain deeper than five stays partly unexpanded.
            for (int i = 0; i < 5 && out.contains("@macro/"); i++) {
                out = ref.matcher(out).replaceAll(mr -> Matcher.quoteReplacement(macros.getOrDefault(mr.group(1), mr.group())));
            }
            if (!out.equals(text)) Files.writeString(f, out);
        }
    }

    /** The committed R.java's ids, as aapt2's stable ids. Style fields flatten '.' to '_': real names come from src/main/res. */
    static Path writeStableIds() throws IOException {
        // Maps style R field names back to resource names, for example Theme_App to Theme.App.
        Map<String, String> styleNames = new HashMap<>();
        try (Stream<Path> s = Files.walk(base.resolve("src/main/res"))) {
            for (Path f : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(f));
                while (m.find()) styleNames.put(m.group(1).replace('.', '_'), m.group(1));
            }
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : committedIds().entrySet()) {
            String type = e.getKey().substring(0, e.getKey().indexOf('/')), name = e.getKey().substring(type.length() + 1);
            // A style not declared in src/main/res keeps its underscore name.
            if (type.equals("style")) name = styleNames.getOrDefault(name, name);
            // Writes one line per committed id, such as "com.obmelix.android:style/Theme.App =
            // 0x7f0e0001".
            out.append(PKG).append(':').append(type).append('/').append(name).append(" = ").append(e.getValue()).append('\n');
        }
        Path f = target.resolve("res/stable-ids.txt");
        Files.writeString(f, out);
        return f;
    }

    static Map<String, String> committedIds() throws IOException {
        Map<String, String> ids = new LinkedHashMap<>();
        String type = null;
        // A "static final class X" line sets the current type, and each later "public static int
        // name = 0x...;" is keyed as type/name with its hex lowercased. int[] fields, fields
        // declared final and declarations spread over several lines are not matched, and a field
        // that comes before any class gets the type null.
        for (String line : Files.readAllLines(base.resolve("src/main/java/com/obmelix/android/R.java"))) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = Pattern.compile("public static int (\\w+) = (0x[0-9a-fA-F]+);").matcher(line);
            if (f.find()) ids.put(type + "/" + f.group(1), f.group(2).toLowerCase(Locale.ROOT));
        }
        return ids;
    }

    static void checkPinnedIds(Map<String, String> linked) throws IOException {
        List<String> drift = new ArrayList<>();
        for (Map.Entry<String, String> e : committedIds().entrySet()) {
            // R.txt keys read "int type name", so attr/foo is looked up as "int attr foo"; both
            // sides are lowercase hex, and an id that aapt2 did not produce shows as null in the
            // drift list.
            String got = linked.get("int " + e.getKey().replace("/", " "));
            if (!e.getValue().equals(got)) drift.add(e.getKey() + " R.java " + e.getValue() + " linked " + got);
        }
        if (!drift.isEmpty()) throw new IllegalStateException("R.java ids differ from the linked resources:\n" + String.join("\n", drift));
    }

    /** R.txt lines "int color foo 0x7f050000" / "int[] styleable Foo { ... }", keyed by everything before the value. */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        // An AAR without R.txt gets an empty map and so no fields.
        if (!Files.exists(rTxt)) return map;
        for (String line : Files.readAllLines(rTxt)) {
            // Splits into at most four parts so a styleable array stays whole: "int[] styleable
            // Foo { 0x7f010000, 0x7f010001 }" gives the key "int[] styleable Foo" and the value "{
            // 0x7f010000, 0x7f010001 }".
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            map.put(p[0] + " " + p[1] + " " + p[2], p[3].trim().toLowerCase(Locale.ROOT));
        }
        return map;
    }

    // ---- 4. library R classes ----
    static void writeLibraryRClasses(List<Aar> aars, Map<String, String> linked) throws IOException {
        Path out = target.resolve("generated-sources/aar-r");
        deleteTree(out);
        // TreeMaps order packages, types and fields by name, so the generated files are identical
        // from run to run.
        Map<String, Map<String, String>> byPackage = new TreeMap<>();
        for (Aar aar : aars) {
            // AARs with no package, or with the app's package, get no class; AARs that share a
            // package share one class.
            if (aar.pkg == null || aar.pkg.equals(PKG)) continue;
            Map<String, String> own = readSymbols(aar.dir.resolve("R.txt"));
            Map<String, String> symbols = byPackage.computeIfAbsent(aar.pkg, k -> new TreeMap<>());
            // Keeps only the AAR's own keys, each with the value from the app's link rather than
            // from the AAR's R.txt; keys the link lacks are dropped.
            for (String key : own.keySet()) {
                String value = linked.get(key);
                if (value != null) symbols.put(key, value);
            }
        }
        for (Map.Entry<String, Map<String, String>> e : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (Map.Entry<String, String> s : e.getValue().entrySet()) {
                String[] k = s.getKey().split(" ");
                StringBuilder b = types.computeIfAbsent(k[1], t -> new StringBuilder());
                // The key parts are kind, type and name; an int[] value is R.txt's brace text,
                // which gives "new int[] { 0x7f010000 }".
                if (k[0].equals("int[]")) b.append("    public static final int[] ").append(k[2]).append(" = new int[] ").append(s.getValue()).append(";\n");
                else b.append("    public static final int ").append(k[2]).append(" = ").append(s.getValue()).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            Path f = out.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src.append("}\n"));
        }
    }

    // ---- 5. manifest ----
    static Path mergeManifests(List<Aar> aars, Path out, boolean debug) throws IOException {
        String app = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        StringBuilder permissions = new StringBuilder(), components = new StringBuilder();
        Map<String, String> providers = new LinkedHashMap<>();
        Set<String> seenPermissions = new HashSet<>();
        // Seeded with the app's own permissions, so the AARs never add one of them again.
        Matcher appPerm = Pattern.compile("<uses-permission[^>]*android:name=\"([^\"]+)\"").matcher(app);
        while (appPerm.find()) seenPermissions.add(appPerm.group(1));
        for (Aar aar : aars) {
            // Comments are stripped before matching, so commented-out elements are not merged.
            String m = Files.readString(aar.dir.resolve("AndroidManifest.xml")).replace("${applicationId}", PKG);
            m = m.replaceAll("<!--.*?-->", "");
            Matcher p = Pattern.compile("<uses-permission[^>]*?android:name=\"([^\"]+)\"[^>]*?/>", Pattern.DOTALL).matcher(m);
            while (p.find()) if (seenPermissions.add(p.group(1))) permissions.append("    ").append(stripTools(p.group())).append('\n');
            for (String element : elements(m, "provider")) {
                String block = stripTools(element);
                Matcher n = Pattern.compile("android:name=\"([^\"]+)\"").matcher(block);
                n.find();
                // When a provider with the same android:name was already seen, its first element
                // is kept, and the later one's meta-data is inserted before its </provider>.
                String prev = providers.get(n.group(1));
                if (prev == null) providers.put(n.group(1), block);
                else providers.put(n.group(1), prev.replace("</provider>", metaData(block) + "</provider>"));
            }
            for (String tag : List.of("activity", "service", "receiver")) {
                // Activities, services and receivers are copied as found, with no de-duplication.
                for (String element : elements(m, tag)) components.append("        ").append(stripTools(element)).append('\n');
            }
        }
        // Providers go after the other components, in first-seen order.
        for (String p : providers.values()) components.append("        ").append(p).append('\n');
        // Permissions go just before <application and components just before </application>; the
        // first <application tag then gains appComponentFactory and, for debug builds, debuggable.
        String merged = app.replaceFirst("(<application\\b)", Matcher.quoteReplacement(permissions.toString()) + "$1")
                .replace("</application>", components + "    </application>")
                .replaceFirst("<application\\b", "<application android:appComponentFactory=\"androidx.core.app.CoreComponentFactory\""
                        + (debug ? " android:debuggable=\"true\"" : ""));
        Files.writeString(out, merged);
        return out;
    }

    /** Each <tag ...>...</tag> or <tag .../> element of the manifest text. */
    static List<String> elements(String xml, String tag) {
        List<String> out = new ArrayList<>();
        Matcher start = Pattern.compile("<" + tag + "\\b[^>]*?(/?)>", Pattern.DOTALL).matcher(xml);
        while (start.find()) {
            // A self-closing tag ends at its match; otherwise the element runs through the next
            // "</tag>", whose length is tag.length() + 3, which is 11 for provider.
            int end = start.group(1).isEmpty() ? xml.indexOf("</" + tag + ">", start.end()) + tag.length() + 3 : start.end();
            out.add(xml.substring(start.start(), end));
        }
        return out;
    }

    static String metaData(String provider) {
        StringBuilder b = new StringBuilder();
        // Collects each self-closing <meta-data .../> of the provider, one per line.
        Matcher m = Pattern.compile("<meta-data\\b.*?/>", Pattern.DOTALL).matcher(provider);
        while (m.find()) b.append(m.group()).append('\n');
        return b.toString();
    }

    static String stripTools(String xml) {
        // Removes each tools:name="..." attribute together with the whitespace before it.
        return xml.replaceAll("\\s+tools:\\w+=\"[^\"]*\"", "");
    }

    // ---- helpers ----
    static final class Result { int code; String output; }

    static Result exec(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Result r = new Result();
        // Errors share the output stream, which is read to its end before waitFor, so the child
        // process cannot stall on a full pipe.
        r.output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        r.code = p.waitFor();
        return r;
    }

    static void run(List<String> cmd) throws Exception {
        Result r = exec(cmd);
        if (r.code != 0) {
            System.err.println(r.output);
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
    }

    static List<Path> readPaths(Path listFile) throws IOException {
        // A list file holds one path string separated by File.pathSeparator; a missing file gives
        // an empty list.
        String text = Files.exists(listFile) ? Files.readString(listFile).trim() : "";
        List<Path> out = new ArrayList<>();
        for (String s : text.split(File.pathSeparator)) if (!s.isBlank()) out.add(Paths.get(s.trim()));
        return out;
    }

    static boolean isEmptyDir(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) { return s.findAny().isEmpty(); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is empty when
            // it is deleted; walk does not follow links, so the app-src links are removed and
            // their targets are left alone.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
