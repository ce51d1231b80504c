import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step that Maven cannot do alone (run by exec-maven-plugin in generate-sources):
 * unpacks the classes of every AAR onto the class path, links the app's and the libraries'
 * resources with aapt into target/resources.ap_, compiles the libraries' R classes and writes
 * the test_config.properties that Robolectric reads.
 *
 * Arguments: project base directory, framework-res.apk to link against.
 */
public class AndroidResources {

    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");

        List<String> mainAars = readList(target.resolve("aar-main.txt"));
        List<String> testAars = readList(target.resolve("aar-test.txt"));
        testAars.removeAll(mainAars);
        for (String aar : mainAars) extractJars(aar, classes);
        for (String aar : testAars) extractJars(aar, testClasses);

        // Library resources, and the packages that need an R class of their own.
        Path libRes = target.resolve("aar-res");
        deleteTree(libRes);
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        int index = 0;
        for (String aar : mainAars) {
            try (ZipFile zip = new ZipFile(aar)) {
                String pkg = manifestPackage(zip);
                Path res = libRes.resolve((index++) + "-" + pkg).resolve("res");
                if (extractRes(zip, res)) resDirs.add(res);
                ZipEntry rtxt = zip.getEntry("R.txt");
                if (rtxt != null && rtxt.getSize() > 0 && !packages.contains(pkg)) packages.add(pkg);
            }
        }

        // aapt 1 links against API 29: attributes newer than that stay out of its manifest copy.
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path aaptDir = target.resolve("aapt");
        Files.createDirectories(aaptDir);
        Path aaptManifest = aaptDir.resolve("AndroidManifest.xml");
        Files.writeString(aaptManifest, Files.readString(manifest)
                .replaceAll("\\s+android:dataExtractionRules=\"[^\"]*\"", ""));

        Path gen = target.resolve("generated-r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", aaptManifest.toString(), "-I", frameworkRes,
                "-F", apk.toString(), "-J", gen.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.add("--custom-package");
        cmd.add(packages.get(0));
        if (packages.size() > 1) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages.subList(1, packages.size())));
        }
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        try (Stream<Path> files = Files.walk(gen)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        Files.createDirectories(classes);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the library R classes");
        }

        Properties config = new Properties();
        config.setProperty("android_merged_manifest", manifest.toString());
        config.setProperty("android_resource_apk", apk.toString());
        config.setProperty("android_custom_package", "com.beltedor.telemetrics");
        Path configFile = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(configFile.getParent());
        try (var out = Files.newOutputStream(configFile)) {
            config.store(out, null);
        }
    }

    private static List<String> readList(Path file) throws IOException {
        String text = Files.readString(file).trim();
        List<String> out = new ArrayList<>();
        if (text.isEmpty()) return out;
        for (String s : text.split(java.io.File.pathSeparator)) out.add(s.trim());
        return out;
    }

    /** Copies classes.jar and libs/*.jar of an AAR, unpacked, into the output folder. */
    private static void extractJars(String aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        ZipEntry c;
                        while ((c = jar.getNextEntry()) != null) {
                            if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
                            Path dest = out.resolve(c.getName()).normalize();
                            if (!dest.startsWith(out)) continue;
                            Files.createDirectories(dest.getParent());
                            Files.write(dest, jar.readAllBytes());
                        }
                    }
                }
            }
        }
    }

    private static String manifestPackage(ZipFile zip) throws IOException {
        try (InputStream in = zip.getInputStream(zip.getEntry("AndroidManifest.xml"))) {
            Matcher m = PACKAGE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("no package in " + zip.getName());
            return m.group(1);
        }
    }

    /** Extracts res/, rewritten where aapt 1 reads aapt2's forms or lacks API 31 attributes. */
    private static boolean extractRes(ZipFile zip, Path res) throws IOException {
        boolean any = false;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
            Path dest = res.resolve(e.getName().substring(4)).normalize();
            if (!dest.startsWith(res)) continue;
            Files.createDirectories(dest.getParent());
            byte[] data;
            try (InputStream in = zip.getInputStream(e)) {
                data = in.readAllBytes();
            }
            if (e.getName().endsWith(".xml")) {
                String xml = new String(data, StandardCharsets.UTF_8)
                        .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                        .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                data = xml.getBytes(StandardCharsets.UTF_8);
            }
            Files.write(dest, data);
            any = true;
        }
        return any;
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
