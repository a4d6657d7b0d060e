// Stand-in for Minecraft's Language (host, not rebuilt): the loaded translations; no language file is shipped, so no key is known.
package net.minecraft.locale;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }

    public boolean has(String key) {
        return false;
    }
}
