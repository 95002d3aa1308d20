// Android preparation step of the Maven build (run by maven-antrun-plugin in generate-sources as
// `java tools/AndroidPrep.java`, a single-file source program; needs only the JDK plus Debian's aapt).
//
//  1. unpacks every AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar) into
//     target/aar/{main,test}/<name>/ and merges its classes.jar (+ libs/*.jar) into target/classes
//     (test-only AARs into target/test-classes), so Maven's compilers and Surefire see the classes;
//  2. links the app resources and every AAR's res/ with aapt into one resource package (resources.ap_)
//     and generates R.java for the app package and for every library package (--extra-packages), all
//     with the ids of resources.ap_, which Robolectric loads;
//  3. writes BuildConfig.java (the backend's base URLs) and Robolectric's com/android/tools/test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * Runs as one straight pass in main, in a fixed order. The framework attribute names from
 * frameworkAttrs are read first, because aapt2ToAapt1 needs them for every unpacked AAR. The list
 * of unpacked library directories, sorted by scope and then by file name, feeds mergeManifests,
 * the -S overlays and the --extra-packages list. The manifest that mergeManifests writes is passed
 * to aapt and named in test_config.properties, so it must exist before both. unzip never
 * overwrites a file, so the first copy of each class-path entry is kept.
 */
public class AndroidPrep {
    /**
     * Required settings: an unset or empty variable stops the build; optional ones such as
     * FRAMEWORK_API and AAPT fall back to defaults below.
     */
    static String env(String k) {
        String v = System.getenv(k);
        if (v == null || v.isEmpty()) throw new IllegalStateException("missing env " + k);
        return v;
    }

