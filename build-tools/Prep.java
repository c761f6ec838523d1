// Build helper run by antrun: unpacks each AAR (classes.jar, libs/*.jar, R.txt, manifest, res/) and writes a
// non-final R.java per AAR package with one made-up id per (type, name), so that library R fields are non-zero.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prep {
    public static void main(String[] args) throws Exception {
        Path aarDir = Paths.get(args[0]), out = Paths.get(args[1]), rOut = Paths.get(args[2]);
        Map<String, Integer> ids = new HashMap<>();
        Map<String, Integer> typeNums = new HashMap<>();
        Set<String> done = new HashSet<>();
        File[] aars = aarDir.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        Arrays.sort(aars);
        for (File aar : aars) {
            Path dest = out.resolve(aar.getName().replaceAll("\\.aar$", ""));
            String manifest = null, rtxt = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    boolean jar = n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"));
                    if (!(jar || n.equals("R.txt") || n.equals("AndroidManifest.xml") || n.startsWith("res/"))) continue;
                    Path p = dest.resolve(n);
                    Files.createDirectories(p.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING); }
                    if (n.equals("AndroidManifest.xml")) manifest = new String(Files.readAllBytes(p), "UTF-8");
                    if (n.equals("R.txt")) rtxt = new String(Files.readAllBytes(p), "UTF-8");
                }
            }
            if (manifest == null || rtxt == null || rtxt.trim().isEmpty()) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (!m.find() || !done.add(m.group(1))) continue;
            writeR(m.group(1), rtxt, rOut, ids, typeNums);
        }
    }

    static void writeR(String pkg, String rtxt, Path rOut, Map<String, Integer> ids, Map<String, Integer> typeNums) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rtxt.split("\n")) {
            String[] f = line.trim().split(" ", 4);
            if (f.length < 4) continue;
            String kind = f[0], type = f[1], name = f[2];
            StringBuilder sb = types.computeIfAbsent(type, t -> new StringBuilder());
            if (kind.equals("int[]")) {
                StringBuilder arr = new StringBuilder();
                String body = f[3].replaceAll("[{}]", "").trim();
                int count = body.isEmpty() ? 0 : body.split(",").length;
                sb.append("    public static int[] ").append(name).append(" = new int[").append(count).append("];\n");
            } else if (type.equals("styleable")) {
                sb.append("    public static int ").append(name).append(" = ").append(f[3].trim()).append(";\n");
            } else {
                int t = typeNums.computeIfAbsent(type, k -> typeNums.size() + 1);
                int id = ids.computeIfAbsent(type + "/" + name, k -> 0x7e000000 | (t << 16) | (ids.size() + 1));
                sb.append("    public static int ").append(name).append(" = 0x").append(Integer.toHexString(id)).append(";\n");
            }
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet()) {
            src.append("  public static class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        }
        src.append("}\n");
        Path file = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.write(file, src.toString().getBytes("UTF-8"));
    }
}
