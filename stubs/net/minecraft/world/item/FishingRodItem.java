// Stand-in for Minecraft's FishingRodItem (host, not rebuilt): the rod; casting is not simulated.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }
}
