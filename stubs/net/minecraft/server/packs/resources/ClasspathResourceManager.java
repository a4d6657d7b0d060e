// Stand-in host part (not Minecraft's class): a ResourceManager over every <type>/ folder on the classpath (directories and jars).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Pack files are read with no pack.mcmeta metadata, so no pack filters or overlays apply, unlike
 * Minecraft's pack-based resource managers.
 */
public class ClasspathResourceManager implements ResourceManager {
    private final Map<ResourceLocation, List<Resource>> files = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));

    public ClasspathResourceManager(PackType type) {
        this(type, ClasspathResourceManager.class.getClassLoader());
    }

    public ClasspathResourceManager(PackType type, ClassLoader loader) {
        String root = type.getDirectory();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    scanDirectory(Paths.get(url.toURI()));
                } else if ("jar".equals(url.getProtocol())) {
                    scanJar(((JarURLConnection) url.openConnection()).getJarFile(), root, url);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void scanDirectory(Path dataDir) throws IOException {
        String pack = dataDir.getParent().toString();
        try (Stream<Path> paths = Files.walk(dataDir)) {
            for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                String rel = dataDir.relativize(p).toString().replace('\\', '/');
                add(pack, rel, p.toUri().toURL());
            }
        }
    }

    private void scanJar(JarFile jar, String root, URL rootUrl) throws IOException {
        String base = rootUrl.toString().substring(0, rootUrl.toString().length() - root.length());
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry e = entries.nextElement();
            if (!e.isDirectory() && e.getName().startsWith(root + "/")) {
                add(jar.getName(), e.getName().substring(root.length() + 1), new URL(base + e.getName()));
            }
        }
    }

    private void add(String pack, String rel, URL url) {
        int slash = rel.indexOf('/');
        if (slash <= 0) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(rel.substring(0, slash), rel.substring(slash + 1));
        files.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, url));
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        List<Resource> stack = files.get(id);
        // The last-added resource stands for the top pack. Here pack order is the order in which
        // the class loader lists its roots and the walk finds the files, not a configured pack
        // order as in Minecraft.
        return stack == null ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
        listResourceStacks(folder, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new LinkedHashMap<>();
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        files.forEach((id, stack) -> {
            if (id.getPath().startsWith(prefix) && filter.test(id)) out.put(id, new ArrayList<>(stack));
        });
        return out;
    }
}
