// Stand-in for Minecraft's GameEvent (host, not rebuilt): named vibration events; accepted by levels and not dispatched.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> ENTITY_DAMAGE = of();
    public static final Holder<GameEvent> ENTITY_PLACE = of();

    private static Holder<GameEvent> of() {
        // Direct holders outside any registry here; Minecraft registers each game event and hands
        // out registry references.
        return Holder.direct(new GameEvent(16));
    }

    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        public static Context of(@Nullable Entity entity) {
            return new Context(entity, null);
        }

        public static Context of(@Nullable BlockState state) {
            return new Context(null, state);
        }

        public static Context of(@Nullable Entity entity, @Nullable BlockState state) {
            return new Context(entity, state);
        }
    }
}
