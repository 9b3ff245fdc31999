import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build helper: Maven puts no AAR on a class path, so copy the entries of each AAR's nested
 * classes.jar into a class folder. Arguments: pairs of (folder of AARs, class folder).
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            File[] aars = new File(args[i]).listFiles((d, n) -> n.endsWith(".aar"));
            if (aars == null) continue;
            Path out = Paths.get(args[i + 1]);
            for (File aar : aars) {
                try (ZipFile zip = new ZipFile(aar)) {
                    ZipEntry classes = zip.getEntry("classes.jar");
                    if (classes == null) continue;
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                            Path target = out.resolve(e.getName());
                            Files.createDirectories(target.getParent());
                            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
