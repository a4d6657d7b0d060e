// Stand-in for Minecraft's TickTask (host, not rebuilt): a server task tagged with the tick it was queued at.
package net.minecraft.server;

public class TickTask implements Runnable {
    /**
     * No getTick accessor here, unlike Minecraft.
     */
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
