// Build helper run by antrun, in two steps.
// "unpack": unpacks each AAR (classes.jar, libs/*.jar, R.txt, manifest, res/) and gathers the AARs' default
//   <string> and <bool> resources into one values file, which aapt links beside the app's res (as a resource merge would).
// "r": writes a non-final R.java per AAR package: a library resource that the app's table holds (the gathered
//   values) gets its real id from the app's R.txt, any other one a made-up id per (type, name).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prep {
    /**
     * args[0] picks the step, and any value other than "unpack" runs the R step. Each step takes
     * three paths in order. For unpack they are the AAR folder, the output folder and the library
     * res folder. For the R step they are that same output folder, the app's R.txt and the source
     * root for R.java.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("unpack")) unpack(Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]));
        else writeAll(Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]));
    }

    static void unpack(Path aarDir, Path out, Path libRes) throws Exception {
        // Keyed by "type/name", for example "string/app_name". The TreeMap writes entries sorted
        // by type, then by name.
        Map<String, String> strings = new TreeMap<>();
        File[] aars = aarDir.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // listFiles gives null when aarDir is missing or is not a directory; then nothing is
        // unpacked and no values file is written.
        if (aars == null) return;
        // Sorting by file name fixes which AAR wins a duplicate resource through putIfAbsent
        // below, whatever order the directory lists them in.
        Arrays.sort(aars);
        for (File aar : aars) {
            // Each AAR gets its own folder named after the file minus ".aar", e.g. lib-1.0.aar
            // goes to out/lib-1.0; writeAll later scans these folders.
            Path dest = out.resolve(aar.getName().replaceAll("\\.aar$", ""));
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    boolean jar = n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"));
                    // Only the listed jars, R.txt, the manifest and res/ entries are kept; every
                    // other entry is skipped.
                    if (!(jar || n.equals("R.txt") || n.equals("AndroidManifest.xml") || n.startsWith("res/"))) continue;
                    Path p = dest.resolve(n);
                    Files.createDirectories(p.getParent());
                    // REPLACE_EXISTING lets a rerun overwrite files from an earlier unpack.
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING); }
                    // Only the unqualified values file is gathered; qualified folders such as
                    // values-xx are copied but add nothing to library_strings.xml.
                    if (n.equals("res/values/values.xml")) {
                        String xml = new String(Files.readAllBytes(p), "UTF-8");
                        // Each file names its namespaces ns1, ns2...: rename them to tools: and xliff:.
                        Map<String, String> prefixes = new HashMap<>();
                        Matcher ns = Pattern.compile("xmlns:(\\w+)=\"([^\"]+)\"").matcher(xml);
                        while (ns.find()) prefixes.put(ns.group(1), ns.group(2).contains("xliff") ? "xliff" : "tools");
                        // Group 1 is the tag and group 2 the name. The backreference \1 makes the
                        // lazy match stop at the same tag's closing element, and DOTALL lets a
                        // value span lines.
                        Matcher m = Pattern.compile("<(string|bool) name=\"([^\"]+)\"[^>]*>.*?</\\1>", Pattern.DOTALL).matcher(xml);
                        while (m.find()) {
                            String str = m.group(0);
                            // This is a plain text replace of "prefix:" anywhere in the element,
                            // so an attribute like ns1:ignore becomes tools:ignore under the
                            // mapping built above.
                            for (Map.Entry<String, String> e2 : prefixes.entrySet()) str = str.replace(e2.getKey() + ":", e2.getValue() + ":");
                            // The first definition of a key wins, and later AARs in sorted order
                            // cannot override it.
                            strings.putIfAbsent(m.group(1) + "/" + m.group(2), str);
                        }
                    }
                }
            }
        }
        // The root declares both namespaces, so the renamed tools: and xliff: prefixes resolve.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources xmlns:xliff=\"urn:oasis:names:tc:xliff:document:1.2\" xmlns:tools=\"http://schemas.android.com/tools\">\n");
        for (String s : strings.values()) sb.append("    ").append(s).append('\n');
        sb.append("</resources>\n");
        // This file is written even when no values matched, as an empty resources element.
        Path file = libRes.resolve("values/library_strings.xml");
        Files.createDirectories(file.getParent());
        Files.write(file, sb.toString().getBytes("UTF-8"));
    }

    static void writeAll(Path out, Path appRtxt, Path rOut) throws Exception {
        Map<String, Integer> ids = new HashMap<>();
        for (String line : Files.readAllLines(appRtxt)) {
            String[] f = line.trim().split(" ");
            // Only four-field "int" lines count, e.g. "int string app_name 0x7f0e0001" gives key
            // string/app_name with the id decoded from hex. Lines starting with int[] and
            // styleable indices are left out.
            if (f.length == 4 && f[0].equals("int") && !f[1].equals("styleable")) ids.put(f[1] + "/" + f[2], Integer.decode(f[3]));
        }
        // typeNums and ids are shared by every package in the run. So a (type, name) pair that
        // appears in two libraries gets the same id, and each type keeps one made-up type number.
        Map<String, Integer> typeNums = new HashMap<>();
        Set<String> done = new HashSet<>();
        File[] dirs = out.toFile().listFiles(File::isDirectory);
        if (dirs == null) return;
        // The sorted order decides the numbering of made-up ids and which folder owns a package
        // name that appears twice.
        Arrays.sort(dirs);
        for (File dir : dirs) {
            Path manifest = dir.toPath().resolve("AndroidManifest.xml"), rtxt = dir.toPath().resolve("R.txt");
            if (!Files.exists(manifest) || !Files.exists(rtxt)) continue;
            String r = new String(Files.readAllBytes(rtxt), "UTF-8");
            // A folder needs a manifest and a non-blank R.txt, or no R class is written for it.
            if (r.trim().isEmpty()) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), "UTF-8"));
            // The first package="..." in the manifest names the class. done.add returns false for
            // a package already written, so only its first folder is used.
            if (!m.find() || !done.add(m.group(1))) continue;
            writeR(m.group(1), r, rOut, ids, typeNums);
        }
    }

    static void writeR(String pkg, String rtxt, Path rOut, Map<String, Integer> ids, Map<String, Integer> typeNums) throws IOException {
        // Keyed by type, so the nested classes are written in alphabetical order.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rtxt.split("\n")) {
            // The limit of 4 keeps an array value such as "{ 0x7f010001, 0x7f010002 }" in one
            // field.
            String[] f = line.trim().split(" ", 4);
            // Blank or short lines split to fewer than four fields and are skipped.
            if (f.length < 4) continue;
            String kind = f[0], type = f[1], name = f[2];
            StringBuilder sb = types.computeIfAbsent(type, t -> new StringBuilder());
            if (kind.equals("int[]")) {
                String body = f[3].replaceAll("[{}]", "").trim();
                // The values are only counted, e.g. "{ 0x7f010001, 0x7f010002 }" gives new int[2]
                // and "{ }" gives new int[0]. The arrays stay zero-filled.
                int count = body.isEmpty() ? 0 : body.split(",").length;
                sb.append("    public static int[] ").append(name).append(" = new int[").append(count).append("];\n");
            } else if (type.equals("styleable")) {
                // Styleable ints are copied as the library's R.txt gives them.
                sb.append("    public static int ").append(name).append(" = ").append(f[3].trim()).append(";\n");
            } else {
                // Types are numbered in first-seen order across the run, starting at 1.
                int t = typeNums.computeIfAbsent(type, k -> typeNums.size() + 1);
                // A key in the app's table reuses the app's real id. Otherwise the id is built
                // from the current map size and stored, so later packages reuse it. For example,
                // with 500 entries and type number 3, 0x7e000000 | 0x30000 | 501 gives 0x7e0301f5.
                int id = ids.computeIfAbsent(type + "/" + name, k -> 0x7e000000 | (t << 16) | (ids.size() + 1));
                sb.append("    public static int ").append(name).append(" = 0x").append(Integer.toHexString(id)).append(";\n");
            }
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet()) {
            src.append("  public static class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        }
        src.append("}\n");
        // A package a.b.c is written to rOut/a/b/c/R.java.
        Path file = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.write(file, src.toString().getBytes("UTF-8"));
    }
}
