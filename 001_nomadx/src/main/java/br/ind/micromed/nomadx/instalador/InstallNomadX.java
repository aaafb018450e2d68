/*
 * Build-time helper that fills an output library folder and prepares an Inno Setup script. main
 * reads project.properties and empties the folder named by nomad.nomadx.lib. It then copies jars
 * from target/library and from the target folder of each listed project. Finally it writes a copy
 * of the .iss script carrying the version taken from this project's jar. All paths are relative to
 * the working directory. Each step prints and swallows its own exceptions, so later steps still
 * run.
 */
package br.ind.micromed.nomadx.instalador;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.StringUtils;

public class InstallNomadX {

    private static InputStream stream;

    static {

        try {

            // The properties stream is opened once, when the class loads. If the file is missing,
            // the trace is printed and stream stays null.
            stream = new FileInputStream(new File("src/main/resources/project.properties"));

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        }

    }

    public static void main(String[] args) throws Exception {

        Properties properties = new Properties();
        properties.load(stream);

        final String outputdir = properties.getProperty("nomad.nomadx.lib");
        final File fOut = new File(outputdir);

        if (!fOut.exists()) {
            fOut.mkdirs();
        }

        // Every entry in the output folder is deleted first, so afterwards it holds only what the
        // steps below copy in.
        for (File jar : fOut.listFiles()) {

            FileUtils.forceDelete(jar);
        }

        copyDependency(fOut);
        // Runs after copyDependency, so a project jar with the same file name replaces the library
        // copy.
        copyProjectDependency(fOut, properties);
        updateVersionInnoSetup(fOut, properties);

    }

    private static void copyDependency(File fOut) {
        try {
            File root = new File("./target/library");
            if (!root.isDirectory() || !root.exists()) {
                return;
            }

            File[] jars = root.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return FilenameUtils.getExtension(pathname.getName()).equalsIgnoreCase("jar");
                }
            });

            if (jars == null || jars.length == 0) {
                return;
            }

            for (File jar : jars) {
                File out = new File(fOut, jar.getName());

                if (out.exists()) {
                    out.delete();
                    System.out.println("[delete] - Delete dependency " + jar.getName());
                }

                System.out.println("[copy] - Copy dependency 1 " + jar.getName() + " for -> " + out);
                FileUtils.copyFile(jar, out);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void copyProjectDependency(File fOut, Properties properties) {
        try {

            File thunderaWork = new File(properties.getProperty("nomad.thundera.work"));
            File nomadXWork = new File(properties.getProperty("nomad.nomadx.work"));

            String projects = properties.getProperty("nomad.nomadx.deps");
            projects = StringUtils.deleteWhitespace(projects);

            // nomad.nomadx.deps is a comma-separated list with whitespace removed: "core, ui"
            // becomes core and ui.
            for (String project : projects.split(",")) {
                File root = null;
                File[] roots = new File[]{new File(thunderaWork, project + "/target"), new File(nomadXWork, project + "/target")};
                // Both work folders are checked in order. When both targets exist, the
                // nomad.nomadx.work one wins because it is checked last.
                for (File dir : roots) {
                    if (dir.exists() && dir.isDirectory()) {
                        root = dir;
                    }
                }

                // A project with no target folder, or with no jar in it, is skipped instead of
                // stopping the run.
                if (root == null) {
                    continue;
                }

                File[] jars = root.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        return FilenameUtils.getExtension(pathname.getName()).equalsIgnoreCase("jar");
                    }
                });

                if (jars == null || jars.length == 0) {
                    continue;
                }

                for (File jar : jars) {
                    File out = new File(fOut, jar.getName());

                    if (out.exists()) {
                        out.delete();
                        System.out.println("[delete] - Delete dependency " + jar.getName());
                    }

                    System.out.println("[copy] - Copy dependency 2" + jar.getName() + " for -> " + out);
                    FileUtils.copyFile(jar, out);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void updateVersionInnoSetup(File fOut, Properties properties) {
        try {
            File iss = new File(properties.getProperty("nomad.nomadx.iss"));
            File root = new File("./target");

            File[] jars = root.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return FilenameUtils.getExtension(pathname.getName()).equalsIgnoreCase("jar");
                }
            });

            if (jars == null || jars.length == 0) {
                return;
            }

            // version is the part after the first '-' in the jar's base name
            String version = null;
            // For example, nomadx-1.2.3.jar gives 1.2.3. With several jars, the last one listed
            // wins. A base name without '-' throws, so the script is not written.
            for (File jar : jars) {
                version = FilenameUtils.getBaseName(jar.getName()).split("-")[1];
            }

            List<String> lines = FileUtils.readLines(iss, "ISO-8859-1");
            for (int x = 0; x < lines.size(); x++) {
                String line = lines.get(x);
                // Only the first #define MyAppVersion line is replaced. The file is read and
                // written as ISO-8859-1, so non-ASCII bytes round-trip unchanged.
                if (line.contains("#define MyAppVersion")) {
                    lines.set(x, "#define MyAppVersion \"" + version + "\"");
                    break;
                }
            }

            // The original script is left untouched, and the result goes two levels up as
            // <name>-LAST.iss: a/b/c/nomadx.iss is written to a/b/nomadx-LAST.iss.
            File tmp = new File(iss.getParentFile().getParent(), String.format("%s-LAST.iss", FilenameUtils.getBaseName(iss.getName())));
            FileWriterWithEncoding writer = new FileWriterWithEncoding(tmp, "ISO-8859-1");
            BufferedWriter buffered = new BufferedWriter(writer);
            for (String ln : lines) {
                buffered.write(ln);
                buffered.newLine();
            }
            buffered.flush();
            buffered.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
