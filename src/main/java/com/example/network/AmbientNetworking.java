/*
 * Keeps each client's copy of ambient-muted machines in line with the level's saved mute data. A
 * full list is pushed when a player joins, changes level or respawns. Single changes go to every
 * player in the level when someone sneak-uses a machine, or when breaking one leaves stale entries
 * nearby. Entries are positions packed with BlockPos.asLong and keyed on a machine's primary
 * block, so one entry stands for the whole machine.
 */
package com.example.network;

import com.example.arcade.AmbientMusic;
import com.example.arcade.AmbientMuteSavedData;
import com.example.platform.PayloadTypeRegistry;
import com.example.platform.PlayerBlockBreakEvents;
import com.example.platform.ServerEntityWorldChangeEvents;
import com.example.platform.ServerPlayConnectionEvents;
import com.example.platform.ServerPlayNetworking;
import com.example.platform.ServerPlayerEvents;
import com.example.platform.UseBlockCallback;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Syncs the level's set of ambient-muted machines to clients and handles the sneak-use toggle
 * that mutes or unmutes a machine.
 */
public final class AmbientNetworking {
  /** Full set of ambient-muted machine positions in the player's level. */
  public record MutedPayload(List<Long> muted) implements CustomPacketPayload {
    public static final Type<MutedPayload> TYPE = new Type<>(id("ambient_muted"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MutedPayload> CODEC =
        StreamCodec.composite(LONGS, MutedPayload::muted, MutedPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  /** Mute state change for one machine, broadcast to every player in the level. */
  public record TogglePayload(BlockPos pos, boolean muted) implements CustomPacketPayload {
    public static final Type<TogglePayload> TYPE = new Type<>(id("ambient_toggle"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TogglePayload> CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, TogglePayload::pos,
            ByteBufCodecs.BOOL, TogglePayload::muted,
            TogglePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  private static ResourceLocation id(String path) {
    return ResourceLocation.fromNamespaceAndPath("minigamesarcade", path);
  }

  /**
   * Positions travel as variable-length longs, and a list of more than 4096 entries fails to
   * encode or decode, which limits the size of one MutedPayload.
   */
  private static final StreamCodec<RegistryFriendlyByteBuf, List<Long>> LONGS =
      ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(4096)).cast();

  public static void register() {
    PayloadTypeRegistry.playS2C().register(MutedPayload.TYPE, MutedPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(TogglePayload.TYPE, TogglePayload.CODEC);

    // Each of these hooks resends the full list for the level the player is in now, covering first
    // login, level changes and the new player object created on respawn.
    ServerPlayConnectionEvents.JOIN.register(
        (handler, sender, server) -> sendAll(handler.player));
    ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register(
        (player, from, to) -> sendAll(player));
    ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> sendAll(newPlayer));

    // Shift-right-click a machine with empty hands to mute it (or start it back up).
    UseBlockCallback.EVENT.register(AmbientNetworking::onUse);

    // Drop nearby entries when a machine is broken so a reused position starts audible.
    PlayerBlockBreakEvents.AFTER.register(
        (level, player, pos, state, blockEntity) -> {
          // Only server levels hold the saved data, and only breaking a machine block starts the
          // scan.
          if (level instanceof ServerLevel sl && AmbientMusic.isMachine(state)) prune(sl, pos);
        });
  }

  private static void sendAll(ServerPlayer player) {
    if (player.level() instanceof ServerLevel level) {
      // The list comes from the player's current level, so after a level change the client
      // receives that level's entries.
      ServerPlayNetworking.send(player, new MutedPayload(AmbientMuteSavedData.get(level).list()));
    }
  }

  private static InteractionResult onUse(
      Player player, Level level, InteractionHand hand, BlockHitResult hit) {
    // Only a main-hand sneak-use with both hands empty toggles the ambience.
    if (hand != InteractionHand.MAIN_HAND
        || player.isSpectator()
        || !player.isSecondaryUseActive()
        || !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) {
      return InteractionResult.PASS;
    }
    BlockPos clicked = hit.getBlockPos();
    BlockState state = level.getBlockState(clicked);
    if (!AmbientMusic.toggleable(state)) return InteractionResult.PASS;

    // The client has no saved data to change, so it only reports success, which marks the use as
    // handled on both sides while the server does the actual toggle.
    if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) {
      return InteractionResult.SUCCESS; // client side reports success as well
    }
    // Players who may not build fall through to normal block use instead of toggling.
    if (!sp.mayBuild()) return InteractionResult.PASS;

    // A click anywhere on a machine resolves to its primary position, so every part of the machine
    // maps to the same saved entry.
    BlockPos primary = AmbientMusic.primary(state, clicked);
    AmbientMuteSavedData data = AmbientMuteSavedData.get(sl);
    boolean muteNow = !data.isMuted(primary.asLong()); // toggle
    // Clients are sent the change only when set reports true; the message and click sound below
    // play either way.
    if (data.set(primary.asLong(), muteNow)) broadcast(sl, primary, muteNow);

    sp.displayClientMessage(
        Component.translatable(muteNow ? "minigamesarcade.ambient.off" : "minigamesarcade.ambient.on")
            .withStyle(muteNow ? ChatFormatting.GRAY : ChatFormatting.AQUA),
        true);
    // The pitch tells the two states apart: 0.8 when muting, 1.3 when unmuting.
    sl.playSound(null, clicked, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.35f,
        muteNow ? 0.8f : 1.3f);
    return InteractionResult.SUCCESS;
  }

  private static void broadcast(ServerLevel level, BlockPos pos, boolean muted) {
    // The position is copied as immutable, so a mutable position passed in cannot change after the
    // payload is built.
    TogglePayload payload = new TogglePayload(pos.immutable(), muted);
    for (ServerPlayer p : level.players()) ServerPlayNetworking.send(p, payload);
  }

  /** Unmute loaded entries near {@code near} whose position no longer holds a machine's primary block. */
  private static void prune(ServerLevel level, BlockPos near) {
    AmbientMuteSavedData data = AmbientMuteSavedData.get(level);
    if (data.raw().isEmpty()) return;
    // Keys are gathered first and changed afterwards, so the saved set is not modified while its
    // iterator is running.
    List<Long> gone = new ArrayList<>();
    for (LongIterator it = data.raw().iterator(); it.hasNext(); ) {
      long key = it.nextLong();
      BlockPos p = BlockPos.of(key);
      // Example: a break at (0,64,0) checks an entry at (2,66,2), which is distance 6, but skips
      // one at (2,66,3), which is distance 7. Entries in unloaded chunks are left alone rather
      // than having their block state read.
      if (p.distManhattan(near) <= 6
          && level.isLoaded(p)
          && !AmbientMusic.isPrimary(level.getBlockState(p), p)) {
        gone.add(key);
      }
    }
    for (long key : gone) {
      // Each cleared entry is broadcast separately as an unmute.
      data.set(key, false);
      broadcast(level, BlockPos.of(key), false);
    }
  }

  private AmbientNetworking() {}
}
