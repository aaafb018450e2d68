/*
 * Prepares a release of the central application from the build tree, run as a standalone program
 * with PROJECT_ROOT set. main reads project.properties and empties the lib output folder. It then
 * copies in external and sibling-project jars, writes a versioned copy of the installer script and
 * the updater XML, and packs the updater zip. The steps share the static properties stream and
 * rootPath, and the version taken from ./target feeds the script and the XML. Each step after the
 * lib cleanup catches its own exceptions and prints them, so a failed step does not stop the later
 * ones.
 */
package br.ind.micromed.thundera.central.install;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.StringUtils;

// Definir ambiente PROJECT_ROOT
public class InstallThunderaCentral {

    /**
     * Opened when the class loads, relative to the working directory, so the program must start
     * from the module folder. main reads it once and closes it.
     */
    private static InputStream stream;
    private static String rootPath;

    static {
        try {
            stream = new FileInputStream(new File("src/main/resources/project.properties"));
            // Joined to property values by plain string concatenation, so either the variable or
            // the property has to supply the path separator between them.
            rootPath = System.getenv("PROJECT_ROOT");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param args the command line arguments
     * @throws Exception the exception that might occur
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.load(stream);
        stream.close();
        // Limpando e criando pasta de output das dependencias
        String outputdir = properties.getProperty("thundera.central.lib");
        // For example, PROJECT_ROOT "C:/proj" and thundera.central.lib "/setup/lib" give
        // "C:/proj/setup/lib".
        File fOut = new File(rootPath + outputdir);
        if (!fOut.exists()) {
            fOut.mkdirs();
        }

        // Apaga todos jar existentes
        for (File jar : fOut.listFiles()) {
            // Every entry in the output folder is removed, not only jars, and an entry that
            // cannot be deleted stops the installer with an error.
            FileUtils.forceDelete(jar);
        }

        // Read before any files are written, because the installer script and the updater XML both
        // need it.
        String version = getVersion();

        // Copiando dependências
        copyDependency(fOut);
        // Runs after copyDependency, so a sibling-project jar with the same file name replaces the
        // external one.
        copyProjectDependency(fOut, properties);

        // Atualizando versao no InnoSetup
        updateVersionInnoSetup(fOut, properties, version);

        // Atualizando XML
        saveUpdaterXml(properties, version);

        // Gerando arquivo compactado para o updater
        createUpdaterZip(properties);
    }

    /**
     * @return the project version
     */
    private static String getVersion() {
        // Project sources inside the folder
        File root = new File("./target");
        // listFiles returns null when ./target is missing, which the check below turns into an
        // empty version.
        File[] jars = root
            .listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return FilenameUtils.getExtension(pathname.getName()).equalsIgnoreCase("jar");
                }

            });

        if (jars == null || jars.length == 0) {
            return "";
        }

        String version = null;
        for (File jar : jars) {
            // Takes the second dash-separated part of the base name, for example
            // "central-1.4.2.jar" gives "1.4.2". With several jars the last one in listing order
            // wins, and listFiles gives no order.
            version = FilenameUtils.getBaseName(jar.getName()).split("-")[1];
        }
        return version;
    }

    /**
     * Copy the dependency to lib folder of project
     */
    private static void copyDependency(File fOut) {
        try {
            // Arquivos do projeto
            File root = new File("./target/library");
            // Returns quietly when there are no external libraries, leaving the output folder
            // empty of them.
            if (!root.isDirectory() || !root.exists()) {
                return;
            }

            // Copiando todos os jar exerno para pasta lib
            File[] jars = root
                .listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        return FilenameUtils.getExtension(pathname.getName()).equalsIgnoreCase("jar");
                    }

                });

            for (File jar : jars) {
                File out = new File(fOut, jar.getName());

                // The existing copy is removed first, and a failed delete is not checked before
                // copyFile writes over it.
                if (out.exists()) {
                    out.delete();
                    System.out.println("[delete] - Delete dependency " + jar.getName());
                }

                System.out.println("[copy] - Copy dependency " + jar.getName() + " for -> " + out);
                FileUtils.copyFile(jar, out);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void copyProjectDependency(File fOut, Properties properties) {
        try {
            // Project sources
            File work = new File(rootPath + properties.getProperty("thundera.central.work"));
            String projects = properties.getProperty("thundera.central.deps");

            // Copiando depencia do projeto
            projects = StringUtils.deleteWhitespace(projects);

            // thundera.central.deps is a comma list with whitespace stripped, so "util, log"
            // becomes the projects "util" and "log", read from work/util/target and
            // work/log/target.
            for (String project : projects.split(",")) {
                File root = new File(work, project + "/target");
                File[] jars = root
                    .listFiles(new FileFilter() {

                        @Override
                        public boolean accept(File pathname) {
                            return FilenameUtils.getExtension(pathname.getName()).equalsIgnoreCase("jar");
                        }

                    });

                // A project that has not been built has no target folder, so listFiles returns
                // null and the project is skipped instead of failing the whole step.
                if (jars == null) {
                    System.out.println("[skip] - No target folder for project " + project);
                    continue;
                }

                for (File jar : jars) {
                    File out = new File(fOut, jar.getName());

                    if (out.exists()) {
                        out.delete();
                        System.out.println("[delete] - Delete dependency " + jar.getName());
                    }

                    System.out.println("[copy] - Copy dependency " + jar.getName() + " for -> " + out);
                    FileUtils.copyFile(jar, out);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void updateVersionInnoSetup(File fOut, Properties properties, String version) {
        try {
            // Arquivos do projeto
            File iss = new File(rootPath + properties.getProperty("thundera.central.iss"));

            // Read and written as ISO-8859-1, so characters outside ASCII in the script pass
            // through unchanged.
            List<String> lines = FileUtils.readLines(iss, "ISO-8859-1");
            for (int x = 0; x < lines.size(); x++) {
                String line = lines.get(x);
                // Only the first line containing the define is replaced, for example with version
                // 1.4.2 it becomes #define MyAppVersion "1.4.2".
                if (line.contains("#define MyAppVersion")) {
                    lines.set(x, "#define MyAppVersion \"" + version + "\"");
                    break;
                }
            }

            // The source script is never overwritten. The result goes two levels up as
            // <name>-LAST.iss, so setup/scripts/central.iss produces setup/central-LAST.iss.
            File tmp = new File(iss.getParentFile().getParent(),
                String.format("%s-LAST.iss", FilenameUtils.getBaseName(iss.getName())));
            FileWriterWithEncoding writer = new FileWriterWithEncoding(tmp, "ISO-8859-1");

            BufferedWriter buffered = new BufferedWriter(writer);
            for (String ln : lines) {
                buffered.write(ln);
                buffered.newLine();
            }
            buffered.flush();
            buffered.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void saveUpdaterXml(Properties properties, String version) {
        try {
            // Arquivos do projeto
            File template = new File(
                rootPath + properties.getProperty("thundera.central.updater"), "thundera.xml.template");

            // Load template and file replace
            List<String> lines = FileUtils.readLines(template, "ISO-8859-1");
            for (int x = 0; x < lines.size(); x++) {
                String line = lines.get(x);
                // Replaces every ${VERSION} placeholder on each line, not only the first one.
                lines.set(x, line.replace("${VERSION}", version));
            }

            // Update xml destination
            File parent = new File(template.getParent(), "Thundera");
            File updaterXml = new File(parent, "thundera.xml");
            System.out.println("Writing " + updaterXml.getPath());

            FileWriterWithEncoding writer = new FileWriterWithEncoding(updaterXml, "ISO-8859-1");
            BufferedWriter buffered = new BufferedWriter(writer);
            for (String ln : lines) {
                buffered.write(ln);
                buffered.newLine();
            }
            buffered.flush();
            buffered.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static boolean zipFile(ZipOutputStream zos, Path source) {
        try {
            try (FileInputStream fis = new FileInputStream(source.toFile())) {

                // The entry name is just the file name, so the file sits at the top level of the
                // zip.
                ZipEntry zipEntry = new ZipEntry(source.getFileName().toString());
                zos.putNextEntry(zipEntry);

                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop. Each chunk of up to 1024
                // bytes is written as read.
                while ((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }

                zos.closeEntry();
            }
        }
        catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
        return false;
    }

    public static void zipFolder(final ZipOutputStream zos, Path source, final String zipPath) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Without FOLLOW_LINKS the walk reports a link's own attributes, so links are left
                // out instead of being stored as their targets.
                if (attrs.isSymbolicLink()) {
                    return FileVisitResult.CONTINUE;
                }

                try (FileInputStream fis = new FileInputStream(file.toFile())) {
                    // Rebases the file under zipPath, for example lib/sub/a.jar inside the source
                    // becomes "lib" joined with "sub/a.jar". Paths.get joins the parts with the
                    // platform separator, and that separator ends up in the entry name.
                    Path targetFile = Paths.get(zipPath, source.relativize(file).toString());

                    zos.putNextEntry(new ZipEntry(targetFile.toString()));

                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                    System.out.printf("Zip file : %s%n", file);
                }
                catch (IOException e) {
                    // An unreadable file is printed and skipped, and the walk goes on.
                    e.printStackTrace();
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                ThunderaLog.error(exc.getMessage(), exc);
                return FileVisitResult.CONTINUE;
            }

        });
    }

    private static void createUpdaterZip(Properties properties) {
        try {
            File parent = new File(rootPath + properties.getProperty("thundera.central.updater"),
                "Thundera");

            File zipFile = new File(parent, "thundera.zip");
            // Deleted first so that the FileOutputStream below starts an empty archive.
            if (zipFile.exists()) {
                zipFile.delete();
            }

            List<String> files = new ArrayList<>();
            files.add(new File(parent, "ThunderaCentral.exe").getPath());
            files.add(new File(parent, "lib").getPath());
            files.add(new File(parent, "jre/lib/zi").getPath());
            // Closing the stream at the end of this block writes the zip's central directory.
            // Without it the archive cannot be read.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Packs the executable at the top level, the lib folder under "lib/", and jre/lib/zi
            // under "zi/".
            zipFile(zos, Paths.get(rootPath, properties.getProperty("thundera.central.updater"), "thundera", "ThunderaCentral.exe"));
            zipFolder(zos, Paths.get(rootPath, properties.getProperty("thundera.central.updater"), "thundera", "lib"), "lib");
            zipFolder(zos, Paths.get(rootPath, properties.getProperty("thundera.central.updater"), "thundera", "jre", "lib", "zi"), "zi");
            zos.flush();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
