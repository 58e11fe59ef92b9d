/*
 * Exercises the two Ant packaging tasks end to end: each test writes source files, builds a
 * tab-separated change list, configures a task through its setters, calls execute() and then
 * inspects the package.xml and zip it produced. setUp refreshes the src and zip fields before each
 * test, and task() reads those fields, so the helper only works after setUp has run.
 * packageTypes() turns package.xml into a sorted map from type to members, and zipEntries()
 * collects entry names, so the assertions compare whole contents regardless of order.
 * ZipPackageTaskOld takes string paths resolved from the working directory, so its test builds its
 * own folder and calls its setters directly.
 */
package com.zalbeno.ciutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs both tasks as Ant does: a real Project, the setters, then execute(), on files written
 * into a temporary folder.
 */
public class ZipPackageTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ZipPackageTaskOld resolves "../" + each listed path from the working directory, so its
     * sources must lie in a folder beside that directory (surefire runs in target/test-work).
     */
    @Rule
    public TemporaryFolder besideWorkDir = new TemporaryFolder(
            new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile());

    /**
     * Root the change-list paths point into once "src/" is stripped; the old-task test reassigns
     * it so the readers look in besideWorkDir.
     */
    private File src;
    /**
     * Only a path: setUp does not create the file, so tests can assert that no zip was written.
     */
    private File zip;

    @Before
    public void setUp() throws IOException {
        src = tmp.newFolder("src");
        zip = new File(tmp.getRoot(), "deploy.zip");
    }

    @Test
    public void packagesAddedAndModifiedFilesWithCompanions() throws Exception {
        // Gone.cls exists on disk but is listed with a lowercase "d", and C.cls lies outside the
        // "src/" git path, so neither may reach the package.
        write(src, "classes/A.cls", "classes/A.cls-meta.xml", "classes/B.cls", "classes/B.cls-meta.xml",
                "pages/P.page", "classes/Gone.cls");
        // The content "package.xml" is a marker: finding it in package.xml.bak shows the previous
        // file was kept before being rewritten.
        write(src, "package.xml");
        task("A\tsrc/classes/A.cls", "M\tsrc/classes/B.cls-meta.xml", "M\tsrc/pages/P.page",
                "d\tsrc/classes/Gone.cls", "A\tother/classes/C.cls").execute();

        assertEquals("package.xml", read(new File(src, "package.xml.bak")));
        // 45.0 is the value task() passes to setSalesforceApiVersion.
        assertTrue(read(new File(src, "package.xml")).contains("<version>45.0</version>"));
        Map<String, List<String>> types = new TreeMap<String, List<String>>();
        // B is a member even though only its meta file was listed, and A's unlisted meta file must
        // still be zipped as A's companion.
        types.put("ApexClass", Arrays.asList("A", "B"));
        types.put("ApexPage", Arrays.asList("P"));
        assertEquals(types, packageTypes());
        assertEquals(set("classes/A.cls", "classes/A.cls-meta.xml", "classes/B.cls", "classes/B.cls-meta.xml",
                "pages/P.page", "package.xml"), zipEntries());
    }

    @Test
    public void typesDocumentsFolderAsDocument() throws Exception {
        // A class whose name holds "documents" stays outside the documents folder.
        write(src, "documents/Shared-meta.xml", "documents/Shared/logo.png", "documents/Shared/logo.png-meta.xml",
                "classes/DocumentsController.cls");
        // The folder's meta file gives the member "Shared", and logo.png gives "Shared/logo": the
        // path below documents without its extension.
        task("A\tsrc/documents/Shared-meta.xml", "A\tsrc/documents/Shared/logo.png",
                "A\tsrc/classes/DocumentsController.cls").execute();

        Map<String, List<String>> types = new TreeMap<String, List<String>>();
        types.put("ApexClass", Arrays.asList("DocumentsController"));
        types.put("Document", Arrays.asList("Shared", "Shared/logo"));
        assertEquals(types, packageTypes());
        assertEquals(set("documents/Shared-meta.xml", "documents/Shared/logo.png",
                "documents/Shared/logo.png-meta.xml", "classes/DocumentsController.cls", "package.xml"),
                zipEntries());
    }

    @Test
    public void extensionMapFileAddsMapping() throws Exception {
        write(src, "flows/F.flow");
        File map = new File(tmp.getRoot(), "map.xml");
        // Maps the flow extension to the Flow type, which is what lets F become a Flow member.
        Files.write(map.toPath(), ("<extensionTypeMapList><map fileExtension=\"flow\" "
                + "salesforcePackageType=\"Flow\"/></extensionTypeMapList>").getBytes(StandardCharsets.UTF_8));
        ZipPackageTask task = task("A\tsrc/flows/F.flow");
        task.setExtensionMapFile(map);
        task.execute();

        assertEquals(Collections.singletonMap("Flow", Arrays.asList("F")), packageTypes());
    }

    @Test
    public void nothingAddedOrModifiedWritesNothing() throws Exception {
        write(src, "classes/A.cls");
        // One deletion plus one path outside "src/" leaves nothing to package, so neither
        // package.xml nor the zip may appear.
        task("D\tsrc/classes/A.cls", "A\tother/classes/A.cls").execute();

        assertFalse(new File(src, "package.xml").exists());
        assertFalse(zip.exists());
    }

    @Test
    public void listedFilesMissingUnknownOrPackageXml() throws Exception {
        // A listed file gone from disk still gets a member but no zip entry; a file of unknown
        // type is zipped without a member; package.xml in the list is zipped once.
        write(src, "notes.txt", "package.xml");
        // Missing.cls is never written, so it exists only in the change list.
        task("M\tsrc/classes/Missing.cls", "A\tsrc/notes.txt", "M\tsrc/package.xml").execute();

        assertEquals(Collections.singletonMap("ApexClass", Arrays.asList("Missing")), packageTypes());
        assertEquals(set("notes.txt", "package.xml"), zipEntries());
    }

    @Test
    public void badLineOrMissingInputEndsInBuildException() throws Exception {
        // A space instead of a tab separates status from path, so the line cannot be split.
        ZipPackageTask noTab = task("A src/classes/A.cls");
        ZipPackageTask noInput = task();
        // Replaces the change list with a path that was never created.
        noInput.setInputFile(new File(tmp.getRoot(), "absent.txt"));
        // Each task runs separately, so both failures must raise their own BuildException.
        for (ZipPackageTask task : Arrays.asList(noTab, noInput)) {
            try {
                task.execute();
                fail("expected a BuildException");
            } catch (BuildException expected) {
                // the task wraps what went wrong
            }
        }
    }

    @Test
    public void oldTaskPackagesPathsFromWorkingDirectory() throws Exception {
        // The folder's own name begins the listed paths, because they are read relative to the
        // working directory's parent.
        String folder = besideWorkDir.getRoot().getName();
        src = besideWorkDir.newFolder("src");
        write(src, "classes/A.cls", "classes/A.cls-meta.xml", "pages/P.page", "pages/P.page-meta.xml",
                "classes/Gone.cls", "package.xml");
        ZipPackageTaskOld task = new ZipPackageTaskOld();
        task.setProject(new Project());
        // The old task takes the change list as a path string rather than a File.
        task.setInputFile(changeList("A\t" + folder + "/src/classes/A.cls",
                "M\t" + folder + "/src/pages/P.page-meta.xml", "D\t" + folder + "/src/classes/Gone.cls",
                "M\t" + folder + "/src/package.xml")
                .getPath());
        task.setOutputFile(zip.getPath());
        // From target/test-work, "../" + folder reaches besideWorkDir, so this resolves to the src
        // folder above.
        task.setSourcePath("../" + folder + "/src/");
        task.execute();

        assertEquals("package.xml", read(new File(src, "package.xml.bak")));
        // The test never sets a version, so 30.0 must come from the old task itself.
        assertTrue(read(new File(src, "package.xml")).contains("<version>30.0</version>"));
        Map<String, List<String>> types = new TreeMap<String, List<String>>();
        types.put("ApexClass", Arrays.asList("A"));
        types.put("ApexPage", Arrays.asList("P"));
        // The listed P.page-meta.xml yields member P, the "D" line drops Gone, and the listed
        // package.xml adds no type.
        assertEquals(types, packageTypes());
        assertEquals(set("classes/A.cls", "classes/A.cls-meta.xml", "pages/P.page", "pages/P.page-meta.xml",
                "package.xml"), zipEntries());
    }

    /**
     * "src/" matches the prefix of every change-list line, so "src/classes/A.cls" maps to
     * classes/A.cls under the src field.
     */
    private ZipPackageTask task(String... lines) throws IOException {
        ZipPackageTask task = new ZipPackageTask();
        task.setProject(new Project());
        task.setInputFile(changeList(lines));
        task.setOutputFile(zip);
        task.setSourcePath(src);
        task.setGitPathString("src/");
        task.setSalesforceApiVersion("45.0");
        return task;
    }

    private File changeList(String... lines) throws IOException {
        File list = tmp.newFile();
        // Files.write ends each line with a line separator; with no lines the file stays empty.
        Files.write(list.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return list;
    }

    /** Writes each file below root with its own path as content. */
    private static void write(File root, String... paths) throws IOException {
        for (String path : paths) {
            File file = new File(root, path);
            // Creates nested folders such as documents/Shared before writing a file into them.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private Map<String, List<String>> packageTypes() throws Exception {
        Map<String, List<String>> types = new TreeMap<String, List<String>>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(src, "package.xml")).getElementsByTagName("types");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element type = (Element) nodes.item(i);
            // Takes the first name element within each types element as the type name.
            String name = type.getElementsByTagName("name").item(0).getTextContent();
            // A type split across two types elements fails here rather than having its first
            // members overwritten in the map.
            assertFalse("one types element per type", types.containsKey(name));
            List<String> members = new ArrayList<String>();
            NodeList memberNodes = type.getElementsByTagName("members");
            for (int j = 0; j < memberNodes.getLength(); j++) {
                members.add(memberNodes.item(j).getTextContent());
            }
            // Sorting lets the expected lists be written in alphabetical order whatever order the
            // task wrote them in.
            Collections.sort(members);
            types.put(name, members);
        }
        return types;
    }

    private Set<String> zipEntries() throws IOException {
        Set<String> names = new HashSet<String>();
        // Throws if the zip is absent, which is why the empty-change-list test checks zip.exists()
        // instead.
        ZipFile zipFile = new ZipFile(zip);
        try {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                names.add(entry.getName());
            }
        } finally {
            // Closing in finally releases the file even when reading the entries fails.
            zipFile.close();
        }
        return names;
    }

    private static Set<String> set(String... values) {
        // Set.equals compares contents only, so this TreeSet can equal the HashSet from
        // zipEntries.
        return new TreeSet<String>(Arrays.asList(values));
    }
}
