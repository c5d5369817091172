// Stand-in of the host server framework: file operations on the real file system.
package com.me.devicemanagement.framework.server.factory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileAccessAPI {

    private static final Logger LOGGER = Logger.getLogger(FileAccessAPI.class.getName());

    private static FileAccessAPI instance = null;

    private FileAccessAPI() {
    }

    public static FileAccessAPI getInstance() {
        if (instance == null) {
            instance = new FileAccessAPI();
        }
        return instance;
    }

    public boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    public boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    // Creates the parent folders as needed and replaces any earlier content.
    public void writeFile(String path, byte[] content) throws IOException {
        Path file = Paths.get(path);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.write(file, content);
    }

    public boolean deleteFile(String path) {
        try {
            return Files.deleteIfExists(Paths.get(path));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not delete " + path, e);
            return false;
        }
    }

    // A file is deleted; for a folder its files are deleted (recursively when recursive is true).
    // True when nothing of what was asked is left.
    public Boolean deleteFilesInDirectory(String path, boolean recursive) {
        File target = new File(path);
        if (!target.exists()) {
            return true;
        }
        if (target.isFile()) {
            return target.delete();
        }
        boolean deleted = true;
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    deleted &= child.delete();
                } else if (recursive) {
                    deleted &= deleteDirectory(child.getPath());
                }
            }
        }
        return deleted;
    }

    public Boolean deleteDirectory(String path) {
        Path dir = Paths.get(path);
        if (!Files.exists(dir)) {
            return true;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not delete directory " + path, e);
            return false;
        }
    }

    // False when the source folder is missing or a copy fails.
    public Boolean copyDirectory(String source, String destination) {
        Path src = Paths.get(source);
        Path dest = Paths.get(destination);
        if (!Files.isDirectory(src)) {
            LOGGER.log(Level.WARNING, "Source directory {0} does not exist", source);
            return false;
        }
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path p : walk.collect(Collectors.toList())) {
                Path target = dest.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not copy " + source + " to " + destination, e);
            return false;
        }
    }

    // Full paths of the files directly in the folder; a null name filter or extension takes all files.
    public List<String> getAllFilesList(String directory, String nameFilter, String extension) {
        return listFiles(directory, nameFilter, extension, Long.MAX_VALUE);
    }

    // Like getAllFilesList, keeping only the files last modified before the given time (epoch ms).
    public ArrayList<String> getAllOldFilesList(String directory, String nameFilter, long beforeTime, String extension) {
        return listFiles(directory, nameFilter, extension, beforeTime);
    }

    public String getCanonicalPath(String path) throws IOException {
        return new File(path).getCanonicalPath();
    }

    private ArrayList<String> listFiles(String directory, String nameFilter, String extension, long beforeTime) {
        ArrayList<String> result = new ArrayList<String>();
        File[] files = new File(directory).listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            String name = file.getName();
            if (nameFilter != null && !name.contains(nameFilter)) {
                continue;
            }
            if (extension != null && !name.toLowerCase().endsWith("." + extension.toLowerCase())) {
                continue;
            }
            if (file.lastModified() >= beforeTime) {
                continue;
            }
            result.add(file.getPath());
        }
        return result;
    }
}