    public static void main(String[] a) throws Exception {
        long t0 = System.currentTimeMillis();
        Path base = Paths.get(env("BASEDIR")), build = Paths.get(env("BUILD_DIR"));
        Path aarFiles = build.resolve("aar-files"), aarDir = build.resolve("aar");
        Path classes = Paths.get(env("CLASSES")), testClasses = Paths.get(env("TEST_CLASSES"));
        Path gen = Paths.get(env("GEN_DIR")), out = build.resolve("android");
        String appPackage = env("APP_PACKAGE"), frameworkRes = env("FRAMEWORK_RES");
        // Defaults to 29; dropAboveApi uses this level, and a value that is not a number fails in
        // parseInt.
        int frameworkApi = Integer.parseInt(Optional.ofNullable(System.getenv("FRAMEWORK_API")).orElse("29"));
        String aapt = Optional.ofNullable(System.getenv("AAPT")).orElse("aapt");
        // Checked before anything is deleted, so a missing framework-res leaves earlier outputs
        // untouched.
        if (!Files.isRegularFile(Paths.get(frameworkRes)))
            throw new IllegalStateException(frameworkRes + " missing: apt-get install aapt android-framework-res");

        // Runs before the deletes, so a failing aapt also aborts with the old outputs in place.
        Set<String> fwAttrs = frameworkAttrs(aapt, frameworkRes);
        // Only the generated sources, aapt output and unpacked AARs are cleared; CLASSES and
        // TEST_CLASSES are not, and unzip keeps files already there.
        deleteTree(gen); deleteTree(out); deleteTree(aarDir);
        Files.createDirectories(gen); Files.createDirectories(out.resolve("assets"));

        List<Path> libs = new ArrayList<>();
        int nClasses = 0;
        // main comes before test and each scope is sorted by name, so the run is repeatable and
        // the entry kept from duplicate jars is the one met first in that order.
        for (String scope : new String[] {"main", "test"}) {
            Path src = aarFiles.resolve(scope);
            if (!Files.isDirectory(src)) continue;
            List<Path> aars = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(src, "*.aar")) { ds.forEach(aars::add); }
            Collections.sort(aars);
            for (Path aar : aars) {
                // For example "core-1.2.aar" becomes directory "core-1.2".
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path dir = aarDir.resolve(scope).resolve(name);
                // Only these entries are unpacked; && binds tighter than ||, so the .jar test
                // applies only to libs/ names.
                unzip(Files.newInputStream(aar), dir, n -> n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")
                        || n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"));
                libs.add(dir);
                // The rewrites touch only the unpacked copy, before aapt reads it.
                if (Files.isDirectory(dir.resolve("res"))) { aapt2ToAapt1(dir.resolve("res"), fwAttrs); dropAboveApi(dir.resolve("res"), frameworkApi); }
                Path dest = scope.equals("main") ? classes : testClasses;
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs")))
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { ds.forEach(jars::add); }
                for (Path jar : jars)
                    nClasses += unzip(Files.newInputStream(jar), dest, n -> !n.equals("META-INF/MANIFEST.MF") && !n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)"));
            }
        }

        // minimal manifest merge: library <application> components (e.g. androidx.startup's InitializationProvider
        // with ProcessLifecycleInitializer, ui-test-manifest's ComponentActivity) are added to the app manifest
        Path manifest = out.resolve("AndroidManifest.xml");
        // Component and permission merging follows the order of libs.
        mergeManifests(base.resolve("src/main/AndroidManifest.xml"), libs, manifest, appPackage);

        // aapt: app res first (highest priority), then the libraries as overlays
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", gen.toString(),
                "-F", out.resolve("resources.ap_").toString(), "--output-text-symbols", out.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Sorted and free of duplicates, so two AARs with the same package add one entry.
        TreeSet<String> pkgs = new TreeSet<>();
        Pattern pkgAttr = Pattern.compile("package=\"([^\"]+)\"");
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
            Path rtxt = lib.resolve("R.txt"), man = lib.resolve("AndroidManifest.xml");
            // A library gets an R class only when it has a non-empty R.txt and a manifest; the
            // first package="..." in the manifest names it.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(man)) {
                Matcher m = pkgAttr.matcher(Files.readString(man));
                // The app package is excluded because -J already generates its R.
                if (m.find() && !m.group(1).equals(appPackage)) pkgs.add(m.group(1));
            }
        }
        // Joined with colons, for example "a.b:c.d".
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        // aapt output goes straight to the build log; a nonzero exit fails with the full command
        // line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed (exit " + p.exitValue() + "): " + String.join(" ", cmd));

        // com.example.app gives com/example/app/BuildConfig.java under the generated sources.
        Path bc = gen.resolve(appPackage.replace('.', '/')).resolve("BuildConfig.java");
        Files.createDirectories(bc.getParent());
        // The three base URLs default to an empty string when their variable is unset and are
        // inserted as-is between the quotes.
        Files.writeString(bc, "package " + appPackage + ";\n\npublic final class BuildConfig {\n"
                + "  public static final boolean DEBUG = true;\n"
                + "  public static final String APPLICATION_ID = \"" + appPackage + "\";\n"
                + "  public static final String BUILD_TYPE = \"debug\";\n"
                + "  public static final int VERSION_CODE = 1;\n"
                + "  public static final String VERSION_NAME = \"0.1.0\";\n"
                + "  public static final String INDEXER_BASE_URL = \"" + Optional.ofNullable(System.getenv("INDEXER_BASE_URL")).orElse("") + "\";\n"
                + "  public static final String CHAT_BASE_URL = \"" + Optional.ofNullable(System.getenv("CHAT_BASE_URL")).orElse("") + "\";\n"
                + "  public static final String AVATAR_BASE_URL = \"" + Optional.ofNullable(System.getenv("AVATAR_BASE_URL")).orElse("") + "\";\n"
                + "}\n");

        // Written under the test classes so it is on the test class path.
        Path tc = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(tc.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", manifest.toString());
        props.setProperty("android_merged_assets", out.resolve("assets").toString());
        props.setProperty("android_resource_apk", out.resolve("resources.ap_").toString());
        props.setProperty("android_custom_package", appPackage);
        // store escapes the values and writes the given text as a header comment.
        try (Writer w = Files.newBufferedWriter(tc)) { props.store(w, "generated by tools/AndroidPrep.java"); }

        System.out.printf("AndroidPrep: %d AARs, %d class-path entries merged, R for %s + %d library packages, resources.ap_ %d bytes, %d ms%n",
                libs.size(), nClasses, appPackage, pkgs.size(), Files.size(out.resolve("resources.ap_")), System.currentTimeMillis() - t0);
    }

    /** AAR values written for aapt2 use syntax that aapt (v1) rejects: rewrite it in place. */
    static Set<String> frameworkAttrs(String aapt, String frameworkRes) throws Exception {
        // stderr is merged into stdout, and all output is read before waitFor so the process never
        // stalls on a full pipe.
        Process p = new ProcessBuilder(aapt, "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        Set<String> s = new HashSet<>();
        // Collects the name after android:attr/ on each spec line; these are the attributes
        // framework-res defines.
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
        while (m.find()) s.add(m.group(1));
        // A failed dump or an empty set stops the build, since an empty set would make
        // aapt2ToAapt1 drop every android: attr.
        if (p.waitFor() != 0 || s.isEmpty()) throw new IllegalStateException("aapt dump resources " + frameworkRes + " failed");
        return s;
    }

    /**
     * Rewrites each values XML file of an unpacked res/ tree so aapt accepts it, and writes a file
     * back only when its text changed.
     */
    static void aapt2ToAapt1(Path res, Set<String> fwAttrs) throws IOException {
        List<Path> files;
        try (var s = Files.walk(res)) {
            // Files whose parent directory name starts with "values", such as
            // values-v21/styles.xml.
            files = s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String x = Files.readString(f);
            // <id name="x"/>  ->  <item type="id" name="x"/>
            String y = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // <declare-styleable> entries naming framework attrs newer than framework-res.apk (android:lStar, API 31):
            // drop them (the matching R.styleable.*_android_lStar index field will then not exist)
            Matcher m = Pattern.compile("\\s*<attr name=\"android:(\\w+)\"\\s*/>").matcher(y);
            // quoteReplacement makes the kept text literal, since appendReplacement would
            // otherwise treat $ and \ in it as group references and escapes.
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, fwAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
            m.appendTail(sb);
            y = sb.toString();
            // Unchanged files are not rewritten.
            if (!y.equals(x)) Files.writeString(f, y);
        }
    }

    /** Debian's framework-res.apk is API 29: resource dirs qualified -vNN with NN above it reference framework
     *  resources it lacks (e.g. @android:color/system_neutral1_1000 in material3 values-v31): drop them. */
    static void dropAboveApi(Path res, int api) throws IOException {
        // Only the direct children of res/ are checked.
        List<Path> dirs;
        try (var s = Files.list(res)) { dirs = s.toList(); }
        // With api 29, values-v31 and drawable-v30 are deleted, values-v21 is kept, and a
        // directory with no -vNN suffix never matches.
        Pattern v = Pattern.compile(".*-v(\\d+)$");
        for (Path d : dirs) {
            Matcher m = v.matcher(d.getFileName().toString());
            if (m.matches() && Integer.parseInt(m.group(1)) > api) deleteTree(d);
        }
    }

    /**
     * Namespace URIs of android: and tools: attributes.
     */
    static final String A = "http://schemas.android.com/apk/res/android", T = "http://schemas.android.com/tools";

    /**
     * Copies library permissions and <application> children into the app manifest DOM and writes
     * it to outFile; the app's own entries are never replaced, only extended.
     */
    static void mergeManifests(Path appManifest, List<Path> libs, Path outFile, String appPackage) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(appManifest.toFile());
        // Assumes the app manifest has an <application>; the first one receives all merged
        // components.
        Element appApp = (Element) app.getElementsByTagName("application").item(0);
        // Keyed by tag and android:name, for example "activity:.MainActivity"; entries from
        // libraries are added as they are merged.
        Map<String, Element> byName = new LinkedHashMap<>();
        for (Node n = appApp.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && e.hasAttributeNS(A, "name")) byName.put(e.getTagName() + ":" + e.getAttributeNS(A, "name"), e);
        // Permissions already present, so each name is added once.
        Set<String> perms = new HashSet<>();
        NodeList ps = app.getDocumentElement().getElementsByTagName("uses-permission");
        for (int i = 0; i < ps.getLength(); i++) perms.add(((Element) ps.item(i)).getAttributeNS(A, "name"));
        for (Path lib : libs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Document d = f.newDocumentBuilder().parse(m.toFile());
            String libPkg = d.getDocumentElement().getAttribute("package");
            NodeList up = d.getDocumentElement().getElementsByTagName("uses-permission");
            for (int i = 0; i < up.getLength(); i++) {
                Element e = (Element) up.item(i);
                // The placeholder is replaced before the duplicate check, so "${applicationId}.X"
                // matches the app's own "com.x.X".
                String name = e.getAttributeNS(A, "name").replace("${applicationId}", appPackage);
                if (perms.add(name)) {
                    // importNode copies the element into the app document; it is placed before
                    // <application>.
                    Element c = (Element) app.importNode(e, true);
                    c.setAttributeNS(A, "android:name", name);
                    app.getDocumentElement().insertBefore(c, appApp);
                }
            }
            NodeList apps = d.getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (Node n = apps.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element e) || !e.hasAttributeNS(A, "name")) continue;
                // Elements marked tools:node="remove" in the library are not copied.
                if ("remove".equals(e.getAttributeNS(T, "node"))) continue;
                Element c = (Element) app.importNode(e, true);
                // fixup runs before the key is built, so relative names are compared in their
                // expanded form.
                fixup(c, appPackage, libPkg);
                String key = c.getTagName() + ":" + c.getAttributeNS(A, "name");
                Element existing = byName.get(key);
                // A component not yet present is appended whole.
                if (existing == null) { appApp.appendChild(c); byName.put(key, c); continue; }
                // merge children we do not have yet (meta-data of InitializationProvider, ...)
                Set<String> have = new HashSet<>();
                for (Node k = existing.getFirstChild(); k != null; k = k.getNextSibling())
                    if (k instanceof Element ke) have.add(ke.getTagName() + ":" + ke.getAttributeNS(A, "name"));
                // next is taken first because appendChild moves ke out of c and changes its
                // siblings.
                for (Node k = c.getFirstChild(); k != null; ) {
                    Node next = k.getNextSibling();
                    // Only children whose tag:name the existing component lacks are moved, such as
                    // extra meta-data.
                    if (k instanceof Element ke && have.add(ke.getTagName() + ":" + ke.getAttributeNS(A, "name"))) existing.appendChild(ke);
                    k = next;
                }
            }
        }
        // tools attributes are stripped only after merging, because the tools:node check above
        // needs them.
        stripTools(app.getDocumentElement());
        dropNewServiceTypes(app.getDocumentElement());
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(outFile.toFile()));
        // Replacing in the serialized text also covers placeholders in the app's own manifest,
        // which fixup never visits.
        Files.writeString(outFile, Files.readString(outFile).replace("${applicationId}", appPackage));
    }

    /**
     * Walks e and its descendants, substituting ${applicationId} in every attribute; a relative
     * android:name on a component tag is prefixed with the library package, so ".Foo" in a.b
     * becomes "a.b.Foo".
     */
    static void fixup(Element e, String appPackage, String libPkg) {
        NamedNodeMap at = e.getAttributes();
        for (int i = 0; i < at.getLength(); i++) {
            Attr a = (Attr) at.item(i);
            String v = a.getValue().replace("${applicationId}", appPackage);
            if (A.equals(a.getNamespaceURI()) && "name".equals(a.getLocalName()) && v.startsWith(".") && e.getTagName().matches("activity|activity-alias|service|receiver|provider"))
                v = libPkg + v;
            a.setValue(v);
        }
        for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling()) if (k instanceof Element ke) fixup(ke, appPackage, libPkg);
    }

    /**
     * Removes every tools-namespace attribute and the xmlns:tools declaration from e and its
     * descendants.
     */
    static void stripTools(Element e) {
        NamedNodeMap at = e.getAttributes();
        // Iterates backwards because removing a node shifts later indexes of the NamedNodeMap.
        for (int i = at.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) at.item(i);
            if (T.equals(a.getNamespaceURI()) || ("xmlns:tools".equals(a.getName()))) e.removeAttributeNode(a);
        }
        for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling()) if (k instanceof Element ke) stripTools(ke);
    }

    // Debian's framework-res is API 29: aapt rejects the foreground service types added later
    // (microphone, camera, ...), so the merged manifest keeps only the API 29 ones.
    static void dropNewServiceTypes(Element e) {
        // The six types kept.
        Set<String> known = Set.of("dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection");
        if (e.hasAttributeNS(A, "foregroundServiceType")) {
            List<String> kept = new ArrayList<>();
            // "camera|dataSync" becomes "dataSync"; "microphone" alone leaves kept empty and
            // removes the attribute.
            for (String type : e.getAttributeNS(A, "foregroundServiceType").split("\\|")) if (known.contains(type.trim())) kept.add(type.trim());
            if (kept.isEmpty()) e.removeAttributeNS(A, "foregroundServiceType");
            else e.setAttributeNS(A, "android:foregroundServiceType", String.join("|", kept));
        }
        for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling()) if (k instanceof Element ke) dropNewServiceTypes(ke);
    }

    /**
     * Decides which zip entry names unzip extracts.
     */
    interface Filter { boolean accept(String name); }

    /**
     * Extracts accepted file entries under dest and returns how many files it wrote; the stream is
     * closed when done.
     */
    static int unzip(InputStream in, Path dest, Filter f) throws IOException {
        int n = 0;
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String name = e.getName();
                // Directory entries, rejected names and names containing ".." are skipped.
                if (e.isDirectory() || !f.accept(name) || name.contains("..")) continue;
                Path t = dest.resolve(name);
                if (Files.exists(t)) continue; // first one wins (like a class path)
                Files.createDirectories(t.getParent());
                // Copies only the bytes of the current entry.
                Files.copy(z, t);
                n++;
            }
        }
        return n;
    }

    /**
     * Missing paths are ignored.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse order puts deeper paths first, so each directory is emptied before it is
            // deleted.
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }
}
