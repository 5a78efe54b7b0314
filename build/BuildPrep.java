// Build-time helper, run by exec-maven-plugin in generate-sources as a single-file Java program:
//   java build/BuildPrep.java <basedir> <target>
// 1. Copies src/main/java to target/app-src, less the files that build-excludes.txt lists.
// 2. Unpacks each AAR that maven-dependency-plugin copied to target/aar: its classes.jar and
//    libs/*.jar into target/classes (test-only AARs into target/test-classes), its res/ with the two
//    rewrites that Debian's aapt 1 needs, its R.txt and manifest.
// 3. Merges the app manifest with the AAR manifests and packs the resources with aapt.
// 4. Writes each library's R class from its own R.txt with aapt's final ids and compiles them.
// 5. Writes com/android/tools/test_config.properties, which Robolectric reads.
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Every step reads the static base and target paths, so main must set them first. main then calls
 * the steps in an order where each one reads files that the step before it wrote.
 */
public class BuildPrep {
    /**
     * Used with getAttributeNS to read android:name and to copy application attributes. TOOLS_NS
     * is used only to honour tools:node="remove" and to strip tools: attributes from adopted
     * elements.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    /**
     * Replaces ${applicationId} in library manifests and becomes Robolectric's custom package. It
     * is also the one package for which no library R class is written.
     */
    static final String APP_PACKAGE = "com.obvimex.box";
    /**
     * Passed to aapt as -I so that framework attributes and resources resolve, so this file must
     * exist at this absolute path.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * main makes both paths absolute, so every derived path is absolute too, including those
     * written into test_config.properties and onto the aapt command line.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory and args[1] the build output directory; with fewer
        // than two arguments the run ends with an exception.
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        copySources();
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Set<String> mainAars = listAars(target.resolve("aar/main"));
        List<Path> libDirs = new ArrayList<>();
        for (Path aar : listFiles(target.resolve("aar/all"), ".aar")) {
            // Only file names are compared. For example, core-1.0.aar found in both folders goes
            // to classes, while mockdep.aar found only in aar/all goes to test-classes.
            boolean test = !mainAars.contains(aar.getFileName().toString());
            libDirs.add(unpackAar(aar, test ? testClasses : classes, test));
        }
        // Order matters: aapt needs the merged manifest, and the library R classes need the R.txt
        // that aapt writes into its output folder.
        Path merged = mergeManifests(libDirs);
        Path aaptOut = runAapt(merged, libDirs);
        writeLibraryRClasses(libDirs, aaptOut.resolve("R.txt"), classes);
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        // Written under test-classes, so it is on the test classpath only. Each value is an
        // absolute path or the app package.
        Files.writeString(config.resolve("test_config.properties"),
            "android_merged_manifest=" + merged + "\n"
                + "android_resource_apk=" + aaptOut.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    // ---- 1. sources ----
    static void copySources() throws IOException {
        Path src = base.resolve("src/main/java");
        Path out = target.resolve("app-src");
        // The copy is rebuilt each run, so files removed from src/main/java or newly excluded do
        // not linger. Files.copy below relies on this, because it fails when the destination
        // exists.
        deleteTree(out);
        Set<String> excluded = new HashSet<>();
        Path list = base.resolve("build-excludes.txt");
        if (Files.exists(list)) {
            for (String line : Files.readAllLines(list)) {
                // Everything from the first # on is dropped and the rest trimmed:
                // "com/obvimex/box/Foo.kt  # flaky" becomes "com/obvimex/box/Foo.kt". Entries must
                // match the path relative to src/main/java as Path.toString prints it, with this
                // platform's separator.
                String path = line.replaceAll("#.*", "").trim();
                if (!path.isEmpty()) excluded.add(path);
            }
        }
        try (Stream<Path> files = Files.walk(src)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = src.relativize(file).toString();
                if (excluded.contains(rel)) continue;
                Path dest = out.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.copy(file, dest);
            }
        }
    }

    // ---- 2. AARs ----
    static Set<String> listAars(Path dir) throws IOException {
        return listFiles(dir, ".aar").stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }

    static List<Path> listFiles(Path dir, String suffix) throws IOException {
        // A missing folder yields an empty list. Without aar/all nothing is unpacked; without
        // aar/main every AAR counts as test-only.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // The suffix is matched on the whole path string. Sorting gives libDirs the same order
            // on every run, and that order decides which library wins on duplicate manifest
            // entries and application attributes, the -S order for aapt, and which jar's class
            // file overwrites another's.
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    static Path unpackAar(Path aar, Path classesDir, boolean test) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar-x").resolve(name);
        // The stamp is written last, so an interrupted unpack leaves no stamp and is redone from a
        // cleared folder. When the stamp exists, the AAR is not opened and its jars are not
        // extracted again.
        Path stamp = dir.resolve(".unpacked");
        if (Files.exists(stamp)) return dir;
        deleteTree(dir);
        Files.createDirectories(dir);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Jars are classes.jar and any .jar under libs/ at any depth. They are expanded
                // into classesDir rather than kept in the unpacked folder.
                boolean jar = n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"));
                boolean keep = jar || n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml");
                if (!keep) continue;
                // unzipInto reads the inner jar from a byte array, so the whole entry is read into
                // memory.
                byte[] data = zip.getInputStream(e).readAllBytes();
                if (jar) {
                    unzipInto(data, classesDir);
                    continue;
                }
                // Only XML under a values folder, such as res/values-v31/values-v31.xml, is
                // decoded, rewritten and re-encoded as UTF-8; other res files are written
                // unchanged.
                if (n.startsWith("res/values") && n.endsWith(".xml")) data = fixValues(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                Path dest = dir.resolve(n);
                Files.createDirectories(dest.getParent());
                Files.write(dest, data);
            }
        }
        if (test) Files.writeString(dir.resolve(".test"), "");
        Files.writeString(stamp, "");
        return dir;
    }

    /** aapt 1 rejects the newer {@code <id name="x"/>} and doesn't know android:lStar (API 31). */
    static String fixValues(String xml) {
        // Only the self-closing form with name as the sole double-quoted attribute is matched: <id
        // name="foo"/> becomes <item name="foo" type="id"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        if (xml.contains("android:lStar")) {
            // The declaration is rewritten first, into a local float attribute. The general
            // replace then turns every remaining reference, such as <item name="android:lStar">,
            // into lStar. In the other order the declaration would end up as <attr name="lStar"/>
            // with no format.
            xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"lStar\" format=\"float\"/>")
                .replace("android:lStar", "lStar");
        }
        return xml;
    }

    static void unzipInto(byte[] jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
                Path dest = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside dir, such as ../x.class, are
                // skipped.
                if (!dest.startsWith(dir)) continue;
                Files.createDirectories(dest.getParent());
                // REPLACE_EXISTING lets a later jar overwrite a class file at the same path. The
                // copy reads only the current entry's bytes from the stream.
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- 3. manifest and aapt ----
    static Path mergeManifests(List<Path> libDirs) throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS and getNamespaceURI to see android: and
        // tools: attributes.
        factory.setNamespaceAware(true);
        Document app = factory.newDocumentBuilder().parse(base.resolve("src/main/AndroidManifest.xml").toFile());
        Element manifest = app.getDocumentElement();
        // Throws when the app manifest has no <application>.
        Element application = firstChild(manifest, "application");
        // Keys are the tag plus android:name, such as
        // "uses-permission:android.permission.INTERNET". The app's own entries go in first, so
        // they beat any library entry. An element without android:name gets the key "tag:", so
        // only the first nameless element of a tag is kept.
        Set<String> seen = new HashSet<>();
        for (Element e : children(manifest)) seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
        for (Element e : children(application)) seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
        for (Path lib : libDirs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Document doc = factory.newDocumentBuilder().parse(m.toFile());
            Element root = doc.getDocumentElement();
            // This is the plain package attribute. When it is absent it reads as empty, and ".Svc"
            // then expands to just ".Svc".
            String libPackage = root.getAttribute("package");
            for (Element e : children(root)) {
                String tag = e.getTagName();
                // Only these top-level library elements are merged; others, such as uses-sdk, are
                // ignored.
                if (List.of("uses-permission", "uses-permission-sdk-23", "uses-feature", "permission").contains(tag)) {
                    adopt(app, manifest, e, libPackage, seen);
                } else if (tag.equals("application")) {
                    var attrs = e.getAttributes();
                    for (int i = 0; i < attrs.getLength(); i++) {
                        Node a = attrs.item(i);
                        if (!ANDROID_NS.equals(a.getNamespaceURI())) continue;
                        // An android-namespace application attribute is filled in only if neither
                        // the app nor an earlier library in sorted order has set it.
                        if (!application.hasAttributeNS(ANDROID_NS, a.getLocalName())) {
                            application.setAttributeNS(ANDROID_NS, "android:" + a.getLocalName(), expand(a.getNodeValue(), libPackage, a.getLocalName()));
                        }
                    }
                    // Every child of the library's <application> is adopted under the same dedupe
                    // and expansion rules.
                    for (Element c : children(e)) adopt(app, application, c, libPackage, seen);
                }
            }
        }
        Path out = Files.createDirectories(target.resolve("merged")).resolve("AndroidManifest.xml");
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(out.toFile()));
        return out;
    }

    static void adopt(Document app, Element parent, Element e, String libPackage, Set<String> seen) {
        // A library element marked tools:node="remove" is not copied, but it removes nothing
        // already in the app manifest.
        if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) return;
        String key = e.getTagName() + ":" + expand(e.getAttributeNS(ANDROID_NS, "name"), libPackage, "name");
        // Set.add returns false for a key already present, so the first occurrence wins: the app's
        // own entries first, then libraries in sorted order.
        if (!seen.add(key)) return;
        // A deep importNode moves the subtree into the app document, which appendChild requires.
        Element copy = (Element) app.importNode(e, true);
        clean(copy, libPackage);
        parent.appendChild(copy);
    }

    static void clean(Element e, String libPackage) {
        var attrs = e.getAttributes();
        // Walks the attribute map backwards, because removing a node shifts the indices of later
        // ones.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI())) {
                e.removeAttributeNode((org.w3c.dom.Attr) a);
            } else {
                // Every attribute that is not in the tools namespace gets ${applicationId}
                // replaced. Only those with local name "name" get the package prefix:
                // android:name=".Svc" in com.lib becomes com.lib.Svc, and "${applicationId}.files"
                // becomes com.obvimex.box.files.
                a.setNodeValue(expand(a.getNodeValue(), libPackage, a.getLocalName()));
            }
        }
        for (Element c : children(e)) clean(c, libPackage);
    }

    static String expand(String value, String libPackage, String attr) {
        value = value.replace("${applicationId}", APP_PACKAGE);
        // Only a leading dot counts as relative: "Svc" stays "Svc", while ".ui.Main" in com.lib
        // becomes "com.lib.ui.Main".
        if ("name".equals(attr) && value.startsWith(".")) value = libPackage + value;
        return value;
    }

    static Path runAapt(Path manifest, List<Path> libDirs) throws Exception {
        Path out = Files.createDirectories(target.resolve("aapt"));
        // With -m, -J writes R.java under gen in package folders; --output-text-symbols writes
        // R.txt into out, and -F writes the resource package that Robolectric loads. The app's res
        // folder is the first -S.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", manifest.toString(), "-I", FRAMEWORK_RES,
            "-J", Files.createDirectories(out.resolve("gen")).toString(),
            "--output-text-symbols", out.toString(),
            "-F", out.resolve("resources.ap_").toString(),
            "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // Library res folders follow in sorted order. --auto-add-overlay lets them add resources
        // the app lacks, and aapt gives the first matching directory precedence.
        for (Path lib : libDirs) {
            if (Files.isDirectory(lib.resolve("res"))) {
                cmd.add("-S");
                cmd.add(lib.resolve("res").toString());
            }
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt must be on PATH. Its output goes to this process's console, and a nonzero exit
        // stops the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        return out;
    }

    // ---- 4. library R classes ----
    static void writeLibraryRClasses(List<Path> libDirs, Path finalSymbols, Path classes) throws Exception {
        Map<String, String> finals = new HashMap<>();
        for (String line : Files.readAllLines(finalSymbols)) {
            // An R.txt line reads "javaType type name value", for example "int drawable icon
            // 0x7f020001". The split limit of 4 keeps an int[] value like "{ 0x0101, 0x7f010002 }"
            // whole in p[3].
            String[] p = line.split(" ", 4);
            if (p.length == 4) finals.put(p[1] + " " + p[2], p[3]);
        }
        // package -> type -> name -> "javaType value"
        Map<String, Map<String, Map<String, String>>> packages = new TreeMap<>();
        for (Path lib : libDirs) {
            Path rtxt = lib.resolve("R.txt");
            Path m = lib.resolve("AndroidManifest.xml");
            // A library needs both R.txt and a manifest. Libraries that share a package merge into
            // one R through computeIfAbsent.
            if (!Files.exists(rtxt) || !Files.exists(m)) continue;
            String pkg = readPackage(m);
            var types = packages.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String value = finals.get(p[1] + " " + p[2]);
                // Falls back to the name that fixValues produced, so
                // ColorStateListItem_android_lStar is looked up as ColorStateListItem_lStar. A
                // name that aapt does not know keeps the library's own value.
                if (value == null) value = finals.get(p[1] + " " + p[2].replace("_android_lStar", "_lStar"));
                if (value == null) value = p[3];
                // Stored as "javaType value". The TreeMaps keep types and fields sorted, and a
                // later library overwrites a same-named field in a shared package.
                types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], p[0] + " " + value);
            }
        }
        Path src = target.resolve("lib-r");
        deleteTree(src);
        List<File> files = new ArrayList<>();
        for (var pkg : packages.entrySet()) {
            // The app package is skipped because aapt's -J output already holds its R. A package
            // with no fields gets no file.
            if (pkg.getKey().equals(APP_PACKAGE) || pkg.getValue().isEmpty()) continue;
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            for (var type : pkg.getValue().entrySet()) {
                sb.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (var field : type.getValue().entrySet()) {
                    String[] tv = field.getValue().split(" ", 2);
                    // "{ 0x1, 0x2 }" becomes new int[]{ 0x1, 0x2 }. The fields are static but not
                    // final, so callers read them at run time instead of inlining them.
                    String init = tv[0].equals("int[]") ? "new int[]" + tv[1] : tv[1];
                    sb.append("    public static ").append(tv[0]).append(' ').append(field.getKey()).append(" = ").append(init).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path file = src.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb);
            files.add(file.toFile());
        }
        var javac = ToolProvider.getSystemJavaCompiler();
        var fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8);
        // Compiles straight into target/classes, next to the unpacked library classes.
        boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "--release", "17"), null,
            fm.getJavaFileObjectsFromFiles(files)).call();
        if (!ok) throw new IllegalStateException("library R classes failed to compile");
    }

    static String readPackage(Path manifest) throws IOException {
        var m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        // Takes the first package="..." in the file, or an empty string when there is none.
        return m.find() ? m.group(1) : "";
    }

    // ---- helpers ----
    static Element firstChild(Element parent, String tag) {
        for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
        throw new IllegalStateException("no <" + tag + ">");
    }

    static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        // Keeps only element nodes, not whitespace or comments. The list is a snapshot, so
        // appending to the parent later does not change it.
        for (int i = 0; i < nodes.getLength(); i++) if (nodes.item(i) instanceof Element) out.add((Element) nodes.item(i));
        return out;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path before its parent, so a folder is already empty when it
            // is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
