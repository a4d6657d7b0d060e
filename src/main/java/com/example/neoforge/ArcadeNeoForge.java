package com.example.neoforge;

import com.example.MiniGamesArcade;
import com.example.client.MiniGamesArcadeClient;
import com.example.client.platform.ClientPlatform;
import com.example.platform.NeoPlatform;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** NeoForge entry: binds the common platform, then the client entry on the CLIENT dist. */
@Mod("minigamesarcade")
public final class ArcadeNeoForge {
    public ArcadeNeoForge(IEventBus modBus, Dist dist) {
        // The common platform is bound before the client entry, so client setup runs on top of
        // shared setup that is already in place.
        NeoPlatform.init(modBus, new MiniGamesArcade());
        if (dist.isClient()) ClientEntry.init(modBus);
    }

    /** Loaded ONLY on the client dist. */
    private static final class ClientEntry {
        static void init(IEventBus modBus) { ClientPlatform.init(modBus, new MiniGamesArcadeClient()); }
    }
}
