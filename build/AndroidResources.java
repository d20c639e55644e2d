/*
 * Build step run by exec-maven-plugin in generate-sources (a JDK single-file program). Maven puts
 * no AAR on a class path, so this unpacks the AARs that dependency:build-classpath listed: their
 * classes.jar and libs/*.jar go into target/classes (test-only AARs into target/test-classes).
 * Then Debian's aapt packages the manifest, src/main/res, src/main/assets and every AAR's res into
 * target/app.apk and writes the R classes, and Robolectric is told where the apk is.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AndroidResources {
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory. It is made absolute so that every path given to
        // aapt and written into the Robolectric properties is absolute.
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        // Each list file holds AAR paths joined by the platform path separator. A missing file
        // gives an empty set, so a build without AARs still runs aapt.
        Set<String> runtime = listed(target.resolve("aar-runtime.txt"));
        Set<String> test = listed(target.resolve("aar-test.txt"));
        // An AAR on both lists counts as runtime only, so its classes are unpacked once, into
        // target/classes, where tests also see them.
        test.removeAll(runtime);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        // Only runtime AARs add resource directories and R packages. Test AARs pass null for both,
        // so unpack copies only their jars.
        for (String aar : runtime) unpack(Path.of(aar), target, target.resolve("classes"), resDirs, packages);
        for (String aar : test) unpack(Path.of(aar), target, target.resolve("test-classes"), null, null);

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m writes each R.java into package directories under the -J directory. -I compiles
        // against the platform framework resources.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        // Each unpacked AAR res directory is added after the app's own res as a further -S
        // argument, in the order of the runtime list.
        for (String res : resDirs) { command.add("-S"); command.add(res); }
        // --extra-packages takes the collected library packages joined by colons, for example two
        // libraries give "a.b:c.d". aapt then writes one more R class for each package, beside the
        // app's.
        command.addAll(List.of("-A", base.resolve("src/main/assets").toString(), "-J", rDir.toString(),
                "-F", target.resolve("app.apk").toString(), "--extra-packages", String.join(":", packages)));
        // aapt's output goes to this program's console. A nonzero exit stops the build with an
        // exception before the properties file is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads this properties file from the test class path. It names the manifest,
        // the packaged apk and the package of the app's R class.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + target.resolve("app.apk") + "\nandroid_custom_package=com.garvato.app\n");
    }

    private static Set<String> listed(Path file) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        if (!Files.exists(file)) return out;
        // The whole text is trimmed, so a trailing newline is dropped, and blank items from
        // doubled separators are skipped. LinkedHashSet keeps the listed order and drops
        // duplicates.
        for (String item : Files.readString(file).trim().split(java.io.File.pathSeparator))
            if (!item.isBlank()) out.add(item.trim());
        return out;
    }

    private static void unpack(Path aar, Path target, Path classes, List<String> resDirs, Set<String> packages)
            throws IOException {
        // The file name without .aar names the AAR's folder under target/aar.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar").resolve(name);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                if (entry.isDirectory()) continue;
                String path = entry.getName();
                try (InputStream in = zip.getInputStream(entry)) {
                    // classes.jar and every .jar under libs/ are unpacked into the class
                    // directory. A jar unpacked later overwrites same-named files from an earlier
                    // one.
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        extractJar(in, classes);
                    } else if (resDirs != null && (path.startsWith("res/") || path.equals("AndroidManifest.xml")
                            || path.equals("R.txt"))) {
                        // Resources, the manifest and R.txt are copied only for runtime AARs,
                        // keeping their paths from inside the AAR.
                        Path out = dir.resolve(path);
                        Files.createDirectories(out.getParent());
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // Test AARs stop here, once their jars are extracted.
        if (resDirs == null) return;
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) {
            try (Stream<Path> files = Files.walk(res)) {
                // Only XML files whose directory name starts with values, such as values or
                // values-v21, are passed to patchValues.
                for (Path file : (Iterable<Path>) files::iterator)
                    if (file.getParent().getFileName().toString().startsWith("values") && file.toString().endsWith(".xml"))
                        patchValues(file);
            }
            // A res directory is passed to aapt only if the AAR has one.
            resDirs.add(res.toString());
        }
        Path rTxt = dir.resolve("R.txt");
        // A library package is added only when its R.txt is non-empty. The package name is the
        // first package attribute matched in that AAR's manifest.
        if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
            Matcher matcher = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (matcher.find()) packages.add(matcher.group(1));
        }
    }

    /** Debian's aapt (API 29) reads neither a bare id element nor the android:lStar attribute. */
    private static void patchValues(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        // Both <id name="x"/> and <id name="x"></id> become <item type="id" name="x"/>. The
        // android:lStar declaration becomes a local float attribute named android_lStar.
        String patched = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        // The file is rewritten only when a replacement changed something.
        if (!patched.equals(text)) Files.writeString(file, patched, StandardCharsets.UTF_8);
    }

    private static void extractJar(InputStream in, Path classes) throws IOException {
        // The ZipInputStream is not closed here. The caller's try-with-resources closes the entry
        // stream it wraps.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            String path = entry.getName();
            // module-info.class files at any path and the jar manifest are skipped, so they are
            // never copied into the shared class directory.
            if (entry.isDirectory() || path.endsWith("module-info.class") || path.equals("META-INF/MANIFEST.MF")) continue;
            Path out = classes.resolve(path);
            Files.createDirectories(out.getParent());
            // Files.copy reads the ZipInputStream only to the end of the current entry, so each
            // output file gets just that entry's bytes.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
